/*
 * Renders a black full-screen viewer for a list of video URLs: a top bar with a back arrow and a
 * page counter, and below it a horizontal pager showing one InAppVideoPlayer per URL. The pager
 * state drives both the swipe position and the counter text. Both the system back gesture and the
 * arrow button call onDismiss.
 */
package com.evmevik.app.ui.chat

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

/**
 * Full-screen grouped video viewer
 * (HorizontalPager of InAppVideoPlayer items with a "n / total" counter).
 */
@Composable
fun VideoGroupViewer(
    videoUrls: List<String>,
    startIndex: Int,
    onDismiss: () -> Unit,
) {
    val context = LocalContext.current
    // The state is remembered across recompositions, so startIndex only sets the first page shown.
    // The page count is read through a lambda, so it follows the current size of videoUrls.
    val state = rememberPagerState(initialPage = startIndex, pageCount = { videoUrls.size })
    // Sends system back presses to the same onDismiss as the arrow button.
    BackHandler(onBack = onDismiss)
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
            .systemBarsPadding(),
        verticalArrangement = Arrangement.Top,
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(8.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            IconButton(onClick = onDismiss) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back", tint = Color.White)
            }
            // The weighted spacer takes up the free width, which pushes the counter to the right
            // edge.
            Spacer(Modifier.weight(1f))
            // Converts the zero-based currentPage into a one-based label; for example, page index
            // 2 of 5 URLs shows "3 / 5".
            Text("${state.currentPage + 1} / ${videoUrls.size}", color = Color.White, modifier = Modifier.align(Alignment.CenterVertically))
        }
        // weight(1f) gives the pager all of the height left under the top row.
        HorizontalPager(
            state = state,
            modifier = Modifier.weight(1f).fillMaxWidth(),
        ) { page ->
            InAppVideoPlayer(videoUrl = videoUrls[page], modifier = Modifier.fillMaxSize())
        }
    }
}
