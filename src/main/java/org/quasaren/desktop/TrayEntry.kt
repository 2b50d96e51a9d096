/*
 * Tray menu entries: text items, optionally disabled, with click actions, or separators.
 */
package org.quasaren.desktop

sealed class TrayEntry {
    class Item(val text: String, val enabled: Boolean = true, val onClick: () -> Unit = {}) : TrayEntry()
    object Separator : TrayEntry()
}
