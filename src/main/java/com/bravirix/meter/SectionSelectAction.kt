/*
 * Zero-argument callback that passes its fixed section to onSelect when invoked.
 */
package com.bravirix.meter

internal class SectionSelectAction(
    private val onSelect: (PrefsSection) -> Unit,
    private val section: PrefsSection,
) : () -> Unit {
    override fun invoke() = onSelect(section)
}
