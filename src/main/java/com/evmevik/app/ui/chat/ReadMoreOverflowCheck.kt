package com.evmevik.app.ui.chat

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.TextLayoutResult

/** Creates the callback that determines if a message text overflows and needs a Read More button. */
internal fun createReadMoreOverflowCheck(
    isExpanded: Boolean,
    needsReadMore: MutableState<Boolean>
): (TextLayoutResult) -> Unit = { textLayoutResult ->
    if (!isExpanded) {
        // Skipped while expanded, so the flag keeps its collapsed value and the button stays
        // available.
        needsReadMore.value = textLayoutResult.hasVisualOverflow
    }
}
