/*
 * Adapts an item-based content-type function to list indices by applying it to items[index].
 */
package com.bravirix.meter

internal class ChannelItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
