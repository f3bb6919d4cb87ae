/*
 * Maps a list index to the key of the server at that index.
 */
package com.bravirix.meter

internal class ServerPickerKey(
    private val key: (Any) -> Any,
    private val items: List<DiscoveredServer>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
