package org.quasaren.desktop

import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.freedesktop.dbus.connections.impl.DBusConnection
import org.freedesktop.dbus.connections.impl.DBusConnectionBuilder
import org.freedesktop.dbus.interfaces.Properties
import org.freedesktop.dbus.types.UInt32
import org.freedesktop.dbus.types.Variant

/** The desktop's side of the tray on the test's session bus: a watcher that items register with. */
class Watcher : StatusNotifierWatcher, AutoCloseable {
    val items = LinkedBlockingQueue<String>()
    val bus: DBusConnection = DBusConnectionBuilder.forSessionBus().withShared(false).build().also {
        it.requestBusName("org.kde.StatusNotifierWatcher")
        it.exportObject("/StatusNotifierWatcher", this)
    }

    override fun RegisterStatusNotifierItem(service: String) { items += service }
    override fun getObjectPath() = "/StatusNotifierWatcher"
    override fun close() = bus.disconnect()

    fun next(secs: Long = 60): String = items.poll(secs, TimeUnit.SECONDS) ?: error("nothing registered")

    /** The menu's items as (id, label, enabled); a separator has no label. */
    fun menu(item: String): List<Triple<Int, String?, Boolean>> =
        bus.getRemoteObject(item, SniTray.MENU, DbusMenu::class.java).GetLayout(0, -1, emptyList()).layout.children.map {
            val (id, props) = it.value as Array<*>
            @Suppress("UNCHECKED_CAST") val p = props as Map<String, Variant<*>>
            Triple(id as Int, p["label"]?.value as String?, p["enabled"]?.value != false)
        }

    fun click(item: String, id: Int) =
        bus.getRemoteObject(item, SniTray.MENU, DbusMenu::class.java).Event(id, "clicked", Variant(""), UInt32(0))

    /** Clicks as libdbusmenu hosts send them; returns the ids the menu did not know. */
    fun clickGroup(item: String, id: Int): List<Int> =
        bus.getRemoteObject(item, SniTray.MENU, DbusMenu::class.java).EventGroup(listOf(MenuEvent(id, "clicked", Variant(0), UInt32(0))))

    fun tip(item: String): String {
        val t = bus.getRemoteObject(item, SniTray.ITEM, Properties::class.java).Get<Any>("org.kde.StatusNotifierItem", "ToolTip")
        return ((t as? Variant<*>)?.value ?: t).let { (it as Array<*>)[2] as String }
    }
}

class TrayTest {
    private val clicks = LinkedBlockingQueue<String>()
    private val tray = SniTray { clicks += "icon" }

    @AfterTest
    fun stop() = tray.close()

    @Test
    fun theTrayRegistersServesItsMenuAndAnswersClicks() {
        assertFalse(SniTray {}.start())
        Watcher().use { w ->
            val items = listOf(TrayEntry.Item("All 2 networks connected", enabled = false), TrayEntry.Separator,
                TrayEntry.Item("Open QuasaRen") { clicks += "open" })
            assertTrue(tray.start({ trayImage(TrayMark.GOOD, it) }, "QuasaRen: Connected", items))
            val name = w.next()
            assertEquals("QuasaRen: Connected", w.tip(name))
            val menu = w.menu(name)
            assertEquals(listOf("All 2 networks connected" to false, null to true, "Open QuasaRen" to true), menu.map { it.second to it.third })
            assertTrue(menu.none { it.first == 0 })
            w.click(name, menu[0].first)
            assertEquals(emptyList(), w.clickGroup(name, menu[2].first))
            assertEquals("open", clicks.poll(5, TimeUnit.SECONDS))
            tray.update(null, "QuasaRen: Off", items.drop(2))
            assertEquals(listOf(menu[2].first), w.clickGroup(name, menu[2].first))
            assertEquals("QuasaRen: Off", w.tip(name))
            val fresh = w.menu(name).single().first
            assertFalse(fresh in menu.map { it.first })
            w.bus.getRemoteObject(name, SniTray.ITEM, StatusNotifierItem::class.java).Activate(0, 0)
            assertEquals("icon", clicks.poll(5, TimeUnit.SECONDS))
            assertNull(clicks.poll(1, TimeUnit.SECONDS))
        }
    }
}
