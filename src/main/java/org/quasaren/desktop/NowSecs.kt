package org.quasaren.desktop

/** The current time in seconds, the unit of every time in Derive.kt. */
fun nowSecs(): Long = System.currentTimeMillis() / 1000
