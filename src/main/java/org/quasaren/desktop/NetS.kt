/*
 * Bundles a network's status flags, error and found texts, and peer list into one data value with
 * equality and copy.
 */
package org.quasaren.desktop

data class NetS(val id: String, val up: Boolean, val connecting: Boolean,
                val error: String?, val found: String?, val own: Boolean,
                val origin: String, val off: Boolean, val since: Long,
                val peers: List<PeerS>, val name: String = "", val app: String = "")
