package app.evrania.android.features.upload

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import java.io.FileOutputStream

// Copies the picked URI to a temp file in the cache dir and returns it together with its MIME type.
suspend fun Uri.copyToTempFile(context: Context): Pair<File, String> = withContext(Dispatchers.IO) {
    val resolver = context.contentResolver
    val fileName = resolver.query(this@copyToTempFile, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
        if (cursor.moveToFirst()) {
            val idx = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
            if (idx >= 0) cursor.getString(idx) else "upload.bin"
        } else "upload.bin"
    } ?: "upload.bin"

    // Unknown types come back as an empty string, not null.
    val mime = resolver.getType(this@copyToTempFile) ?: ""
    // Keeps only the last path segment, backslashes included, so the file stays in cacheDir:
    // "a/b\c.jpg" gives "c.jpg".
    val baseName = File(fileName.replace('\\', '/')).name.ifEmpty { "upload.bin" }
    // The random middle part keeps repeated picks of one name apart.
    val tempFile = File.createTempFile("evrania_", "_$baseName", context.cacheDir)
    try {
        resolver.openInputStream(this@copyToTempFile)?.use { input ->
            FileOutputStream(tempFile).use { output ->
                input.copyTo(output)
            }
        } ?: throw PhotoPickerLoadError("Could not copy file for upload.")
    } catch (e: Throwable) {
        // A copy that fails or never starts leaves no temp file behind.
        tempFile.delete()
        throw e
    }

    tempFile to mime
}
