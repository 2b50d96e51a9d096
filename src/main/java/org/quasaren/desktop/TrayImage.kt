/*
 * The app's icon, read once from the classpath and scaled to the asked size; with a mark, the
 * state badge is stamped on it by markedIcon.
 */
package org.quasaren.desktop

import java.awt.RenderingHints
import java.awt.image.BufferedImage
import javax.imageio.ImageIO

private val appIcon: BufferedImage by lazy {
    PcModel::class.java.getResourceAsStream("/quasaren.png").use { ImageIO.read(it) }
}

fun trayImage(mark: TrayMark?, size: Int): BufferedImage {
    val img = BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB)
    val g = img.createGraphics()
    g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC)
    g.drawImage(appIcon, 0, 0, size, size, null)
    g.dispose()
    return if (mark == null) img else markedIcon(img, mark)
}
