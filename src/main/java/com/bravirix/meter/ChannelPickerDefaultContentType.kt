package com.bravirix.meter

// Default content type of a grid item: none
internal object ChannelPickerDefaultContentType : Function1<Any?, Nothing?> {

    /**
     * Always null, so every grid item shares one content type.
     */
    override final fun invoke(item: Any?): Nothing? = null
}
