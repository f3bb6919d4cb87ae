package com.bravirix.meter

/**
 * Key function that always returns null, so items get no explicit key.
 */
internal object NoItemKey : (Any) -> Any? {
    override fun invoke(item: Any): Any? = null
}
