/*
 * The start: `--allow` answers one question and nothing else starts; otherwise the window, the
 * tray icon while the settings want it, and the background poll, all on one PcModel.
 */
package org.quasaren.desktop

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import javax.swing.SwingUtilities

/**
 * With --allow, allowMain handles the whole run and nothing else starts. Every other run shares
 * one Prefs and one PcModel between the tray, the poll and the window.
 */
fun main(args: Array<String>) {
    if ("--allow" in args) return allowMain()
    startHandoverSocket()
    val prefs = Prefs()
    val m = PcModel()
    // --setup wins over --settings when both are given. With neither, the content picks its
    // default page.
    val startOn = if ("--setup" in args) "setup" else if ("--settings" in args) "settings" else null
    application {
        var shown by remember { mutableStateOf(true) }
        var tray by remember { mutableStateOf<SniTray?>(null) }
        // Posts to the Swing event thread to make the window visible and raise it.
        fun show() = SwingUtilities.invokeLater { shown = true; WindowGrabTypeAhead.window?.toFront() }
        // The first entry is the disabled state line, followed by a separator. The app test skips
        // these two entries to reach Open and Quit.
        fun menu(st: TrayState) = listOf(
            TrayEntry.Item(st.menu, enabled = false), TrayEntry.Separator,
            TrayEntry.Item("Open QuasaRen") { show() },
            TrayEntry.Item("Quit") { SwingUtilities.invokeLater { exitApplication() } },
        )
        // Keyed on showInTray, so changing the setting disposes the old tray and builds a new one.
        // tray stays null unless start succeeded.
        DisposableEffect(prefs.showInTray) {
            val t = SniTray { show() }
            val st = trayState(m.nets, m.error, looked = m.looks > 0)
            if (prefs.showInTray && t.start({ trayImage(st.mark, it) }, st.tip, menu(st))) tray = t
            onDispose { t.close(); tray = null }
        }
        // Each new look refreshes the tray's icon, tip and menu. While tray is null, the safe call
        // skips this.
        LaunchedEffect(m.looks) {
            val st = trayState(m.nets, m.error, looked = m.looks > 0)
            tray?.update({ trayImage(st.mark, it) }, st.tip, menu(st))
        }
        // Runs the poll for as long as the application's composition lives.
        LaunchedEffect(Unit) { pollPc(m, NowSecsSource) }
        // Copies the visibility to the model after every composition, because
        // WindowGrabTypeAhead.enter checks m.shown before raising the window.
        SideEffect { m.shown = shown }
        // With a tray, closing only hides the window. Without one, closing quits.
        Window(
            onCloseRequest = { if (tray != null) shown = false else exitApplication() },
            visible = shown,
            title = "QuasaRen",
            icon = BitmapPainter(trayImage(null, 128).toComposeImageBitmap()),
        ) {
            // Kept so that show and WindowGrabTypeAhead can raise this window later.
            WindowGrabTypeAhead.window = window
            Box { QuasaRenAppContent(m, poll = true, NowSecsSource, "--found" in args, startOn, prefs) }
        }
    }
}
