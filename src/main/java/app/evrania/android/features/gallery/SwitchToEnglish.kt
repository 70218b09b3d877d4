/*
 * Sets the app locale to "en" through ServiceLocator, then passes the same code to the caller's
 * onLocaleChange callback.
 */
package app.evrania.android.features.gallery

import androidx.compose.runtime.MutableState
import app.evrania.android.core.ServiceLocator

suspend fun switchToEnglish(
    onLocaleChange: (String) -> Unit,
    showOptions: MutableState<Boolean>
) {
    ServiceLocator.setAppLocale("en")
    onLocaleChange("en")
    // Close the language options after switching
    showOptions.value = false
}
