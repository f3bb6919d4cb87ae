/*
 * Maps an index to its item's key by applying key.
 */
package com.bravirix.meter

class ItemKeyFunction(
    private val key: (item: Any) -> Any,
    private val items: List<Any>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
