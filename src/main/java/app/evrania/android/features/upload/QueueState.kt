package app.evrania.android.features.upload

/**
 * Internal, so the upload files share it.
 */
internal enum class QueueState { Idle, Uploading, Success, Failed }
