/*
 * Keeps two fixed pairing links and a replaceable opener that hands a URL to the desktop's
 * browser, first through the JDK Desktop API and otherwise through xdg-open.
 */
package org.quasaren.desktop

import java.awt.Desktop
import java.net.URI

/** Links the desktop opens for pairing through a relay. */
object ConnectLinks {
    /** The hosted relay page. */
    const val HOSTED: String = "https://connect.relayhub.example/"

    /** Instructions for running a relay of your own. */
    const val OWN_RELAY: String = "https://wiki.relayhub.example/using/connect-relay/"

    /** Hands a URL to the desktop's browser. Swappable so callers can replace it. */
    var opener: (String) -> Unit = { url ->
        val opened = try {
            // Both checks are needed because getDesktop throws when desktops are unsupported, and
            // a supported desktop may still lack the browse action.
            if (Desktop.isDesktopSupported() &&
                Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)
            ) {
                Desktop.getDesktop().browse(URI(url))
                true
            } else {
                false
            }
        } catch (e: Exception) {
            false
        }

        if (!opened) {
            // Fall back to xdg-open when the JDK cannot browse.
            try {
                // Only the process start is attempted and its exit status is not awaited, so the
                // opener returns at once.
                ProcessBuilder("xdg-open", url).start()
            } catch (e: Exception) {
            }
        }
    }
}
