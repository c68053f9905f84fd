/*
 * Calls the Xunlei user and drive JSON APIs with the access token, device id and captcha token
 * held in Auth. Every request goes through call, which sends via send and, on AuthException with a
 * non-empty token, asks renew for a new one and sends once more; renew holds a mutex and remembers
 * the last (expired, new) pair so callers failing with the same token share one refresh. Without
 * setRefreshTokenProvider the first AuthException is rethrown. Sign-in runs initCaptcha then
 * signIn; getShare yields the pass_code_token that listShare and getShareDownloadLink need.
 */
package com.ixsanex.app.data.network

import com.ixsanex.app.data.network.model.ShareFile
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/** 迅雷云盘的一个下载直链。 */
data class XunleiLink(val id: String, val name: String, val url: String)

/**
 * 迅雷云盘接口（Token 登录）：验证码、账号密码登录、刷新 Token、账号、目录列表、重命名 / 删除 / 移动、
 * 分享、分享页（share_id + 提取码 → pass_code_token → 列表 / 直链）与直链。
 * Access Token 过期（401）时经 [setRefreshTokenProvider] 给出的刷新函数换新后重试一次。
 * 失败抛 [IOException]，消息取服务端的 error_description。
 */
class XunleiApi {

    /** 一次请求带的凭据。 */
    data class Auth(val accessToken: String, val deviceId: String, val captchaToken: String)

    /** 验证码初始化的结果；[url] 非空时须先在该网页完成验证。 */
    data class Captcha(val token: String, val url: String)

    data class Tokens(val accessToken: String, val refreshToken: String)

    /**
     * Public, thrown by send on HTTP 401; call retries on it and refreshToken turns it into null.
     */
    class AuthException(message: String) : IOException(message)

    /**
     * Null until setRefreshTokenProvider is called; renew then returns null and the original
     * AuthException surfaces.
     */
    private var refreshTokenProvider: (suspend (String) -> Pair<String, String>?)? = null
    /**
     * Makes renewals run one at a time so concurrent failures can reuse lastRefresh.
     */
    private val refreshLock = Mutex()
    /** 上次换新：(过期的, 新的) Access Token，并发请求同时过期时只换一次。 */
    private var lastRefresh: Pair<String, String>? = null

    /** [provider] 以设备 id 换得新的 (Access, Refresh) Token 并保存；换不到为 null。 */
    fun setRefreshTokenProvider(provider: suspend (String) -> Pair<String, String>?) {
        // Replaces any earlier provider.
        refreshTokenProvider = provider
    }

    /** 为 [action]（如 "POST:/v1/auth/signin"）取验证码 Token。 */
    suspend fun initCaptcha(action: String, deviceId: String, username: String): Captcha {
        // Sent without Auth, so no device or captcha headers are added; the device id travels in
        // the body instead.
        val json = call("POST", "$USER/v1/shield/captcha/init", null, JSONObject().put("client_id", CLIENT_ID)
            .put("action", action).put("device_id", deviceId).put("meta", JSONObject().put("username", username)))
        // A missing captcha_token or url becomes an empty string.
        return Captcha(json.optString("captcha_token"), json.optString("url"))
    }

    suspend fun signIn(username: String, password: String, deviceId: String, captchaToken: String): Tokens {
        // The empty access token makes send add only x-device-id and x-captcha-token, and makes
        // call skip the refresh retry; the captcha token is also repeated in the body.
        val json = call("POST", "$USER/v1/auth/signin", Auth("", deviceId, captchaToken), JSONObject().put("client_id", CLIENT_ID)
            .put("username", username).put("password", password).put("captcha_token", captchaToken))
        return Tokens(json.getString("access_token"), json.getString("refresh_token"))
    }

    /** 以 Refresh Token 换新的 (Access, Refresh) Token；被拒（已失效）时为 null。 */
    suspend fun refreshToken(refreshToken: String, deviceId: String): Pair<String, String>? = try {
        // With an empty access token a 401 here is rethrown by call at once and then caught below
        // as null.
        val json = call("POST", "$USER/v1/auth/token", Auth("", deviceId, ""), JSONObject().put("client_id", CLIENT_ID)
            .put("grant_type", "refresh_token").put("refresh_token", refreshToken))
        json.getString("access_token") to json.getString("refresh_token")
    } catch (e: AuthException) {
        // Any 4xx, 401 included, means the refresh token was refused and yields null; 5xx and
        // network errors still throw.
        null
    } catch (e: RefusedException) {
        null
    }

    /**
     * A missing name gives an empty string.
     */
    suspend fun getUserName(auth: Auth): String = call("GET", "$USER/v1/user/me", auth).optString("name")

    /** 已用与总容量（字节）。 */
    suspend fun getQuota(auth: Auth): Pair<Long, Long> {
        // Usage and limit arrive as strings; missing or non-numeric text reads 0.
        val quota = call("GET", "$DRIVE/about", auth).getJSONObject("quota")
        return (quota.optString("usage").toLongOrNull() ?: 0) to (quota.optString("limit").toLongOrNull() ?: 0)
    }

    /** [parentId] 下的全部文件（逐页取完）；根目录为 ""。 */
    suspend fun listFiles(auth: Auth, parentId: String): List<ShareFile> =
        pages { token -> call("GET", url("$DRIVE/files", "parent_id" to parentId, "limit" to "$PAGE_SIZE", "page_token" to token), auth) }

    suspend fun rename(auth: Auth, id: String, name: String) {
        // PATCH to the file's own path with only the new name.
        call("PATCH", "$DRIVE/files/$id", auth, JSONObject().put("name", name))
    }

    suspend fun delete(auth: Auth, ids: List<String>) {
        call("POST", "$DRIVE/files:batchDelete", auth, JSONObject().put("ids", JSONArray(ids)))
    }

    suspend fun move(auth: Auth, ids: List<String>, toParentId: String) {
        call("POST", "$DRIVE/files:batchMove", auth, JSONObject().put("ids", JSONArray(ids)).put("to", JSONObject().put("parent_id", toParentId)))
    }

    /** 创建分享；[needPasscode] 时带提取码（[passcode] 为空由服务端生成），[days] 0 为永久。返回链接与提取码。 */
    suspend fun createShare(auth: Auth, ids: List<String>, needPasscode: Boolean, passcode: String, days: Int): Pair<String, String> {
        // days 0 or below are sent as -1, so 7 sends 7 and 0 sends -1; pass_code is sent even when
        // the option is NOT_REQUIRED.
        val json = call("POST", "$DRIVE/share", auth, JSONObject().put("file_ids", JSONArray(ids)).put("share_to", "copy")
            .put("pass_code_option", if (needPasscode) "REQUIRED" else "NOT_REQUIRED").put("pass_code", passcode)
            .put("expiration_days", if (days > 0) days else -1))
        // The code is read from the reply, so a server-generated one is returned; it is empty when
        // absent.
        return json.getString("share_url") to json.optString("pass_code")
    }

    suspend fun getDownloadLink(auth: Auth, id: String): XunleiLink =
        link(call("GET", "$DRIVE/files/$id", auth))

    /** 打开分享：返回 pass_code_token 与分享顶层的文件。 */
    suspend fun getShare(auth: Auth, shareId: String, passCode: String): Pair<String, List<ShareFile>> {
        // Built with url(), so share id and pass code are percent-encoded.
        val json = call("GET", url("$DRIVE/share", "share_id" to shareId, "pass_code" to passCode), auth)
        // Token and top-level files come from one reply; deeper folders need listShare with that
        // token.
        return json.getString("pass_code_token") to files(json)
    }

    /** 分享中 [parentId] 下的文件。 */
    suspend fun listShare(auth: Auth, shareId: String, passCodeToken: String, parentId: String): List<ShareFile> =
        pages { token ->
            call("GET", url("$DRIVE/share/detail", "share_id" to shareId, "pass_code_token" to passCodeToken,
                "parent_id" to parentId, "limit" to "$PAGE_SIZE", "page_token" to token), auth)
        }

    /**
     * The id, name and link sit under file_info here, while getDownloadLink reads them at the top
     * level.
     */
    suspend fun getShareDownloadLink(auth: Auth, shareId: String, passCodeToken: String, fileId: String): XunleiLink =
        link(call("GET", url("$DRIVE/share/file_info", "share_id" to shareId, "pass_code_token" to passCodeToken, "file_id" to fileId), auth)
            .getJSONObject("file_info"))

    /** 4xx 的业务错误（如提取码错误、Token 被拒）。 */
    private open class RefusedException(message: String) : IOException(message)

    /**
     * Each pair becomes a percent-encoded query parameter in order; an empty value, such as the
     * first page_token, is still added as key=.
     */
    private fun url(base: String, vararg params: Pair<String, String>): String =
        base.toHttpUrl().newBuilder().apply { params.forEach { (k, v) -> addQueryParameter(k, v) } }.build().toString()

    /** 发出请求；401 时换新 Access Token 重试一次。 */
    private suspend fun call(method: String, url: String, auth: Auth?, body: JSONObject? = null): JSONObject = try {
        send(method, url, auth, body)
    } catch (e: AuthException) {
        // Requests without a token (captcha, sign-in, refresh) rethrow the 401 without trying a
        // refresh.
        if (auth == null || auth.accessToken.isEmpty()) throw e
        // If renew gives no token the original exception is rethrown; a second 401 on the retry
        // propagates, so each call retries at most once.
        send(method, url, auth.copy(accessToken = renew(auth) ?: throw e), body)
    }

    /**
     * Two requests fail with token A: the first to take the lock calls the provider, gets B and
     * stores (A, B); the second sees first == A and reuses B without another refresh. A caller
     * whose failed token is not A triggers a fresh provider call.
     */
    private suspend fun renew(auth: Auth): String? = refreshLock.withLock {
        lastRefresh?.takeIf { it.first == auth.accessToken }?.second
            ?: refreshTokenProvider?.invoke(auth.deviceId)?.first?.also { lastRefresh = auth.accessToken to it }
    }

    private suspend fun send(method: String, url: String, auth: Auth?, body: JSONObject?): JSONObject = withContext(Dispatchers.IO) {
        val request = Request.Builder().url(url).header("User-Agent", USER_AGENT)
            .method(method, body?.toString()?.toRequestBody(JSON))
            .apply {
                // Null Auth sends none of the three headers; an empty access token still sends the
                // device and captcha headers.
                if (auth != null) {
                    if (auth.accessToken.isNotEmpty()) header("Authorization", "Bearer ${auth.accessToken}")
                    header("x-device-id", auth.deviceId).header("x-captcha-token", auth.captchaToken)
                }
            }.build()
        // A null body or non-JSON text becomes a generic IOException naming the status.
        HttpClients.client.newCall(request).execute().use { response ->
            val json = runCatching { JSONObject(response.body!!.string()) }.getOrNull()
                ?: throw IOException("迅雷云盘请求失败（HTTP ${response.code}）")
            // error_description is preferred, then error, then the HTTP status text.
            val message = json.optString("error_description").ifBlank { json.optString("error").ifBlank { "HTTP ${response.code}" } }
            when {
                // 401 is checked before the other 4xx so that call can catch it and renew.
                response.code == 401 -> throw AuthException("登录已失效：$message")
                // Other 4xx become RefusedException; remaining unsuccessful codes become plain
                // IOException, and a 2xx returns the JSON without checking any code field.
                response.code in 400..499 -> throw RefusedException(message)
                !response.isSuccessful -> throw IOException(message)
                else -> json
            }
        }
    }

    /**
     * Starts with an empty page token and follows next_page_token until it is empty or missing.
     */
    private suspend fun pages(fetch: suspend (String) -> JSONObject): List<ShareFile> {
        val all = mutableListOf<ShareFile>()
        var token = ""
        do {
            val json = fetch(token)
            all += files(json)
            token = json.optString("next_page_token")
        } while (token.isNotEmpty())
        return all
    }

    /**
     * A missing files array gives an empty list; kind equal to FOLDER marks a folder, and size is
     * parsed from a string, 0 when absent or not a number.
     */
    private fun files(json: JSONObject): List<ShareFile> {
        val list = json.optJSONArray("files") ?: JSONArray()
        return (0 until list.length()).map { list.getJSONObject(it) }
            .map { ShareFile(it.getString("id"), it.getString("name"), it.optString("kind") == FOLDER, it.optString("size").toLongOrNull() ?: 0) }
    }

    private fun link(o: JSONObject) = XunleiLink(o.getString("id"), o.getString("name"), o.getString("web_content_link"))

    companion object {
        const val USER = "https://xluser-ssl.xunlei.com"
        const val DRIVE = "https://api-pan.xunlei.com/drive/v1"
        const val FOLDER = "drive#folder"
        // Action string passed to initCaptcha before signIn.
        const val SIGN_IN_ACTION = "POST:/v1/auth/signin"
        /** 验证页完成后跳转到此地址，查询参数 captcha_token 为通过验证的 Token。 */
        const val VERIFY_CALLBACK = "xlaccsdk01://xunlei.com/callback"
        // Sent as client_id in the captcha, sign-in and refresh bodies.
        private const val CLIENT_ID = "ixsanex-android"
        private const val USER_AGENT = "Mozilla/5.0 (Linux; Android 14) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0 Mobile Safari/537.36"
        // Sent as limit in both listings.
        private const val PAGE_SIZE = 100
        private val JSON = "application/json; charset=utf-8".toMediaType()
    }
}
