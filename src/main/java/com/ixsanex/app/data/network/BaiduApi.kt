/*
 * Wraps the Baidu web drive's JSON endpoints for one's own files, for shared links, and for direct
 * download links. Every request goes through call, which attaches the cookie and picks GET or
 * POST. The get and post helpers then pass the reply through checked, which turns a non-zero errno
 * into BaiduApiException. The instance keeps state in shareKeys. So openShare must run on the same
 * instance before listShare or getShareDownloadLinks can use that share. Multi-page listings loop
 * in pages, and files or links turn the "list" array into results.
 */
package com.ixsanex.app.data.network

import com.ixsanex.app.data.network.model.ShareFile
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

/** 百度网盘的一个下载直链：取时须带 [BaiduApi.downloadHeaders]。 */
data class BaiduLink(val name: String, val url: String)

/**
 * 百度网盘接口（Cookie 登录，BDUSS / STOKEN）。自己网盘的文件按路径新建 / 重命名 / 删除 / 移动，
 * 按 fs_id（即 [ShareFile.fid]）分享与取直链；分享链接经提取码校验换得 randsk（如网页的 BDCLND），
 * 之后按 shareid 记下，用于列表与直链。
 * 失败（网络、未登录、errno 非 0）抛 [BaiduApiException]，消息取服务端的 errmsg。
 */
class BaiduApi {

    /** 校验提取码后得到的 randsk，按 shareid。 */
    private val shareKeys = ConcurrentHashMap<String, String>()

    /** 账号昵称；Cookie 无效时返回 null。 */
    suspend fun getNickname(cookie: String): String? {
        // Calls call directly instead of get so that an expired cookie yields null here instead of
        // an exception.
        val json = call("$PAN/rest/2.0/xpan/nas?method=uinfo", cookie, null)
        // A reply with no errno reads as 0 here and passes on to checked, whose default of -1 then
        // throws "errno -1". Any other non-zero errno also throws there.
        return if (json.optInt("errno") == AUTH_ERRNO) null else checked(json).optString("baidu_name")
    }

    /** 已用与总容量（字节）。 */
    suspend fun getQuota(cookie: String): Pair<Long, Long> {
        val json = get("$PAN/api/quota?checkfree=1&$COMMON", cookie)
        // Missing fields read as 0, so a reply without quota data gives (0, 0).
        return json.optLong("used") to json.optLong("total")
    }

    /** 目录 [dir]（如 "/"、"/文档"）下的全部文件（逐页取完）。 */
    suspend fun listFiles(cookie: String, dir: String): List<ShareFile> =
        pages { page -> get(url("$PAN/api/list?order=name&$COMMON", "dir" to dir, "page" to "$page", "num" to "$PAGE_SIZE"), cookie) }

    /** 新建文件夹 [path]。 */
    suspend fun createFolder(cookie: String, path: String) {
        post("$PAN/api/create?a=commit&$COMMON", cookie, "path" to path, "isdir" to "1", "block_list" to "[]")
    }

    /**
     * The file list holds one entry with the full path and the new bare name.
     */
    suspend fun rename(cookie: String, path: String, newName: String) =
        fileManager(cookie, "rename", JSONArray().put(JSONObject().put("path", path).put("newname", newName)))

    /**
     * Paths go into a JSON array of plain strings, unlike rename and move, which use objects.
     */
    suspend fun delete(cookie: String, paths: List<String>) = fileManager(cookie, "delete", JSONArray(paths))

    /** 把 [paths] 移到目录 [destDir]，名称不变。 */
    suspend fun move(cookie: String, paths: List<String>, destDir: String) = fileManager(cookie, "move",
        JSONArray(paths.map { JSONObject().put("path", it).put("dest", destDir).put("newname", it.substringAfterLast('/')) }))

    /** 创建分享：[passcode] 4 位，为空时由本地生成；[days] 0 为永久。返回链接与提取码。 */
    suspend fun createShare(cookie: String, fsIds: List<String>, passcode: String, days: Int): Pair<String, String> {
        // Only a blank passcode is replaced by 4 random characters from PWD_CHARS. A non-blank one
        // is sent unchanged, with no length check.
        val pwd = passcode.ifBlank { (1..4).map { PWD_CHARS.random() }.joinToString("") }
        val json = post("$PAN/share/set?$COMMON", cookie, "fid_list" to JSONArray(fsIds).toString(),
            "schannel" to "4", "channel_list" to "[]", "pwd" to pwd, "period" to "$days")
        // The reply must contain "link", or getString throws a JSONException rather than a
        // BaiduApiException.
        return json.getString("link") to pwd
    }

    /** 文件的下载直链（文件夹被跳过）。 */
    suspend fun getDownloadLinks(cookie: String, fsIds: List<String>): List<BaiduLink> =
        links(get(url("$PAN/rest/2.0/xpan/multimedia?method=filemetas&dlink=1", "fsids" to JSONArray(fsIds).toString()), cookie))

    /** 打开分享 [surl]（链接 /s/1 之后的部分）：校验提取码，返回分享的顶层。 */
    suspend fun openShare(surl: String, passcode: String): BaiduShareList {
        // Verification is sent without any account cookie. Only the passcode form field and the
        // surl query parameter identify the share.
        val randsk = post(url("$PAN/share/verify?$COMMON", "surl" to surl), null, "pwd" to passcode).getString("randsk")
        // The "1" that the caller stripped is added back, so for a link ending /s/1abc the surl is
        // "abc" and the shorturl is "1abc". The randsk goes in as the BDCLND cookie.
        val json = get(url("$PAN/api/shorturlinfo?root=1&$COMMON", "shorturl" to "1$surl"), "BDCLND=$randsk")
        val shareId = json.getString("shareid")
        // This entry is what key() later finds. Reopening the same share overwrites it, and
        // nothing removes it.
        shareKeys[shareId] = randsk
        return BaiduShareList(json.optString("title"), shareId, json.getString("uk"), files(json))
    }

    /** 分享中目录 [dir] 下的文件；[dir] 从分享顶层算起，如 "/文档"。 */
    suspend fun listShare(share: BaiduShareList, dir: String): List<ShareFile> = pages { page ->
        get(url("$PAN/share/list?$COMMON", "shareid" to share.shareId, "uk" to share.uk, "dir" to dir, "page" to "$page", "num" to "$PAGE_SIZE"),
            "BDCLND=${key(share)}")
    }

    /** 分享中文件的下载直链（须登录）。 */
    suspend fun getShareDownloadLinks(cookie: String, share: BaiduShareList, fsIds: List<String>): List<BaiduLink> =
        links(post(url("$PAN/api/sharedownload?$COMMON", "shareid" to share.shareId, "uk" to share.uk), cookie,
            "fid_list" to JSONArray(fsIds).toString(), "extra" to JSONObject().put("sekey", key(share)).toString()))

    /** 下载管理器取直链时带的请求头。 */
    fun downloadHeaders(cookie: String): Map<String, String> = mapOf("Cookie" to cookie, "User-Agent" to DOWNLOAD_UA)

    /**
     * Fails for any share not opened through openShare on this instance, for example after the app
     * restarts.
     */
    private fun key(share: BaiduShareList) = shareKeys[share.shareId] ?: throw BaiduApiException("请先打开分享链接")

    /**
     * addQueryParameter percent-encodes each value, so a dir like "/文档" is sent encoded. The query
     * already in base is kept.
     */
    private fun url(base: String, vararg params: Pair<String, String>): String =
        base.toHttpUrl().newBuilder().apply { params.forEach { (k, v) -> addQueryParameter(k, v) } }.build().toString()

    /**
     * The operation goes in the query and the file list goes in as a JSON string in the "filelist"
     * form field. Any non-zero errno in the reply throws.
     */
    private suspend fun fileManager(cookie: String, opera: String, fileList: JSONArray) {
        post(url("$PAN/api/filemanager?async=0&$COMMON", "opera" to opera), cookie, "filelist" to fileList.toString())
    }

    private suspend fun get(url: String, cookie: String?) = checked(call(url, cookie, null))

    /**
     * Each pair becomes a URL-encoded form field, and the request is sent as a POST because a body
     * is present.
     */
    private suspend fun post(url: String, cookie: String?, vararg form: Pair<String, String>) =
        checked(call(url, cookie, FormBody.Builder().apply { form.forEach { (k, v) -> add(k, v) } }.build()))

    /**
     * A missing errno defaults to -1 and so counts as an error. An errmsg that is blank falls back
     * to a message with the errno number.
     */
    private fun checked(json: JSONObject): JSONObject = when (val errno = json.optInt("errno", -1)) {
        0 -> json
        AUTH_ERRNO -> throw BaiduApiException("登录已失效，请重新登录百度网盘")
        else -> throw BaiduApiException(json.optString("errmsg").ifBlank { "百度网盘错误（errno $errno）" })
    }

    /**
     * The blocking OkHttp call runs on the IO dispatcher. The Cookie header is added only when a
     * cookie is given, so openShare's verify step goes out without one.
     */
    private suspend fun call(url: String, cookie: String?, body: FormBody?): JSONObject = withContext(Dispatchers.IO) {
        val request = Request.Builder().url(url).header("User-Agent", USER_AGENT).header("Referer", "$PAN/")
            .apply { if (cookie != null) header("Cookie", cookie) }
            .apply { if (body != null) post(body) }.build()
        val (code, text) = try {
            // The HTTP status is not checked here. Any body that parses as JSON is returned, and
            // use closes the response after the body is read.
            HttpClients.client.newCall(request).execute().use { it.code to it.body!!.string() }
        } catch (e: IOException) {
            throw BaiduApiException("网络错误：${e.message}")
        }
        // A body that is not JSON, such as an HTML error page, becomes an exception carrying the
        // HTTP status code.
        runCatching { JSONObject(text) }.getOrNull() ?: throw BaiduApiException("百度网盘请求失败（HTTP $code）")
    }

    /**
     * Pages are numbered from 1. Fetching stops at the first page that returns fewer than
     * PAGE_SIZE entries. With 250 files that means pages of 100, 100 and 50. With exactly 200
     * files a third request returns 0 entries and ends the loop.
     */
    private suspend fun pages(fetch: suspend (Int) -> JSONObject): List<ShareFile> {
        val all = mutableListOf<ShareFile>()
        var page = 1
        do {
            val files = files(fetch(page++))
            all += files
        } while (files.size == PAGE_SIZE)
        return all
    }

    /**
     * A reply without "list" gives an empty result. isdir == 1 marks a folder, and a missing size
     * reads as 0.
     */
    private fun files(json: JSONObject): List<ShareFile> {
        val list = json.optJSONArray("list") ?: JSONArray()
        return (0 until list.length()).map { list.getJSONObject(it) }
            .map { ShareFile(it.getString("fs_id"), it.getString("server_filename"), it.optInt("isdir") == 1, it.optLong("size")) }
    }

    /**
     * Entries whose isdir is missing read as 0 and are kept. Each kept entry must have a dlink, or
     * getString throws.
     */
    private fun links(json: JSONObject): List<BaiduLink> {
        val list = json.optJSONArray("list") ?: JSONArray()
        return (0 until list.length()).map { list.getJSONObject(it) }
            .filter { it.optInt("isdir") == 0 }.map { BaiduLink(it.getString("server_filename"), it.getString("dlink")) }
    }

    companion object {
        const val PAN = "https://pan.baidu.com"
        const val LOGIN_URL = "https://pan.baidu.com/"
        const val USER_AGENT = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36"
        /** 百度的下载直链只认这个 User-Agent。 */
        const val DOWNLOAD_UA = "pan.baidu.com"
        private const val COMMON = "app_id=250528&channel=chunlei&clienttype=0&web=1"
        /**
         * Used both as the "num" sent per page and as pages()' stop test, so the two must match.
         */
        private const val PAGE_SIZE = 100
        /** 未登录 / Cookie 失效。 */
        private const val AUTH_ERRNO = -6
        private const val PWD_CHARS = "abcdefghijkmnpqrstuvwxyz23456789"
    }
}
