/*
 * A closed set of API errors, each an Exception whose message is text meant for display; Decoding
 * and Transport also carry the underlying cause.
 */
package app.evrania.android.core

sealed class EvraniaApiError(message: String?, cause: Throwable? = null) :
    Exception(message, cause) {

    data object GuestWindowClosed : EvraniaApiError("This gallery is not open yet.", null)

    data object RequestTimedOut :
        EvraniaApiError(
            "The server took too long to respond. Check your connection and API URL in Configuration.",
            null,
        )

    data object InvalidURL : EvraniaApiError("Invalid URL.", null)

    data class BadStatus(val code: Int, val serverMessage: String?) :
        EvraniaApiError(
            serverMessage?.takeIf { it.isNotBlank() } ?: "Request failed ($code).",
            null,
        )

    data class Decoding(override val cause: Throwable) :
        EvraniaApiError("Could not read server response.", cause)

    /**
     * The cause's own message is reused, and "Network error." is used only when that message is
     * null.
     */
    data class Transport(override val cause: Throwable) :
        EvraniaApiError(cause.message ?: "Network error.", cause)
}
