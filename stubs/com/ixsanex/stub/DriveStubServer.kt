/*
 * STAND-IN, not part of the app: a small replacement for the outside servers that can't be had here,
 * the six drives' servers (Quark, UC, Xunlei, Baidu, 139, 123pan), their sign-in pages and the update
 * server's release list. Plain JDK HttpServer on 127.0.0.1, port chosen at start. The app reaches it
 * through HttpClients' host override (README); the original host comes in the X-Original-Host header.
 *
 * Every reply is computed from its state and the request: per drive an in-memory tree seeded with a few
 * small files made at start, the accounts and credentials it issued, quota, shares with passcode and
 * expiry, file bytes with HTTP Range support; and a release list with one release newer than the app.
 * Each drive's API endpoints (the JSON shapes its app API class uses) are added by `route` in a file of
 * their own beside this one, registered at the end of `init`.
 */
package com.ixsanex.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.Closeable
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import org.json.JSONArray
import org.json.JSONObject

class DriveStubServer : Closeable {
    class Node(val id: String, var name: String, val isDir: Boolean, var parentId: String?, val content: ByteArray?) {
        var modified: Long = System.currentTimeMillis()
        val size: Long get() = content?.size?.toLong() ?: 0L
    }

    class Share(val code: String, val passcode: String, val ids: List<String>, val expiresAt: Long) {
        val expired: Boolean get() = expiresAt > 0 && System.currentTimeMillis() > expiresAt
    }

    /** One drive: its tree (root id "0"), the credentials it issued, and its shares. */
    inner class Drive(val name: String) {
        val nodes = ConcurrentHashMap<String, Node>()
        val credentials = ConcurrentHashMap.newKeySet<String>()
        val shares = ConcurrentHashMap<String, Share>()
        val totalBytes = 10L shl 30

        init {
            nodes["0"] = Node("0", "", true, null, null)
            val docs = mkdir("0", "文档")
            val videos = mkdir("0", "视频")
            addFile("0", "readme.txt", "Files of the $name stub drive.\n".toByteArray())
            addFile(docs.id, "report.pdf", bytes(300 * 1024, 1))
            addFile(docs.id, "notes.txt", "notes\n".repeat(200).toByteArray())
            addFile(videos.id, "clip.mp4", bytes(1024 * 1024, 2))
        }

        fun usedBytes(): Long = nodes.values.sumOf { it.size }
        fun children(dirId: String): List<Node> =
            nodes.values.filter { it.parentId == dirId }.sortedWith(compareBy({ !it.isDir }, { it.name }))
        fun pathOf(id: String): List<Node> =
            generateSequence(nodes[id]) { n -> n.parentId?.let { nodes[it] } }.filter { it.id != "0" }.toList().reversed()

        fun mkdir(parentId: String, name: String): Node = add(Node(newId(), name, true, parentId, null))
        fun addFile(parentId: String, name: String, content: ByteArray): Node = add(Node(newId(), name, false, parentId, content))
        private fun add(node: Node): Node = node.also { nodes[it.id] = it }

        fun rename(id: String, name: String): Boolean = nodes[id]?.let { it.name = name; it.modified = System.currentTimeMillis(); true } ?: false
        fun delete(ids: List<String>) = ids.forEach { id -> subtree(id).forEach { nodes.remove(it.id) } }
        fun move(ids: List<String>, toDirId: String): Boolean {
            if (nodes[toDirId]?.isDir != true || ids.any { id -> subtree(id).any { it.id == toDirId } }) return false
            ids.forEach { nodes[it]?.parentId = toDirId }
            return true
        }
        fun subtree(id: String): List<Node> {
            val node = nodes[id] ?: return emptyList()
            return listOf(node) + children(id).flatMap { subtree(it.id) }
        }

        /** A share of [ids]; [days] <= 0 never expires. */
        fun share(ids: List<String>, passcode: String, days: Int): Share {
            val code = UUID.randomUUID().toString().replace("-", "").take(10)
            val expires = if (days > 0) System.currentTimeMillis() + days * 86_400_000L else 0L
            return Share(code, passcode, ids, expires).also { shares[code] = it }
        }

        /** The share's items (dirId null) or a folder inside it; null when the code, passcode or expiry fails. */
        fun openShare(code: String, passcode: String, dirId: String?): List<Node>? {
            val share = shares[code] ?: return null
            if (share.expired || share.passcode != passcode) return null
            if (dirId == null || dirId == "0") return share.ids.mapNotNull { nodes[it] }
            val inside = share.ids.any { root -> subtree(root).any { it.id == dirId && it.isDir } }
            return if (inside) children(dirId) else null
        }

        /** Copies shared items (and what they hold) into [toDirId] of this drive; returns the copies of [ids]. */
        fun saveShare(from: Drive, ids: List<String>, toDirId: String): List<Node> {
            fun copy(node: Node, parent: String): Node {
                val copy = if (node.isDir) mkdir(parent, node.name) else addFile(parent, node.name, node.content!!)
                if (node.isDir) from.children(node.id).forEach { copy(it, copy.id) }
                return copy
            }
            return ids.mapNotNull { from.nodes[it] }.map { copy(it, toDirId) }
        }

        fun issueCredential(): String = "$name-" + UUID.randomUUID().toString().replace("-", "").also { credentials.add("$name-$it") }
        fun accepts(credential: String?): Boolean = credential != null && credentials.any { credential.contains(it) }
    }

    class Call(val exchange: HttpExchange, val drive: Drive?) {
        val method: String get() = exchange.requestMethod
        val path: String get() = exchange.requestURI.path
        val query: Map<String, String> = parseForm(exchange.requestURI.rawQuery)
        val body: String = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        val form: Map<String, String> by lazy { parseForm(body) }
        val json: JSONObject by lazy { if (body.isBlank()) JSONObject() else JSONObject(body) }
        fun header(name: String): String? = exchange.requestHeaders.getFirst(name)
    }

    class Reply(val status: Int, val body: ByteArray, val type: String, val headers: Map<String, String> = emptyMap())

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val ids = AtomicLong(100)
    val drives: Map<String, Drive> = DRIVES.associateWith { Drive(it) }
    private val routes = ConcurrentHashMap<String, (Call) -> Reply>()
    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"

    /** The release the update check finds: newer than any app version here, with an .apk it serves. */
    val releaseTag = "v99.0.0"
    private val releaseApk = bytes(64 * 1024, 3)

    init {
        server.createContext("/") { ex ->
            try {
                val host = (ex.requestHeaders.getFirst("X-Original-Host") ?: "").substringBefore(':')
                val call = Call(ex, driveFor(host, ex.requestURI.path))
                val reply = routeFor(host, call.path)?.invoke(call) ?: builtin(call)
                send(ex, reply)
            } catch (e: Exception) {
                send(ex, json(500, JSONObject().put("error", e.toString())))
            } finally {
                ex.close()
            }
        }
        server.executor = java.util.concurrent.Executors.newFixedThreadPool(8)
        server.start()
        quarkRoutes()
        ucRoutes()
        pan123Routes()
        c139Routes()
        baiduRoutes()
        xunleiRoutes()
    }

    /** Adds an endpoint: [host] is the app's original host ("" for any), [path] a path or a prefix ending in '*'. */
    fun route(host: String, path: String, handler: (Call) -> Reply) {
        routes["$host $path"] = handler
    }

    private fun routeFor(host: String, path: String): ((Call) -> Reply)? =
        routes["$host $path"] ?: routes[" $path"] ?: routes.entries
            .filter { (k, _) -> k.endsWith("*") && k.substringBefore(' ').let { it == host || it.isEmpty() } && path.startsWith(k.substringAfter(' ').dropLast(1)) }
            .maxByOrNull { it.key.length }?.value

    private fun driveFor(host: String, path: String): Drive? =
        drives.values.firstOrNull { host.contains(it.name, ignoreCase = true) }
            ?: Regex("^/stub/[a-z]+/([a-z0-9]+)").find(path)?.groupValues?.get(1)?.let { drives[it] }

    /** Endpoints every drive shares: sign-in page, file bytes, release list. */
    private fun builtin(call: Call): Reply {
        val drive = call.drive
        val p = call.path
        return when {
            p.startsWith("/stub/login/") && drive != null -> if (call.method == "POST") {
                val credential = drive.issueCredential()
                Reply(200, "<html><body><p id=\"credential\">$credential</p></body></html>".toByteArray(), "text/html",
                    mapOf("Set-Cookie" to "stub_session=$credential; Path=/"))
            } else Reply(200, LOGIN_FORM.replace("{drive}", drive.name).toByteArray(), "text/html")
            p.startsWith("/stub/file/") && drive != null -> {
                val node = drive.nodes[p.substringAfterLast('/')]
                if (node?.content == null) json(404, JSONObject().put("error", "no such file"))
                else content(call, node.name, node.content)
            }
            p == "/stub/release/app.apk" -> content(call, "app.apk", releaseApk)
            p.matches(Regex("/repos/[^/]+/[^/]+/releases(/latest)?")) -> {
                val release = JSONObject().put("tag_name", releaseTag).put("name", releaseTag)
                    .put("body", "## $releaseTag\n\n- 修复若干问题").put("html_url", "$baseUrl/releases/$releaseTag")
                    .put("published_at", "2026-12-01T00:00:00Z").put("prerelease", false).put("draft", false)
                    .put("assets", JSONArray().put(JSONObject().put("name", "app-$releaseTag.apk")
                        .put("size", releaseApk.size).put("browser_download_url", "$baseUrl/stub/release/app.apk")))
                if (p.endsWith("latest")) json(200, release) else Reply(200, JSONArray().put(release).toString().toByteArray(), "application/json")
            }
            else -> json(404, JSONObject().put("error", "no route for ${call.method} $p"))
        }
    }

    /** A download URL the stub serves for [node] of [drive]. */
    fun downloadUrl(drive: Drive, node: Node): String = "$baseUrl/stub/file/${drive.name}/${node.id}"

    /** Bytes with HTTP Range support: 206 with Content-Range for "bytes=a-b", 416 past the end. */
    fun content(call: Call, name: String, data: ByteArray): Reply {
        val headers = mutableMapOf("Accept-Ranges" to "bytes", "Content-Disposition" to "attachment; filename=\"$name\"")
        val range = call.header("Range")?.let { Regex("bytes=(\\d*)-(\\d*)").find(it) }
            ?: return Reply(200, data, "application/octet-stream", headers)
        val (a, b) = range.destructured
        val start = if (a.isEmpty()) (data.size - b.toLong()).coerceAtLeast(0) else a.toLong()
        val end = if (a.isEmpty() || b.isEmpty()) data.size - 1L else minOf(b.toLong(), data.size - 1L)
        if (start >= data.size || start > end) return Reply(416, ByteArray(0), "application/octet-stream", headers + ("Content-Range" to "bytes */${data.size}"))
        headers["Content-Range"] = "bytes $start-$end/${data.size}"
        return Reply(206, data.copyOfRange(start.toInt(), end.toInt() + 1), "application/octet-stream", headers)
    }

    private fun newId(): String = ids.incrementAndGet().toString()

    private fun send(ex: HttpExchange, reply: Reply) {
        reply.headers.forEach { (k, v) -> ex.responseHeaders.add(k, v) }
        ex.responseHeaders.add("Content-Type", reply.type)
        val head = ex.requestMethod == "HEAD"
        if (head) ex.responseHeaders.add("Content-Length", reply.body.size.toString())
        ex.sendResponseHeaders(reply.status, if (head || reply.body.isEmpty()) -1 else reply.body.size.toLong())
        if (!head) ex.responseBody.use { it.write(reply.body) }
    }

    override fun close() = server.stop(0)

    companion object {
        val DRIVES = listOf("quark", "uc", "xunlei", "baidu", "c139", "pan123")

        fun json(status: Int, body: JSONObject) = Reply(status, body.toString().toByteArray(), "application/json")

        /** Deterministic bytes, different per [seed], so a download can be compared byte for byte. */
        fun bytes(size: Int, seed: Int): ByteArray = ByteArray(size) { ((it * 31 + seed * 7) xor (it ushr 8)).toByte() }

        fun parseForm(raw: String?): Map<String, String> = raw.orEmpty().split('&').filter { it.contains('=') }
            .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }

        private const val LOGIN_FORM = """<html><body><h3>{drive} sign-in (stub)</h3>
<form method="post"><input name="user"/><input name="password" type="password"/><button type="submit">Sign in</button></form></body></html>"""
    }
}
