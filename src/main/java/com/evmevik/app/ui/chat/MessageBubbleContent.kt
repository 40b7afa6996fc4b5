/*
 * Renders one chat message by passing a fixed set of values and state holders to MessageBubble
 * each time the object is invoked as a composable. The constructor captures the holders
 * themselves, not their values. MessageBubble therefore reads current values during composition,
 * and its writes reach every other holder of the same state. The companion object's accessors each
 * read or assign `value` on a state passed in and keep no state of their own, so they can be
 * called in any order and from any holder.
 */
package com.evmevik.app.ui.chat

import android.content.Context
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.runtime.snapshots.SnapshotStateSet
import com.evmevik.app.data.local.MediaMetadataEntity
import com.evmevik.app.data.local.MessageEntity
import com.evmevik.app.data.local.SendItemEntity
import com.evmevik.app.data.remote.db.MessageRepository
import com.evmevik.app.util.AutoDownloadPreference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

// Composable content for one chat message row, holding the state captured from ChatScreen.
private class MessageBubbleContent(
    private val message: MessageEntity,
    private val context: Context,
    private val isMine: Boolean,
    private val imageRefreshVersion: SnapshotStateMap<String, Long>,
    private val coroutineScope: CoroutineScope,
    private val earlyMediaList: List<MediaMetadataEntity>,
    private val videoRefreshVersion: SnapshotStateMap<String, Long>,
    private val messagesState: MutableState<List<MessageEntity>>,
    private val listState: LazyListState,
    private val expandedMessageIds: SnapshotStateSet<String>,
    private val cancelledMessageIds: SnapshotStateList<String>,
    private val activeSendJobs: SnapshotStateMap<String, Job>,
    private val isSelectionModeState: MutableState<Boolean>,
    private val selectedMessageIds: SnapshotStateList<String>,
    private val albumViewerItemsState: MutableState<List<AlbumMediaItem>>,
    private val albumViewerStartIndexState: MutableState<Int>,
    private val albumViewerCaptionState: MutableState<String?>,
    private val currentlyPlayingMessageIdState: MutableState<String?>,
    private val contactDetailToShowState: MutableState<Pair<String?, String?>?>,
    private val unresumableUploadMessageIdState: MutableState<String?>,
    private val earlyMetadataExhaustedState: MutableState<Boolean>,
    private val mediaRevalidationTickState: MutableState<Int>,
    private val currentConnectionType: AutoDownloadPreference.ConnectionType,
    private val myUserIdState: MutableState<String?>,
    private val chatTitleState: MutableState<String>,
    private val pendingDeleteOrEditIdsState: State<Set<String>>,
) : @androidx.compose.runtime.Composable () -> Unit {

    /** The bubble of [message] with the chat state it reads and writes. */
    @androidx.compose.runtime.Composable
    override fun invoke() {
        // Every argument goes through unchanged, under MessageBubble's parameter names: context
        // becomes ctx, earlyMediaList becomes localFileDetailsList, contactDetailToShowState
        // becomes senderIdToOpen and earlyMetadataExhaustedState becomes isMediaMissing. Because
        // every argument is named, reordering them is harmless. Swapping two states of the same
        // type would still compile and quietly exchange them, for example albumViewerCaptionState
        // and currentlyPlayingMessageIdState, which are both MutableState<String?>.
        MessageBubble(
            message = message,
            ctx = context,
            isMine = isMine,
            imageRefreshVersion = imageRefreshVersion,
            scope = coroutineScope,
            localFileDetailsList = earlyMediaList,
            videoRefreshVersion = videoRefreshVersion,
            messages = messagesState,
            listState = listState,
            expandedMessageIds = expandedMessageIds,
            cancelledMessageIds = cancelledMessageIds,
            activeSendJobs = activeSendJobs,
            isSelectionMode = isSelectionModeState,
            selectedMessageIds = selectedMessageIds,
            albumViewerItems = albumViewerItemsState,
            albumViewerStartIndex = albumViewerStartIndexState,
            albumViewerCaption = albumViewerCaptionState,
            currentlyPlayingMessageId = currentlyPlayingMessageIdState,
            senderIdToOpen = contactDetailToShowState,
            unresumableUploadMessageId = unresumableUploadMessageIdState,
            isMediaMissing = earlyMetadataExhaustedState,
            mediaRevalidationTick = mediaRevalidationTickState,
            connectionType = currentConnectionType,
            myUserId = myUserIdState,
            chatTitle = chatTitleState,
            pendingDeleteOrEdit = pendingDeleteOrEditIdsState,
        )
    }

    // Each accessor touches only the `value` of the state passed in and keeps nothing itself, so
    // every call sees the state's current value and any write is visible to all holders of the
    // same state.
    companion object {
        /**
         * Reading `value` during composition records a snapshot read, so the calling composable
         * recomposes when this state changes. A read outside composition records nothing and
         * returns a one-off value.
         */
        fun getFloat41(state: MutableState<Float>): Float = state.value

        /**
         * Assigning `value` invalidates every composable that read this state. Call it from event
         * handlers or effects rather than during composition, where the write would schedule yet
         * another recomposition.
         */
        fun setFloat42(state: MutableState<Float>, value: Float) {
            // The assignment is the whole write and nothing is read back, so a caller that needs
            // the old value must read it before calling.
            state.value = value
        }

        /**
         * Returns the list reference currently held by the state. Changing that list's elements in
         * place notifies no reader; only assigning a new list does.
         */
        fun getStringList52(state: MutableState<List<String>>): List<String> = state.value

        /**
         * Private, so reachable only from inside MessageBubbleContent; it returns the flag as held
         * at the call, true or false, never null.
         */
        private fun getFlag55(state: MutableState<Boolean>): Boolean = state.value

        /**
         * Overwrites the flag outright, so if two callers set the same state, the later call
         * decides the value.
         */
        fun setFlag56(state: MutableState<Boolean>, value: Boolean) {
            state.value = value
        }

        /**
         * Public counterpart of getFlag55 with the same body, so both give the same answer for the
         * same state.
         */
        fun getFlag59(state: MutableState<Boolean>): Boolean = state.value

        /**
         * Two calls in one handler, true then false, leave false, the last value assigned.
         */
        fun setFlag60(state: MutableState<Boolean>, value: Boolean) {
            state.value = value
        }

        /**
         * This reader and setFlag63 are both private, so this pair reads and changes a flag only
         * from within the class.
         */
        private fun getFlag62(state: MutableState<Boolean>): Boolean = state.value

        private fun setFlag63(state: MutableState<Boolean>, value: Boolean) {
            state.value = value
        }

        private fun getFlag65(state: MutableState<Boolean>): Boolean = state.value

        /**
         * Takes any Boolean state, so which flag it drives depends wholly on the state the caller
         * passes.
         */
        fun setFlag66(state: MutableState<Boolean>, value: Boolean) {
            state.value = value
        }

        /**
         * The state's type is non-null String, so the result needs no null check.
         */
        fun getString95(state: MutableState<String>): String = state.value

        private fun getFlag98(state: MutableState<Boolean>): Boolean = state.value

        fun setFlag99(state: MutableState<Boolean>, value: Boolean) {
            state.value = value
        }

        private fun getFlag101(state: MutableState<Boolean>): Boolean = state.value

        fun setFlag102(state: MutableState<Boolean>, value: Boolean) {
            state.value = value
        }

        /**
         * Returns the stored reference itself, so comparing it by identity with an earlier read
         * shows whether a new list was assigned since.
         */
        fun getStringList120(state: MutableState<List<String>>): List<String> = state.value

        private fun getFlag123(state: MutableState<Boolean>): Boolean = state.value

        fun setFlag124(state: MutableState<Boolean>, value: Boolean) {
            state.value = value
        }

        fun getFlag127(state: MutableState<Boolean>): Boolean = state.value

        /**
         * Returns nothing, so a caller that wants to toggle must read the flag first, for example
         * with getFlag127, and pass its negation.
         */
        fun setFlag128(state: MutableState<Boolean>, value: Boolean) {
            state.value = value
        }

        private fun getFlag130(state: MutableState<Boolean>): Boolean = state.value

        private fun setFlag131(state: MutableState<Boolean>, value: Boolean) {
            state.value = value
        }

        private fun getFlag133(state: MutableState<Boolean>): Boolean = state.value

        fun setFlag134(state: MutableState<Boolean>, value: Boolean) {
            state.value = value
        }

        private fun getFlag145(state: MutableState<Boolean>): Boolean = state.value

        fun setFlag146(state: MutableState<Boolean>, value: Boolean) {
            state.value = value
        }

        /**
         * Reads the current string; while the state is not assigned, every call returns the same
         * string.
         */
        fun getString187(state: MutableState<String>): String = state.value

        fun getString207(state: MutableState<String>): String = state.value

        private fun getFlag210(state: MutableState<Boolean>): Boolean = state.value

        fun setFlag211(state: MutableState<Boolean>, value: Boolean) {
            state.value = value
        }

        private fun getFlag247(state: MutableState<Boolean>): Boolean = state.value

        fun setFlag248(state: MutableState<Boolean>, value: Boolean) {
            state.value = value
        }

        /**
         * `State` exposes no setter, so this object can only read the send items; whoever owns the
         * underlying state decides when they change.
         */
        fun getSendItems1(state: State<List<SendItemEntity>>): List<SendItemEntity> = state.value

        /**
         * To change the contents, pass a new list rather than the one read earlier. Readers are
         * notified only by this assignment, never by element changes to a list already stored.
         */
        fun setStringList53(state: MutableState<List<String>>, list: List<String>) {
            state.value = list
        }

        /**
         * The new string replaces the previous one whole; nothing is appended or trimmed.
         */
        fun setString96(state: MutableState<String>, value: String) {
            state.value = value
        }

        /**
         * The media UI state is read-only here: no accessor in this object writes it, and each
         * read subscribes the caller to later changes.
         */
        private fun getMediaUiState110(state: State<MessageRepository.MediaUiState>): MessageRepository.MediaUiState =
            state.value

        /**
         * Stores the list as given, with duplicates and order kept; nothing is copied or filtered
         * here.
         */
        fun setStringList121(state: MutableState<List<String>>, list: List<String>) {
            state.value = list
        }

        /**
         * Public reader of the same kind as the private ones; two reads in one handler can differ
         * if the owner writes between them.
         */
        fun getMediaUiState137(state: State<MessageRepository.MediaUiState>): MessageRepository.MediaUiState =
            state.value

        /**
         * A caller that needs the previous string must read it first, for example with
         * getString187, because this setter returns nothing.
         */
        fun setString188(state: MutableState<String>, value: String) {
            state.value = value
        }

        private fun getMediaUiState194(state: State<MessageRepository.MediaUiState>): MessageRepository.MediaUiState =
            state.value

        /**
         * Like the other String setters, it accepts any non-null string, since the state's type
         * rules out null.
         */
        fun setString208(state: MutableState<String>, value: String) {
            state.value = value
        }

        /**
         * Same read as getMediaUiState110; the result is whatever object the state holds at the
         * moment of the call.
         */
        private fun getMediaUiState228(state: State<MessageRepository.MediaUiState>): MessageRepository.MediaUiState =
            state.value
    }
}
