package org.quasaren.desktop

import org.freedesktop.dbus.Struct
import org.freedesktop.dbus.annotations.Position
import org.freedesktop.dbus.types.UInt32
import org.freedesktop.dbus.types.Variant

/** (isvu) — one EventGroup event: item id, event id, its data, then the timestamp. */
class MenuEvent(
    @Position(0) val id: Int,
    @Position(1) val eventId: String,
    @Position(2) val data: Variant<*>,
    @Position(3) val timestamp: UInt32,
) : Struct()
