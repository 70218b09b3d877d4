package app.evrania.android.models

import kotlinx.serialization.Serializable

/**
 * Profile of a guest, holding only the name it is shown under.
 */
@Serializable
data class GuestProfile(
    val displayName: String,
)
