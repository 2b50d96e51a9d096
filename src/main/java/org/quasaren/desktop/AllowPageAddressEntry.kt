/*
 * Shows the question's address as given, without shown, as a single Fact row with a monitor icon
 * and fixed label.
 */
package org.quasaren.desktop

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import org.libreportal.admin.ui.LpIcons

internal class AllowPageAddressEntry(private val q: AllowQuestion) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(entryBox: ColumnScope) {
        Fact(LpIcons.monitor, "This computer's address", q.address)
    }

}
