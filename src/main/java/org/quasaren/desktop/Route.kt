/*
 * Declares the three Route values, HOME, AWAY and OTHER, with no further behaviour.
 */
package org.quasaren.desktop

enum class Route { HOME, AWAY, OTHER }
