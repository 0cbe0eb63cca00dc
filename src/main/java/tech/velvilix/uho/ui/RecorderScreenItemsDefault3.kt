package tech.velvilix.uho.ui

import kotlin.jvm.internal.Lambda

class RecorderScreenItemsDefault3(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<*>,
) : Lambda<Any?>(1), Function1<Int, Any?> {

    /**
     * Maps a position to the content type of items[index]; an out-of-range index throws.
     */
    override fun invoke(index: Int): Any? {
        return contentType.invoke(items[index])
    }
}
