/*
 * Merges peer addresses into a string-list property of a session D-Bus service by running gdbus.
 * sync filters addresses through valid, reads the list with Properties.Get, extracts its quoted
 * entries with parseList, and writes back the old entries plus the missing ones, rendered by
 * variant, with Properties.Set. The command runner is a parameter, with runCmd as its default.
 */
package org.quasaren.desktop

/**
 * Adds our peer addresses to KDE Connect's `customDevices` list.
 *
 * `customDevices` is read and written via `org.freedesktop.DBus.Properties` on
 * `/modules/kdeconnect`. Entries already in the list are kept; only missing addresses are appended.
 */
object KdeConnect {
    sealed class Result {
        object NotRunning : Result()
        object Already : Result()
        class Added(val count: Int) : Result()
        class Failed(val why: String) : Result()
    }

    private const val DEST = "org.kde.kdeconnect"
    private const val PATH = "/modules/kdeconnect"
    private const val IFACE = "org.kde.kdeconnect.daemon"

    fun parseList(out: String): List<String> =
        Regex("'([^']*)'").findAll(out).map { it.groupValues[1] }.toList()

    /**
     * Renders GVariant text for a string array, e.g. [a, b] becomes <['a', 'b']>.
     */
    fun variant(list: List<String>): String =
        "<[" + list.joinToString(", ") { "'$it'" } + "]>"

    fun valid(a: String): Boolean {
        // Quotes are refused because variant wraps each entry in single quotes without escaping.
        if (a.isBlank() || a.contains('\'')) return false
        // Four dot-separated groups of one to three digits pass on their shape alone.
        if (a.matches(Regex("""^\d{1,3}(\.\d{1,3}){3}$"""))) return true
        // Anything with a colon counts only if InetAddress accepts it.
        if (a.contains(':')) return runCatching { java.net.InetAddress.getByName(a) }.isSuccess
        return false
    }

    /**
     * @param addresses peer IPs to ensure the custom-device entry of.
     * @param run executes a command and returns its output, or null on failure.
     */
    fun sync(addresses: List<String>, run: (List<String>) -> String? = ::runCmd): Result {
        val ours = addresses.filter(::valid).distinct()
        // No valid address means nothing to add, so no command runs.
        if (ours.isEmpty()) return Result.Already
        // A null from run, meaning a failed or non-zero exit, is reported as NotRunning.
        val out = run(listOf("gdbus", "call", "--session", "--dest", DEST,
            "--object-path", PATH, "--method", "org.freedesktop.DBus.Properties.Get",
            IFACE, "customDevices")) ?: return Result.NotRunning
        val have = parseList(out)
        val missing = ours.filterNot { it in have }
        if (missing.isEmpty()) return Result.Already
        // Existing entries come first, so they stay as they were, and missing ones are appended.
        run(listOf("gdbus", "call", "--session", "--dest", DEST,
            "--object-path", PATH, "--method", "org.freedesktop.DBus.Properties.Set",
            IFACE, "customDevices", variant(have + missing)))
            ?: return Result.Failed("KDE Connect didn't accept the addresses")
        return Result.Added(missing.size)
    }

    fun runCmd(cmd: List<String>): String? = try {
        val p = ProcessBuilder(cmd).redirectErrorStream(true).start()
        val out = p.inputStream.readBytes().toString(Charsets.UTF_8)
        // Output, with stderr merged, is read to the end before waiting; a timeout, a non-zero
        // exit or any exception gives null.
        if (p.waitFor(10, java.util.concurrent.TimeUnit.SECONDS) && p.exitValue() == 0) out else null
    } catch (_: Exception) { null }
}
