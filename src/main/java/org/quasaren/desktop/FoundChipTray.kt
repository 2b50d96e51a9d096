/*
 * Adds up to two muted chips; with no ranges and autostart off, the tray stays empty.
 */
package org.quasaren.desktop

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import org.libreportal.admin.ui.Lp
import org.libreportal.admin.ui.MetaChip

/** Chips for a found PC's tray: the first reached ranges and whether it starts with this PC. */
@Composable
internal fun FlowRowScope.FoundChipTray(found: FoundS) {
    // At most two ranges are listed, joined by commas, so ranges a, b, c show as "Reaches a, b".
    if (found.ranges.isNotEmpty()) MetaChip("Reaches " + found.ranges.take(2).joinToString(", "), null, Lp.muted)
    if (found.autostart) MetaChip("Starts with this PC", null, Lp.muted)
}
