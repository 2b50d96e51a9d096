package org.quasaren.desktop

import org.freedesktop.dbus.Struct
import org.freedesktop.dbus.annotations.Position
import org.freedesktop.dbus.types.Variant

/** (ia{sv}) — one group: id, then its properties. */
class GroupProps(@Position(0) val id: Int, @Position(1) val props: Map<String, Variant<*>>) : Struct()
