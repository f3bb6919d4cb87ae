/*
 * Maps a list index to the content type of the server at that index.
 */
package com.bravirix.meter

internal class ServerPickerContentType(
    private val contentType: (Any) -> Any,
    private val items: List<DiscoveredServer>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = contentType(items[index])
}
