/*
 * Home: the summary of all networks, one card per network with its chips and actions, the named
 * devices, a way to the networks found on this PC, the Connect card and the ways to the sub-pages.
 */
package org.quasaren.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.libreportal.admin.ui.CardTitle
import org.libreportal.admin.ui.EntryBox
import org.libreportal.admin.ui.Lp
import org.libreportal.admin.ui.LpCard
import org.libreportal.admin.ui.LpIcons
import org.libreportal.admin.ui.PillButton
import org.libreportal.admin.ui.PillStyle

/**
 * Builds Home from one PcModel snapshot. adoptable is computed once and used both for the summary
 * count and for the hint card, so the two always agree.
 */
@Composable
internal fun HomePage(
    m: PcModel,
    prefs: Prefs,
    now: Long,
    toFound: () -> Unit,
    toSetup: () -> Unit,
    toSettings: () -> Unit,
) {
    val busy = m.busy != null
    val adoptable = toAdopt(m.found, m.leftAlone)
    val s = summaryOf(m.nets, m.error, adoptable.size, now)
    LpCard {
        // Only Level.GOOD gets the check icon. WARN and BAD share the warning icon and differ only
        // in the colour of the line below.
        CardTitle(if (s.level == Level.GOOD) LpIcons.Check else LpIcons.warn, s.title)
        Text(s.line, color = when (s.level) { Level.GOOD -> Lp.green; Level.WARN -> Lp.amber; Level.BAD -> Lp.red })
        BusyLine(m)
    }
    // One card per network, in the model's order.
    for (n in m.nets) LpCard {
        CardTitle(LpIcons.globe, nameOf(n))
        Text(cardLine(n, now), color = Lp.muted, fontSize = 13.sp)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            NetChips(rowViewOf(n, now), n, now, null)
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // switch gets n.off as the wanted on-state. An off network (true) is switched on, and
            // an on one (false) is switched off, matching the daemon's switch(id, false) turning a
            // network off.
            PillButton(if (n.off) "Switch on" else "Switch off", LpIcons.power, { m.switch(n, n.off) },
                enabled = !busy, compact = true)
            // Only for a network this PC adopted that still records the source it came from.
            if (n.own && n.origin.isNotEmpty()) PillButton("Hand back", LpIcons.refresh, { m.handback(n) },
                enabled = !busy, compact = true)
            // Only when an app added the network. After removeFromApp the tests see app become
            // empty, and the button disappears.
            if (n.app.isNotEmpty()) PillButton("Take from ${shown(n.app)}", LpIcons.Trash, { m.removeFromApp(n) },
                style = PillStyle.DANGER, enabled = !busy, compact = true)
        }
    }
    // Devices are derived from all networks at now. With none, the whole card is left out.
    val devices = devicesOf(m.nets, now)
    if (devices.isNotEmpty()) LpCard {
        CardTitle(LpIcons.monitor, "Devices")
        devices.forEachIndexed { i, d ->
            EntryBox(first = i == 0) {
                Text(shown(d.name), color = Lp.strong, fontWeight = FontWeight.SemiBold)
                Text(routeLine(d.route), color = Lp.muted, fontSize = 13.sp)
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    // Before the first sync there is no result, and Failed draws no KDE Connect chip.
                    DeviceChipTray(d, m.kde ?: KdeConnect.Result.Failed("not synced yet"))
                }
            }
        }
    }
    // Counts the same filtered list as the summary, so a left-alone network never counts here.
    if (adoptable.isNotEmpty()) LpCard {
        CardTitle(LpIcons.file, "${adoptable.size} more on this PC can be adopted")
        PillButton("See them", LpIcons.ChevronDown, toFound)
    }
    // The Connect card depends on the setting. The Setup button below reaches the same page either
    // way.
    if (prefs.showConnectCard) LpCard {
        CardTitle(LpIcons.server, "Connect")
        Text(connectLine(m.connect), color = Lp.muted)
        PillButton("Set up Connect", LpIcons.server, toSetup, compact = true)
    }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        PillButton("Setup", LpIcons.server, toSetup)
        PillButton("Settings", LpIcons.file, toSettings)
    }
}

/** The action under way and the last failure. */
@Composable
internal fun BusyLine(m: PcModel) {
    // The running action is shown with a trailing ellipsis.
    m.busy?.let { Text("$it…", color = Lp.muted) }
    // The notice stays until the model clears it. The tests show the next successful action does
    // that.
    m.notice?.let { Text(it, color = Lp.red) }
}

/** What Connect's state says. */
internal fun connectLine(c: ConnectS?): String = when {
    // A null state counts as not set up, the same as not enrolled. The relay is named only when it
    // is non-empty.
    c == null || !c.enrolled -> "Not set up: enrol with a code to reach this PC from anywhere"
    !c.running -> "Enrolled, not running"
    else -> "Running" + (if (c.relay.isNotEmpty()) " through ${c.relay}" else "")
}
