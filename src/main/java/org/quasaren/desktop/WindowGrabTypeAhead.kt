package org.quasaren.desktop

import java.awt.Window

/** Brings the window to the front with the keyboard focus when a sub-page opens, so typing lands in it. */
object WindowGrabTypeAhead {
    /** The app's window, handed in at the start. */
    @Volatile
    var window: Window? = null

    fun enter(m: PcModel) {
        val w = window ?: return
        if (!m.shown) return
        w.toFront()
        w.requestFocus()
    }
}
