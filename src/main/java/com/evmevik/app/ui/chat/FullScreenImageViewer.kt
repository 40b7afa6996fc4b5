/*
 * Shows images in a black full-screen pager, loaded with Coil from the given models, under a top
 * bar with a back arrow and a page counter. The system back press and the arrow both call
 * onDismiss. The pager opens at startIndex, and its page count and the counter both follow
 * images.size.
 */
package com.evmevik.app.ui.chat

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import com.evmevik.app.R

/**
 * Full-screen image viewer with horizontal swipe paging.
 */
@Composable
fun FullScreenImageViewer(
    images: List<String>,
    startIndex: Int,
    onDismiss: () -> Unit,
) {
    // Takes over system back while the viewer is composed, so back closes the viewer rather than
    // the screen beneath it.
    BackHandler(onBack = onDismiss)
    // startIndex only applies when the pager state is first created. For example, 2 opens on the
    // third image.
    val pagerState = rememberPagerState(initialPage = startIndex) { images.size }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
            .systemBarsPadding(),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(8.dp),
        ) {
            IconButton(onClick = onDismiss) {
                Icon(
                    Icons.Default.ArrowBack,
                    contentDescription = stringResource(R.string.cd_back),
                    tint = Color.White,
                )
            }
            // Pushes the counter to the right edge of the bar.
            Spacer(Modifier.weight(1f))
            // currentPage is zero-based, so the first of three images shows 1 / 3.
            Text(
                text = "${pagerState.currentPage + 1} / ${images.size}",
                color = Color.White,
                modifier = Modifier.align(Alignment.CenterVertically),
            )
        }

        // Fills the height left under the top bar. Each page fits its image without cropping.
        HorizontalPager(
            state = pagerState,
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth(),
        ) { page ->
            AsyncImage(
                model = images[page],
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Fit,
            )
        }
    }
}
