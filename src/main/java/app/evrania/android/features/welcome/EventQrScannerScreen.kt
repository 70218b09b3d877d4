/*
 * Tracks the camera permission in two state flags. granted is first read from the system and then
 * set by the permission request result, and refused records a denial. When the permission is
 * missing, one request is launched as the screen first composes. QrCameraPreview keeps a single
 * BarcodeView across recompositions and starts and stops its camera with the lifecycle, while a
 * state wrapper keeps the latest scan callback in use.
 */
package app.evrania.android.features.welcome

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.LifecycleResumeEffect
import app.evrania.android.R
import app.evrania.android.core.localizedString
import com.google.zxing.BarcodeFormat
import com.journeyapps.barcodescanner.BarcodeView
import com.journeyapps.barcodescanner.DefaultDecoderFactory

/**
 * Full-screen QR scanner. Asks for the camera permission when it is not granted yet, shows the
 * rationale when it is refused, and otherwise shows the camera preview. The first QR code read is
 * handed to onCodeScanned as text; decodeSingle stops decoding after it.
 */
@Composable
internal fun EventQrScannerScreen(
    localeCode: String,
    onCodeScanned: (String) -> Unit,
    onDismiss: () -> Unit
) {
    val context = LocalContext.current
    // The permission is only checked when the screen is first composed. After that, only the
    // request result changes this flag.
    var granted by remember {
        mutableStateOf(
            ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
        )
    }
    // This flag separates a denial, which shows the rationale, from a request not yet answered,
    // which leaves the box empty.
    var refused by remember { mutableStateOf(false) }
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        // After the request is answered, granted and refused always hold opposite values.
        granted = it
        refused = !it
    }
    // The Unit key runs this once each time the screen enters composition. Nothing is requested
    // when the permission is already held.
    LaunchedEffect(Unit) {
        if (!granted) permissionLauncher.launch(Manifest.permission.CAMERA)
    }
    Scaffold(
        topBar = {
            CenterAlignedTopAppBar(
                title = { Text(localizedString(R.string.scanner_nav_title, localeCode)) },
                navigationIcon = {
                    IconButton(onClick = onDismiss) {
                        Icon(Icons.Default.Close, contentDescription = localizedString(R.string.close, localeCode))
                    }
                }
            )
        }
    ) { padding ->
        Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
            // There are three outcomes: the preview once granted, the rationale after a refusal,
            // and an empty box while the request is pending.
            if (granted) {
                QrCameraPreview(onCodeScanned)
            } else if (refused) {
                Text(
                    localizedString(R.string.camera_permission_rationale, localeCode),
                    modifier = Modifier.padding(24.dp),
                    textAlign = TextAlign.Center
                )
            }
        }
    }
}

/**
 * zxing's BarcodeView reads QR codes only; it holds the callback given to decodeSingle, and its
 * camera runs while the lifecycle is resumed.
 */
@Composable
private fun QrCameraPreview(onCodeScanned: (String) -> Unit) {
    val context = LocalContext.current
    // The BarcodeView below is created once and captures this delegate, so a scan always reaches
    // the newest onCodeScanned passed in, even after recompositions.
    val onScanned by rememberUpdatedState(onCodeScanned)
    // remember without keys keeps one view, with its decoder and single-decode callback, for as
    // long as the preview stays in composition.
    val barcodeView = remember {
        BarcodeView(context).apply {
            // Limiting the decoder to QR_CODE means other barcode formats in view are never
            // reported.
            decoderFactory = DefaultDecoderFactory(listOf(BarcodeFormat.QR_CODE))
            decodeSingle { result -> onScanned(result.text) }
        }
    }
    // The camera resumes when the lifecycle is resumed and pauses both on pause and when the
    // preview leaves composition, so it is released when the app goes to the background.
    LifecycleResumeEffect(barcodeView) {
        barcodeView.resume()
        onPauseOrDispose { barcodeView.pause() }
    }
    // The factory hands over the remembered view, so the camera stays tied to that one instance.
    AndroidView(factory = { barcodeView }, modifier = Modifier.fillMaxSize())
}
