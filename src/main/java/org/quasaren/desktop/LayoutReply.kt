package org.quasaren.desktop

import org.freedesktop.dbus.Tuple
import org.freedesktop.dbus.annotations.Position

/** GetLayout reply — revision, then the layout. */
class LayoutReply<A, B>(@Position(0) val revision: A, @Position(1) val layout: B) : Tuple()
