/*
 * Drives the welcome screen through Compose UI checks on Robolectric, and each test starts from an
 * event it creates and a freshly launched screen. The first test opens a gallery from a typed
 * token, the second takes the QR scanner through a missing camera, a refused permission, a
 * non-event code and a valid link, and the third checks that Greek chosen from the menu reaches
 * the gallery's date text. The last test calls AppRouter's token parsers directly. scan() stands
 * in for the camera by decoding a generated QR image and handing the result to the scanner view's
 * own callback.
 */
package app.evrania.android

import android.Manifest
import android.app.Application
import android.content.pm.PackageManager
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import app.evrania.android.app.AppRouter
import app.evrania.android.core.ServiceLocator
import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.google.zxing.qrcode.QRCodeWriter
import com.journeyapps.barcodescanner.BarcodeCallback
import com.journeyapps.barcodescanner.BarcodeResult
import com.journeyapps.barcodescanner.BarcodeView
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class WelcomeTest : AppTest() {
    /**
     * A getter, so each use reads the current application context; it is used to shadow its
     * package manager and to grant permissions.
     */
    private val app get() = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun typedTokenOpensGallery_andHelpShowsSampleLink() {
        val token = newEvent("Garden party")
        launch().use {
            rule.onNodeWithText("Enter a token instead").performClick()
            // With no text yet, the button starts disabled.
            rule.onNodeWithText("Open gallery").assertIsNotEnabled()
            rule.onNodeWithText("Where do I find it?").performScrollTo().performClick()
            waitForText("event?event=YOUR_TOKEN", substring = true)
            rule.onNodeWithText("Done").performClick()
            // Two spaces count as no token, so the button must stay disabled.
            rule.onNodeWithText("Event token").performTextInput("  ")
            rule.onNodeWithText("Open gallery").assertIsNotEnabled()
            // Replaces the spaces instead of appending to them, so the field holds exactly the
            // token.
            rule.onNodeWithText("Event token").performTextReplacement(token)
            rule.onNodeWithText("Open gallery").performScrollTo().assertIsEnabled().performClick()
            waitForText("Garden party")
        }
    }

    @Test
    fun scanner_unavailableWithoutCamera_rationaleWhenRefused_invalidNotice_linkOpensEvent() {
        val token = newEvent("Harbour dinner")
        launch().use { scenario ->
            waitForText("Scanner unavailable")
            // Robolectric reports no camera by default, so the scan button is replaced by the
            // unavailable notice.
            rule.onNodeWithText("Scan QR code").assertDoesNotExist()

            shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true)
            // The camera feature is added after the screen is shown, so only a recreated activity
            // picks it up.
            scenario.recreate()
            rule.onNodeWithText("Scan QR code").performScrollTo().performClick()
            rule.waitForIdle()
            scenario.onActivity { activity ->
                val request = shadowOf(activity).lastRequestedPermission
                assertEquals(listOf(Manifest.permission.CAMERA), request.requestedPermissions.toList())
                // Robolectric records the request but never answers it, so the test delivers the
                // refusal itself with the recorded request code.
                activity.onRequestPermissionsResult(
                    request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED)
                )
            }
            waitForText("The camera is needed to scan the event's QR code.")
            rule.onNodeWithContentDescription("Close").performClick()

            // Granted up front, so the next click opens the scanner dialog without asking again.
            shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
            // Plain text that is not a link must be rejected with the notice below.
            scan("hello world")
            waitForText("This QR code is not an event link.")
            rule.onNodeWithText("Close").performClick()
            // Close removes the notice, leaving the scan button usable for the next scan.
            rule.onNodeWithText("This QR code is not an event link.").assertDoesNotExist()

            // A full link with a language path segment still yields the token and opens that
            // event.
            scan("https://x.example/en/event?event=$token")
            waitForText("Harbour dinner")
        }
    }

    @Test
    fun greekFromWelcomeMenuIsStoredAndHandedToGallery() {
        // Three days ahead keeps the event from opening, so the screen shows the opening date
        // instead of the gallery.
        val opensAt = Instant.now().plus(Duration.ofDays(3))
        val token = newEvent("Name day", opensAt = opensAt)
        // The expected text is built from the same instant in Greek with Athens time, so it
        // matches only if the chosen language reaches the gallery's date formatting.
        val greekDate = DateTimeFormatter.ofPattern("EEE d MMM yyyy", Locale("el", "GR"))
            .withZone(ZoneId.of("Europe/Athens")).format(opensAt)
        launch().use {
            rule.onNodeWithContentDescription("Language").performClick()
            rule.onNodeWithText("Greek").performClick()
            // Waits for the stored locale to become "el" before going on, since the choice is
            // saved asynchronously.
            rule.waitUntil(WAIT) { runBlocking { ServiceLocator.appLocaleFlow().first() } == "el" }
            rule.onNodeWithText("Enter a token instead").performClick()
            rule.onNodeWithText("Event token").performTextInput(token)
            rule.onNodeWithText("Open gallery").performScrollTo().performClick()
            waitForText("The gallery opens $greekDate.")
        }
    }

    @Test
    fun scannedAndLinkedTokensAreParsed() {
        with(AppRouter) {
            // Surrounding spaces and extra query parameters don't affect the token.
            assertEquals("abc", parseEventTokenFromScannedString("  https://x.example/en/event?event=abc&x=1 "))
            // A link without a scheme still parses.
            assertEquals("abc", parseEventTokenFromScannedString("x.example/event?event=abc"))
            // Percent-encoded spaces around the value are trimmed, giving "abc".
            assertEquals("abc", parseEventToken(Uri.parse("https://x.example/?event=%20abc%20")))
            // Blank input gives null.
            assertNull(parseEventTokenFromScannedString("   "))
            // A link without an event parameter gives null.
            assertNull(parseEventTokenFromScannedString("https://x.example/en/event?other=abc"))
            // An empty event value gives null instead of an empty token.
            assertNull(parseEventToken(Uri.parse("https://x.example/event?event=")))
        }
    }

    /** Clicks "Scan QR code" and hands the scanner's decoder a result read from a QR image of [text]. */
    private fun scan(text: String) {
        rule.onNodeWithText("Scan QR code").performScrollTo().performClick()
        rule.waitForIdle()
        // The scanner opens as a dialog, so its BarcodeView is found by searching the latest
        // dialog's views.
        val view = barcodeView(ShadowDialog.getLatestDialog().window!!.decorView)!!
        // The callback the app registered is kept in a private field, read by reflection so a
        // result can be fed in without a camera frame.
        val callback = BarcodeView::class.java.getDeclaredField("callback").apply { isAccessible = true }
        val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200)
        // Pixels are row-major: index it is column it % 200 and row it / 200, so index 201 is (1,
        // 1); set modules are opaque black and the rest are -1, opaque white.
        val pixels = IntArray(200 * 200) { if (matrix.get(it % 200, it / 200)) 0xFF000000.toInt() else -1 }
        val bitmap = BinaryBitmap(HybridBinarizer(RGBLuminanceSource(200, 200, pixels)))
        // Located as a pure barcode: the general finder misses about 1 in 1,000 of these images.
        val result = QRCodeReader().decode(bitmap, mapOf(DecodeHintType.PURE_BARCODE to true))
        // Runs on the UI thread, where the app's callback can update the screen as it would for a
        // real scan.
        rule.runOnUiThread { (callback.get(view) as BarcodeCallback).barcodeResult(BarcodeResult(result, null)) }
    }

    /**
     * A depth-first search that returns the first BarcodeView in child order, or null when none is
     * found.
     */
    private fun barcodeView(v: View): BarcodeView? = when (v) {
        is BarcodeView -> v
        is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { barcodeView(v.getChildAt(it)) }
        else -> null
    }
}
