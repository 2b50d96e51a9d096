/*
 * Holds the desktop screen's Compose state and keeps it in step with the daemon. Each user action
 * sets busy, calls the daemon, puts a failed answer's error into notice, clears busy and then
 * refreshes. refresh always reads status. It reads the found networks and the app tunnel list only
 * under the conditions checked there. The left-alone set is read from the settings file once at
 * construction and rewritten whole on each change.
 */
package org.quasaren.desktop

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.File

/**
 * The screen's state, read from and changed through the daemon. The daemon and
 * the settings file default in.
 */
class PcModel(
    private val daemon: Daemon = Daemon(),
    private val settings: File = File(System.getProperty("user.home"), ".config/quasaren/left-alone.txt"),
) {
    var nets by mutableStateOf<List<NetS>>(emptyList())
    var found by mutableStateOf<List<FoundS>>(emptyList())
    /**
     * Only a failed status sets this; failures of user actions go to notice instead.
     */
    var error by mutableStateOf<String?>(null)
    var notice by mutableStateOf<String?>(null)
    /**
     * Label of the action in progress, or null when idle.
     */
    var busy by mutableStateOf<String?>(null)

    /** The connect request the daemon reports. */
    var connect by mutableStateOf<ConnectS?>(null)
    /** A device just added: its name and its conf text. */
    var newDevice by mutableStateOf<Pair<String, String>?>(null)

    /** The last result of syncing KDE Connect. */
    var kde by mutableStateOf<KdeConnect.Result?>(null)

    /** The sources the user said to leave alone, kept across restarts. */
    var leftAlone by mutableStateOf(
        runCatching {
            // Blank lines are dropped, and a missing or unreadable file gives an empty set instead
            // of failing construction.
            settings.readLines().filter { it.isNotBlank() }.toSet()
        }.getOrDefault(emptySet())
    )

    /**
     * Set to true by the first successful found scan; nothing in this class sets it back to false.
     */
    var foundSeen by mutableStateOf(false)

    /** The apps the daemon has given tunnels to. */
    var apps by mutableStateOf<List<AppS>>(emptyList())
    /**
     * Ids of the networks that had an app at the last check. It starts null, so the first
     * successful refresh while shown always counts as a change.
     */
    private var appNets: Set<String>? = null

    /** Whether the window is shown; while it is not, the scan and the app list are left alone. */
    @Volatile
    var shown: Boolean = true

    /** Whether the window is on a page that lists the networks for enrolling. */
    @Volatile
    var onHomeOrFoundPage: Boolean = true

    /** Bumped on every refresh. */
    var looks by mutableStateOf(0)

    /** A fresh key made for a found network: the network, the new public key and the old one. */
    var fresh by mutableStateOf<Triple<FoundS, String, String>?>(null)

    fun refresh() {
        val s = daemon.status()
        // A failed status keeps the previous nets and connect instead of clearing them.
        error = if (s.ok) null else s.error
        if (s.ok) {
            nets = s.nets
            connect = s.connect
        }
        if (PcPoll.wantsFound(shown, onHomeOrFoundPage)) refreshFound()
        if (s.ok && shown) {
            val ids = s.nets.filter { it.app.isNotEmpty() }.map { it.id }.toSet()
            // The app list is fetched only when this set changes, and skipped when both the set
            // and apps are empty. For example, going from {a} to {} with apps still listed fetches
            // once more so the list can empty.
            if (ids != appNets) {
                appNets = ids
                if (ids.isNotEmpty() || apps.isNotEmpty()) refreshApps()
            }
        }
        // Incremented even when status fails, so every refresh attempt is visible.
        looks++
    }

    fun refreshFound() {
        val f = daemon.found()
        if (f.ok) {
            found = f.found
            foundSeen = true
        }
    }

    fun refreshApps() {
        val a = daemon.tunnelList()
        if (a.ok) apps = a.apps
    }

    /** Take one tunnel away from the app it was given to. */
    fun removeFromApp(n: NetS) {
        act("Removing ${nameOf(n)}") { daemon.tunnelForget(n.id) }
        refreshApps()
    }

    /** Take an app's access to its tunnels back. */
    fun revoke(a: AppS) {
        act("Removing access for ${a.name}") { daemon.tunnelRevoke(a.path) }
        refreshApps()
    }

    /** Hand the addresses of the devices on the networks to KDE Connect. */
    fun syncKde(now: Long) {
        // Devices with blank addresses are dropped; with none left, kde keeps its last result.
        val addrs = devicesOf(nets, now).map { it.address }.filter { it.isNotBlank() }
        if (addrs.isNotEmpty()) kde = KdeConnect.sync(addrs)
    }

    private fun act(label: String, f: () -> Answer) {
        // A success clears notice and a failure sets it to the error. The refresh after it makes
        // the screen show the daemon's view of the result.
        busy = label; notice = f().let { if (it.ok) null else it.error }
        busy = null; refresh()
    }

    fun enrol(code: String) = act("Connecting") { daemon.connect(code) }

    fun addDevice(name: String) {
        busy = "Adding ${name}"
        daemon.device(name.trim()).let {
            notice = if (it.ok) null else it.error
            val conf = it.conf
            // Set only when the daemon succeeded and returned conf text; otherwise any earlier
            // value is cleared.
            newDevice = if (it.ok && conf != null) name.trim() to conf else null
        }
        busy = null; refresh()
    }

    /** Ask the daemon for a fresh key for a found network. */
    fun startFresh(f: FoundS) {
        busy = "Making a fresh key"
        val answer = daemon.rekey(f.source)
        notice = if (answer.ok) null else answer.error
        // No refresh follows, since a rekey alone does not change the daemon's networks here.
        busy = null
        val newPub = answer.newPub
        // A missing old key becomes an empty string.
        fresh = if (answer.ok && newPub != null) Triple(f, newPub, answer.oldPub ?: "") else null
    }

    /** On the way back Home: drops a fresh key that was not used (telling the daemon) and the notice. */
    fun retryReset() {
        cancelFresh()
        notice = null
    }

    fun cancelFresh() {
        fresh?.let { (f, _, _) -> daemon.rekeyCancel(f.source) }
        fresh = null
    }

    /** Adopt the network the fresh key was made for; the fresh key stays if that fails. */
    fun adoptFresh() {
        val (f) = fresh ?: return
        act("Adopting ${f.name} with its fresh key") { daemon.adopt(f.source, true) }
        // act leaves notice null only on success, so after a failure fresh stays for another try.
        if (notice == null) fresh = null
    }

    fun adopt(f: FoundS) = act("Adopting ${f.name}") { daemon.adopt(f.source) }

    fun handback(n: NetS) = act("Handing back ${nameOf(n)}") { daemon.handback(n.id) }

    fun switch(n: NetS, on: Boolean) = act(if (on) "Switching on" else "Switching off") { daemon.switch(n.id, on) }

    fun lookAgain() {
        leftAlone = emptySet()
        runCatching {
            settings.parentFile.mkdirs()
            // The file is emptied rather than deleted.
            settings.writeText("")
        }
    }

    fun leave(f: FoundS) {
        leftAlone = leftAlone + f.source
        runCatching {
            settings.parentFile.mkdirs()
            // One source per line, which matches how the set is read back at construction.
            settings.writeText(leftAlone.joinToString("\n"))
        }
    }
}
