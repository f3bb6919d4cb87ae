/*
 * Adapts a per-item content-type lambda into a lookup by index over items.
 */
package com.bravirix.meter

class ItemContentTypeFunction(
    private val contentType: (item: Any) -> Any?,
    private val items: List<Any>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
