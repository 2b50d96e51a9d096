/*
 * Sends one JSON request per call to a local daemon over a Unix domain socket and turns the
 * single-line JSON reply into an Answer. Each call checks that the socket file exists, builds a
 * request from a rising id, the op name and any extra fields, then writes it. It reads until a
 * newline, end of stream or a 40-second deadline, then hands the text to parse. parse maps the
 * reply into NetS, PeerS, FoundS, ConnectS, WhereReply, AppS and AppTunnelS values, with absent
 * fields read as empty strings, false, zero or null. Through call, any failure comes back as an
 * Answer with ok false and a readable message, not as an exception.
 */
package org.quasaren.desktop

import java.io.ByteArrayOutputStream
import java.net.StandardProtocolFamily
import java.net.UnixDomainSocketAddress
import java.nio.ByteBuffer
import java.nio.channels.SocketChannel
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import org.libreportal.admin.vpn.WhereReply

/**
 * The `lpnet` daemon client: newline-delimited JSON over a Unix socket,
 * one request per connection. Blocking, synchronized per call.
 */
open class Daemon(
    private val path: String =
        System.getenv("QUASAREN_SOCKET") ?: "/run/quasaren/lpnet.sock",
) {
    /**
     * Request counter, changed only inside the synchronized call, so each request from one
     * instance carries a distinct id; the first request sends 1.
     */
    private var id = 0

    /** Is QuasaRen installed at all? The systemd socket unit stays on disk
     *  even when the service isn't running. */
    fun installed(): Boolean =
        Files.exists(Path.of(path)) ||
            Files.exists(Path.of("/usr/lib/systemd/system/quasaren.socket")) ||
            Files.exists(Path.of("/lib/systemd/system/quasaren.socket"))

    /**
     * Serializes calls on this instance so id updates and socket exchanges never interleave; a
     * slow daemon makes other callers wait.
     */
    @Synchronized
    fun call(op: String, vararg extra: Pair<String, JsonElement>): Answer {
        // The socket file is checked first so a missing daemon gives a specific message without a
        // connect attempt; installed() then tells "not running" from "not installed".
        if (!Files.exists(Path.of(path))) {
            val msg = if (installed()) {
                "QuasaRen's service is not running. Start it with: " +
                    "sudo systemctl start quasaren.socket"
            } else {
                "QuasaRen's service is not installed."
            }
            // Positional order is ok, error, nets, found, netId, so msg lands in error.
            return Answer(false, msg, emptyList(), emptyList(), null)
        }
        // Incremented before the request is built, so an id is used up even when the connect later
        // fails.
        id++
        val req = buildJsonObject {
            put("id", id)
            put("op", op)
            // Extras are put after id and op, so an extra keyed "id" or "op" would replace them;
            // the op helpers below use other keys such as id2.
            extra.forEach { (k, v) -> put(k, v) }
        }.toString() + "\n"

        return try {
            // use closes the channel on every exit, including exceptions caught below.
            SocketChannel.open(StandardProtocolFamily.UNIX).use { sock ->
                sock.connect(UnixDomainSocketAddress.of(path))
                val out = ByteBuffer.wrap(req.toByteArray())
                // A single write may send only part of the buffer, so it repeats until nothing
                // remains.
                while (out.hasRemaining()) sock.write(out)

                val buf = ByteArrayOutputStream()
                val chunk = ByteBuffer.allocate(64 * 1024)
                // The deadline is checked before each read, not during a blocking read.
                val deadline = System.currentTimeMillis() + 40_000
                while (System.currentTimeMillis() < deadline) {
                    chunk.clear()
                    val n = sock.read(chunk)
                    // A read of -1 means the daemon closed the stream; whatever arrived so far is
                    // still parsed.
                    if (n < 0) break
                    buf.write(chunk.array(), 0, n)
                    // Stops once the collected bytes end in a newline; if a chunk ends mid-line,
                    // reading continues and later chunks are appended.
                    if (buf.size() > 0 && buf.toByteArray().last() == '\n'.code.toByte()) break
                }
                // trim drops the terminating newline; an empty reply becomes "" and parse reports
                // it as unreadable.
                parse(buf.toString(Charsets.UTF_8).trim())
            }
        } catch (e: Exception) {
            // Uses the exception's message, or its class name when the message is null.
            Answer(false, "QuasaRen's service didn't answer " +
                "(${e.message ?: e.javaClass.simpleName}).", emptyList(), emptyList(), null)
        }
    }

    open fun status(): Answer = call("status")
    open fun found(): Answer = call("found")
    /**
     * The rekey field is sent only when true, so the daemon sees it absent otherwise.
     */
    fun adopt(source: String, rekey: Boolean = false): Answer =
        if (rekey) call("adopt", "source" to JsonPrimitive(source), "rekey" to JsonPrimitive(true))
        else call("adopt", "source" to JsonPrimitive(source))
    fun rekey(source: String): Answer = call("rekey", "source" to JsonPrimitive(source))
    fun rekeyCancel(source: String): Answer = call("rekey-cancel", "source" to JsonPrimitive(source))
    /**
     * The tunnel id travels under id2 because id already holds the request counter.
     */
    fun handback(id: String): Answer = call("handback", "id2" to JsonPrimitive(id))
    fun switch(id: String, on: Boolean): Answer =
        call("switch", "id2" to JsonPrimitive(id), "on" to JsonPrimitive(on))

    fun where(serverId: String): Answer =
        call("where", "serverId" to JsonPrimitive(serverId))

    fun tunnelList(): Answer = call("tunnel-list")

    /** Forget a tunnel by its network id. */
    fun tunnelForget(netId: String): Answer =
        call("tunnel-forget", "id2" to JsonPrimitive(netId))

    /** Revoke the tunnel `path` lives in. */
    fun tunnelRevoke(path: String): Answer =
        call("tunnel-revoke", "source" to JsonPrimitive(path))

    fun device(name: String): Answer =
        call("device", "name" to JsonPrimitive(name))

    /**
     * The code is sent in the conf field.
     */
    fun connect(code: String): Answer =
        call("connect", "conf" to JsonPrimitive(code))

    /** Import a tunnel from a .conf body under `name`. */
    fun import(name: String, conf: String): Answer =
        call("import", "name" to JsonPrimitive(name), "conf" to JsonPrimitive(conf))

    companion object {
        private val json = Json { ignoreUnknownKeys = true }

        // Builds a full Answer from one reply line. A missing key yields a default value, but a
        // key holding the wrong JSON kind throws; call catches that as a failed answer.
        fun parse(line: String): Answer {
            // Catches both malformed JSON and a top-level value that is not an object.
            val o = runCatching { json.parseToJsonElement(line).jsonObject }.getOrNull()
                ?: return Answer(false, "QuasaRen's service sent something unreadable.",
                    emptyList(), emptyList(), null)
            val off = o.strings("off").toSet()
            // Every network built here has off false, even if its id also appears in off.
            val networks = o["networks"]?.jsonArray?.map { it.jsonObject }?.map { n ->
                NetS(
                    id = n.str("id").orEmpty(),
                    up = n.bool("up"),
                    connecting = n.bool("connecting"),
                    error = n.str("error"),
                    found = n.str("found"),
                    own = n.bool("own"),
                    origin = n.str("origin").orEmpty(),
                    off = false,
                    since = n.long("since"),
                    peers = n["peers"]?.jsonArray?.map { it.jsonObject }?.map { p ->
                        PeerS(
                            p.str("publicKey").orEmpty(), p.str("name").orEmpty(),
                            p.strings("allowed"), p.str("endpoint").orEmpty(),
                            p.long("handshake"), p.long("rx"), p.long("tx"),
                            p.str("path"), p.long("pathSince"),
                        )
                    }.orEmpty(),
                    name = n.str("name").orEmpty(),
                    app = n.str("app").orEmpty(),
                )
            }.orEmpty()
            // Switched-off records come back as plain id strings.
            val all = networks + (off - networks.map { it.id }.toSet()).map {
                // Example: off ["a","b"] with networks holding "a" adds only "b", with off true,
                // since 0 and no peers.
                NetS(it, false, false, null, null, false, "", true, 0L, emptyList())
            }
            val found = o["found"]?.jsonArray?.map { it.jsonObject }?.map { f ->
                FoundS(
                    f.str("kind").orEmpty(), f.str("name").orEmpty(),
                    f.str("source").orEmpty(), f.bool("active"), f.bool("autostart"),
                    f.strings("addresses"), f.strings("ranges"), f.str("sameAs"),
                    f.str("publicKey").orEmpty(),
                )
            }.orEmpty()
            // Stays null when the reply has no connect object; the same holds for where below.
            val connect = o["connect"]?.jsonObject?.let {
                ConnectS(it.bool("enrolled"), it.bool("running"), it.str("relay").orEmpty())
            }
            val where = o["where"]?.jsonObject?.let {
                WhereReply(
                    it.bool("known"),
                    it.str("name").orEmpty(),
                    it.strings("addresses"),
                    it.str("vaultUrl").orEmpty(),
                )
            }
            val apps = o["apps"]?.jsonArray?.map { it.jsonObject }?.map { a ->
                AppS(
                    a.str("path").orEmpty(), a.str("name").orEmpty(),
                    a["tunnels"]?.jsonArray?.map { it.jsonObject }?.map { t ->
                        AppTunnelS(
                            t.str("netId").orEmpty(), t.str("name").orEmpty(),
                            t.str("address").orEmpty(), t.str("endpoint").orEmpty(),
                            t.strings("allowedIps"), t.str("dnsServer").orEmpty(),
                            t.strings("dnsDomains"),
                        )
                    }.orEmpty(),
                )
            }.orEmpty()
            // ok is false unless the reply holds a literal true.
            return Answer(
                ok = o.bool("ok"),
                error = o.str("error"),
                nets = all,
                found = found,
                netId = o.str("netId"),
                connect = connect,
                conf = o.str("conf"),
                newPub = o.str("newPub"),
                oldPub = o.str("oldPub"),
                where = where,
                apps = apps,
            )
        }

        // Returns null for a missing key or a JSON null; a number or boolean comes back as its
        // text.
        private fun JsonObject.str(k: String): String? =
            this[k]?.jsonPrimitive?.contentOrNull
        // A missing key gives an empty list; each element must be a primitive.
        private fun JsonObject.strings(k: String): List<String> =
            this[k]?.jsonArray?.map { it.jsonPrimitive.content }.orEmpty()
        // A missing or non-integer value reads as 0.
        private fun JsonObject.long(k: String): Long =
            this[k]?.jsonPrimitive?.longOrNull ?: 0L
        // Anything but a JSON boolean reads as false.
        private fun JsonObject.bool(k: String): Boolean =
            this[k]?.jsonPrimitive?.booleanOrNull ?: false
    }
}
