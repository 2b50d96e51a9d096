/*
 * Checks the Daemon client against the server that Lab runs on a temporary socket. Every operation
 * must reach it and get a readable reply back. A missing socket or an unreadable reply must become
 * a failed result instead of an exception. parse must turn the off list into flags and give
 * missing fields their defaults.
 */
package org.quasaren.desktop

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue

class DaemonTest {
    @Test
    fun everyOpReachesTheDaemonAndItsReplyIsRead() = Lab().use { lab ->
        val d = lab.daemon
        // The fixture state holds five networks in this order. The third refuses the key, and
        // Connect starts unenrolled.
        val s = d.status()
        assertTrue(s.ok)
        assertEquals(listOf("this-pc", "office", "backup-lab", "home-wg", "games-eu"), s.nets.map { it.id })
        assertEquals("The server refused this PC's key", s.nets[2].error)
        assertEquals(setOf("lan", "relay"), s.nets[0].peers.map { it.path }.toSet())
        assertFalse(s.connect!!.enrolled)
        val work = d.found().found.first { it.name == "wg-work" }
        // rekey reports the found network's current key as the old one. Cancelling drops the new
        // key again before adopt takes the plain key.
        val keys = d.rekey(work.source)
        assertNotNull(keys.newPub)
        assertEquals(work.publicKey, keys.oldPub)
        assertTrue(d.rekeyCancel(work.source).ok)
        val id = d.adopt(work.source).netId!!
        assertTrue(d.where(id).where!!.known)
        assertFalse(d.where("nowhere").where!!.known)
        // After handback, the found entry no longer points at a network, so its sameAs is null.
        assertTrue(d.handback(id).ok)
        assertNull(d.found().found.first { it.source == work.source }.sameAs)
        assertTrue(d.switch("office", false).ok)
        assertTrue(d.status().nets.first { it.id == "office" }.off)
        // Exactly one app is registered. Forgetting games-eu empties that network's app field, and
        // revoking the app's path then empties the list.
        val app = d.tunnelList().apps.single()
        assertTrue(d.tunnelForget("games-eu").ok)
        assertEquals("", d.status().nets.first { it.id == "games-eu" }.app)
        assertTrue(d.tunnelRevoke(app.path).ok)
        assertTrue(d.tunnelList().apps.isEmpty())
        // After the two devices the fixtures start with, .2 and .3, the new Tablet gets .4.
        assertTrue(d.device("Tablet").conf!!.contains("Address = 127.77.0.4/32"))
        assertFalse(d.connect("nonsense").ok)
        assertTrue(d.connect("ABCD-EFGH-IJKL").ok)
        assertTrue(d.status().connect!!.running)
        val conf = "[Interface]\nAddress = 10.5.0.2/32\n[Peer]\nPublicKey = abc\nAllowedIPs = 10.5.0.0/24\n"
        val imported = d.import("Lab two", conf).netId
        // import keeps the conf's AllowedIPs as the first peer's allowed list.
        assertEquals(listOf("10.5.0.0/24"), d.status().nets.first { it.id == imported }.peers[0].allowed)
        assertEquals("unknown op nope", d.call("nope").error)
    }

    @Test
    fun aMissingSocketOrABadReplyReadsAsAnError() {
        // The path does not exist, so status has to come back not ok, with the service-missing
        // message.
        val gone = Daemon("/nonexistent/lpnet.sock").status()
        assertFalse(gone.ok)
        assertTrue(gone.error!!.startsWith("QuasaRen's service is not"))
        val bad = Daemon.parse("not json")
        assertFalse(bad.ok)
        assertEquals("QuasaRen's service sent something unreadable.", bad.error)
        // An ok that is a string, not true, still reads as a failure.
        assertFalse(Daemon.parse("""{"ok":"yes"}""").ok)
    }

    @Test
    fun parseAddsSwitchedOffIdsAndDefaultsMissingFields() {
        val a = Daemon.parse("""{"ok":true,"networks":[{"id":"a","peers":[{"name":"p"}]}],"off":["a","b"]}""")
        // Ids listed in off but absent from networks become networks of their own. b is added with
        // off true, while a, not listed, stays on.
        assertEquals(listOf("a" to false, "b" to true), a.nets.map { it.id to it.off })
        val p = a.nets[0].peers.single()
        // Missing peer fields default to an empty key, a zero handshake and a null path.
        assertEquals(listOf("", 0L, null), listOf(p.publicKey, p.handshake, p.path))
        assertNull(a.connect)
        assertNull(a.nets[0].error)
    }
}
