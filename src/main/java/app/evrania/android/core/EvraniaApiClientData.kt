/*
 * Sends a GET with a fixed User-Agent through the client's execute and returns the body text with
 * its response.
 */
package app.evrania.android.core

import okhttp3.HttpUrl
import okhttp3.Request
import okhttp3.Response

internal suspend fun EvraniaApiClient.fetchBodyAndResponse(url: HttpUrl): Pair<String, Response> {
    val request =
        Request.Builder()
            .url(url)
            .get()
            .header("User-Agent", "Evrania-Android/1.0")
            .build()
    val response = execute(request)
    // `use` closes the response once the body is read, so callers get its status and headers but
    // cannot read the body again.
    val text = response.use { resp -> resp.body.string() }
    return Pair(text, response)
}
