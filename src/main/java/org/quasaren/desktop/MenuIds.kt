package org.quasaren.desktop

/**
 * Hands out tray menu ids. Each call numbers its entries with ids not used before, so a click on
 * an older layout's id finds nothing; 0 is never given, since it is the menu's root.
 */
class MenuIds {
    private var last = 0

    @Synchronized
    fun of(items: List<TrayEntry>): List<Pair<Int, TrayEntry>> = items.map { ++last to it }
}
