package org.quasaren.desktop

/** An app and the tunnels it routes through. */
data class AppS(val path: String, val name: String, val tunnels: List<AppTunnelS>)
