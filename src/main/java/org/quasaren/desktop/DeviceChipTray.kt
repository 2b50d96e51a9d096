/*
 * Chips are added in call order straight into the caller's flow row, and an offline device shows
 * only its address chip.
 */
package org.quasaren.desktop

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import org.libreportal.admin.ui.Lp
import org.libreportal.admin.ui.MetaChip

/** Chips for a device card's tray: its address and, when online, remote desktop, KDE Connect and
 * game streaming. */
@Composable
internal fun FlowRowScope.DeviceChipTray(device: DeviceRow, kde: KdeConnect.Result) {
    MetaChip("Always " + device.address, null, Lp.muted)
    if (device.online) {
        MetaChip("Remote desktop", null, Lp.green)
        // Added and Already both show the green KDE Connect chip, NotRunning shows a muted hint,
        // and any other result adds no chip.
        when (kde) {
            is KdeConnect.Result.Added, KdeConnect.Result.Already ->
                MetaChip("KDE Connect", null, Lp.green)
            KdeConnect.Result.NotRunning -> MetaChip("KDE Connect isn't running on this PC", null, Lp.muted)
            else -> Unit
        }
        // Only the AWAY route gets the muted delay wording; any other route shows plain game
        // streaming in green.
        if (device.route == Route.AWAY)
            MetaChip("Game streaming: a little delay", null, Lp.muted)
        else
            MetaChip("Game streaming", null, Lp.green)
    }
}
