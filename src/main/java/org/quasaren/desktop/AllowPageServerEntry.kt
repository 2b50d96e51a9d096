/*
 * Shows the question's server, passed through shown, as a single Fact row labelled Server with a
 * server icon.
 */
package org.quasaren.desktop

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import org.libreportal.admin.ui.LpIcons

internal class AllowPageServerEntry(private val q: AllowQuestion) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(entryBox: ColumnScope) {
        Fact(LpIcons.server, "Server", shown(q.server))
    }

}
