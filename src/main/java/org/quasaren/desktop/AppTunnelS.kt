package org.quasaren.desktop

/** A network an app routes through, with its address, endpoint, ranges and DNS settings. */
data class AppTunnelS(
    val netId: String,
    val name: String,
    val address: String,
    val endpoint: String,
    val ranges: List<String>,
    val dnsServer: String,
    val domains: List<String>,
)
