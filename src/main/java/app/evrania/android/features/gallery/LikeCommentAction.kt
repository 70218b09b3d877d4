/*
 * A no-argument callback for one CommentItem that starts likeComment in the given CoroutineScope.
 * It passes along the haptics callback, API client, event token, view model and the shared states
 * for the comment list, the id being liked and the banner.
 */
package app.evrania.android.features.gallery

import androidx.compose.runtime.MutableState
import app.evrania.android.core.EvraniaApiClient
import app.evrania.android.core.EvraniaHapticEffect
import app.evrania.android.models.CommentItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class LikeCommentAction(
    private val scope: CoroutineScope,
    private val item: CommentItem,
    private val haptics: (EvraniaHapticEffect) -> Unit,
    private val api: EvraniaApiClient,
    private val eventToken: String,
    private val viewModel: GalleryViewModel,
    private val commentsState: MutableState<List<CommentItem>>,
    private val likingCommentIdState: MutableState<String>,
    private val bannerState: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // launch returns at once, so invoke does not wait for the request; each call starts its
        // own coroutine, whose lifetime follows scope.
        scope.launch {
            likeComment(
                item = item,
                haptics = haptics,
                api = api,
                eventToken = eventToken,
                viewModel = viewModel,
                commentsState = commentsState,
                likingCommentIdState = likingCommentIdState,
                bannerState = bannerState,
            )
        }
    }
}
