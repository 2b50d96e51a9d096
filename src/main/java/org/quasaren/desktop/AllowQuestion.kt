/*
 * Holds one allow request decoded from a single JSON line; fields with defaults may be absent from
 * the input.
 */
package org.quasaren.desktop

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

@Serializable
data class AllowQuestion(
    val app: String,
    val path: String,
    val network: String,
    val address: String,
    val ranges: List<String>,
    val server: String,
    val dnsServer: String = "",
    val domains: List<String> = emptyList(),
    val change: Boolean = false,
    val joinApp: String = "",
) {
    companion object {
        private val json = Json { ignoreUnknownKeys = true }

        /**
         * Yields null instead of throwing on malformed JSON or a missing required field such as
         * server, while unknown keys are skipped.
         */
        fun parse(line: String): AllowQuestion? =
            runCatching { json.decodeFromString(serializer(), line) }.getOrNull()
    }
}
