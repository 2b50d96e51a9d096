/*
 * Shows the question's program path, passed through shown, as a single Fact row labelled Program.
 */
package org.quasaren.desktop

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import org.libreportal.admin.ui.LpIcons

internal class AllowPageProgramEntry(private val q: AllowQuestion) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(entryBox: ColumnScope) {
        Fact(LpIcons.file, "Program", shown(q.path))
    }

}
