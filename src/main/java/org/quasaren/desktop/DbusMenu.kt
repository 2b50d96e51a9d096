/*
 * Declares com.canonical.dbusmenu as a dbus-java proxy interface, letting a caller read a tray
 * menu's layout and properties, send item events, and receive LayoutUpdated.
 */
package org.quasaren.desktop

import org.freedesktop.dbus.annotations.DBusInterfaceName
import org.freedesktop.dbus.interfaces.DBusInterface
import org.freedesktop.dbus.messages.DBusSignal
import org.freedesktop.dbus.types.UInt32
import org.freedesktop.dbus.types.Variant

/**
 * The DBusMenu interface (com.canonical.dbusmenu) through which a tray icon's menu is read.
 */
@DBusInterfaceName("com.canonical.dbusmenu")
interface DbusMenu : DBusInterface {
    /** The layout rooted at parentId, recursionDepth deep, returning the revision and the
     * menu item tree. */
    fun GetLayout(parentId: Int, recursionDepth: Int, propertyNames: List<String>): LayoutReply<UInt32, MenuLayout>
    /**
     * Reads the named properties for several item ids in one call instead of one GetProperty per
     * item.
     */
    fun GetGroupProperties(ids: List<Int>, propertyNames: List<String>): List<GroupProps>
    fun GetProperty(id: Int, name: String): Variant<*>
    /**
     * Method names stay capitalized because dbus-java uses them as the D-Bus member names.
     */
    fun Event(id: Int, eventId: String, data: Variant<*>, timestamp: UInt32)
    /** Several Events in one call, as libdbusmenu hosts send clicks; returns the ids not found. */
    fun EventGroup(events: List<MenuEvent>): List<Int>
    /** Returns whether the menu id needs a refresh. */
    fun AboutToShow(id: Int): Boolean

    /** Signals that the menu layout changed. */
    class LayoutUpdated(path: String, val revision: UInt32, val parent: Int) :
        DBusSignal(path, revision, parent)
}
