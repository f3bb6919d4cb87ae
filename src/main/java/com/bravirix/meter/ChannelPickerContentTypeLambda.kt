package com.bravirix.meter

// Maps a grid index to the content type of the item at that index
internal class ChannelPickerContentTypeLambda(
    private val contentType: Function1<Any, Any?>,
    private val items: List<Any>
) : Function1<Int, Any?> {

    /**
     * Null result means no content type; index must be within items.
     */
    override fun invoke(index: Int): Any? {
        return contentType.invoke(items[index])
    }
}
