/*
 * Record of one found item: kind, name, source, state flags, addresses, ranges, optional sameAs,
 * publicKey.
 */
package org.quasaren.desktop

data class FoundS(
    val kind: String,
    val name: String,
    val source: String,
    val active: Boolean,
    val autostart: Boolean,
    val addresses: List<String>,
    val ranges: List<String>,
    val sameAs: String?,
    val publicKey: String = "",
)
