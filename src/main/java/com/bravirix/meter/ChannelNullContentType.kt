/*
 * Content-type function that returns null for any item passed in.
 */
package com.bravirix.meter

internal object ChannelNullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
