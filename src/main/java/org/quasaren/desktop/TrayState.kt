/*
 * Turns the network list and any service error into one tray state, made of a mark, a tooltip
 * sentence and a menu title, and paints that mark as a coloured badge on the tray icon. trayState
 * checks the service error first, then whether networks have been looked at, then ranks the
 * counted networks' phases from worst to best. markedIcon takes the chosen TrayMark and draws onto
 * a new image, reading the source icon without writing to it.
 */
package org.quasaren.desktop

import java.awt.AlphaComposite
import java.awt.BasicStroke
import java.awt.Color
import java.awt.RenderingHints
import java.awt.image.BufferedImage

data class TrayState(
    val mark: TrayMark,
    val words: String,
    val menu: String,
) {
    /** The tooltip: always names the app, then the sentence. */
    val tip: String get() = "QuasaRen: $words"
}

fun trayState(
    nets: List<NetS>,
    serviceError: String?,
    looked: Boolean = true,
    now: Long = nowSecs(),
): TrayState {
    // A service error outranks every network phase; the menu title still comes from summaryOf,
    // which is given the error.
    if (serviceError != null) {
        val s = summaryOf(nets, serviceError, 0, now)
        return TrayState(TrayMark.PROBLEM, "Service isn't running", s.title)
    }
    // Until looked is true the state is OFF and reads "Starting", whatever nets holds.
    if (!looked) return TrayState(TrayMark.OFF, "Starting", "Starting")

    val settling = setOf(Phase.CONNECTING, Phase.RECONNECTING, Phase.NOT_ANSWERING)
    val countedRaw = nets.filterNot { it.off }
    // This PC is left out while it is still settling, as long as other networks are on.
    val counted = countedRaw.filterNot { it.id == THIS_PC && countedRaw.size > 1 && phaseOf(it, now) in settling }
    // When nothing is counted, the title falls back to all networks so the menu still describes
    // them.
    val menu = summaryOf(counted.ifEmpty { nets }, null, 0, now).title
    // Counted is empty only when every network is off, because this-pc is dropped only while
    // another counted network remains.
    if (counted.isEmpty()) {
        return TrayState(TrayMark.OFF, if (nets.isEmpty()) "No networks yet" else "Off", menu)
    }
    fun of(vararg p: Phase) = counted.filter { phaseOf(it, now) in p }
    val bad = of(Phase.ERROR)
    val hung = of(Phase.NOT_ANSWERING)
    val again = of(Phase.RECONNECTING)
    val going = of(Phase.CONNECTING)

    // With 3 counted and one failing network X this gives "X: Can't connect"; with two failing it
    // gives "2 of 3 networks can't connect"; with 1 counted it gives just "Can't connect".
    fun say(some: List<NetS>, one: String, many: String) = when {
        counted.size == 1 -> one
        some.size == 1 -> "${nameOf(some.first())}: $one"
        else -> "${some.size} of ${counted.size} networks $many"
    }
    // Branch order sets precedence: errors beat not answering, which beats reconnecting, which
    // beats connecting; only connecting yields BUSY.
    return when {
        bad.isNotEmpty() -> TrayState(TrayMark.PROBLEM, say(bad, "Can't connect", "can't connect"), menu)
        hung.isNotEmpty() -> TrayState(TrayMark.PROBLEM, say(hung, "Not answering", "not answering"), menu)
        again.isNotEmpty() -> TrayState(TrayMark.PROBLEM, say(again, "Reconnecting", "reconnecting"), menu)
        going.isNotEmpty() -> TrayState(TrayMark.BUSY, say(going, "Connecting", "connecting"), menu)
        else -> TrayState(
            TrayMark.GOOD,
            if (counted.size == 1) "Connected" else "All ${counted.size} networks connected",
            menu,
        )
    }
}

/** Stamp a state badge onto the bottom-right of an icon: a small round
 *  mark in the state's own colour.
 *
 * For OFF the icon itself is first turned to grayscale. BUSY is drawn as
 * two turning arrows, or as a plain dot when the badge is small. */
fun markedIcon(icon: BufferedImage, mark: TrayMark): BufferedImage {
    // The width serves as both sides, so the output is always square.
    val s = icon.width
    val out = BufferedImage(s, s, BufferedImage.TYPE_INT_ARGB)
    for (y in 0 until s) for (x in 0 until s) {
        var p = icon.getRGB(x, y)
        if (mark == TrayMark.OFF) {
            val r = (p shr 16) and 0xff; val g = (p shr 8) and 0xff; val b = p and 0xff
            // Integer luma with 30/59/11 weights: r=200, g=100, b=0 gives (6000+5900)/100 = 119;
            // alpha is kept.
            val l = (30 * r + 59 * g + 11 * b) / 100
            p = (p and 0xff000000.toInt()) or (l shl 16) or (l shl 8) or l
        }
        out.setRGB(x, y, p)
    }
    // Badge diameter is 30% of the side, rounded: s=32 gives d=10 at x=22, with gap max(1, 1.33).
    val d = Math.round(s * 0.30).toDouble()
    val x = s - d
    val gap = maxOf(1.0, s / 24.0)
    val g = out.createGraphics()
    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
    g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE)
    // Clearing a circle gap wider than the badge cuts a transparent ring so the badge stands apart
    // from the icon.
    g.composite = AlphaComposite.Clear
    g.fill(java.awt.geom.Ellipse2D.Double(x - gap, x - gap, d + 2 * gap, d + 2 * gap))
    g.composite = AlphaComposite.SrcOver
    g.color = when (mark) {
        TrayMark.GOOD -> Color(0x1d, 0xb9, 0x54)
        TrayMark.BUSY -> Color(0x1e, 0x6f, 0xf0)
        TrayMark.PROBLEM -> Color(0xf5, 0x7c, 0x00)
        TrayMark.OFF -> Color(0x8c, 0x93, 0xa3)
    }
    g.fill(java.awt.geom.Ellipse2D.Double(x, x, d, d))
    g.color = Color.WHITE
    val c = x + d / 2
    // An exclamation mark: a bar from 18% to 58% of the badge, then a dot from 68%.
    if (mark == TrayMark.PROBLEM) {
        val w = maxOf(1.5, d * 0.17)
        g.fill(java.awt.geom.Rectangle2D.Double(c - w / 2, x + d * 0.18, w, d * 0.40))
        g.fill(java.awt.geom.Rectangle2D.Double(c - w / 2, x + d * 0.68, w, maxOf(1.5, d * 0.16)))
    } else if (mark == TrayMark.BUSY && d < 9) {
        // Too little room for arrows: a plain dot instead.
        val dot = d * 0.36
        // The d<9 cut-off means s=24 (d=7) gets the dot while s=32 (d=10) gets arrows.
        g.fill(java.awt.geom.Ellipse2D.Double(c - dot / 2, c - dot / 2, dot, dot))
    } else if (mark == TrayMark.BUSY) {
        val r = d * 0.27
        val w = maxOf(1.2, d * 0.13).toFloat()
        g.stroke = BasicStroke(w, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER)
        // Two 120-degree arcs, the second turned 180 degrees, each with a filled head.
        for (turn in listOf(0.0, 180.0)) {
            g.draw(java.awt.geom.Arc2D.Double(
                c - r, c - r, 2 * r, 2 * r, 20 + turn, 120.0, java.awt.geom.Arc2D.OPEN))
            val a = Math.toRadians(20 + turn) // where the arc ends
            val ex = c + r * Math.cos(a)
            // Y is subtracted because screen y grows downward.
            val ey = c - r * Math.sin(a)
            val h = d * 0.17                   // head size
            val tx = Math.sin(a); val ty = Math.cos(a)   // tangent: forward
            val nx = Math.cos(a); val ny = -Math.sin(a)  // normal: across
            val head = java.awt.geom.Path2D.Double().apply {
                // The tip moves along (sin a, cos a), toward decreasing angle and away from the
                // arc body, so on screen both arrows turn clockwise.
                moveTo(ex + tx * h * 1.1, ey + ty * h * 1.1)
                lineTo(ex + nx * h, ey + ny * h)
                lineTo(ex - nx * h, ey - ny * h)
                closePath()
            }
            g.fill(head)
        }
    }
    g.dispose()
    return out
}
