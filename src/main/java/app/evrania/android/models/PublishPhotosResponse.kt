/*
 * Publish reply; ok becomes null when the field is absent.
 */
package app.evrania.android.models

import kotlinx.serialization.Serializable

@Serializable
data class PublishPhotosResponse(
    val ok: Boolean? = null,
)
