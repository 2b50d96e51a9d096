/*
 * Stand-in for the lpnet daemon, which can't be had here. It answers the newline-JSON ops that
 * QuasaRen's Daemon sends over a Unix socket, one request per connection, from a state kept in a
 * JSON file (a copy of lpnet-seed.json), and changes that state for real on every op.
 * Start: java -cp target/quasaren-desktop.jar org.quasaren.lpnet.LpnetStandInKt SOCKET [STATE_FILE]
 */
package org.quasaren.lpnet

import java.io.File
import java.net.StandardProtocolFamily
import java.net.UnixDomainSocketAddress
import java.nio.ByteBuffer
import java.nio.channels.Channels
import java.nio.channels.ServerSocketChannel
import java.nio.file.Files
import java.nio.file.Path
import java.security.SecureRandom
import java.util.Base64
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.longOrNull

private typealias Obj = MutableMap<String, Any?>

class LpnetStandIn(private val stateFile: File) {
    @Suppress("UNCHECKED_CAST")
    private val state: Obj = run {
        if (!stateFile.exists()) stateFile.writeText(
            LpnetStandIn::class.java.getResource("/lpnet-seed.json")!!.readText())
        val s = plain(Json.parseToJsonElement(stateFile.readText())) as Obj
        // A network with no start time started with the stand-in.
        nets(s).filter { long(it["since"]) == 0L }.forEach { it["since"] = now() }
        s
    }

    /** Serves [socket] on a daemon thread until the returned channel is closed. */
    fun serve(socket: Path): ServerSocketChannel {
        Files.deleteIfExists(socket)
        val server = ServerSocketChannel.open(StandardProtocolFamily.UNIX).bind(UnixDomainSocketAddress.of(socket))
        Thread {
            while (server.isOpen) runCatching {
                server.accept().use { c ->
                    val line = Channels.newReader(c, Charsets.UTF_8).buffered().readLine() ?: return@use
                    val out = ByteBuffer.wrap((answer(line) + "\n").toByteArray())
                    while (out.hasRemaining()) c.write(out)
                }
            }
        }.apply { isDaemon = true }.start()
        return server
    }

    /** One reply line for one request line. */
    @Synchronized
    fun answer(line: String): String {
        val reply = try {
            @Suppress("UNCHECKED_CAST")
            val req = plain(Json.parseToJsonElement(line)) as Obj
            op(req["op"] as? String ?: throw Refused("missing field op"), req).also { stateFile.writeText(json(state).toString()) }
        } catch (e: Refused) {
            mutableMapOf("ok" to false, "error" to e.message)
        } catch (e: Exception) {
            mutableMapOf("ok" to false, "error" to "unreadable request")
        }
        return json(reply).toString()
    }

    private class Refused(msg: String) : Exception(msg)

    private fun op(op: String, r: Obj): Obj {
        fun field(k: String): String = r[k] as? String ?: throw Refused("missing field $k")
        val found = list(state["found"])
        val apps = list(state["apps"])
        val off = state["off"] as MutableList<Any?>
        @Suppress("UNCHECKED_CAST")
        val pending = state["pending"] as Obj
        fun net(id: String) = nets(state).firstOrNull { it["id"] == id } ?: throw Refused("no network $id")
        fun source(s: String) = found.firstOrNull { it["source"] == s } ?: throw Refused("nothing found at $s")
        val ok: Obj = mutableMapOf("ok" to true)
        when (op) {
            "status" -> {
                val t = now()
                ok["networks"] = nets(state).filter { it["id"] !in off }.map { n ->
                    val live = n["up"] == true && n["error"] == null
                    n.toMutableMap().also { c -> c["peers"] = list(n["peers"]).map { p -> p.toMutableMap().also { it["handshake"] = if (live) t - 3 else 0L } } }
                }
                ok["off"] = off
                ok["connect"] = state["connect"]
            }
            "found" -> ok["found"] = found
            "adopt" -> {
                val f = source(field("source"))
                if (f["sameAs"] != null) throw Refused("${f["name"]} is already here")
                val rekey = r["rekey"] == true
                val key = if (rekey) (pending.remove(f["source"]) as? Map<*, *> ?: throw Refused("no fresh key was made"))["newPub"] else f["publicKey"]
                val id = freeId(f["name"] as String)
                nets(state) += mutableMapOf(
                    "id" to id, "name" to f["name"], "up" to true, "own" to true, "origin" to f["source"], "app" to "",
                    "since" to now(), "address" to list<Any?>(f["addresses"]).firstOrNull(), "publicKey" to key,
                    "peers" to mutableListOf(mutableMapOf("publicKey" to f["peerKey"], "name" to "", "allowed" to f["ranges"],
                        "endpoint" to f["endpoint"], "rx" to 0L, "tx" to 0L)),
                )
                f["sameAs"] = id
                ok["netId"] = id
            }
            "rekey" -> {
                val f = source(field("source"))
                val keys = mutableMapOf<String, Any?>("newPub" to key(), "oldPub" to f["publicKey"])
                pending[f["source"] as String] = keys
                ok.putAll(keys)
            }
            "rekey-cancel" -> pending.remove(field("source")) ?: throw Refused("no fresh key to cancel")
            "handback" -> {
                val n = net(field("id2"))
                if (n["origin"].let { it == null || it == "" }) throw Refused("${n["id"]} wasn't adopted")
                nets(state).remove(n)
                off.remove(n["id"])
                found.filter { it["sameAs"] == n["id"] }.forEach { it["sameAs"] = null }
            }
            "switch" -> {
                val id = net(field("id2"))["id"]
                off.remove(id)
                if (r["on"] != true) off += id
            }
            "where" -> ok["where"] = nets(state).firstOrNull { it["id"] == field("serverId") }?.let {
                mutableMapOf("known" to true, "name" to it["name"], "addresses" to listOfNotNull(it["address"]), "vaultUrl" to (it["vaultUrl"] ?: ""))
            } ?: mutableMapOf("known" to false)
            "tunnel-list" -> ok["apps"] = apps
            "tunnel-forget" -> {
                val n = net(field("id2"))
                if (n["app"] == "") throw Refused("${n["id"]} isn't held by an app")
                n["app"] = ""
                apps.forEach { a -> list(a["tunnels"]).removeIf { it["netId"] == n["id"] } }
            }
            "tunnel-revoke" -> {
                val a = apps.firstOrNull { it["path"] == field("source") } ?: throw Refused("no app at ${r["source"]}")
                apps.remove(a)
                val ids = list(a["tunnels"]).map { it["netId"] }
                nets(state).removeIf { it["id"] in ids }
            }
            "device" -> {
                val name = field("name").trim().ifEmpty { throw Refused("a device needs a name") }
                val pc = net("this-pc")
                val prefix = (pc["address"] as String).substringBeforeLast('.')
                val used = list(pc["peers"]).flatMap { list<Any?>(it["allowed"]) } + pc["address"]
                val last = used.mapNotNull { (it as String).substringBefore('/').substringAfterLast('.').toIntOrNull() }.max()
                val address = "$prefix.${last + 1}/32"
                val private = key()
                list(pc["peers"]) += mutableMapOf("publicKey" to key(), "name" to name, "allowed" to mutableListOf(address),
                    "endpoint" to "", "rx" to 0L, "tx" to 0L)
                ok["conf"] = "[Interface]\nAddress = $address\nPrivateKey = $private\n\n[Peer]\nPublicKey = ${pc["publicKey"]}\n" +
                    "Endpoint = ${pc["endpoint"]}\nAllowedIPs = ${pc["address"]}\n"
            }
            "connect" -> {
                if (!Regex("^[A-Za-z0-9]{4}(-[A-Za-z0-9]{4}){2,}$").matches(field("conf").trim())) throw Refused("That isn't a Connect code")
                state["connect"] = mutableMapOf("enrolled" to true, "running" to true, "relay" to "connect.relayhub.example")
            }
            "import" -> {
                val conf = field("conf").lines().map { it.split('=', limit = 2).map(String::trim) }.filter { it.size == 2 }
                fun value(k: String) = conf.firstOrNull { it[0].equals(k, true) }?.get(1)
                val peerKey = value("PublicKey") ?: throw Refused("the conf has no [Peer] PublicKey")
                val id = freeId(field("name"))
                nets(state) += mutableMapOf(
                    "id" to id, "name" to r["name"], "up" to true, "own" to true, "origin" to "", "app" to "", "since" to now(),
                    "address" to (value("Address") ?: throw Refused("the conf has no Address")),
                    "peers" to mutableListOf(mutableMapOf("publicKey" to peerKey, "name" to "",
                        "allowed" to (value("AllowedIPs") ?: "").split(',').map(String::trim).filter(String::isNotEmpty),
                        "endpoint" to (value("Endpoint") ?: ""), "rx" to 0L, "tx" to 0L)),
                )
                ok["netId"] = id
            }
            else -> throw Refused("unknown op $op")
        }
        return ok
    }

    private fun freeId(name: String): String {
        val base = name.lowercase().replace(Regex("[^a-z0-9]+"), "-").trim('-').ifEmpty { "net" }
        return generateSequence(1) { it + 1 }.map { if (it == 1) base else "$base-$it" }.first { id -> nets(state).none { it["id"] == id } }
    }

    private fun key(): String = Base64.getEncoder().encodeToString(ByteArray(32).also { SecureRandom().nextBytes(it) })

    private fun now(): Long = System.currentTimeMillis() / 1000

    private fun long(v: Any?): Long = (v as? Number)?.toLong() ?: 0L

    @Suppress("UNCHECKED_CAST")
    private fun nets(s: Obj): MutableList<Obj> = s["networks"] as MutableList<Obj>

    @Suppress("UNCHECKED_CAST")
    private fun <T> list(v: Any?): MutableList<T> = v as MutableList<T>

    @JvmName("objs")
    private fun list(v: Any?): MutableList<Obj> = list<Obj>(v)

    private fun plain(e: JsonElement): Any? = when (e) {
        is JsonNull -> null
        is JsonObject -> e.mapValuesTo(LinkedHashMap()) { plain(it.value) }
        is JsonArray -> e.mapTo(ArrayList()) { plain(it) }
        is JsonPrimitive -> if (e.isString) e.content else e.booleanOrNull ?: e.longOrNull ?: e.content.toDouble()
    }

    private fun json(v: Any?): JsonElement = when (v) {
        null -> JsonNull
        is Map<*, *> -> JsonObject(v.entries.associate { it.key as String to json(it.value) })
        is List<*> -> JsonArray(v.map { json(it) })
        is Boolean -> JsonPrimitive(v)
        is Number -> JsonPrimitive(v)
        else -> JsonPrimitive(v.toString())
    }
}

fun main(args: Array<String>) {
    val socket = Path.of(args.getOrNull(0) ?: System.getenv("QUASAREN_SOCKET") ?: error("usage: SOCKET [STATE_FILE]"))
    val server = LpnetStandIn(File(args.getOrNull(1) ?: "$socket.json")).serve(socket)
    println("lpnet stand-in on $socket")
    while (server.isOpen) Thread.sleep(1_000)
}
