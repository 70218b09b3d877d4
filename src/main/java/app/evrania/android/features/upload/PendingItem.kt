/*
 * Pairs a string identifier with the Uri it refers to.
 */
package app.evrania.android.features.upload

import android.net.Uri

internal data class PendingItem(
    val id: String,
    val uri: Uri,
)
