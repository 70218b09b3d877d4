/*
 * Lays out a single scrollable column with a decorative glyph, a title, muted body text and a
 * caller-supplied slot, all centered. It keeps no state.
 */
package app.evrania.android.features.gallery

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/**
 * Full-screen, centered title and body message shown for a locked gallery window; [extra] goes
 * below the body (the scheduled window's countdown).
 */
@Composable
fun GalleryWindowLockedScreen(
    title: String,
    body: String,
    extra: @Composable ColumnScope.() -> Unit = {},
) {
    // Padding comes after verticalScroll, so it sits inside the scrolled content and moves with
    // it. Scrolling keeps a long body or a tall extra slot reachable on small screens.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center
    ) {
        // The glyph is fixed and only decorative; the title and body follow it with top gaps of 8
        // dp and 16 dp.
        Text("✦", style = MaterialTheme.typography.headlineLarge)
        Text(
            title,
            modifier = Modifier.padding(top = 8.dp),
            style = MaterialTheme.typography.titleLarge,
            textAlign = TextAlign.Center
        )
        Text(
            body,
            modifier = Modifier.padding(top = 16.dp),
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center
        )
        // Runs in this ColumnScope, so anything it emits stacks under the body with the same
        // centering; the default emits nothing.
        extra()
    }
}
