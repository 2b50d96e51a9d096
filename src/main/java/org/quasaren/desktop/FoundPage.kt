/*
 * The networks found on this PC: adopt one, adopt it under a fresh key, or leave it alone.
 */
package org.quasaren.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.text.selection.SelectionContainer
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
 * Draws the pending fresh-key card, if there is one, above the list of found networks. Every
 * button reads busy and is disabled while the model reports an action under way.
 */
@Composable
internal fun FoundPage(m: PcModel, back: () -> Unit) {
    val busy = m.busy != null
    // m.fresh is split into the found network, its new public key and its old one. The tests show
    // startFresh fills it and adoptFresh or cancelFresh empties it, so the card only shows between
    // those calls.
    m.fresh?.let { (f, newKey, oldKey) ->
        LpCard {
            CardTitle(LpIcons.lock, "A fresh key for ${shown(f.name)}")
            // Lets both keys be selected and copied.
            SelectionContainer {
                Text("New public key: $newKey\nOld public key: $oldKey", color = Lp.muted, fontSize = 13.sp)
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                PillButton("Adopt", LpIcons.Check, { m.adoptFresh() }, style = PillStyle.POSITIVE, enabled = !busy)
                PillButton("Cancel", LpIcons.X, { m.cancelFresh() }, enabled = !busy)
            }
        }
    }
    LpCard {
        CardTitle(LpIcons.file, "Networks on this PC")
        // Until the first look has been seen, a placeholder line shows, and the list below may
        // still be empty.
        if (!m.foundSeen) Text("Looking for networks on this PC…", color = Lp.muted)
        BusyLine(m)
        // Entries whose source is in leftAlone are hidden. The index is taken after filtering, so
        // the first visible entry gets first = true even when an earlier one was left alone.
        m.found.filter { it.source !in m.leftAlone }.forEachIndexed { i, f ->
            EntryBox(first = i == 0) {
                Text(shown(f.name), color = Lp.strong, fontWeight = FontWeight.SemiBold)
                Text(foundVia(f), color = Lp.muted, fontSize = 13.sp)
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) { FoundChipTray(f) }
                // actionOf decides each entry. Adopt offers three buttons. NotNeeded names the
                // network that already covers it: it uses nameOf when that id is in m.nets and
                // falls back to titleOf of the bare id otherwise.
                when (val a = actionOf(f)) {
                    FoundAction.Adopt -> Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        PillButton("Adopt", LpIcons.Check, { m.adopt(f) }, style = PillStyle.POSITIVE, enabled = !busy, compact = true)
                        PillButton("Adopt with a fresh key", LpIcons.lock, { m.startFresh(f) }, enabled = !busy, compact = true)
                        PillButton("Leave alone", LpIcons.X, { m.leave(f) }, enabled = !busy, compact = true)
                    }
                    is FoundAction.NotNeeded -> Text(
                        "Already here as " + (m.nets.firstOrNull { it.id == a.network }?.let(::nameOf) ?: titleOf(a.network)),
                        color = Lp.green, fontSize = 13.sp,
                    )
                }
            }
        }
        // Shown only when something was left alone, since lookAgain is what empties leftAlone and
        // brings those entries back.
        if (m.leftAlone.isNotEmpty()) PillButton("Look again", LpIcons.refresh, { m.lookAgain() }, compact = true)
    }
    PillButton("Back", null, back)
}
