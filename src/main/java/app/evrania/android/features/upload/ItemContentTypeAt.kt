package app.evrania.android.features.upload

/**
 * Maps a list index to that item's content type. An out-of-range index throws.
 */
class ItemContentTypeAt(private val contentType: Function1<Any?, Any?>, private val items: List<Any>) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return this.contentType.invoke(this.items.get(index))
    }
}
