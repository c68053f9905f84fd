/*
 * STAND-IN, not part of the app: the 123pan drive's endpoints (the JSON shapes data.network.Pan123Api
 * reads), served by DriveStubServer from its "pan123" drive. Envelope: {"code" (0 = ok), "message",
 * "data"}; the account's token comes in "Authorization: Bearer <token>", 401 without one it issued.
 */
package com.ixsanex.stub

import com.ixsanex.stub.DriveStubServer.Call
import com.ixsanex.stub.DriveStubServer.Companion.json
import com.ixsanex.stub.DriveStubServer.Node
import com.ixsanex.stub.DriveStubServer.Reply
import java.text.SimpleDateFormat
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

private const val HOST = "www.123pan.com"

internal fun DriveStubServer.pan123Routes() {
    val drive = drives.getValue("pan123")

    fun ok(data: Any?) = json(200, JSONObject().put("code", 0).put("message", "ok").put("data", data ?: JSONObject.NULL))
    fun fail(code: Int, message: String) = json(if (code == 401) 401 else 200, JSONObject().put("code", code).put("message", message))
    fun item(n: Node) = JSONObject().put("FileId", n.id.toLong()).put("FileName", n.name).put("Type", if (n.isDir) 1 else 0)
        .put("Size", n.size).put("Etag", "").put("UpdateAt", n.modified)
    fun ids(a: JSONArray?) = (0 until (a?.length() ?: 0)).map { a!!.getJSONObject(it).optString("FileId") }
    /** A page of [nodes] as the list endpoints give it: Next is the following page, "-1" after the last. */
    fun page(call: Call, nodes: List<Node>): Reply {
        val size = call.query["limit"]?.toIntOrNull() ?: 100
        val pageNo = call.query["Page"]?.toIntOrNull() ?: 1
        val slice = nodes.drop((pageNo - 1) * size).take(size)
        val next = if (pageNo * size < nodes.size) (pageNo + 1).toString() else "-1"
        return ok(JSONObject().put("InfoList", JSONArray(slice.map(::item))).put("Next", next).put("Total", nodes.size))
    }
    /** Signed-in endpoints: 401 unless the bearer token is one the stub issued. */
    fun authed(path: String, handler: (Call) -> Reply) = route(HOST, path) { call ->
        if (drive.accepts(call.header("Authorization"))) handler(call) else fail(401, "token is expired")
    }
    /** The share named by key and passcode ([dirId] inside it), or the reason it can't be opened. */
    fun shared(key: String, pwd: String, dirId: String?): Pair<List<Node>?, Reply?> {
        val share = drive.shares[key] ?: return null to fail(5103, "分享不存在")
        val nodes = drive.openShare(key, pwd, dirId)
        return when {
            share.expired -> null to fail(5104, "分享已过期")
            share.passcode != pwd -> null to fail(5105, "提取码错误")
            nodes == null -> null to fail(5103, "文件不存在")
            else -> nodes to null
        }
    }

    // The same fixed UID, nickname and passport come back for every token the stub issued, where
    // the real service answers with the signed-in account's own details; only the two space
    // figures follow the drive's tree.
    authed("/b/api/user/info") {
        ok(JSONObject().put("UID", 1812345).put("Nickname", "123用户").put("Passport", 13800001234)
            .put("SpaceUsed", drive.usedBytes()).put("SpacePermanent", drive.totalBytes))
    }
    authed("/b/api/file/list/new") { call ->
        val dir = call.query["parentFileId"] ?: "0"
        if (drive.nodes[dir]?.isDir != true) fail(5113, "文件夹不存在") else page(call, drive.children(dir))
    }
    authed("/b/api/file/rename") { call ->
        val name = call.json.optString("fileName")
        if (name.isBlank()) fail(5060, "文件名不能为空")
        else if (drive.rename(call.json.optString("fileId"), name)) ok(null) else fail(5113, "文件不存在")
    }
    authed("/b/api/file/trash") { call ->
        drive.delete(ids(call.json.optJSONArray("fileTrashInfoList")))
        ok(null)
    }
    authed("/b/api/file/mod_pid") { call ->
        if (drive.move(ids(call.json.optJSONArray("fileIdList")), call.json.optString("parentFileId"))) ok(null)
        else fail(5063, "不能移动到该目录")
    }
    authed("/b/api/file/download_info") { call ->
        val node = drive.nodes[call.json.optString("fileId")]
        if (node == null || node.isDir) fail(5113, "文件不存在") else ok(JSONObject().put("DownloadUrl", downloadUrl(drive, node)))
    }
    authed("/b/api/share/create") { call ->
        val ids = call.json.optString("fileIdList").split(',').filter { it.isNotBlank() }
        if (ids.isEmpty() || ids.any { !drive.nodes.containsKey(it) }) return@authed fail(5113, "文件不存在")
        val expires = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.ROOT).parse(call.json.optString("expiration"))!!.time
        val days = ((expires - System.currentTimeMillis() + 86_399_999) / 86_400_000).toInt()
        val share = drive.share(ids, call.json.optString("sharePwd"), days)
        ok(JSONObject().put("ShareKey", share.code).put("ShareId", share.code.hashCode()))
    }
    route(HOST, "/b/api/share/get") { call ->
        val (nodes, error) = shared(call.query["shareKey"].orEmpty(), call.query["SharePwd"].orEmpty(), call.query["ParentFileId"])
        error ?: page(call, nodes!!)
    }
    authed("/b/api/share/download/info") { call ->
        val (top, error) = shared(call.json.optString("ShareKey"), call.json.optString("SharePwd"), null)
        val node = top?.flatMap { drive.subtree(it.id) }?.firstOrNull { it.id == call.json.optString("FileID") && !it.isDir }
        error ?: node?.let { ok(JSONObject().put("DownloadURL", downloadUrl(drive, it))) } ?: fail(5113, "文件不存在")
    }
}
