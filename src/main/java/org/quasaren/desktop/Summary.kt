/*
 * Immutable value pairing a level with a title and a line.
 */
package org.quasaren.desktop

data class Summary(val level: Level, val title: String, val line: String)
