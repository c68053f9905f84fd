/*
 * STAND-IN, not part of the app: the Quark drive's endpoints (the JSON shapes data.network.QuarkApi
 * reads), served by DriveStubServer from its "quark" drive; UC's (UCStub.kt) are the same on its own
 * hosts. Envelope: {"status", "code" (0 = ok), "message", "data", "metadata"}; the account's
 * credential comes in the Cookie header.
 */
package com.ixsanex.stub

import com.ixsanex.stub.DriveStubServer.Call
import com.ixsanex.stub.DriveStubServer.Companion.json
import com.ixsanex.stub.DriveStubServer.Node
import com.ixsanex.stub.DriveStubServer.Reply
import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject

/**
 * The clouddrive endpoints of drive [id]: the API on host [api], the account page and share links on [pan],
 * [nickname] the account's name; the share page's save (转存) only where [saves].
 */
internal fun DriveStubServer.quarkRoutes(
    id: String = "quark", api: String = "drive-pc.quark.cn", pan: String = "pan.quark.cn", nickname: String = "夸克用户", saves: Boolean = true,
) {
    val drive = drives.getValue(id)

    fun ok(data: Any?, metadata: JSONObject = JSONObject()) =
        json(200, JSONObject().put("status", 200).put("code", 0).put("message", "ok").put("data", data ?: JSONObject.NULL).put("metadata", metadata))
    fun fail(status: Int, code: Int, message: String) =
        json(status, JSONObject().put("status", status).put("code", code).put("message", message))
    fun item(n: Node) = JSONObject().put("fid", n.id).put("file_name", n.name).put("dir", n.isDir).put("size", n.size).put("updated_at", n.modified)
    fun ids(a: JSONArray?) = (0 until (a?.length() ?: 0)).map { a!!.getString(it) }
    fun page(call: Call, nodes: List<Node>): Reply {
        val size = call.query["_size"]?.toIntOrNull() ?: 50
        val pageNo = call.query["_page"]?.toIntOrNull() ?: 1
        val slice = nodes.drop((pageNo - 1) * size).take(size)
        return ok(JSONObject().put("list", JSONArray(slice.map(::item))),
            JSONObject().put("_total", nodes.size).put("_page", pageNo).put("_size", size).put("_count", slice.size))
    }
    fun links(nodes: List<Node>) = ok(JSONArray(nodes.filter { !it.isDir }.map { item(it).put("download_url", downloadUrl(drive, it)) }))
    /** Signed-in endpoints: 401 unless the Cookie holds a credential the stub issued. */
    fun authed(host: String, path: String, handler: (Call) -> Reply) = route(host, path) { call ->
        if (drive.accepts(call.header("Cookie"))) handler(call) else fail(401, 31001, "require login [guest]")
    }
    // A share token names the share and the passcode it was opened with; each use checks both again.
    fun stoken(code: String, passcode: String) = Base64.getUrlEncoder().encodeToString("$code:$passcode".toByteArray())
    fun shared(call: Call, dirId: String?): List<Node>? {
        val (code, passcode) = String(Base64.getUrlDecoder().decode(call.json.optString("stoken", call.query["stoken"].orEmpty()))).split(':', limit = 2) + ""
        return drive.openShare(code, passcode, dirId)
    }

    // Like the real site, each call renews the short-lived part of the session cookie.
    authed(pan, "/account/info") {
        val reply = ok(JSONObject().put("nickname", nickname))
        Reply(reply.status, reply.body, reply.type, mapOf("Set-Cookie" to "__puus=${java.util.UUID.randomUUID()}; Path=/; HttpOnly"))
    }
    authed(api, "/1/clouddrive/member") { ok(JSONObject().put("total_capacity", drive.totalBytes).put("use_capacity", drive.usedBytes())) }
    authed(api, "/1/clouddrive/file/sort") { call ->
        val dir = call.query["pdir_fid"] ?: "0"
        if (drive.nodes[dir]?.isDir != true) fail(404, 41005, "文件夹不存在") else page(call, drive.children(dir))
    }
    authed(api, "/1/clouddrive/file") { call ->
        val parent = call.json.optString("pdir_fid", "0")
        val name = call.json.optString("file_name")
        when {
            drive.nodes[parent]?.isDir != true -> fail(404, 41005, "文件夹不存在")
            name.isBlank() || drive.children(parent).any { it.name == name } -> fail(400, 23001, "文件名为空或已存在")
            else -> ok(JSONObject().put("fid", drive.mkdir(parent, name).id).put("finish", true))
        }
    }
    authed(api, "/1/clouddrive/file/rename") { call ->
        if (drive.rename(call.json.optString("fid"), call.json.optString("file_name"))) ok(null) else fail(404, 41005, "文件不存在")
    }
    authed(api, "/1/clouddrive/file/delete") { call ->
        drive.delete(ids(call.json.optJSONArray("filelist")))
        ok(JSONObject().put("finish", true))
    }
    authed(api, "/1/clouddrive/file/move") { call ->
        if (drive.move(ids(call.json.optJSONArray("filelist")), call.json.optString("to_pdir_fid"))) ok(JSONObject().put("finish", true))
        else fail(400, 23008, "不能移动到该目录")
    }
    authed(api, "/1/clouddrive/file/download") { call ->
        links(ids(call.json.optJSONArray("fids")).mapNotNull { drive.nodes[it] })
    }
    authed(api, "/1/clouddrive/share") { call ->
        val fids = ids(call.json.optJSONArray("fid_list"))
        if (fids.isEmpty() || fids.any { !drive.nodes.containsKey(it) }) return@authed fail(404, 41005, "文件不存在")
        // url_type 2 asks for a passcode; a blank one is made here.
        val passcode = if (call.json.optInt("url_type") == 2) call.json.optString("passcode").ifBlank { (1000..9999).random().toString() } else ""
        val share = drive.share(fids, passcode, call.json.optInt("expired_days"))
        ok(JSONObject().put("share_id", share.code).put("share_url", "https://$pan/s/${share.code}").put("passcode", passcode))
    }
    route(api, "/1/clouddrive/share/sharepage/token") { call ->
        val code = call.json.optString("pwd_id")
        val passcode = call.json.optString("passcode")
        when {
            drive.shares[code] == null -> fail(404, 41004, "分享不存在")
            drive.openShare(code, passcode, null) == null ->
                if (drive.shares.getValue(code).expired) fail(400, 41006, "分享已过期") else fail(400, 41008, "提取码错误")
            else -> ok(JSONObject().put("stoken", stoken(code, passcode)).put("title", drive.openShare(code, passcode, null)!!.first().name))
        }
    }
    route(api, "/1/clouddrive/share/sharepage/detail") { call ->
        shared(call, call.query["pdir_fid"])?.let { page(call, it) } ?: fail(400, 41008, "分享已失效")
    }
    if (saves) authed(api, "/1/clouddrive/share/sharepage/save") { call ->
        val fids = ids(call.json.optJSONArray("fid_list"))
        val inside = shared(call, null)?.flatMap { drive.subtree(it.id) }?.map { it.id }
        when {
            inside == null || !inside.containsAll(fids) -> fail(400, 41008, "分享已失效")
            drive.nodes[call.json.optString("to_pdir_fid")]?.isDir != true -> fail(404, 41005, "文件夹不存在")
            else -> { drive.saveShare(drive, fids, call.json.optString("to_pdir_fid")); ok(JSONObject().put("finish", true)) }
        }
    }
    authed(api, "/1/clouddrive/share/sharepage/download") { call ->
        val inside = shared(call, null)?.flatMap { drive.subtree(it.id) }
        val fids = ids(call.json.optJSONArray("fids"))
        if (inside == null) fail(400, 41008, "分享已失效") else links(inside.filter { it.id in fids })
    }
}
