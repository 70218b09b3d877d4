/*
 * Builds a Context whose configuration carries a chosen locale, so Compose code can resolve
 * strings apart from the device language; both localizedString overloads wrap the current
 * composition context this way before looking up the resource.
 */
package app.evrania.android.core

import android.content.Context
import android.content.res.Configuration
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import java.util.Locale

fun Context.withAppLocale(localeCode: String): Context {
    val languageTag = if (localeCode == "") "" else ""
    // Copies the existing configuration so every other setting is kept and only the locale is
    // replaced.
    val configuration = Configuration(resources.configuration).apply {
        setLocale(Locale.forLanguageTag(languageTag))
    }
    return createConfigurationContext(configuration)
}

@Composable
fun localizedString(resId: Int, localeCode: String): String {
    // A new wrapped context is created on each call.
    val context = LocalContext.current.withAppLocale(localeCode)
    return context.getString(resId)
}

@Composable
fun localizedString(resId: Int, localeCode: String, vararg formatArgs: Any): String {
    val context = LocalContext.current.withAppLocale(localeCode)
    return context.getString(resId, *formatArgs)
}
