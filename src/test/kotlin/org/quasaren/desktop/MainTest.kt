/*
 * Runs the app as a separate process on the test's classpath. One test points it at a Lab server
 * and a test session bus, then checks the tray's menu and tip, the devices synced over D-Bus, and
 * quitting from the menu. The other test checks that --allow exits with code 2 on bad input.
 */
package org.quasaren.desktop

import java.util.concurrent.TimeUnit
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.freedesktop.dbus.interfaces.Properties
import org.freedesktop.dbus.types.Variant

/** KDE Connect's customDevices on the test's session bus. */
class Kde : Properties {
    /**
     * Starts with one existing address, so the test can check the app keeps it while adding its
     * own.
     */
    @Volatile var devices: List<String> = listOf("192.168.1.9")

    @Suppress("UNCHECKED_CAST")
    override fun <A : Any> Get(iface: String, name: String): A = Variant(devices, "as") as A
    override fun <A : Any> Set(iface: String, name: String, value: A) {
        @Suppress("UNCHECKED_CAST")
        devices = ((value as? Variant<*>)?.value ?: value) as List<String>
    }
    override fun GetAll(iface: String): Map<String, Variant<*>> = mapOf("customDevices" to Variant(devices, "as"))
    override fun getObjectPath() = "/modules/kdeconnect"
}

class MainTest {
    /**
     * Uses the current JVM and classpath, and forces software rendering so the window can draw
     * without a GPU.
     */
    private fun start(vararg args: String, env: Map<String, String> = emptyMap()): Process =
        ProcessBuilder(listOf(ProcessHandle.current().info().command().get(), "-cp", System.getProperty("java.class.path"),
            "org.quasaren.desktop.MainKt") + args).apply { environment() += env; environment()["SKIKO_RENDER_API"] = "SOFTWARE" }.start()

    /**
     * Checks every 250 ms for up to 60 s, then fails with "no" followed by what was awaited.
     */
    private fun until(what: String, ok: () -> Boolean) {
        val end = System.currentTimeMillis() + 60_000
        while (!ok()) { check(System.currentTimeMillis() < end) { "no $what" }; Thread.sleep(250) }
    }

    @Test
    fun theAppStartsItsTrayAndPollAndQuitsFromTheMenu() = Lab().use { lab ->
        Watcher().use { w ->
            val kde = Kde()
            w.bus.requestBusName("org.kde.kdeconnect")
            w.bus.exportObject(kde.objectPath, kde)
            val app = start(env = mapOf("QUASAREN_SOCKET" to lab.socket.path, "HOME" to lab.dir.path))
            try {
                val item = w.next()
                // The first menu entry is the state line. It only reads this once the poll has
                // fetched the failing network.
                until("state in the menu") { w.menu(item).firstOrNull()?.second == "Lab backup can't connect" }
                assertEquals("QuasaRen: Lab backup: Can't connect", w.tip(item))
                assertEquals(listOf("Open QuasaRen", "Quit"), w.menu(item).drop(2).map { it.second })
                // The existing address comes first, followed by the two device addresses from the
                // fixture state.
                until("devices in KDE Connect") { kde.devices == listOf("192.168.1.9", "127.77.0.2", "127.77.0.3") }
                // Clicks the last entry, Quit, which must end the process with exit code 0.
                w.click(item, w.menu(item).last().first)
                assertTrue(app.waitFor(30, TimeUnit.SECONDS))
                assertEquals(0, app.exitValue())
            } finally { app.destroyForcibly() }
        }
    }

    @Test
    fun allowExitsWithTwoOnAMissingOrBadLine() {
        // An empty input and a line with only an app field both count as bad.
        for (input in listOf("", "{\"app\":\"x\"}\n")) {
            val p = start("--allow")
            p.outputStream.use { it.write(input.toByteArray()) }
            assertTrue(p.waitFor(30, TimeUnit.SECONDS))
            assertEquals(2, p.exitValue())
        }
    }
}
