package com.bravirix.meter

/**
 * A content-type function that returns null for every item, so all items share one content type.
 */
object NoContentType : (Any) -> Nothing? {
    override fun invoke(item: Any): Nothing? {
        return null
    }
}
