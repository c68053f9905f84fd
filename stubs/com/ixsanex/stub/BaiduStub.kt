/*
 * STAND-IN, not part of the app: the Baidu drive's endpoints (the JSON shapes data.network.BaiduApi
 * reads), served by DriveStubServer from its "baidu" drive. Envelope: {"errno" (0 = ok, -6 = not signed
 * in), "errmsg", ...}; the account's credential comes in the Cookie header. Own files are addressed by
 * path, shares and download links by fs_id (the node id); a share's randsk (cookie BDCLND) names the
 * share and the passcode it was opened with, and each use checks both again.
 */
package com.ixsanex.stub

import com.ixsanex.stub.DriveStubServer.Call
import com.ixsanex.stub.DriveStubServer.Companion.json
import com.ixsanex.stub.DriveStubServer.Node
import com.ixsanex.stub.DriveStubServer.Reply
import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject

private const val PAN = "pan.baidu.com"
private const val UK = "1098765432"

internal fun DriveStubServer.baiduRoutes() {
    val drive = drives.getValue("baidu")

    fun ok(body: JSONObject = JSONObject()) = json(200, body.put("errno", 0))
    fun fail(errno: Int, message: String) = json(200, JSONObject().put("errno", errno).put("errmsg", message))
    fun pathOf(n: Node) = "/" + drive.pathOf(n.id).joinToString("/") { it.name }
    fun item(n: Node, path: String) = JSONObject().put("fs_id", n.id).put("server_filename", n.name)
        .put("isdir", if (n.isDir) 1 else 0).put("size", n.size).put("path", path).put("server_mtime", n.modified / 1000)
    fun list(nodes: List<Node>, path: (Node) -> String) = ok(JSONObject().put("list", JSONArray(nodes.map { item(it, path(it)) })))
    fun links(nodes: List<Node>) = ok(JSONObject().put("list", JSONArray(nodes.map { item(it, pathOf(it)).put("dlink", downloadUrl(drive, it)) })))
    fun page(call: Call, nodes: List<Node>, path: (Node) -> String): Reply {
        val num = call.query["num"]?.toIntOrNull() ?: 100
        val page = call.query["page"]?.toIntOrNull() ?: 1
        return list(nodes.drop((page - 1) * num).take(num), path)
    }
    /** The node at [path] ("/a/b"; "/" or "" is [root] itself). */
    fun find(path: String, root: String = "0"): Node? = path.split('/').filter { it.isNotEmpty() }
        .fold(drive.nodes[root]) { node, name -> node?.let { p -> drive.children(p.id).firstOrNull { it.name == name } } }
    fun array(raw: String?) = JSONArray(raw ?: "[]")
    fun ids(a: JSONArray) = (0 until a.length()).map { a.get(it).toString() }
    /** Signed-in endpoints: errno -6 unless the Cookie holds a credential the stub issued. */
    fun authed(path: String, handler: (Call) -> Reply) = route(PAN, path) { call ->
        if (drive.accepts(call.header("Cookie"))) handler(call) else fail(-6, "身份验证失败")
    }
    fun randsk(code: String, passcode: String) = Base64.getUrlEncoder().encodeToString("$code:$passcode".toByteArray())
    /** The top items of share [shareId] when [key] is a randsk issued for it and its passcode still holds. */
    fun shared(shareId: String?, key: String?): List<Node>? {
        val parts = runCatching { String(Base64.getUrlDecoder().decode(key.orEmpty())).split(':', limit = 2) }.getOrNull()
        if (parts?.size != 2 || parts[0] != shareId) return null
        return drive.openShare(parts[0], parts[1], null)
    }
    fun cookieKey(call: Call) = call.header("Cookie")?.let { Regex("BDCLND=([^;]+)").find(it)?.groupValues?.get(1) }
    fun inside(top: List<Node>) = top.flatMap { drive.subtree(it.id) }

    // Every accepted Cookie gets the same fixed baidu_name, uk and vip_type 0 in this stub,
    // whereas the real service reports the signed-in account's own values.
    authed("/rest/2.0/xpan/nas") { ok(JSONObject().put("baidu_name", "百度用户").put("uk", UK).put("vip_type", 0)) }
    authed("/api/quota") { ok(JSONObject().put("total", drive.totalBytes).put("used", drive.usedBytes())) }
    authed("/api/list") { call ->
        val dir = find(call.query["dir"] ?: "/")
        if (dir?.isDir != true) fail(-9, "文件或目录不存在") else page(call, drive.children(dir.id), ::pathOf)
    }
    authed("/api/create") { call ->
        val path = call.form["path"].orEmpty()
        val parent = find(path.substringBeforeLast('/'))
        val name = path.substringAfterLast('/')
        when {
            parent?.isDir != true -> fail(-9, "文件或目录不存在")
            name.isBlank() || drive.children(parent.id).any { it.name == name } -> fail(-8, "文件名为空或已存在")
            else -> drive.mkdir(parent.id, name).let { ok(item(it, pathOf(it))) }
        }
    }
    authed("/api/filemanager") { call ->
        val entries = array(call.form["filelist"])
        val items = (0 until entries.length()).map { entries.get(it) }
        val nodes = items.map { find((it as? JSONObject)?.optString("path") ?: it.toString()) }
        if (nodes.any { it == null }) return@authed fail(-9, "文件或目录不存在")
        when (call.query["opera"]) {
            "rename" -> items.zip(nodes).forEach { (e, n) ->
                val name = (e as JSONObject).optString("newname")
                if (name.isBlank() || drive.children(n!!.parentId!!).any { it.name == name }) return@authed fail(-8, "文件名为空或已存在")
                drive.rename(n.id, name)
            }
            "delete" -> drive.delete(nodes.map { it!!.id })
            "move" -> items.zip(nodes).forEach { (e, n) ->
                val dest = find((e as JSONObject).optString("dest"))
                if (dest == null || !drive.move(listOf(n!!.id), dest.id)) return@authed fail(-1, "不能移动到该目录")
            }
            else -> return@authed fail(2, "参数错误")
        }
        ok(JSONObject().put("info", JSONArray(items)))
    }
    authed("/share/set") { call ->
        val fids = ids(array(call.form["fid_list"]))
        val pwd = call.form["pwd"].orEmpty()
        when {
            fids.isEmpty() || fids.any { !drive.nodes.containsKey(it) } -> fail(-9, "文件或目录不存在")
            !pwd.matches(Regex("[a-zA-Z0-9]{4}")) -> fail(-62, "提取码须为 4 位字母或数字")
            else -> drive.share(fids, pwd, call.form["period"]?.toIntOrNull() ?: 0).let {
                ok(JSONObject().put("shareid", it.code).put("link", "https://$PAN/s/1${it.code}").put("shorturl", "1${it.code}"))
            }
        }
    }
    authed("/rest/2.0/xpan/multimedia") { call -> links(ids(array(call.query["fsids"])).mapNotNull { drive.nodes[it] }) }
    route(PAN, "/share/verify") { call ->
        val surl = call.query["surl"].orEmpty()
        val pwd = call.form["pwd"].orEmpty()
        val share = drive.shares[surl]
        when {
            share == null -> fail(105, "链接不存在")
            share.expired -> fail(117, "分享已过期")
            share.passcode != pwd -> fail(-9, "提取码错误")
            else -> ok(JSONObject().put("randsk", randsk(surl, pwd)))
        }
    }
    route(PAN, "/api/shorturlinfo") { call ->
        val shareId = call.query["shorturl"].orEmpty().removePrefix("1")
        val top = shared(shareId, cookieKey(call)) ?: return@route fail(-9, "请输入提取码")
        ok(JSONObject().put("shareid", shareId).put("uk", UK).put("title", top.firstOrNull()?.name.orEmpty())
            .put("list", JSONArray(top.map { item(it, "/" + it.name) })))
    }
    route(PAN, "/share/list") { call ->
        val top = shared(call.query["shareid"], cookieKey(call)) ?: return@route fail(-9, "分享已失效")
        val dir = call.query["dir"] ?: "/"
        val names = dir.split('/').filter { it.isNotEmpty() }
        val folder = top.firstOrNull { it.isDir && names.isNotEmpty() && it.name == names[0] }?.let { find(names.drop(1).joinToString("/"), it.id) }
        when {
            names.isEmpty() -> page(call, top) { "/" + it.name }
            folder?.isDir != true -> fail(-9, "文件或目录不存在")
            else -> page(call, drive.children(folder.id)) { dir.trimEnd('/') + "/" + it.name }
        }
    }
    authed("/api/sharedownload") { call ->
        val key = runCatching { JSONObject(call.form["extra"].orEmpty()).optString("sekey") }.getOrNull()
        val top = shared(call.query["shareid"], key) ?: return@authed fail(-9, "分享已失效")
        val fids = ids(array(call.form["fid_list"]))
        links(inside(top).filter { it.id in fids && !it.isDir })
    }
}
