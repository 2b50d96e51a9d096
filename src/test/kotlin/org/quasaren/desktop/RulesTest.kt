package org.quasaren.desktop

import java.awt.image.BufferedImage
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlin.test.assertTrue

class RulesTest {
    private val now = 1000L
    private val good = net("a", peer(900))

    @Test
    fun phaseOfRanksOffThenErrorThenFlagsThenAge() {
        assertEquals(Phase.OFF, phaseOf(net("a", error = "x", off = true), now))
        assertEquals(Phase.ERROR, phaseOf(net("a", peer(900), error = "x"), now))
        assertEquals(Phase.CONNECTING, phaseOf(net("a", peer(900), up = false), now))
        assertEquals(Phase.CONNECTED, phaseOf(good, now))
        assertEquals(Phase.RECONNECTING, phaseOf(net("a", peer(700)), now))
        assertEquals(Phase.NOT_ANSWERING, phaseOf(net("a", peer(400)), now))
        assertEquals(Phase.CONNECTING, phaseOf(net("a", peer(0), since = 990), now))
        assertEquals(Phase.NOT_ANSWERING, phaseOf(net("a", peer(0), since = 900), now))
    }

    @Test
    fun summaryLeadsWithTheWorstNews() {
        val bad = net("b", error = "refused", name = "Lab")
        val silent = net("s", peer(400))
        val lost = net("l", peer(700))
        val trying = net("t", up = false)
        assertEquals(Summary(Level.BAD, "QuasaRen's service isn't running", "down"), summaryOf(emptyList(), "down", 0, now))
        assertEquals("No networks yet", summaryOf(emptyList(), null, 0, now).title)
        assertEquals("All networks are switched off", summaryOf(listOf(net("a", off = true)), null, 0, now).title)
        assertEquals(Summary(Level.BAD, "Lab can't connect", "refused"), summaryOf(listOf(silent, bad), null, 0, now))
        assertEquals("S isn't answering", summaryOf(listOf(lost, silent), null, 0, now).title)
        assertEquals("Reconnecting 1 of 2 networks", summaryOf(listOf(trying, lost), null, 0, now).title)
        assertEquals(Level.WARN, summaryOf(listOf(good, trying), null, 0, now).level)
        val fine = summaryOf(listOf(good, net("c", off = true)), null, 2, now)
        assertEquals(Summary(Level.GOOD, "Your network is connected", "More on this PC can be adopted"), fine)
    }

    @Test
    fun trayStateRanksTheServiceLookingAndPhases() {
        assertEquals(TrayMark.PROBLEM, trayState(listOf(good), "down", now = now).mark)
        assertEquals(TrayState(TrayMark.OFF, "Starting", "Starting"), trayState(listOf(good), null, looked = false, now = now))
        assertEquals(TrayMark.OFF, trayState(listOf(net("a", off = true)), null, now = now).mark)
        val settling = net(THIS_PC, peer(0), since = 1)
        assertEquals(TrayState(TrayMark.GOOD, "Connected", "Your network is connected"), trayState(listOf(settling, good), null, now = now))
        assertEquals("B: Can't connect", trayState(listOf(good, net("b", error = "x"), net("t", up = false)), null, now = now).words)
        val busy = trayState(listOf(good, net("t", up = false), net("u", up = false)), null, now = now)
        assertEquals(TrayMark.BUSY to "2 of 3 networks connecting", busy.mark to busy.words)
        assertEquals("QuasaRen: All 2 networks connected", trayState(listOf(good, net("c", peer(950))), null, now = now).tip)
    }

    @Test
    fun namesLinesAndDevicesFollowTheRules() {
        assertEquals("This PC from anywhere", nameOf(net(THIS_PC, name = "Mine")))
        assertEquals("Office", nameOf(net("x", name = " Office ")))
        assertEquals("vpn.example.org", nameOf(net("wg-0123abcd", peer(0, endpoint = "vpn.example.org:51820"))))
        assertEquals("fd00::1", nameOf(net("wg-0123abcd", peer(0, endpoint = "[fd00::1]:51820"))))
        assertEquals("Home Lan", nameOf(net("home-lan")))
        assertEquals("", carriesLine(net(THIS_PC, peer(0, "10.0.0.0/8"))))
        assertEquals("Everything else", carriesLine(net("a", peer(0, "10.0.0.0/8", "0.0.0.0/0"))))
        assertEquals("Reaches 1/8, 2/8 and 1 more", carriesLine(net("a", peer(0, "1/8", "2/8"), peer(0, "2/8", "3/8"))))
        listOf(-1L to "just now", 89L to "89 s ago", 90L to "1 mins ago", 5400L to "1 h ago").forEach { (s, w) -> assertEquals(w, ago(s)) }
        val nets = listOf(
            net("a", peer(0, "10.0.0.0/24", "10.0.0.2/32", name = "Phone", path = "lan", rx = 5), peer(990, "10.0.0.3/32"),
                peer(700, "10.0.0.4/24", name = "Laptop", path = "relay")),
            net("b", peer(990, "10.1.0.2/32", name = "Off"), off = true),
        )
        assertEquals(listOf(
            DeviceRow("a", "Phone", "10.0.0.2", Route.HOME, true),
            DeviceRow("a", "Laptop", "10.0.0.4/24", Route.AWAY, false),
        ), devicesOf(nets, now))
    }

    @Test
    fun kdeConnectSyncAddsOnlyWhatIsMissing() {
        val calls = mutableListOf<List<String>>()
        fun runner(vararg outs: String?): (List<String>) -> String? { val q = outs.toMutableList(); return { calls += it; q.removeAt(0) } }
        assertEquals(KdeConnect.Result.NotRunning, KdeConnect.sync(listOf("10.0.0.2"), runner(null)))
        assertEquals(KdeConnect.Result.Already, KdeConnect.sync(listOf("10.0.0.2"), runner("(<['10.0.0.2']>,)")))
        calls.clear()
        val added = KdeConnect.sync(listOf("10.0.0.2", "10.0.0.3", "10.0.0.3", "bad'one"), runner("(<['10.0.0.2']>,)", "()"))
        assertEquals(1, assertIs<KdeConnect.Result.Added>(added).count)
        assertEquals("<['10.0.0.2', '10.0.0.3']>", calls[1].last())
        assertIs<KdeConnect.Result.Failed>(KdeConnect.sync(listOf("10.0.0.3"), runner("(<@as []>,)", null)))
        assertEquals(KdeConnect.Result.Already, KdeConnect.sync(listOf("host"), runner()))
        assertTrue(KdeConnect.valid("fd00::2"))
        assertFalse(KdeConnect.valid("1.2.3"))
        assertFalse(KdeConnect.valid("a:b:zz::q"))
    }

    @Test
    fun prefsKeepTheirFileAndTheAutostartOverride() {
        val dir = Files.createTempDirectory("prefs").toFile()
        val file = dir.resolve("quasaren/settings.txt")
        val autostart = dir.resolve("autostart")
        Prefs(file, autostart).apply { chooseTray(false); chooseStartWithPc(false) }
        Prefs(file, autostart).apply {
            assertEquals(listOf(false, true, false), listOf(showInTray, showConnectCard, startWithPc))
            assertTrue(autostart.resolve("quasaren-tray.desktop").readText().contains("Hidden=true"))
            chooseStartWithPc(true)
        }
        assertTrue(Prefs(file, autostart).startWithPc)
        assertFalse(autostart.resolve("quasaren-tray.desktop").exists())
        dir.deleteRecursively()
    }

    @Test
    fun anAllowQuestionIsReadShownAndTitled() {
        val line = """{"app":"Game\u0007","path":"/g","network":"N","address":"a","ranges":[],"server":"s","extra":1}"""
        val q = AllowQuestion.parse(line)!!
        assertEquals("Game wants QuasaRen to run a private network", allowTitle(q))
        assertEquals("Game wants QuasaRen to change a private network", allowTitle(q.copy(change = true)))
        assertEquals("Game wants to use the network of Lobby", allowTitle(q.copy(change = true, joinApp = "Lobby\u200B")))
        assertNull(AllowQuestion.parse(line.replace(""","server":"s"""", "")))
        assertNull(AllowQuestion.parse("{"))
    }

    @Test
    fun markedIconGraysOffAndStampsTheBadgeInItsColour() {
        val icon = BufferedImage(48, 48, BufferedImage.TYPE_INT_ARGB).apply {
            for (y in 0 until 48) for (x in 0 until 48) setRGB(x, y, 0xffc86400.toInt())
        }
        assertEquals(0xff777777.toInt(), markedIcon(icon, TrayMark.OFF).getRGB(2, 2))
        val good = markedIcon(icon, TrayMark.GOOD)
        assertEquals(0xffc86400.toInt(), good.getRGB(2, 2))
        assertEquals(0x1db954, good.getRGB(41, 41) and 0xffffff)
        assertEquals(0, good.getRGB(41, 33) ushr 24)
        assertEquals(0xffc86400.toInt(), icon.getRGB(40, 40))
        assertEquals(64, trayImage(TrayMark.BUSY, 64).width)
    }
}
