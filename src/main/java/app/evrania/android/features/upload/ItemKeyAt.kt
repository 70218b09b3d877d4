/*
 * Turns an item key function into a lookup by list index.
 */
package app.evrania.android.features.upload

class ItemKeyAt(private val key: (Any?) -> Any, private val items: List<Any>) : (Int) -> Any? {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
