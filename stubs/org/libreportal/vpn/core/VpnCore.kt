/*
 * Stand-in for the maker's VPN-row library (org.libreportal.vpn.core), which can't be had here:
 * only the row view QuasaRen fills, its chips and the server line.
 */
package org.libreportal.vpn.core

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import org.libreportal.admin.ui.Lp
import org.libreportal.admin.ui.LpIcons
import org.libreportal.admin.ui.MetaChip

enum class NetLogo { WIREGUARD, LIBREPORTAL }

/** A row's state, with the word and colour its chip shows. */
enum class VpnState(val label: String, val color: Color) { CONNECTED("Connected", Lp.green) }

/** One network row: what it is, its state, how long it has been up and the bytes it moved. */
data class VpnRowView(
    val id: String,
    val name: String,
    val kind: String,
    val logo: NetLogo,
    val detail: String?,
    val enabled: Boolean,
    val busy: Boolean,
    val state: VpnState,
    val uptimeSecs: Long,
    val rxBytes: Long,
    val txBytes: Long,
)

/** The chips of a row: its state, its uptime and the bytes received and sent. */
@Composable
fun VpnRowChips(scope: FlowRowScope, row: VpnRowView) {
    MetaChip(row.state.label, LpIcons.Check, row.state.color)
    if (row.uptimeSecs > 0) MetaChip("Up " + duration(row.uptimeSecs), null, Lp.muted)
    MetaChip("↓ ${bytes(row.rxBytes)} ↑ ${bytes(row.txBytes)}", null, Lp.muted)
}

private fun duration(s: Long): String =
    if (s < 3600) "${s / 60} min" else if (s < 86400) "${s / 3600} h ${s % 3600 / 60} min" else "${s / 86400} d ${s % 86400 / 3600} h"

private fun bytes(b: Long): String =
    if (b < 1024) "$b B" else if (b < 1 shl 20) "${b / 1024} KiB" else if (b < 1 shl 30) "${b / (1 shl 20)} MiB" else "${b / (1 shl 30)} GiB"

object VpnHolding {
    /** What a network held from a server is, told by the server's kind. */
    fun serverLine(kind: String): String = if (kind == "backup") "From your backup server" else "From your server"
}
