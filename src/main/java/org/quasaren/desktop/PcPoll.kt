/*
 * Picks the daemon polling interval from whether the window is shown, and decides whether a
 * refresh also scans for found networks. PcModel.refresh passes its shown and onHomeOrFoundPage
 * flags to wantsFound.
 */
package org.quasaren.desktop

/**
 * How often to look at the daemon, and when to bother with the networks we have
 * not enrolled with.
 */
object PcPoll {
    /** While the window is shown. */
    const val SHOWN_MS = 3_000L

    /** While it is not. */
    const val HIDDEN_MS = 15_000L

    fun intervalMs(windowShown: Boolean): Long = if (windowShown) SHOWN_MS else HIDDEN_MS

    /**
     * Whether to scan for networks: only while the window is shown and on the
     * home or found page.
     */
    fun wantsFound(windowShown: Boolean, onHomeOrFoundPage: Boolean): Boolean =
        windowShown && onHomeOrFoundPage
}
