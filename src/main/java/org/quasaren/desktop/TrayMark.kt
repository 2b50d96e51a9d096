package org.quasaren.desktop

/** The distilled state the tray wears. */
enum class TrayMark { GOOD, BUSY, PROBLEM, OFF }
