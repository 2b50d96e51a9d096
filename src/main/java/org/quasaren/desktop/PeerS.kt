package org.quasaren.desktop

/**
 * A peer: its public key and [name], the addresses it is [allowed], its [endpoint],
 * last [handshake], received/sent byte counts ([rx]/[tx]), and the network [path]
 * with the time it started ([pathSince]). [path] is null when it is not known.
 */
data class PeerS(
    val publicKey: String,
    val name: String,
    val allowed: List<String>,
    val endpoint: String,
    val handshake: Long,
    val rx: Long,
    val tx: Long,
    val path: String?,
    val pathSince: Long,
)
