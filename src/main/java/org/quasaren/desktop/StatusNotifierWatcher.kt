/*
 * Declares the single watcher method used to announce an item's bus name so that a tray host can
 * find it.
 */
package org.quasaren.desktop

import org.freedesktop.dbus.annotations.DBusInterfaceName
import org.freedesktop.dbus.interfaces.DBusInterface

/** org.kde.StatusNotifierWatcher — the item registers itself with the host's watcher. */
@DBusInterfaceName("org.kde.StatusNotifierWatcher")
interface StatusNotifierWatcher : DBusInterface {
    fun RegisterStatusNotifierItem(service: String)
}
