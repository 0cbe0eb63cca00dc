package tech.velvilix.uho.ui

import kotlin.jvm.internal.Lambda

class RecorderScreenItemsDefault1 : Lambda<Nothing?>(1), Function1<Any?, Nothing?> {

    /**
     * Always null for any item; it holds no state, so one INSTANCE is shared.
     */
    override fun invoke(item: Any?): Nothing? {
        return null
    }

    companion object {
        @JvmField
        val INSTANCE = RecorderScreenItemsDefault1()
    }
}
