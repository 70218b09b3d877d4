package app.evrania.android.features.upload

/**
 * Private, so visible only within this file.
 */
private enum class QueueState { Idle, Uploading, Success, Failed }
