/*
 * D-Bus struct of icon name, pixmaps, title and text, marshalled in Position order.
 */
package org.quasaren.desktop

import org.freedesktop.dbus.Struct
import org.freedesktop.dbus.annotations.Position

class TipStruct(
    @field:Position(0) val icon: String,
    @field:Position(1) val pixmaps: List<Pixmap>,
    @field:Position(2) val title: String,
    @field:Position(3) val text: String,
) : Struct()
