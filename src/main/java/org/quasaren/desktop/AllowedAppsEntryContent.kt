/*
 * Renders one allowed app as column content: a header row with the name, a network-count line and
 * a danger pill that passes this app to revoke, then, while the caller-owned more state is true,
 * the app path and one line per tunnel. The class is itself a composable ColumnScope lambda, so an
 * instance can be passed wherever column content is expected. The pill is disabled whenever busy
 * is true.
 */
package org.quasaren.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.libreportal.admin.ui.Lp
import org.libreportal.admin.ui.LpIcons
import org.libreportal.admin.ui.PillButton
import org.libreportal.admin.ui.PillStyle

/**
 * One entry of the allowed-apps list. It shows the app name, its network count and a
 * "Remove access" pill; the path and the per-network details are shown while [more] is set.
 */
internal class AllowedAppsEntryContent(
    private val app: AppS,
    private val busy: Boolean,
    private val revoke: (AppS) -> Unit,
    private val more: MutableState<Boolean>,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(entryBox: ColumnScope) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Weight 1f lets the text column take all width the pill leaves, so the pill keeps its
            // natural size at the row's end.
            Column(Modifier.weight(1f)) {
                Text(
                    shown(app.name),
                    color = Lp.strong,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                // "No network right now" / one network's name / "N networks".
                val countLabel =
                    when (app.tunnels.size) {
                        0 -> "No network right now"
                        // A single tunnel shows its name rather than a count, while three tunnels
                        // give "3 networks".
                        1 -> shown(app.tunnels[0].name)
                        else -> "${app.tunnels.size} networks"
                    }
                Text(countLabel, color = Lp.muted, fontSize = 12.sp)
            }
            // Keyed on revoke and app, the click lambda stays the same object across
            // recompositions until either key changes.
            val removeApp = remember(revoke, app) { { revoke(app) } }
            PillButton(
                label = "Remove access",
                icon = LpIcons.Trash,
                onClick = removeApp,
                style = PillStyle.DANGER,
                enabled = !busy,
                compact = true,
            )
        }

        // Reading more.value during composition subscribes this entry, so toggling it from
        // elsewhere recomposes the details.
        if (more.value) {
            Spacer(Modifier.height(8.dp))
            Text(shown(app.path), color = Lp.muted, fontSize = 12.sp)
            for (r in app.tunnels) {
                // Ranges are joined with ", ", so two ranges appear as "a, b" between "to" and
                // "via".
                Text(
                    "${shown(r.name)}: ${r.address} to ${r.ranges.joinToString(", ")} via ${shown(r.endpoint)}",
                    color = Lp.muted,
                    fontSize = 12.sp,
                )
                // Tunnels with no domains get no lookup line.
                if (r.domains.isNotEmpty()) {
                    Text(
                        "${r.domains.joinToString(", ")} looked up on ${r.dnsServer}",
                        color = Lp.muted,
                        fontSize = 12.sp,
                    )
                }
            }
        }
    }
}
