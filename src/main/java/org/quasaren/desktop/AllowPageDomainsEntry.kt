/*
 * Lists the question's domains, each passed through shown and comma-separated, as one Fact row.
 */
package org.quasaren.desktop

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import org.libreportal.admin.ui.LpIcons

/**
 * As a ColumnScope extension function type, an instance fits wherever column content is expected.
 */
private class AllowPageDomainsEntry(private val q: AllowQuestion) : @Composable ColumnScope.() -> Unit {
    @Composable
    override fun invoke(entryBox: ColumnScope) {
        Fact(
            LpIcons.globe,
            "Names it looks up",
            q.domains.joinToString(", ") { shown(it) },
        )
    }

}
