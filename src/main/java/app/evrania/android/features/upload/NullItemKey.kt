/*
 * A function that ignores its item and always returns null.
 */
package app.evrania.android.features.upload

object NullItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
