package org.quasaren.desktop

import org.freedesktop.dbus.Struct
import org.freedesktop.dbus.annotations.Position

/**
 * A D-Bus `(iiay)` struct: width, height and the pixel bytes.
 * The field order is the wire order and must not change.
 */
class Pixmap(
    @Position(0) val width: Int,
    @Position(1) val height: Int,
    @Position(2) val data: ByteArray,
) : Struct()
