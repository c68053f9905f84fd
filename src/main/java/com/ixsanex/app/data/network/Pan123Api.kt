/*
 * Wraps the 123pan web API for a token holder: the request methods build a URL or JSON body and
 * pass it through get or post to request, which adds browser-like headers and the Bearer token
 * when one is given, then to call, which runs on the IO dispatcher and returns the reply JSON or
 * throws. Listings go through pages, which follows the server's Next cursor and collects ShareFile
 * objects. A 401 in the HTTP status or in the JSON code becomes the private Pan123AuthException,
 * which only getAccountInfo turns into null; other callers see an IOException. No state is kept
 * between calls.
 */
package com.ixsanex.app.data.network

import com.ixsanex.app.data.network.model.ShareFile
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/** 123云盘的一个下载直链。 */
data class Pan123Link(val fileId: String, val name: String, val url: String)

/**
 * 123云盘接口（Token 登录，请求头 `Authorization: Bearer <token>`）：账号与容量、目录列表、
 * 重命名 / 删除 / 移动、分享、分享页（分享码 + 提取码 → 列表 / 下载）与直链。
 * 失败（网络、未登录、业务错误）抛 [IOException]，消息取服务端的 message。
 */
class Pan123Api {

    /** 账号昵称与登录手机号。 */
    data class AccountInfo(val nickname: String, val account: String)

    /** Token 无效时返回 null。 */
    suspend fun getAccountInfo(token: String): AccountInfo? = try {
        /**
         * Reads the same user/info endpoint as getQuota; only the login failure is caught, so
         * network or business errors still throw.
         */
        val data = get("$API/user/info", token).getJSONObject("data")
        /**
         * optString gives an empty string when Nickname or Passport is missing, so a valid token
         * with a sparse profile still returns non-null info.
         */
        AccountInfo(data.optString("Nickname"), data.optString("Passport"))
    } catch (e: Pan123AuthException) {
        null
    }

    /** 已用与总容量（字节）。 */
    suspend fun getQuota(token: String): Pair<Long, Long> {
        val data = get("$API/user/info", token).getJSONObject("data")
        // Missing fields read as 0; the second value is SpacePermanent, which is taken as the
        // total.
        return data.optLong("SpaceUsed") to data.optLong("SpacePermanent")
    }

    /** [parentId] 下的全部文件（逐页取完），"0" 为根目录。 */
    suspend fun listFiles(token: String, parentId: String): List<ShareFile> =
        pages { page, next -> get("$API/file/list/new?driveId=0&limit=$PAGE_SIZE&next=$next&orderBy=file_name&orderDirection=asc&parentFileId=$parentId&trashed=false&Page=$page", token) }

    /**
     * The id must parse as a Long, or toLong throws NumberFormatException before any request is
     * sent; duplicate is sent as 1 on every rename.
     */
    suspend fun rename(token: String, fileId: String, name: String) {
        post("$API/file/rename", token, JSONObject().put("driveId", 0).put("fileId", fileId.toLong()).put("fileName", name).put("duplicate", 1))
    }

    /** 移入回收站。 */
    suspend fun delete(token: String, fileIds: List<String>) {
        // operation true goes with every trash request; each id becomes an object holding a
        // numeric FileId, so every id must be numeric.
        post("$API/file/trash", token, JSONObject().put("driveId", 0).put("operation", true)
            .put("fileTrashInfoList", JSONArray(fileIds.map { JSONObject().put("FileId", it.toLong()) })))
    }

    suspend fun move(token: String, fileIds: List<String>, toParentId: String) {
        // Unlike rename and delete, this body carries no driveId; the target folder id is also
        // converted to a Long, so "0" for the root parses.
        post("$API/file/mod_pid", token, JSONObject().put("parentFileId", toParentId.toLong())
            .put("fileIdList", JSONArray(fileIds.map { JSONObject().put("FileId", it.toLong()) })))
    }

    /** 创建分享：[passcode] 为空即公开；[expiredDays] 0 为永久。返回分享链接与提取码。 */
    suspend fun createShare(token: String, fileIds: List<String>, name: String, passcode: String, expiredDays: Int): Pair<String, String> {
        // With expiredDays 7 the expiry is now plus 7 × 86,400,000 = 604,800,000 ms, formatted in
        // the GMT+08:00 zone so the fixed +08:00 suffix matches the printed time; 0 or a negative
        // count falls back to FOREVER. The Long literal makes the product a Long, so large day
        // counts do not overflow Int.
        val expiration = if (expiredDays > 0) SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'+08:00'", Locale.ROOT)
            .apply { timeZone = TimeZone.getTimeZone("GMT+08:00") }.format(System.currentTimeMillis() + expiredDays * 86_400_000L) else FOREVER
        // File ids go as one comma-joined string, not a JSON array: ["12", "34"] is sent as
        // "12,34".
        val data = post("$API/share/create", token, JSONObject().put("driveId", 0).put("fileIdList", fileIds.joinToString(","))
            .put("shareName", name).put("sharePwd", passcode).put("expiration", expiration)
            .put("event", "shareCreate")).getJSONObject("data")
        // The link is SHARE_URL plus the returned ShareKey; the passcode is echoed as given, so an
        // empty passcode returns a public link with an empty code.
        return "$SHARE_URL${data.getString("ShareKey")}" to passcode
    }

    /** 文件的下载直链。 */
    suspend fun getDownloadLink(token: String, file: ShareFile): Pan123Link {
        // Name, size and type 0 are sent along with the numeric id; the returned DownloadUrl is
        // paired with the file's own id and name.
        val data = post("$API/file/download_info", token, JSONObject().put("driveId", 0).put("fileId", file.fid.toLong())
            .put("fileName", file.fname).put("size", file.size).put("type", 0)).getJSONObject("data")
        return Pan123Link(file.fid, file.fname, data.getString("DownloadUrl"))
    }

    /** 分享 [shareKey] 中 [parentId] 下的文件；"0" 为分享的顶层。 */
    suspend fun listShare(shareKey: String, passcode: String, parentId: String): List<ShareFile> {
        // Fixed parameters sit in the literal, while share key, passcode and parent id go through
        // addQueryParameter so they are percent-encoded.
        val url = "$API/share/get?limit=$PAGE_SIZE&orderBy=file_name&orderDirection=asc".toHttpUrl().newBuilder()
            .addQueryParameter("shareKey", shareKey).addQueryParameter("SharePwd", passcode).addQueryParameter("ParentFileId", parentId).build()
        // Paging parameters are appended to the built URL's text, which already has a query, hence
        // the leading &; the null token means no Authorization header is sent.
        return pages { page, next -> get("$url&next=$next&Page=$page", null) }
    }

    /** 分享中文件的下载直链（须登录）。 */
    suspend fun getShareDownloadLink(token: String, shareKey: String, passcode: String, file: ShareFile): Pan123Link {
        // Field names here are capitalised (ShareKey, FileID, Size), and the reply key read below
        // is DownloadURL, not the DownloadUrl of getDownloadLink.
        val data = post("$API/share/download/info", token, JSONObject().put("ShareKey", shareKey).put("SharePwd", passcode)
            .put("FileID", file.fid.toLong()).put("Size", file.size)).getJSONObject("data")
        return Pan123Link(file.fid, file.fname, data.getString("DownloadURL"))
    }

    /** 下载管理器取直链时带的请求头（直链自带签名，不需 Token）。 */
    fun downloadHeaders(): Map<String, String> = mapOf("User-Agent" to USER_AGENT, "Referer" to REFERER)

    /**
     * Private subclass so call can mark login expiry and getAccountInfo can tell it apart from
     * other IOExceptions.
     */
    private class Pan123AuthException(message: String) : IOException(message)

    private suspend fun get(url: String, token: String?): JSONObject = call(request(url, token).build())

    private suspend fun post(url: String, token: String?, body: JSONObject): JSONObject =
        call(request(url, token).post(body.toString().toRequestBody(JSON)).build())

    /**
     * Every request carries the same User-Agent, Referer, platform and App-Version headers; only
     * Authorization depends on the token.
     */
    private fun request(url: String, token: String?) = Request.Builder().url(url)
        .header("User-Agent", USER_AGENT).header("Referer", REFERER).header("platform", "web").header("App-Version", "3")
        .apply { if (token != null) header("Authorization", "Bearer $token") }

    /**
     * The blocking execute runs on Dispatchers.IO, and use closes the response even when one of
     * the branches below throws.
     */
    private suspend fun call(request: Request): JSONObject = withContext(Dispatchers.IO) {
        // A missing body or text that is not a JSON object ends as the generic IOException naming
        // the status, so such replies never reach the code checks.
        HttpClients.client.newCall(request).execute().use { response ->
            val json = runCatching { JSONObject(response.body!!.string()) }.getOrNull()
                ?: throw IOException("123云盘请求失败（HTTP ${response.code}）")
            // The server's message, or "HTTP <status>" when it is blank, becomes the exception
            // text.
            val message = json.optString("message").ifBlank { "HTTP ${response.code}" }
            when {
                // Login expiry is checked first and from either source, so a body with code 401
                // counts as expired even under HTTP 200.
                response.code == 401 || json.optInt("code") == 401 -> throw Pan123AuthException("登录已失效：$message")
                // A missing code reads as -1 and counts as failure; only code 0 returns the JSON.
                json.optInt("code", -1) != 0 -> throw IOException(message)
                else -> json
            }
        }
    }

    /** 逐页取列表，直到服务端的 Next 为 "-1"。 */
    private suspend fun pages(fetch: suspend (page: Int, next: String) -> JSONObject): List<ShareFile> {
        // All pages are gathered in request order into one flat list.
        val files = mutableListOf<ShareFile>()
        var page = 1
        var next = "0"
        // Example: page 1 with next "0" returns Next "abc", page 2 with next "abc" returns Next
        // "-1", and the loop ends after two requests.
        while (next != "-1") {
            val data = fetch(page++, next).getJSONObject("data")
            // A reply without InfoList counts as an empty page.
            val list = data.optJSONArray("InfoList") ?: JSONArray()
            for (i in 0 until list.length()) {
                val o = list.getJSONObject(i)
                // FileId is read through get().toString(), so a numeric id becomes its decimal
                // text; Type 1 marks a folder and a missing Size reads 0.
                files += ShareFile(o.get("FileId").toString(), o.getString("FileName"), o.optInt("Type") == 1, o.optLong("Size"))
            }
            // An empty page ends the loop even if Next says otherwise, and a missing Next also
            // reads as "-1".
            next = if (list.length() == 0) "-1" else data.optString("Next", "-1")
        }
        return files
    }

    companion object {
        /**
         * Base of every endpoint; paths are appended directly after it.
         */
        const val API = "https://www.123pan.com/b/api"
        const val LOGIN_URL = "https://www.123pan.com/"
        const val SHARE_URL = "https://www.123pan.com/s/"
        const val REFERER = "https://www.123pan.com/"
        /** 网页登录后 Token 存在 localStorage 的 authorToken 中。 */
        const val TOKEN_SCRIPT = "localStorage.getItem('authorToken')"
        const val USER_AGENT = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0.0.0 Safari/537.36"
        /**
         * Sent as limit in both listings; further pages come through Next.
         */
        private const val PAGE_SIZE = 100
        /** 永久分享的到期时间。 */
        private const val FOREVER = "2099-12-12T08:00:00+08:00"
        /**
         * Media type of every POST body.
         */
        private val JSON = "application/json; charset=utf-8".toMediaType()
    }
}
