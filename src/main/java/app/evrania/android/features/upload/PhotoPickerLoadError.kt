/*
 * An exception type that carries only a message, with no cause attached.
 */
package app.evrania.android.features.upload

class PhotoPickerLoadError(message: String) : Exception(message)
