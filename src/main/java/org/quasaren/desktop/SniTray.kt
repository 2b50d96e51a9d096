/*
 * Exposes a tray icon as a StatusNotifierItem over its own session-bus connection. start stores
 * the icon pixmaps, tooltip and numbered menu entries, exports the item and its menu object, and
 * registers a bus name with the watcher. Later update calls replace those volatile fields, bump
 * the menu revision and signal the host, which reads the values back through Get, GetAll and
 * GetLayout. The inner menu object reads the same entries list, so a click resolves against
 * whichever list was last published. After close, conn is null and update and again do nothing.
 */
package org.quasaren.desktop

import java.awt.RenderingHints
import java.awt.image.BufferedImage

import org.freedesktop.dbus.DBusPath
import org.freedesktop.dbus.connections.impl.DBusConnection
import org.freedesktop.dbus.connections.impl.DBusConnectionBuilder
import org.freedesktop.dbus.exceptions.DBusExecutionException
import org.freedesktop.dbus.interfaces.DBus
import org.freedesktop.dbus.interfaces.Properties
import org.freedesktop.dbus.types.UInt32
import org.freedesktop.dbus.types.Variant

/**
 * A StatusNotifierItem over D-Bus. The item is exported at [ITEM] and its
 * menu, a dbusmenu object, at [MENU]; both serve their properties through
 * org.freedesktop.DBus.Properties.
 */
class SniTray(private val onActivate: () -> Unit) : StatusNotifierItem, Properties, AutoCloseable {
    private var conn: DBusConnection? = null
    @Volatile private var pixmaps: List<Pixmap> = emptyList()
    @Volatile private var tooltip = "QuasaRen"
    /**
     * Each entry is paired with the id MenuIds assigned to it, and the menu methods look entries
     * up by that id.
     */
    @Volatile private var entries: List<Pair<Int, TrayEntry>> = emptyList()
    private val ids = MenuIds()
    /**
     * Menu layout revision: it starts at 1, only update raises it, and both GetLayout and
     * LayoutUpdated report it.
     */
    @Volatile private var revision = 1L
    private val menu = MenuObject()

    override fun getObjectPath(): String = ITEM
    override fun isRemote() = false

    /** true = registered. false = no session bus or no StatusNotifierWatcher. */
    fun start(icon: ((Int) -> BufferedImage)? = null, tip: String = "QuasaRen", items: List<TrayEntry> = emptyList()): Boolean {
        // A null icon keeps any pixmaps rendered earlier; values are stored before connecting so
        // they are ready when the host first queries.
        if (icon != null) pixmaps = pixmapsOf(icon)
        tooltip = tip
        entries = ids.of(items)
        val c = try {
            // withShared(false) gives the item its own connection, so disconnecting it later
            // leaves other connections alone.
            DBusConnectionBuilder.forSessionBus().withShared(false).build()
        } catch (e: Throwable) {
            debug(e)
            return false
        }
        return try {
            // Lookup failures become null so the check below rejects them the same way as a
            // missing owner.
            val watcher = try { c.getRemoteObject("org.kde.StatusNotifierWatcher", "/StatusNotifierWatcher", StatusNotifierWatcher::class.java) } catch (e: Throwable) { null }
            val bus = try { c.getRemoteObject("org.freedesktop.DBus", "/org/freedesktop/DBus", DBus::class.java) } catch (e: Throwable) { null }
            // Register only if someone owns the watcher name on the bus.
            if (watcher == null || bus == null || !bus.NameHasOwner("org.kde.StatusNotifierWatcher")) {
                c.disconnect()
                false
            } else {
                // With pid 4321 the name is org.kde.StatusNotifierItem-4321-1.
                val name = "org.kde.StatusNotifierItem-${ProcessHandle.current().pid()}-1"
                c.requestBusName(name)
                // Both objects are exported before registering, so their properties can be queried
                // as soon as the watcher learns the name.
                c.exportObject(ITEM, this)
                c.exportObject(MENU, menu)
                watcher.RegisterStatusNotifierItem(name)
                // conn is set only on success; update and again test it to decide whether to
                // signal.
                conn = c
                true
            }
        } catch (e: Throwable) {
            debug(e)
            // Disconnect errors are swallowed so the method still returns false.
            try { c.disconnect() } catch (_: Throwable) {}
            false
        }
    }

    /**
     * Prints details only when QUASAREN_DEBUG is set, whatever its value.
     */
    private fun debug(e: Throwable) {
        if (System.getenv("QUASAREN_DEBUG") != null) {
            System.err.println("QuasaRen tray: StatusNotifierItem not started: $e")
            e.printStackTrace()
        }
    }

    /**
     * Publishes new properties and signals NewIcon, NewToolTip and a
     * LayoutUpdated with the next menu revision.
     */
    fun update(icon: ((Int) -> BufferedImage)?, tip: String, menu: List<TrayEntry>) {
        // Before a successful start, or after close, nothing is stored or sent.
        val c = conn ?: return
        if (icon != null) pixmaps = pixmapsOf(icon)
        tooltip = tip
        // The parameter menu shadows the menu field here and holds the entry list.
        entries = ids.of(menu)
        revision++
        try {
            // The signals only announce a change; the host then re-reads IconPixmap, ToolTip and
            // the layout. Send errors are ignored and the stored values stay in place.
            c.sendMessage(StatusNotifierItem.NewIcon(ITEM))
            c.sendMessage(StatusNotifierItem.NewToolTip(ITEM))
            c.sendMessage(DbusMenu.LayoutUpdated(MENU, UInt32(revision), 0))
        } catch (_: Throwable) {}
    }

    /** Re-sends NewIcon and NewToolTip without changing the properties. */
    fun again() {
        // Sends nothing without a connection, and send errors are ignored.
        val c = conn ?: return
        try {
            c.sendMessage(StatusNotifierItem.NewIcon(ITEM))
            c.sendMessage(StatusNotifierItem.NewToolTip(ITEM))
        } catch (_: Throwable) {}
    }

    override fun close() {
        // Errors are ignored and conn is cleared either way, so a second close does nothing.
        try { conn?.disconnect() } catch (_: Throwable) {}
        conn = null
    }

    // --- StatusNotifierItem methods ------------------------------------------
    //
    // Both activations call onActivate; ContextMenu and Scroll do nothing.
    override fun Activate(x: Int, y: Int) = onActivate()
    override fun SecondaryActivate(x: Int, y: Int) = onActivate()
    override fun ContextMenu(x: Int, y: Int) {}
    override fun Scroll(delta: Int, orientation: String) {}

    // --- org.freedesktop.DBus.Properties ----------------------------------------

    private fun props(): Map<String, Variant<*>> = mapOf(
        "Category" to Variant("ApplicationStatus"),
        "Id" to Variant("QuasaRen"),
        "Title" to Variant("QuasaRen"),
        "Status" to Variant("Active"),
        "WindowId" to Variant(UInt32(0)),
        "IconName" to Variant(""),
        "IconPixmap" to Variant(pixmaps, "a(iiay)"),
        "OverlayIconName" to Variant(""),
        "OverlayIconPixmap" to Variant(emptyList<Pixmap>(), "a(iiay)"),
        "AttentionIconName" to Variant(""),
        "AttentionIconPixmap" to Variant(emptyList<Pixmap>(), "a(iiay)"),
        "AttentionMovieName" to Variant(""),
        "ToolTip" to Variant(TipStruct("", emptyList(), tooltip, ""), "(sa(iiay)ss)"),
        // Not a menu-only item: left-click is delivered as Activate.
        "ItemIsMenu" to Variant(false),
        "Menu" to Variant(DBusPath(MENU), "o"),
    )

    /**
     * props is rebuilt on every call, so it reflects the current pixmaps and tooltip; iface is
     * ignored and an unknown name raises DBusExecutionException.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <A : Any> Get(iface: String, name: String): A =
        props()[name] as? A ?: throw DBusExecutionException("No such property $name")

    override fun <A : Any> Set(iface: String, name: String, value: A) {
        // Properties are read-only.
    }

    /**
     * Returns the same map Get reads, whichever interface is named.
     */
    override fun GetAll(iface: String): Map<String, Variant<*>> = props()

    /**
     * Serves the dbusmenu interface at MENU as a flat menu: a root with id 0 and one child per
     * entry.
     */
    inner class MenuObject : DbusMenu, Properties {
        // Fixed menu-wide properties; unlike the item's props they never change.
        private val menuProps: Map<String, Variant<*>> = mapOf(
            "Version" to Variant(UInt32(3)),
            "TextDirection" to Variant("ltr"),
            "Status" to Variant("normal"),
            "IconThemePath" to Variant(emptyList<String>(), "as"),
        )

        override fun getObjectPath(): String = MENU
        override fun isRemote() = false

        // Linear search over the current entries; an unknown id gives null.
        private fun entry(id: Int) = entries.firstOrNull { it.first == id }?.second

        // An unknown id yields an empty map rather than an error, and separators carry only their
        // type.
        private fun itemProps(id: Int): Map<String, Variant<*>> = when (val e = entry(id)) {
            null -> emptyMap()
            is TrayEntry.Separator -> mapOf("type" to Variant("separator"))
            is TrayEntry.Item -> mapOf(
                "label" to Variant(e.text),
                "enabled" to Variant(e.enabled),
                "visible" to Variant(true),
            )
        }

        override fun GetLayout(parentId: Int, recursionDepth: Int, propertyNames: List<String>): LayoutReply<UInt32, MenuLayout> {
            // The root advertises its children as a submenu; other ids carry
            // their item's own properties.
            val ownProps: Map<String, Variant<*>> = if (parentId == 0) mapOf("children-display" to Variant("submenu")) else itemProps(parentId)
            // Only the root has children, and only when the depth asks for them.
            val children: List<Variant<*>> = if (parentId == 0 && recursionDepth != 0)
                // Children have no children of their own; propertyNames is ignored and every
                // property is sent.
                entries.map { Variant(MenuLayout(it.first, itemProps(it.first), emptyList()), "(ia{sv}av)") }
            else emptyList()
            // The revision in the reply lets the host match it against the one sent in
            // LayoutUpdated.
            return LayoutReply(UInt32(revision), MenuLayout(parentId, ownProps, children))
        }

        // Unknown ids are still listed, each with empty properties.
        override fun GetGroupProperties(ids: List<Int>, propertyNames: List<String>): List<GroupProps> =
            ids.map { GroupProps(it, itemProps(it)) }

        // A missing id or property returns an empty string variant rather than an error.
        override fun GetProperty(id: Int, name: String): Variant<*> =
            itemProps(id)[name] ?: Variant("")

        override fun Event(id: Int, eventId: String, data: Variant<*>, timestamp: UInt32) {
            // Click handlers run on their own daemon thread so the call returns at once.
            if (eventId == "clicked") (entry(id) as? TrayEntry.Item)?.takeIf { it.enabled }?.let {
                // runCatching drops any exception from onClick so it does not escape the thread.
                Thread { runCatching { it.onClick() } }.apply { isDaemon = true }.start()
            }
        }

        // Each event goes through Event; ids with no current entry are returned as errors.
        override fun EventGroup(events: List<MenuEvent>): List<Int> {
            events.forEach { Event(it.id, it.eventId, it.data, it.timestamp) }
            return events.map { it.id }.filter { entry(it) == null }
        }

        // Always returns false, so the host is never asked to refetch the layout before showing;
        // changes arrive only through LayoutUpdated.
        override fun AboutToShow(id: Int): Boolean = false

        @Suppress("UNCHECKED_CAST")
        override fun <A : Any> Get(iface: String, name: String): A =
            menuProps[name] as? A ?: throw DBusExecutionException("No such property $name")

        override fun <A : Any> Set(iface: String, name: String, value: A) {}

        override fun GetAll(iface: String): Map<String, Variant<*>> = menuProps
    }

    companion object {
        const val ITEM = "/StatusNotifierItem"
        const val MENU = "/MenuBar"

        /**
         * Every icon is rendered once at each of these six sizes, so the host can choose among
         * them.
         */
        val SIZES = listOf(16, 22, 24, 32, 48, 64)

        /** Renders `draw` at every size in [SIZES]. */
        fun pixmapsOf(draw: (Int) -> BufferedImage): List<Pixmap> = SIZES.map { toPixmap(draw(it), it) }

        /** Scales `img` to size × size and packs it as ARGB, big-endian, the format StatusNotifierItem specifies. */
        fun toPixmap(img: BufferedImage, size: Int): Pixmap {
            // Drawing onto a fresh ARGB canvas converts any source type and size; the bicubic and
            // quality hints smooth the scaling.
            val s = BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB)
            val g = s.createGraphics()
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC)
            g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY)
            g.drawImage(img, 0, 0, size, size, null)
            g.dispose()
            // Four bytes per pixel, so size 16 gives 1024 bytes.
            val out = ByteArray(size * size * 4)
            for (y in 0 until size) for (x in 0 until size) {
                val p = s.getRGB(x, y)
                val o = (y * size + x) * 4
                // getRGB yields 0xAARRGGBB, and writing its bytes from the top down gives A, R, G,
                // B in big-endian order; 0x80FF0000 becomes 80 FF 00 00.
                out[o] = (p ushr 24).toByte()
                out[o + 1] = (p ushr 16).toByte()
                out[o + 2] = (p ushr 8).toByte()
                out[o + 3] = p.toByte()
            }
            return Pixmap(size, size, out)
        }
    }
}
