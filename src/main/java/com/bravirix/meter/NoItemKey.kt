package com.bravirix.meter

/**
 * A key function that returns null for every item, so items get no explicit key.
 */
object NoItemKey : (Any) -> Nothing? {
    override fun invoke(item: Any): Nothing? {
        return null
    }
}
