/*
 * Setup: enrol Connect with a code, the two pairing links, and add a device and show its conf.
 */
package org.quasaren.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.libreportal.admin.ui.CardTitle
import org.libreportal.admin.ui.Lp
import org.libreportal.admin.ui.LpCard
import org.libreportal.admin.ui.LpIcons
import org.libreportal.admin.ui.PillButton
import org.libreportal.admin.ui.PillStyle

/**
 * The code and the device name live only in this page's remembered state, so they start empty each
 * time the page enters the composition.
 */
@Composable
internal fun SetupPage(m: PcModel, back: () -> Unit) {
    val busy = m.busy != null
    var code by remember { mutableStateOf("") }
    var name by remember { mutableStateOf("") }
    BusyLine(m)
    LpCard {
        CardTitle(LpIcons.server, "Connect")
        Text(connectLine(m.connect), color = Lp.muted)
        OutlinedTextField(code, { code = it }, Modifier.fillMaxWidth(), label = { Text("Code") }, singleLine = true)
        // The code is trimmed before enrol. The button stays disabled for a blank code or while
        // busy.
        PillButton("Connect", LpIcons.Check, { m.enrol(code.trim()) }, style = PillStyle.POSITIVE, enabled = code.isNotBlank() && !busy)
    }
    LpCard {
        CardTitle(LpIcons.globe, "Pairing")
        Text("Pair through the hosted relay, or run a relay of your own.", color = Lp.muted)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Both links go through ConnectLinks.opener. The tests replace it to record what was
            // opened.
            PillButton("Hosted relay", LpIcons.globe, { ConnectLinks.opener(ConnectLinks.HOSTED) })
            PillButton("Your own relay", LpIcons.server, { ConnectLinks.opener(ConnectLinks.OWN_RELAY) })
        }
    }
    LpCard {
        CardTitle(LpIcons.monitor, "Add a device")
        OutlinedTextField(name, { name = it }, Modifier.fillMaxWidth(), label = { Text("Device name") }, singleLine = true)
        // The name is passed as typed, untrimmed, unlike the enrol code.
        PillButton("Add", LpIcons.Check, { m.addDevice(name) }, style = PillStyle.POSITIVE, enabled = name.isNotBlank() && !busy)
        // newDevice pairs the device name with its conf. The conf is monospaced and selectable so
        // it can be copied whole.
        m.newDevice?.let { (device, conf) ->
            Text("Settings for ${shown(device)}: copy them into its WireGuard app", color = Lp.strong)
            SelectionContainer { Text(conf, color = Lp.muted, fontSize = 12.sp, fontFamily = FontFamily.Monospace) }
        }
    }
    PillButton("Back", null, back)
}
