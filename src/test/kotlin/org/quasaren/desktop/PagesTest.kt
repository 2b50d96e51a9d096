/*
 * Drives the Compose pages through QuasaRenAppContent against a Lab server. It covers the start
 * flags, Home's summary, cards and devices, the Found page, Setup, Settings, leaving a page, and
 * the allow question. Each test builds its own Lab, so every test starts from the same fixture
 * state. click scrolls to a node before clicking it, and see accepts any node whose text contains
 * the string.
 */
package org.quasaren.desktop

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

@OptIn(ExperimentalTestApi::class)
class PagesTest {
    /**
     * poll defaults to false, so pages show only what lab.model() fetched unless a test asks for
     * more. Prefs get files inside the Lab folder.
     */
    private fun ComposeUiTest.app(lab: Lab, m: PcModel = lab.model(), found: Boolean = false, on: String? = null,
                                  poll: Boolean = false, prefs: Prefs = Prefs(File(lab.dir, "settings.txt"), File(lab.dir, "autostart"))): PcModel {
        setContent { Box { QuasaRenAppContent(m, poll, ::nowSecs, found, on, prefs) } }
        return m
    }

    /**
     * i picks among nodes with exactly the same text, in tree order.
     */
    private fun ComposeUiTest.click(text: String, i: Int = 0) = onAllNodesWithText(text)[i].performScrollTo().performClick()
    private fun ComposeUiTest.see(text: String) =
        assertTrue(onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty(), "no \"$text\"")

    @Test
    fun theFlagsPickTheFirstPage() {
        // found wins over on. An unknown page name falls back to Home, whose summary line then
        // shows.
        Lab().use { lab -> runComposeUiTest { app(lab, found = true, on = "setup"); see("Networks on this PC") } }
        Lab().use { lab -> runComposeUiTest { app(lab, on = "setup"); see("Add a device") } }
        Lab().use { lab -> runComposeUiTest { app(lab, on = "settings"); see("Start with this PC") } }
        Lab().use { lab -> runComposeUiTest { app(lab, on = "other"); see("Lab backup can't connect") } }
    }

    @Test
    fun homeSummarySaysTheWorstNewsAndTheServiceError() = Lab().use { lab ->
        runComposeUiTest {
            val m = app(lab)
            // At first, the worst news is the failing backup network, with its key error and two
            // adoptable networks.
            see("Lab backup can't connect"); see("The server refused this PC's key", ); see("2 more on this PC can be adopted")
            // The third Switch off belongs to the failing third network. Once it is off, the
            // summary reports the four others as connected.
            click("Switch off", 2)
            see("All 4 networks are connected"); see("More on this PC can be adopted")
            click("Switch on")
            see("Lab backup can't connect")
            // With the socket gone, the next refresh fails and the summary shows the service
            // error.
            lab.socket.delete()
            m.refresh()
            see("QuasaRen's service isn't running")
        }
    }

    @Test
    fun homeCardsSwitchHandBackAndTakeFromTheirApp() = Lab().use { lab ->
        runComposeUiTest {
            val m = app(lab)
            // These texts come from the office card. The reaches line lists two ranges and counts
            // the rest.
            see("Office"); see("From your server"); see("↓ 5 MiB ↑ 1 MiB"); see("Reaches 10.20.0.0/16, 10.30.0.0/16 and 1 more")
            // The second card is office. Switching it off changes its line.
            click("Switch off", 1)
            see("Switched off by you")
            // The only Hand back button belongs to home-wg, which disappears from the model and
            // from the page.
            click("Hand back")
            assertTrue(m.nets.none { it.id == "home-wg" })
            onNodeWithText("Home WireGuard").assertDoesNotExist()
            click("Take from GameLobby")
            onNodeWithText("Take from GameLobby").assertDoesNotExist()
            assertEquals("", m.nets.first { it.id == "games-eu" }.app)
        }
    }

    @Test
    fun homeDevicesShowTheirRouteAndKdeConnect() = Lab().use { lab ->
        runComposeUiTest {
            val m = app(lab)
            see("Phone"); see("At home · direct"); see("Always 127.77.0.2"); see("Away · through Connect")
            see("Game streaming: a little delay")
            // Before any KDE Connect result there is no chip. Added(2) gives a chip to each of the
            // two devices.
            onNodeWithText("KDE Connect").assertDoesNotExist()
            m.kde = KdeConnect.Result.Added(2)
            waitForIdle()
            assertEquals(2, onAllNodesWithText("KDE Connect").fetchSemanticsNodes().size)
        }
    }

    @Test
    fun foundAdoptsFreshensLeavesAndLooksAgain() = Lab().use { lab ->
        runComposeUiTest {
            val m = app(lab, found = true)
            // One found network is already covered by Home WireGuard. The others offer the Adopt
            // buttons.
            see("Already here as Home WireGuard"); see("wg-quick service · WireGuard")
            // The first Adopt takes wg-work, which leaves Cafe VPN for the fresh-key steps.
            click("Adopt")
            assertTrue(m.nets.any { it.name == "wg-work" })
            click("Adopt with a fresh key")
            see("New public key"); see(m.fresh!!.second)
            click("Cancel")
            onNodeWithText("New public key", substring = true).assertDoesNotExist()
            click("Adopt with a fresh key")
            // With the fresh-key card on top, the first Adopt is the card's, so Cafe VPN is
            // adopted with the new key.
            click("Adopt")
            assertTrue(m.nets.any { it.name == "Cafe VPN" })
            // Handing Cafe VPN back makes it adoptable again, so it can be left alone.
            m.handback(m.nets.first { it.name == "Cafe VPN" })
            click("Leave alone")
            onNodeWithText("Cafe VPN").assertDoesNotExist()
            // Look again brings the left-alone entry back into the list.
            click("Look again")
            see("Cafe VPN")
        }
    }

    @Test
    fun setupEnrolsOpensLinksAndAddsADevice() = Lab().use { lab ->
        val opened = mutableListOf<String>()
        ConnectLinks.opener = { opened += it }
        runComposeUiTest {
            app(lab, on = "setup")
            // Add is disabled while the device name is empty.
            onAllNodesWithText("Add")[0].assertIsNotEnabled()
            onAllNodes(hasSetTextAction())[0].performTextInput("ABCD-EFGH-IJKL")
            // Index 0 is the card title Connect, so index 1 is the button.
            click("Connect", 1)
            see("Running through connect.relayhub.example")
            click("Hosted relay"); click("Your own relay")
            onAllNodes(hasSetTextAction())[1].performTextInput("Tablet")
            click("Add")
            see("Settings for Tablet"); see("Address = 127.77.0.4/32")
        }
        // Both links were opened, in order, through the replaced opener.
        assertEquals(listOf(ConnectLinks.HOSTED, ConnectLinks.OWN_RELAY), opened)
    }

    @Test
    fun settingsTogglesKeepAndAppsCanBeRevoked() = Lab().use { lab ->
        val prefs = Prefs(File(lab.dir, "settings.txt"), File(lab.dir, "autostart"))
        runComposeUiTest {
            val m = lab.model()
            m.refreshApps()
            app(lab, m, on = "settings", prefs = prefs)
            see("QuasaRen $QUASAREN_PC_VERSION")
            // Toggles 1 and 2 are the Connect card and start-with-PC settings. The check after the
            // test shows both end off while the tray stays on.
            onAllNodes(isToggleable())[1].performClick()
            onAllNodes(isToggleable())[2].performClick()
            // Advanced shows the app's path before access is removed.
            click("Advanced")
            see("/usr/bin/gamelobby")
            click("Remove access")
            onNodeWithText("GameLobby").assertDoesNotExist()
            assertTrue(m.apps.isEmpty())
        }
        val again = Prefs(File(lab.dir, "settings.txt"), File(lab.dir, "autostart"))
        assertEquals(listOf(true, false, false), listOf(again.showInTray, again.showConnectCard, again.startWithPc))
    }

    @Test
    fun backOnHomeDropsAPendingFreshKeyAndTheNotice() = Lab().use { lab ->
        runComposeUiTest {
            // Back from Found must drop the fresh key in the model and at the daemon, and it must
            // clear the notice.
            val m = app(lab, found = true, poll = true)
            click("Adopt with a fresh key")
            val source = m.fresh!!.first.source
            m.notice = "old"
            click("Back")
            waitForIdle()
            assertNull(m.fresh); assertNull(m.notice)
            // The daemon's error proves the pending key was cancelled, not just forgotten by the
            // model.
            assertEquals("no fresh key was made", lab.daemon.adopt(source, rekey = true).error)
        }
    }

    @Test
    fun theAllowPageShowsTheQuestionAndAnswers() {
        val q = AllowQuestion("GameLobby", "/usr/bin/gamelobby", "Games EU", "10.9.0.4/32", listOf("10.9.0.0/24"),
            "eu.example.net:51820", "10.9.0.1", listOf("games.lan"))
        val answers = mutableListOf<Boolean>()
        runComposeUiTest {
            setContent { Column(Modifier.verticalScroll(rememberScrollState())) { AllowPage(q, { answers += it }) } }
            see("GameLobby wants QuasaRen to run a private network"); see("/usr/bin/gamelobby")
            see("Games EU"); see("Reaches 10.9.0.0/24"); see("eu.example.net:51820")
            // The address stays hidden until Advanced is opened.
            onNodeWithText("10.9.0.4/32").assertDoesNotExist()
            click("Advanced")
            see("10.9.0.4/32"); see("10.9.0.1"); see("games.lan")
            // Each answer is recorded in order: false for Don't allow, then true for Allow.
            click("Don't allow"); click("Allow")
        }
        assertEquals(listOf(false, true), answers)
        runComposeUiTest {
            // With startOpen, the details show at once. An empty DNS server and no domains draw
            // nothing for those fields.
            setContent { Column { AllowPage(q.copy(dnsServer = "", domains = emptyList()), {}, startOpen = true) } }
            see("10.9.0.4/32")
            onNodeWithText("10.9.0.1", substring = true).assertDoesNotExist()
            onNodeWithText("games.lan", substring = true).assertDoesNotExist()
        }
    }
}
