/*
 * Shows the question's DNS server as given, not passed through shown, in one Fact row with a globe
 * icon.
 */
package org.quasaren.desktop

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import org.libreportal.admin.ui.LpIcons

internal class AllowPageDnsEntry(private val q: AllowQuestion) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(entryBox: ColumnScope) {
        Fact(LpIcons.globe, "DNS server", q.dnsServer)
    }

}
