/*
 * Settings: the three toggles, the apps allowed to add networks, and the version.
 */
package org.quasaren.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.libreportal.admin.ui.CardTitle
import org.libreportal.admin.ui.Lp
import org.libreportal.admin.ui.LpCard
import org.libreportal.admin.ui.LpIcons
import org.libreportal.admin.ui.PillButton

/**
 * Each toggle writes straight to Prefs through its choose method. The tests show these choices
 * survive into a new Prefs built on the same files.
 */
@Composable
internal fun SettingsPage(m: PcModel, prefs: Prefs, back: () -> Unit) {
    LpCard {
        CardTitle(LpIcons.file, "Settings")
        Toggle("Show the icon in the tray", prefs.showInTray, prefs::chooseTray)
        Toggle("Show the Connect card on Home", prefs.showConnectCard, prefs::chooseConnectCard)
        Toggle("Start with this PC", prefs.startWithPc, prefs::chooseStartWithPc)
    }
    BusyLine(m)
    // Revoking is disabled while an action is under way, like the buttons on the other pages.
    AllowedAppsCard(m.apps, m.busy != null, m::revoke)
    Text("QuasaRen $QUASAREN_PC_VERSION", color = Lp.muted)
    PillButton("Back", null, back)
}

/**
 * A label on the left and a switch pushed to the right edge by SpaceBetween.
 */
@Composable
private fun Toggle(label: String, on: Boolean, choose: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween) {
        Text(label, color = Lp.strong)
        Switch(on, choose)
    }
}
