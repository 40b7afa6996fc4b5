package com.evmevik.app.ui.chat

import androidx.compose.runtime.mutableStateSetOf

/** Ids of the messages whose album items are being saved one by one; Compose redraws on each change. */
val groupDownloadUiState = mutableStateSetOf<String>()
