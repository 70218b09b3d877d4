/*
 * Binds the API client, media entry, event token and four shared states once, so a caller can
 * later start the load from any coroutine with no arguments.
 */
package app.evrania.android.features.gallery

import androidx.compose.runtime.MutableState
import app.evrania.android.core.EvraniaApiClient
import app.evrania.android.models.CommentItem
import app.evrania.android.models.MediaEntry

/**
 * Suspend wrapper that loads the next page of comments for [media] through [loadComments].
 */
internal class LoadMoreCoroutine(
    private val api: EvraniaApiClient,
    private val media: MediaEntry,
    private val eventToken: String,
    private val loadingState: MutableState<Boolean>,
    private val nextCursorState: MutableState<String?>,
    private val commentsState: MutableState<List<CommentItem>>,
    private val bannerState: MutableState<String>,
) {
    suspend fun run() {
        // Arguments are passed by position, so their order must match loadComments' parameters;
        // the trailing false is a fixed flag whose meaning is set by loadComments.
        loadComments(
            api,
            media,
            eventToken,
            loadingState,
            nextCursorState,
            commentsState,
            bannerState,
            false,
        )
    }
}
