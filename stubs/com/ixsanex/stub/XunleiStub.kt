/*
 * STAND-IN, not part of the app: the Xunlei drive's endpoints (the JSON shapes data.network.XunleiApi
 * reads), served by DriveStubServer from its "xunlei" drive. Errors: HTTP 4xx with {"error",
 * "error_description"}. Sign-in: captcha token (per device) + account and password -> access + refresh
 * token; the access token goes in "Authorization: Bearer". Access tokens are the drive's credentials:
 * dropping them from `credentials` expires them, and the refresh token (used once) gets a new pair.
 * A wrong password flags the device: its next captcha asks for the verify page first.
 */
package com.ixsanex.stub

import com.ixsanex.stub.DriveStubServer.Call
import com.ixsanex.stub.DriveStubServer.Companion.json
import com.ixsanex.stub.DriveStubServer.Node
import com.ixsanex.stub.DriveStubServer.Reply
import java.net.URLEncoder
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

/** The one account the stub knows. */
const val XUNLEI_USER = "user@xunlei.stub"
const val XUNLEI_PASSWORD = "stub-password"

private const val USER = "xluser-ssl.xunlei.com"
private const val API = "api-pan.xunlei.com"
private const val VERIFY = "i.xunlei.com"

internal fun DriveStubServer.xunleiRoutes() {
    val drive = drives.getValue("xunlei")
    val captchas = ConcurrentHashMap<String, String>()       // captcha token -> device id
    val flagged = ConcurrentHashMap.newKeySet<String>()      // devices that must pass the verify page
    val refreshTokens = ConcurrentHashMap<String, String>()  // refresh token -> device id

    fun fail(status: Int, error: String, description: String) =
        json(status, JSONObject().put("error", error).put("error_description", description))
    fun newToken() = UUID.randomUUID().toString().replace("-", "")
    fun issueCaptcha(device: String) = newToken().also { captchas[it] = device }
    fun tokens(device: String): Reply {
        val refresh = newToken().also { refreshTokens[it] = device }
        // The expires_in of 7200 is only reported: an access token here stays valid until it
        // leaves the drive's credentials, unlike a standard OAuth bearer token, which the server
        // stops accepting once that many seconds have passed.
        return json(200, JSONObject().put("token_type", "Bearer").put("access_token", drive.issueCredential())
            .put("refresh_token", refresh).put("expires_in", 7200).put("sub", "stub-user"))
    }
    fun item(n: Node) = JSONObject().put("id", n.id).put("name", n.name).put("kind", if (n.isDir) "drive#folder" else "drive#file")
        .put("size", n.size.toString()).put("modified_time", n.modified)
    fun link(n: Node) = item(n).put("web_content_link", downloadUrl(drive, n))
    fun files(call: Call, nodes: List<Node>): Reply {
        val limit = call.query["limit"]?.toIntOrNull() ?: 100
        val from = call.query["page_token"]?.toIntOrNull() ?: 0
        val next = if (from + limit < nodes.size) "${from + limit}" else ""
        return json(200, JSONObject().put("files", JSONArray(nodes.drop(from).take(limit).map(::item))).put("next_page_token", next))
    }
    fun ids(a: JSONArray?) = (0 until (a?.length() ?: 0)).map { a!!.getString(it) }
    fun dir(id: String?) = id.orEmpty().ifEmpty { "0" }
    /** Signed-in endpoints: 401 unless the bearer token is a live access token. */
    fun authed(host: String, path: String, handler: (Call) -> Reply) = route(host, path) { call ->
        val token = call.header("Authorization")?.removePrefix("Bearer ")
        if (token != null && token in drive.credentials) handler(call) else fail(401, "unauthenticated", "token expired")
    }
    // A pass code token names the share and the pass code it was opened with; each use checks both again.
    fun passToken(code: String, passcode: String) = Base64.getUrlEncoder().encodeToString("$code:$passcode".toByteArray())
    fun shared(call: Call, dirId: String?): List<Node>? {
        val raw = call.query["pass_code_token"] ?: call.json.optString("pass_code_token")
        val passcode = runCatching { String(Base64.getUrlDecoder().decode(raw)).substringAfter(':') }.getOrDefault("")
        return drive.openShare(call.query["share_id"] ?: call.json.optString("share_id"), passcode, dirId)
    }
    fun inShare(call: Call) = shared(call, null)?.flatMap { drive.subtree(it.id) }

    route(USER, "/v1/shield/captcha/init") { call ->
        val device = call.json.optString("device_id")
        // The captcha token's expires_in of 300 is likewise never checked; a token stays usable
        // until a sign-in attempt takes it out of the map, whatever that attempt's result.
        if (device in flagged) json(200, JSONObject().put("captcha_token", "")
            .put("url", "https://$VERIFY/xlcaptcha/android.html?device_id=" + URLEncoder.encode(device, "UTF-8")))
        else json(200, JSONObject().put("captcha_token", issueCaptcha(device)).put("expires_in", 300))
    }
    // The verify page: a form; passing it clears the device and hands a captcha token to the app's callback.
    route(VERIFY, "/xlcaptcha/android.html") { call ->
        val device = call.query["device_id"].orEmpty()
        if (call.method != "POST") Reply(200, "<html><body><form method=\"post\"><button>验证</button></form></body></html>".toByteArray(), "text/html")
        else {
            flagged.remove(device)
            Reply(302, ByteArray(0), "text/html", mapOf("Location" to "xlaccsdk01://xunlei.com/callback?captcha_token=${issueCaptcha(device)}"))
        }
    }
    route(USER, "/v1/auth/signin") { call ->
        val device = call.header("x-device-id").orEmpty()
        when {
            captchas.remove(call.json.optString("captcha_token")) != device -> fail(400, "captcha_invalid", "验证码无效，请重试")
            call.json.optString("username") != XUNLEI_USER || call.json.optString("password") != XUNLEI_PASSWORD -> {
                flagged += device
                fail(400, "invalid_account_or_password", "账号或密码错误")
            }
            else -> tokens(device)
        }
    }
    route(USER, "/v1/auth/token") { call ->
        val device = refreshTokens.remove(call.json.optString("refresh_token"))
        if (call.json.optString("grant_type") != "refresh_token" || device == null) fail(400, "invalid_grant", "refresh token 无效")
        else tokens(device)
    }
    // Every live token gets the same fixed sub and name, not the details of the account that
    // signed in.
    authed(USER, "/v1/user/me") { json(200, JSONObject().put("sub", "stub-user").put("name", "迅雷用户")) }

    authed(API, "/drive/v1/about") {
        json(200, JSONObject().put("quota", JSONObject().put("limit", drive.totalBytes.toString()).put("usage", drive.usedBytes().toString())))
    }
    authed(API, "/drive/v1/files") { call ->
        val parent = dir(call.query["parent_id"])
        if (drive.nodes[parent]?.isDir != true) fail(404, "file_not_found", "文件夹不存在") else files(call, drive.children(parent))
    }
    authed(API, "/drive/v1/files/*") { call ->
        val node = drive.nodes[call.path.substringAfterLast('/')] ?: return@authed fail(404, "file_not_found", "文件不存在")
        when (call.method) {
            "PATCH" -> { drive.rename(node.id, call.json.optString("name")); json(200, item(node)) }
            else -> if (node.isDir) fail(400, "file_is_folder", "文件夹没有下载链接") else json(200, link(node))
        }
    }
    authed(API, "/drive/v1/files:batchDelete") { call ->
        drive.delete(ids(call.json.optJSONArray("ids")))
        json(200, JSONObject())
    }
    authed(API, "/drive/v1/files:batchMove") { call ->
        if (drive.move(ids(call.json.optJSONArray("ids")), dir(call.json.optJSONObject("to")?.optString("parent_id")))) json(200, JSONObject())
        else fail(400, "file_move_invalid", "不能移动到该目录")
    }
    authed(API, "/drive/v1/share") { call ->
        if (call.method == "POST") {
            val ids = ids(call.json.optJSONArray("file_ids"))
            if (ids.isEmpty() || ids.any { !drive.nodes.containsKey(it) }) return@authed fail(404, "file_not_found", "文件不存在")
            val passcode = if (call.json.optString("pass_code_option") == "REQUIRED")
                call.json.optString("pass_code").ifBlank { newToken().take(4) } else ""
            val share = drive.share(ids, passcode, call.json.optInt("expiration_days"))
            json(200, JSONObject().put("share_id", share.code).put("share_url", "https://pan.xunlei.com/s/${share.code}").put("pass_code", passcode))
        } else {
            val code = call.query["share_id"].orEmpty()
            val passcode = call.query["pass_code"].orEmpty()
            val top = drive.openShare(code, passcode, null)
            when {
                drive.shares[code] == null -> fail(404, "share_not_found", "分享不存在")
                top == null -> if (drive.shares.getValue(code).expired) fail(400, "share_expired", "分享已过期") else fail(400, "pass_code_invalid", "提取码错误")
                else -> json(200, JSONObject().put("share_status", "OK").put("pass_code_token", passToken(code, passcode))
                    .put("files", JSONArray(top.map(::item))))
            }
        }
    }
    authed(API, "/drive/v1/share/detail") { call ->
        shared(call, dir(call.query["parent_id"]))?.let { files(call, it) } ?: fail(400, "share_invalid", "分享已失效")
    }
    authed(API, "/drive/v1/share/file_info") { call ->
        val node = inShare(call)?.firstOrNull { it.id == call.query["file_id"] && !it.isDir }
        if (node == null) fail(400, "share_invalid", "分享已失效") else json(200, JSONObject().put("file_info", link(node)))
    }
}
