/*
 * STAND-IN, not part of the app: the 139 drive's endpoints (the JSON shapes data.network.C139Api
 * reads), served by DriveStubServer from its "c139" drive. Envelope: {"success", "code" ("0000" = ok),
 * "message", "data"}; the account's credential comes in the Authorization header, "Basic " +
 * base64("pc:<phone>:<credential>"). The app's root folder "/" is the stub's "0".
 */
package com.ixsanex.stub

import com.ixsanex.stub.DriveStubServer.Call
import com.ixsanex.stub.DriveStubServer.Companion.json
import com.ixsanex.stub.DriveStubServer.Node
import com.ixsanex.stub.DriveStubServer.Reply
import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject

private const val PERSONAL = "personal-kd-njs.yun.139.com"
private const val USER = "user-njs.yun.139.com"
private const val SHARE = "share-kd-njs.yun.139.com"
private const val OUT_LINK = "/yun-share/richlifeApp/devapp/IOutLink"

internal fun DriveStubServer.c139Routes() {
    val drive = drives.getValue("c139")

    fun ok(data: JSONObject) = json(200, JSONObject().put("success", true).put("code", "0000").put("message", "success").put("data", data))
    fun fail(status: Int, code: String, message: String) =
        json(status, JSONObject().put("success", false).put("code", code).put("message", message))
    fun item(n: Node) = JSONObject().put("fileId", n.id).put("name", n.name).put("type", if (n.isDir) "folder" else "file")
        .put("size", n.size).put("updatedAt", n.modified)
    fun items(nodes: List<Node>) = JSONObject().put("items", JSONArray(nodes.map(::item)))
    fun ids(a: JSONArray?) = (0 until (a?.length() ?: 0)).map { a!!.getString(it) }
    fun dir(id: String) = if (id == "/") "0" else id
    /** Signed-in endpoints: 401 unless the Authorization header holds a credential the stub issued. */
    fun authed(host: String, path: String, handler: (Call) -> Reply) = route(host, path) { call ->
        val auth = call.header("Authorization")?.removePrefix("Basic ")?.let { runCatching { String(Base64.getDecoder().decode(it.trim())) }.getOrNull() }
        if (drive.accepts(auth)) handler(call) else fail(401, "01000001", "未登录或登录已过期")
    }
    /** The share's failure for this link and passcode, or null when it opens. */
    fun shareError(call: Call): Reply? {
        val share = drive.shares[call.json.optString("linkID")]
        return when {
            share == null -> fail(404, "9101", "分享不存在")
            share.expired -> fail(400, "9102", "分享已过期")
            share.passcode != call.json.optString("passwd") -> fail(400, "9188", "提取码错误")
            else -> null
        }
    }

    // Every accepted credential gets the same fixed userName and userDomainId in this stub,
    // whereas the real service returns the signed-in account's own.
    authed(USER, "/user/getUser") { ok(JSONObject().put("userName", "移动云盘用户").put("userDomainId", "c139-user")) }
    authed(USER, "/user/disk/getPersonalDiskInfo") {
        ok(JSONObject().put("diskSize", drive.totalBytes).put("freeDiskSize", drive.totalBytes - drive.usedBytes()))
    }
    authed(PERSONAL, "/hcy/file/list") { call ->
        val parent = dir(call.json.optString("parentFileId", "/"))
        val pageInfo = call.json.optJSONObject("pageInfo") ?: JSONObject()
        val size = pageInfo.optInt("pageSize", 100)
        val from = pageInfo.optString("pageCursor").toIntOrNull() ?: 0
        if (drive.nodes[parent]?.isDir != true) return@authed fail(404, "13000010", "文件夹不存在")
        val all = drive.children(parent)
        ok(items(all.drop(from).take(size)).put("nextPageCursor", if (from + size < all.size) "${from + size}" else ""))
    }
    authed(PERSONAL, "/hcy/file/create") { call ->
        val parent = dir(call.json.optString("parentFileId", "/"))
        val name = call.json.optString("name")
        when {
            drive.nodes[parent]?.isDir != true -> fail(404, "13000010", "文件夹不存在")
            name.isBlank() || drive.children(parent).any { it.name == name } -> fail(400, "13000020", "文件名为空或已存在")
            else -> ok(item(drive.mkdir(parent, name)))
        }
    }
    authed(PERSONAL, "/hcy/file/update") { call ->
        if (drive.rename(call.json.optString("fileId"), call.json.optString("name"))) ok(JSONObject()) else fail(404, "13000011", "文件不存在")
    }
    authed(PERSONAL, "/hcy/recyclebin/batchTrash") { call ->
        drive.delete(ids(call.json.optJSONArray("fileIds")))
        ok(JSONObject())
    }
    authed(PERSONAL, "/hcy/file/batchMove") { call ->
        if (drive.move(ids(call.json.optJSONArray("fileIds")), dir(call.json.optString("toParentFileId")))) ok(JSONObject())
        else fail(400, "13000030", "不能移动到该目录")
    }
    authed(PERSONAL, "/hcy/file/getDownloadUrl") { call ->
        val node = drive.nodes[call.json.optString("fileId")]
        if (node == null || node.isDir) fail(404, "13000011", "文件不存在") else ok(JSONObject().put("url", downloadUrl(drive, node)))
    }
    authed(SHARE, "$OUT_LINK/getOutLink") { call ->
        val fileIds = ids(call.json.optJSONArray("fileIds"))
        if (fileIds.isEmpty() || fileIds.any { !drive.nodes.containsKey(it) }) return@authed fail(404, "13000011", "文件不存在")
        // encrypt 1 asks for a passcode; a blank one is made here.
        val passcode = if (call.json.optInt("encrypt") == 1) call.json.optString("passwd").ifBlank { (1000..9999).random().toString() } else ""
        val share = drive.share(fileIds, passcode, call.json.optInt("period"))
        ok(JSONObject().put("linkID", share.code).put("linkUrl", "https://yun.139.com/shareweb/#/w/i/${share.code}").put("passwd", passcode))
    }
    route(SHARE, "$OUT_LINK/getOutLinkInfoV6") { call ->
        val parent = call.json.optString("pCaID", "root").takeIf { it != "root" }
        shareError(call) ?: drive.openShare(call.json.optString("linkID"), call.json.optString("passwd"), parent)
            ?.let { ok(items(it)) } ?: fail(404, "13000010", "文件夹不存在")
    }
    authed(SHARE, "$OUT_LINK/dlFromOutLinkV3") { call ->
        val fileIds = ids(call.json.optJSONArray("fileIds"))
        shareError(call) ?: drive.shares.getValue(call.json.optString("linkID")).ids.flatMap { drive.subtree(it) }
            .filter { !it.isDir && it.id in fileIds }
            .let { nodes -> ok(JSONObject().put("items", JSONArray(nodes.map { item(it).put("url", downloadUrl(drive, it)) }))) }
    }
}
