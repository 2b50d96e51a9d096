/*
 * Lists the question's domains, each passed through shown and comma-separated, as one Fact row.
 */
package org.quasaren.desktop

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import org.libreportal.admin.ui.LpIcons

/**
 * As a composable function of a ColumnScope, an instance fits wherever column content is expected.
 */
internal class AllowPageDomainsEntry(private val q: AllowQuestion) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(entryBox: ColumnScope) {
        Fact(
            LpIcons.globe,
            "Names it looks up",
            q.domains.joinToString(", ") { shown(it) },
        )
    }

}
