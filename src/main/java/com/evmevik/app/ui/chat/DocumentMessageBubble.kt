/*
 * Shows a fixed-width chat bubble for a file attachment, with an icon, the file name and a
 * readable size, and opens the file in another app on tap. In selection mode a tap toggles
 * selection. Otherwise, when a URL is present, a tap calls onOpened and launches a view intent. A
 * long press goes to onLongPress in every mode. Local file URIs are turned into shareable content
 * URIs first, and launch failures are shown as short toasts.
 */
package com.evmevik.app.ui.chat

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Description
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import java.io.File

@Composable
fun DocumentMessageBubble(
  documentName: String?,
  documentUrl: String?,
  documentSize: Long?,
  mimeType: String?,
  onOpened: () -> Unit = {},
  onLongPress: () -> Unit = {},
  isSelectionMode: Boolean = false,
  onToggleSelection: () -> Unit = {},
) {
  val context = LocalContext.current

  Row(
    modifier =
      Modifier
        .width(240.dp)
        .clip(RoundedCornerShape(8.dp))
        .background(MaterialTheme.colorScheme.surface)
        .combinedClickable(
          onClick = {
            if (isSelectionMode) {
              // In selection mode a tap only toggles selection and never opens the document; with
              // a null URL outside selection mode a tap does nothing.
              onToggleSelection()
            } else if (documentUrl != null) {
              // onOpened runs before the launch attempt, so it fires even when opening then fails.
              onOpened()
              try {
                val sourceUri = Uri.parse(documentUrl)
                // Local files must be shared through the FileProvider to be readable by other apps
                val viewUri =
                  if (sourceUri.scheme == "file") {
                    val file = File(sourceUri.path.orEmpty())
                    // The authority is the package name plus ".fileprovider", so it must match the
                    // authority the provider is registered under; a file outside the provider's
                    // configured paths makes this throw IllegalArgumentException, which lands in
                    // the generic catch below.
                    FileProvider.getUriForFile(
                      context,
                      context.packageName + ".fileprovider",
                      file,
                    )
                  } else {
                    sourceUri
                  }

                val intent =
                  Intent(Intent.ACTION_VIEW).apply {
                    setDataAndType(viewUri, mimeType ?: "*/*")
                    // The flag is required when starting an activity from a context that may not
                    // be an Activity.
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    // Grants the receiving app read access to the content URI for this launch.
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                  }
                context.startActivity(intent)
              } catch (e: ActivityNotFoundException) {
                // ActivityNotFoundException is a RuntimeException, so it has to be caught before
                // the generic Exception branch to get its own message.
                Toast
                  .makeText(
                    context,
                    "No app found to open this file type",
                    Toast.LENGTH_SHORT,
                  ).show()
              } catch (e: Exception) {
                Toast
                  .makeText(
                    context,
                    "Couldn't open this file - it may have been deleted",
                    Toast.LENGTH_SHORT,
                  ).show()
              }
            }
          },
          onLongClick = onLongPress,
        ).padding(12.dp),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    Icon(
      Icons.Filled.Description,
      contentDescription = "Document",
    )

    Spacer(Modifier.width(8.dp))

    Column {
      // A missing name falls back to "Document" and is cut to one line.
      Text(documentName ?: "Document", maxLines = 1)
      if (documentSize != null) {
        // KB uses integer division, so 1536 bytes shows "1 KB"; 3145728 bytes shows "3.0 MB",
        // formatted with the default locale's decimal separator.
        val sizeText =
          when {
            documentSize < 1024L -> "$documentSize B"
            documentSize < 1024L * 1024L -> "${documentSize / 1024} KB"
            else -> "%.1f MB".format(documentSize / (1024.0 * 1024.0))
          }
        Text(
          sizeText,
          style = MaterialTheme.typography.bodySmall,
        )
      }
    }
  }
}
