/*
 * Declares the D-Bus interface the item implements: the four methods a host calls on clicks and
 * scrolls, plus NewIcon and NewToolTip, signals that carry no data and only tell the host to
 * re-read properties.
 */
package org.quasaren.desktop

import org.freedesktop.dbus.annotations.DBusInterfaceName
import org.freedesktop.dbus.interfaces.DBusInterface
import org.freedesktop.dbus.messages.DBusSignal

/**
 * org.kde.StatusNotifierItem, written out by hand:
 * https://freedesktop.org/wiki/Specifications/StatusNotifierItem/
 *
 * Declares the item's methods and the NewIcon and NewToolTip signals.
 */
@DBusInterfaceName("org.kde.StatusNotifierItem")
interface StatusNotifierItem : DBusInterface {
    fun Activate(x: Int, y: Int)
    fun SecondaryActivate(x: Int, y: Int)
    fun ContextMenu(x: Int, y: Int)
    fun Scroll(delta: Int, orientation: String)

    class NewIcon(path: String) : DBusSignal(path)
    class NewToolTip(path: String) : DBusSignal(path)
}
