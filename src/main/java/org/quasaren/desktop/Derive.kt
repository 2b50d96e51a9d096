/*
 * Turns the raw facts about each network, its peers and the networks found on this PC into the
 * states and words the window shows. phaseOf is the core: it ranks a network's flags, then
 * compares the age of its newest peer handshake with the three second limits, and summaryOf,
 * stateLine, cardLine and rowViewOf all branch on its result. The name, kind and carries lines
 * read a network's id, flags and peers directly, while devicesOf and the found-network helpers do
 * the same for single peers and found networks. All times are in seconds, and callers pass one now
 * so that every check in a call sees the same moment.
 */
package org.quasaren.desktop

import org.libreportal.vpn.core.NetLogo
import org.libreportal.vpn.core.VpnHolding
import org.libreportal.vpn.core.VpnRowView
import org.libreportal.vpn.core.VpnState

// What the window shows, worked out from the raw network and peer facts.

const val THIS_PC = "this-pc"

// Silent longer than this, a network that answered before counts as not
// answering rather than reconnecting.
const val RECONNECT_SECS = 480L

// How long a network that has never answered still counts as connecting.
const val FIRST_SECS = 20L

// An answer newer than this counts as connected.
const val FRESH_SECS = 180L

/** An id such as "home-lan" read as "Home Lan"; the id itself when nothing is left. */
fun titleOf(id: String): String =
    id.split('-', '_').filter { it.isNotBlank() }.joinToString(" ") { capitalizeWord(it) }.ifBlank { id }

/** The name a network is shown under. */
fun nameOf(n: NetS): String {
    // This id is checked before the stored name, so a name set on it is never shown.
    if (n.id == THIS_PC) return "This PC from anywhere"
    if (n.name.isNotBlank()) return n.name.trim()
    // A generated id says nothing; the host of the first peer with an endpoint reads better.
    if (Regex("^[a-z]+-[0-9a-f]{8,}$").matches(n.id)) {
        val host = n.peers.firstOrNull { it.endpoint.isNotBlank() }?.endpoint?.let { e ->
            if (e.startsWith("[")) e.substringAfter("[").substringBefore("]") else e.substringBeforeLast(":")
        }
        // With no peer that has an endpoint, or an empty host, the id is turned into a title
        // instead.
        if (!host.isNullOrBlank()) return host
    }
    return titleOf(n.id)
}

/** Where one network stands, judged from its flags and its peers' newest answer. */
fun phaseOf(n: NetS, now: Long): Phase = when {
    // The order of the branches matters: off beats an error, an error beats connecting flags, and
    // the handshake age is only read for a network that is up. With now 1000, a handshake at 900
    // (100 s old) is connected, one at 700 (300 s old) is reconnecting, and one at 400 (600 s old)
    // is not answering.
    n.off -> Phase.OFF
    !n.error.isNullOrBlank() -> Phase.ERROR
    n.connecting -> Phase.CONNECTING
    !n.up -> Phase.CONNECTING
    lastHandshake(n) > 0 && now - lastHandshake(n) < FRESH_SECS -> Phase.CONNECTED
    // A network whose peers have never answered counts as connecting for 20 s after since, and
    // after that as not answering.
    lastHandshake(n) > 0 && now - lastHandshake(n) < RECONNECT_SECS -> Phase.RECONNECTING
    // Never answered yet, but only just brought up.
    lastHandshake(n) == 0L && now - n.since < FIRST_SECS -> Phase.CONNECTING
    else -> Phase.NOT_ANSWERING
}

/** One line about all networks together, leading with the worst news. */
fun summaryOf(
    nets: List<NetS>,
    serviceError: String?,
    foundToAdopt: Int,
    now: Long = nowSecs(),
): Summary {
    // A service error outranks everything, even having no networks at all, and its text becomes
    // the detail line.
    if (serviceError != null) return Summary(Level.BAD,
        "QuasaRen's service isn't running", serviceError)
    val active = nets.filter { !it.off }
    if (nets.isEmpty()) return Summary(Level.GOOD, "No networks yet",
        "Add a server's network, or adopt one this PC already has")
    if (active.isEmpty()) return Summary(Level.GOOD,
        "All networks are switched off", "You switched them off. Switch one on when you want it")
    // Every list uses the same now, so each active network lands in at most one of the four lists.
    // Connected networks land in none of them.
    val bad = active.filter { phaseOf(it, now) == Phase.ERROR }
    val trying = active.filter { phaseOf(it, now) == Phase.CONNECTING }
    val lost = active.filter { phaseOf(it, now) == Phase.RECONNECTING }
    val silent = active.filter { phaseOf(it, now) == Phase.NOT_ANSWERING }
    // The order of these branches makes the worst news win: errors first, then silence, then
    // reconnecting, then connecting. Only the first network in a list supplies the detail text.
    return when {
        bad.isNotEmpty() -> Summary(Level.BAD,
            if (bad.size == 1) "${nameOf(bad[0])} can't connect" else "${bad.size} networks can't connect",
            bad[0].error.orEmpty())
        silent.isNotEmpty() -> Summary(Level.WARN,
            if (silent.size == 1) "${nameOf(silent[0])} isn't answering"
            else "${silent.size} of ${active.size} networks aren't answering",
            "Last answer ${lastAnswer(silent[0], now)}. They try again by themselves")
        lost.isNotEmpty() -> Summary(Level.WARN,
            "Reconnecting ${lost.size} of ${active.size} networks",
            "The internet may have dropped. They come back by themselves")
        trying.isNotEmpty() -> Summary(Level.WARN,
            "Connecting ${trying.size} of ${active.size} networks",
            "This usually takes a few seconds")
        // The count of networks found to adopt only changes the detail line, and only when every
        // active network is connected.
        else -> Summary(Level.GOOD,
            if (active.size == 1) "Your network is connected" else "All ${active.size} networks are connected",
            if (foundToAdopt > 0) "More on this PC can be adopted"
            else "Running in the background, with or without a window")
    }
}

/** Seconds read as a person reads them. */
fun ago(secs: Long): String = when {
    // A negative age, which happens when a handshake is later than now, reads as "just now".
    // Integer division truncates: 89 gives "89 s ago", 90 gives "1 mins ago", and 5400 gives "1 h
    // ago".
    secs < 0 -> "just now"
    secs < 90 -> "$secs s ago"
    secs < 90 * 60 -> "${secs / 60} mins ago"
    else -> "${secs / 3600} h ago"
}

/** The freshest answer across the network's peers; 0 when none has answered. */
fun lastHandshake(n: NetS): Long = n.peers.maxOfOrNull { it.handshake } ?: 0

/**
 * Without this check, a network that never answered would show ago(now), a huge age.
 */
fun lastAnswer(n: NetS, now: Long): String =
    if (lastHandshake(n) > 0) ago(now - lastHandshake(n)) else "never"

/** The state of one network in words. */
fun stateLine(n: NetS, now: Long): String = when (phaseOf(n, now)) {
    Phase.OFF -> "Switched off by you"
    Phase.ERROR -> n.error.orEmpty()
    // Not up reads "Starting". Up and inside the first 20 s with no answer still reads
    // "Connecting".
    Phase.CONNECTING -> if (n.connecting) "Connecting" else if (!n.up) "Starting" else "Connecting"
    // This branch is only reached with a handshake above zero, so the age is always a real one.
    Phase.CONNECTED -> "Connected · last answer ${ago(now - lastHandshake(n))}"
    Phase.RECONNECTING -> "Reconnecting… last answer ${ago(now - lastHandshake(n))}"
    Phase.NOT_ANSWERING -> "Not answering · last answer ${lastAnswer(n, now)}"
}

/** Where a network comes from. */
fun kindLine(n: NetS): String = when {
    // The first test that matches wins. A network from an app is labelled by that app even when it
    // is THIS_PC or one of our own.
    n.app.isNotEmpty() -> "From ${shown(n.app)}"
    n.id == THIS_PC -> "Your phone and other PCs can find this PC"
    n.own -> if (n.origin.isNotEmpty()) "Adopted from this PC" else "Imported here"
    else -> VpnHolding.serverLine(if (n.id.startsWith("backup")) "backup" else "server")
}

// Connected: what the network is, since the state is no news there; otherwise the state.
fun cardLine(n: NetS, now: Long): String =
    if (phaseOf(n, now) == Phase.CONNECTED) kindLine(n) else stateLine(n, now)

/** The shared row view of a connected network; null while it is not connected. */
fun rowViewOf(n: NetS, now: Long): VpnRowView? {
    // Usage figures are built only for a connected network. The uptime is now minus since only
    // when since lies between 1 and now, and 0 otherwise. Received and sent bytes are summed over
    // all peers.
    if (phaseOf(n, now) != Phase.CONNECTED) return null
    return VpnRowView(
        n.id,
        nameOf(n),
        kindLine(n),
        if (n.own) NetLogo.WIREGUARD else NetLogo.LIBREPORTAL,
        null,
        true,
        false,
        VpnState.CONNECTED,
        if (n.since in 1..now) now - n.since else 0L,
        n.peers.sumOf { it.rx },
        n.peers.sumOf { it.tx },
    )
}

/** What a network's peers carry: everything, or the first few subnets. */
fun carriesLine(n: NetS): String {
    if (n.id == THIS_PC) return ""
    val r = n.peers.flatMap { it.allowed }.distinct()
    return if (r.isEmpty()) ""
    else if (r.any { it == "0.0.0.0/0" }) "Everything else"
    else "Reaches " + r.take(2).joinToString(", ") + (if (r.size > 2) " and ${r.size - 2} more" else "")
}

/** A route, told to whoever did not build it. */
fun routeLine(r: Route): String = when (r) {
    Route.HOME -> "At home · direct"
    Route.AWAY -> "Away · through Connect (adds a little delay)"
    Route.OTHER -> "Reached over its own address"
}

/** The named devices on the running networks, with how each is reached. */
fun devicesOf(nets: List<NetS>, now: Long): List<DeviceRow> = nets.filter { !it.off }.flatMap { n ->
    n.peers.filter { it.name.isNotBlank() }.map { p -> DeviceRow(
        net = n.id, name = p.name,
        address = p.allowed.firstOrNull { it.endsWith("/32") }?.removeSuffix("/32")
            ?: p.allowed.firstOrNull().orEmpty(),
        route = when (p.path) { "lan" -> Route.HOME; "relay" -> Route.AWAY; else -> Route.OTHER },
        online = p.handshake > 0 && now - p.handshake < FRESH_SECS || (p.path == "lan" && p.rx > 0),
    ) }
}

/** What to offer for a network found on this PC. */
fun actionOf(f: FoundS): FoundAction =
    f.sameAs?.let { FoundAction.NotNeeded(it) } ?: FoundAction.Adopt

/** How a found network is set up on this PC. */
fun foundVia(f: FoundS): String =
    (if (f.kind == "networkmanager") "Network menu" else "wg-quick service") +
        " · WireGuard · " + (if (f.active) "connected" else "off")

/** Found networks not already ours and not left alone by the user. */
fun toAdopt(found: List<FoundS>, leftAlone: Set<String>): List<FoundS> =
    found.filter { it.sameAs == null && it.source !in leftAlone }

/**
 * Only the first character is uppercased, so "vpnNet" becomes "VpnNet". titleOf drops empty parts,
 * so an id made only of separators leaves a blank string and falls back to the id itself.
 */
private fun capitalizeWord(w: String): CharSequence =
    if (w.isNotEmpty()) w[0].toString().uppercase() + w.substring(1) else w
