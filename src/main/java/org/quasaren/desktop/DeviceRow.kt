package org.quasaren.desktop

/** One device line. */
data class DeviceRow(val net: String, val name: String, val address: String, val route: Route, val online: Boolean)
