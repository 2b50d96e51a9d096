/*
 * Shows the question's network and the ranges it reaches as one Fact row.
 */
package org.quasaren.desktop

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import org.libreportal.admin.ui.LpIcons

internal class AllowPageNetworkEntry(private val q: AllowQuestion) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(entryBox: ColumnScope) {
        // Ranges a and b give "Reaches a, b"; an empty list leaves just "Reaches ".
        Fact(
            LpIcons.lock,
            shown(q.network),
            "Reaches ${q.ranges.joinToString(", ")}",
        )
    }

}
