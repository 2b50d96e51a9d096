/*
 * Holds the app's version as a compile-time constant, visible to Java as VersionKt.
 */
package org.quasaren.desktop

const val QUASAREN_PC_VERSION: String = "0.4.2"
