package app.evrania.android.features.stories

import app.evrania.android.core.ServiceLocator
import app.evrania.android.features.gallery.GalleryViewModel
import app.evrania.android.models.CreateStoryUploadRequest
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * Creates the story upload, PUTs the JPEG bytes to its presigned URL, confirms it with the guest's
 * name and reloads the story tray. Returns the upload URL, or null when the server sent none.
 */
suspend fun GalleryViewModel.submitStoryToEventAndAwait(eventToken: String, bytes: ByteArray): String? {
    val api = ServiceLocator.apiClient
    val created = api.createStoryUpload(
        CreateStoryUploadRequest(eventToken = eventToken, contentType = "image/jpeg", sizeBytes = bytes.size),
    )
    val uploadUrl = created.uploadUrl.toHttpUrlOrNull() ?: return null
    api.putPresignedUpload(uploadUrl, created.headers.orEmpty(), bytes)
    api.confirmStory(created.storyId, eventToken, guestProfile?.displayName)
    loadStories()
    return created.uploadUrl
}
