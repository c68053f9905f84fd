/*
 * Wraps the 139 cloud drive's JSON endpoints for one's own files, quota, shared links and direct
 * links. Every call goes through post, which sends a JSON body and, given a cookie, also sends an
 * Authorization header taken from the cookie's authorization item. A reply is unwrapped to its
 * data object. An HTTP 401 becomes the private C139AuthException, which getAccountInfo catches to
 * return null, and every other failure surfaces as a plain IOException. File lists from both the
 * personal drive and shared links are mapped by items into ShareFile.
 */
package com.ixsanex.app.data.network

import com.ixsanex.app.data.network.model.ShareFile
import java.io.IOException
import java.net.URLDecoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/** 移动云盘（139）的一个下载直链。 */
data class C139Link(val fileId: String, val name: String, val url: String)

/**
 * 移动云盘（139）接口。凭据是网页 Cookie，其中 `authorization` 一项即 Authorization 头（"Basic …"）。
 * 账号、容量、目录列表、新建 / 重命名 / 删除 / 移动、分享、外链（linkID + 提取码 → 列表 / 下载）与直链。
 * 回复为 {success, code, message, data}；失败（网络、未登录、业务错误）抛 [IOException]，消息取服务端的 message。
 */
class C139Api {

    /**
     * Holds only the userName field from the account reply, which is an empty string when that
     * field is absent.
     */
    data class AccountInfo(val nickname: String)

    /** Cookie 无效时返回 null。 */
    suspend fun getAccountInfo(cookie: String): AccountInfo? = try {
        /**
         * Only C139AuthException, raised for an HTTP 401, becomes null. Network errors and replies
         * with success set to false still throw.
         */
        AccountInfo(post("$USER/user/getUser", cookie, JSONObject()).optString("userName"))
    } catch (e: C139AuthException) {
        null
    }

    /** 已用与总容量（字节）。 */
    suspend fun getQuota(cookie: String): Pair<Long, Long> {
        val data = post("$USER/user/disk/getPersonalDiskInfo", cookie, JSONObject())
        val total = data.optLong("diskSize")
        // Used space is derived from the two fields. For example, a diskSize of 1000 and a
        // freeDiskSize of 400 gives (600, 1000).
        return (total - data.optLong("freeDiskSize")) to total
    }

    /** [parentFileId] 下的全部文件（按游标逐页取完）；根目录为 [ROOT]。 */
    suspend fun listFiles(cookie: String, parentFileId: String): List<ShareFile> {
        val files = mutableListOf<ShareFile>()
        // The first page is requested with an empty cursor. The loop ends once nextPageCursor is
        // missing or empty, whatever the page size.
        var cursor = ""
        do {
            val data = post("$PERSONAL/file/list", cookie, JSONObject().put("parentFileId", parentFileId)
                .put("pageInfo", JSONObject().put("pageSize", PAGE_SIZE).put("pageCursor", cursor)))
            files += items(data)
            cursor = data.optString("nextPageCursor")
        } while (cursor.isNotEmpty())
        return files
    }

    /** 新建文件夹，返回其 fileId。 */
    suspend fun createFolder(cookie: String, parentFileId: String, name: String): String =
        post("$PERSONAL/file/create", cookie, JSONObject().put("parentFileId", parentFileId).put("name", name).put("type", "folder"))
            .getString("fileId")

    suspend fun rename(cookie: String, fileId: String, name: String) {
        // Only the name changes, and the fileId stays the same.
        post("$PERSONAL/file/update", cookie, JSONObject().put("fileId", fileId).put("name", name))
    }

    /** 移入回收站。 */
    suspend fun delete(cookie: String, fileIds: List<String>) {
        post("$PERSONAL/recyclebin/batchTrash", cookie, JSONObject().put("fileIds", JSONArray(fileIds)))
    }

    suspend fun move(cookie: String, fileIds: List<String>, toParentFileId: String) {
        // All the ids go in one request, so a server error fails the whole batch.
        post("$PERSONAL/file/batchMove", cookie, JSONObject().put("fileIds", JSONArray(fileIds)).put("toParentFileId", toParentFileId))
    }

    /**
     * 创建外链分享。[encrypt] 时带提取码（[passcode] 为空由服务端生成）；[periodDays] 0 为永久。
     * 返回分享链接与提取码。
     */
    suspend fun createShare(cookie: String, fileIds: List<String>, encrypt: Boolean, passcode: String, periodDays: Int): Pair<String, String> {
        // passwd is sent even when encrypt is false. period takes periodDays unchanged.
        val data = post("$SHARE/getOutLink", cookie, JSONObject().put("fileIds", JSONArray(fileIds))
            .put("encrypt", if (encrypt) 1 else 0).put("passwd", passcode).put("period", periodDays).put("periodUnit", 1))
        // The code becomes an empty string when the reply has no passwd.
        return data.getString("linkUrl") to data.optString("passwd")
    }

    /** 一个文件的下载直链。 */
    suspend fun getDownloadLink(cookie: String, file: ShareFile): C139Link =
        C139Link(file.fid, file.fname, post("$PERSONAL/file/getDownloadUrl", cookie, JSONObject().put("fileId", file.fid)).getString("url"))

    /** 外链中 [parentId] 下的文件；[SHARE_ROOT] 为分享的顶层。 */
    suspend fun listShare(linkId: String, passcode: String, parentId: String): List<ShareFile> =
        items(post("$SHARE/getOutLinkInfoV6", null, JSONObject().put("linkID", linkId).put("passwd", passcode).put("pCaID", parentId)))

    /** 外链中文件的下载直链（须登录）。 */
    suspend fun getShareDownloadLinks(cookie: String, linkId: String, passcode: String, fileIds: List<String>): List<C139Link> {
        // No cookie is needed to list a shared link, but this call passes one. An empty or missing
        // items array gives an empty list.
        val list = post("$SHARE/dlFromOutLinkV3", cookie, JSONObject().put("linkID", linkId).put("passwd", passcode).put("fileIds", JSONArray(fileIds)))
            .optJSONArray("items") ?: JSONArray()
        return (0 until list.length()).map { list.getJSONObject(it) }.map { C139Link(it.getString("fileId"), it.getString("name"), it.getString("url")) }
    }

    /** 下载管理器取直链时带的请求头。 */
    fun downloadHeaders(): Map<String, String> = mapOf("User-Agent" to USER_AGENT, "Referer" to REFERER)

    /**
     * Being an IOException subclass lets callers treat it like any other failure, while
     * getAccountInfo can still tell an auth failure apart.
     */
    private class C139AuthException(message: String) : IOException(message)

    /** POST [body]，返回回复的 data（没有时为空对象）。 */
    private suspend fun post(url: String, cookie: String?, body: JSONObject): JSONObject = withContext(Dispatchers.IO) {
        // Every request is a POST. With a cookie, the same string also feeds authorizationOf. For
        // example, "a=1; authorization=Basic%20xyz" gives the header "Basic xyz", and a cookie
        // with no such item gives an empty header.
        val request = Request.Builder().url(url).post(body.toString().toRequestBody(JSON))
            .header("User-Agent", USER_AGENT).header("Referer", REFERER)
            .apply { if (cookie != null) header("Cookie", cookie).header("Authorization", authorizationOf(cookie)) }
            .build()
        // Network IOExceptions from execute propagate unchanged, and use closes the response.
        HttpClients.client.newCall(request).execute().use { response ->
            val json = runCatching { JSONObject(response.body!!.string()) }.getOrNull()
                ?: throw IOException("移动云盘请求失败（HTTP ${response.code}）")
            // When the reply has no message, the HTTP status is used instead, for example "HTTP
            // 500".
            val message = json.optString("message").ifBlank { "HTTP ${response.code}" }
            when {
                // The 401 check runs before the success flag is read. A 401 whose body is not JSON
                // has already thrown a plain IOException above, so getAccountInfo rethrows it
                // rather than returning null.
                response.code == 401 -> throw C139AuthException("登录已失效：$message")
                // A missing success field counts as false.
                !json.optBoolean("success") -> throw IOException(message)
                else -> json.optJSONObject("data") ?: JSONObject()
            }
        }
    }

    private fun items(data: JSONObject): List<ShareFile> {
        val list = data.optJSONArray("items") ?: JSONArray()
        // Only type "folder" marks a directory, and a missing size reads as 0.
        return (0 until list.length()).map { list.getJSONObject(it) }
            .map { ShareFile(it.getString("fileId"), it.getString("name"), it.optString("type") == "folder", it.optLong("size")) }
    }

    companion object {
        const val PERSONAL = "https://personal-kd-njs.yun.139.com/hcy"
        const val USER = "https://user-njs.yun.139.com"
        const val SHARE = "https://share-kd-njs.yun.139.com/yun-share/richlifeApp/devapp/IOutLink"
        const val LOGIN_URL = "https://yun.139.com/w/"
        const val REFERER = "https://yun.139.com/"
        const val USER_AGENT = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36"
        /** 个人云根目录的 fileId。 */
        const val ROOT = "/"
        /** 外链顶层的 pCaID。 */
        const val SHARE_ROOT = "root"
        private const val PAGE_SIZE = 100
        private val JSON = "application/json; charset=utf-8".toMediaType()

        /** Cookie 中 `authorization` 一项的值（URL 解码后），没有时为空。 */
        fun authorizationOf(cookie: String): String =
            cookie.split(';').map { it.trim() }.firstOrNull { it.startsWith("authorization=", ignoreCase = true) }
                ?.substringAfter('=')?.let { URLDecoder.decode(it, "UTF-8") }.orEmpty()
    }
}
