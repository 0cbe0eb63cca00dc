package tech.velvilix.uho.ui

import kotlin.jvm.internal.Lambda

class RecorderScreenItemsDefault2(
    private val key: Function1<Any?, Any?>,
    private val items: List<*>,
) : Lambda<Any?>(1), Function1<Int, Any?> {

    /**
     * Maps a position to the key of items[index]; an out-of-range index throws.
     */
    override fun invoke(index: Int): Any? {
        return key.invoke(items[index])
    }
}
