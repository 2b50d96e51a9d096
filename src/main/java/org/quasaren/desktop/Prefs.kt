/*
 * Reads the settings file once, when the object is built, and uses it to set the tray and
 * connect-card toggles; start-with-PC is read from the override file. Each choose call updates the
 * observable state before writing to disk, and disk errors are ignored, so the state can get ahead
 * of the disk.
 */
package org.quasaren.desktop

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.File

/**
 * App settings: whether to show the tray icon, the connect card, and whether the app
 * launches with the PC.
 *
 * In-app toggles persist in one settings file; "start with PC" is kept apart from it —
 * it mirrors a user freedesktop autostart *override*
 * (`~/.config/autostart/quasaren-tray.desktop`), read from disk when the prefs are created.
 * Changes are reflected immediately in the observable state.
 */
class Prefs(
    private val file: File = File(System.getProperty("user.home"), ".config/quasaren/settings.txt"),
    private val autostartDir: File = File(System.getProperty("user.home"), ".config/autostart"),
) {
    private val saved = runCatching {
        file.readLines()
            .mapNotNull { line ->
                val parts = line.split('=', limit = 2)
                // Splitting at the first '=' keeps any later '=' in the value, and lines without
                // '=' are dropped. If a key appears twice, the last one wins; for example, " tray
                // = off " gives tray to off.
                if (parts.size == 2) parts[0].trim() to parts[1].trim() else null
            }
            .toMap()
    }.getOrDefault(emptyMap())

    /**
     * Only the exact value off turns this off; a missing key or any other text, such as OFF,
     * leaves it on.
     */
    var showInTray by mutableStateOf(saved["tray"] != "off") // default on
        private set

    var showConnectCard by mutableStateOf(saved["connectCard"] != "off") // default on
        private set

    /**
     * The user's autostart override; `Hidden=true` in it disables autostart and its
     * absence restores it.
     */
    private val overrideFile get() = File(autostartDir, "quasaren-tray.desktop")

    /** Derived from the override's `Hidden` flag; defaults on when never set. */
    var startWithPc by mutableStateOf(
        if (overrideFile.isFile) overrideFile.readText().lines().none { it.trim() == "Hidden=true" }
        else true,
    )
        private set

    fun chooseTray(on: Boolean) { showInTray = on; save() }

    fun chooseConnectCard(on: Boolean) { showConnectCard = on; save() }

    fun chooseStartWithPc(on: Boolean) {
        startWithPc = on
        // Turning on deletes the whole override file, while turning off writes a new file instead
        // of editing any existing one.
        runCatching {
            if (on) {
                overrideFile.delete() // no Hidden override → autostart runs
            } else {
                autostartDir.mkdirs()
                overrideFile.writeText("[Desktop Entry]\nType=Application\nName=QuasaRen\nHidden=true\n")
            }
        }
    }

    /**
     * Both keys are written every time, so the file always holds the full set of current settings.
     */
    private fun save() {
        runCatching {
            file.parentFile.mkdirs()
            file.writeText(
                "tray=${if (showInTray) "on" else "off"}\nconnectCard=${if (showConnectCard) "on" else "off"}\n",
            )
        }
    }
}
