package com.bravirix.meter

// Maps a grid index to the key of the item at that index
internal class ChannelPickerKeyLambda(
    private val key: Function1<Any, Any>,
    private val items: List<Any>
) : Function1<Int, Any> {

    /**
     * Index must be within items; out of range throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any {
        return key.invoke(items[index])
    }
}
