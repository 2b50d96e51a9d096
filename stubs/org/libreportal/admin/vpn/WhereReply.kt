/*
 * Stand-in for the maker's admin VPN types (org.libreportal.admin.vpn), which can't be had here:
 * only the reply to a "where" question, as QuasaRen's Daemon builds it.
 */
package org.libreportal.admin.vpn

/** Where a server's network is: whether it is known, its name, its addresses and its vault. */
data class WhereReply(val known: Boolean, val name: String, val addresses: List<String>, val vaultUrl: String)
