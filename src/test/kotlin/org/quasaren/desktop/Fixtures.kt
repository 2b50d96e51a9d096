/*
 * Test fixtures. Lab gives each test a fresh temporary folder with a server on a socket in it, a
 * Daemon pointed at that socket, and models built on both. net and peer build state objects with
 * defaults, so a test names only the fields it cares about.
 */
package org.quasaren.desktop

import java.io.File
import java.nio.file.Files
import org.quasaren.lpnet.LpnetStandIn

/** A fresh lpnet stand-in on a temporary socket, and a folder for the files the app keeps. */
class Lab : AutoCloseable {
    val dir: File = Files.createTempDirectory("quasaren").toFile()
    val socket = File(dir, "lpnet.sock")
    private val server = LpnetStandIn(File(dir, "state.json")).serve(socket.toPath())
    val daemon = Daemon(socket.path)

    /**
     * Each model refreshes at once, so tests start from the server's state. Every model from one
     * Lab shares the same left-alone file, which is how a restart is tested.
     */
    fun model() = PcModel(daemon, File(dir, "left-alone.txt")).also { it.refresh() }

    /**
     * The server closes first, then the folder, together with its socket and state file, is
     * deleted.
     */
    override fun close() { server.close(); dir.deleteRecursively() }
}

fun net(id: String, vararg peers: PeerS, up: Boolean = true, error: String? = null, off: Boolean = false,
        since: Long = 1, name: String = "", app: String = "", own: Boolean = false, origin: String = "") =
    NetS(id, up, false, error, null, own, origin, off, since, peers.toList(), name, app)

fun peer(handshake: Long, vararg allowed: String, name: String = "", path: String? = null, rx: Long = 0, endpoint: String = "") =
    PeerS("k", name, allowed.toList(), endpoint, handshake, rx, 0, path, 0)
