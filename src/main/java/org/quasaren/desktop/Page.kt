/*
 * Defines a closed set of singleton pages, so a when over Page can be exhaustive.
 */
package org.quasaren.desktop

sealed class Page {
    object Home : Page()
    object Setup : Page()
    object Settings : Page()
    object Found : Page()
}
