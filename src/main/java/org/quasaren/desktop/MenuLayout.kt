package org.quasaren.desktop

import org.freedesktop.dbus.Struct
import org.freedesktop.dbus.annotations.Position
import org.freedesktop.dbus.types.Variant

/** (ia{sv}av) — one dbusmenu item: id, its properties, then its children. */
class MenuLayout(
    @Position(0) val id: Int,
    @Position(1) val props: Map<String, Variant<*>>,
    @Position(2) val children: List<Variant<*>>,
) : Struct()
