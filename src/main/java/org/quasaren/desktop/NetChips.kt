/*
 * Builds the chip strip for one network entry in a FlowRow. A ready VpnRowView is handed to
 * VpnRowChips; otherwise chips come from the NetS fields and the current time through phaseOf and
 * kindLine.
 */
package org.quasaren.desktop

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import org.libreportal.admin.ui.Lp
import org.libreportal.admin.ui.LpIcons
import org.libreportal.admin.ui.MetaChip
import org.libreportal.vpn.core.VpnRowChips
import org.libreportal.vpn.core.VpnRowView

/** A network row's chips: the phase label carries the meaning ("Connecting" /
 *  "At home · direct" are words, not a traffic-light). Uses [VpnRowChips] when the
 *  row status is known, else the state-word fallback plus the latency, connection kind
 *  and membership chips; then the carries and path chips. */
@Composable
internal fun FlowRowScope.NetChips(row: VpnRowView?, n: NetS, now: Long, line: String?) {
    if (row != null) {
        VpnRowChips(this, row)
    } else {    // no row status yet — the state-word fallback
        // Because phaseOf also reads now, the same NetS can show a different phase later;
        // CONNECTED adds no state chip.
        when (phaseOf(n, now)) {
            Phase.OFF -> MetaChip("Off", LpIcons.power, Lp.faint)
            Phase.CONNECTING -> MetaChip("Connecting", LpIcons.refresh, Lp.amber)
            Phase.RECONNECTING -> MetaChip("Reconnecting…", LpIcons.refresh, Lp.amber)
            Phase.NOT_ANSWERING -> MetaChip("Not answering", LpIcons.alert, Lp.amber)
            Phase.ERROR -> MetaChip("Can't connect", LpIcons.warn, Lp.red)
            Phase.CONNECTED -> Unit
        }
        if (line != null) MetaChip(line, null, Lp.muted)                          // latency
        if (n.app.isNotEmpty()) MetaChip(kindLine(n), null, Lp.muted)             // connection kind
        // Only own networks other than the local this-pc entry get this chip; a non-empty origin
        // reads Adopted, an empty one Imported.
        if (n.own && n.id != THIS_PC) MetaChip(if (n.origin.isNotEmpty()) "Adopted" else "Imported", null, Lp.muted)
    }
    // The carries chip is drawn in both branches and skipped when its text is blank.
    carriesLine(n).takeIf(String::isNotBlank)?.let { MetaChip(it, null, Lp.muted) }
    // The n.id test is the same for every peer, so this-pc never gets a path chip; "lan" reads At
    // home, any other non-null path reads Away.
    val pathPeer = n.peers.firstOrNull { it.path != null && n.id != THIS_PC }
    if (pathPeer != null) MetaChip(
        if (pathPeer.path == "lan") "At home · direct" else "Away · through Connect", null, Lp.muted,
    )
}
