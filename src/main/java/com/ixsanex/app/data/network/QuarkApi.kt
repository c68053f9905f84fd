/*
 * Talks to the clouddrive JSON API with a browser cookie as login; constructor parameters set
 * host, account URL, shared query string, User-Agent, Referer and error label, so a subclass can
 * reuse the code for another service. Each request goes through request, which sets headers and
 * the optional Cookie, then call, which runs on the IO dispatcher, maps HTTP 401 to
 * QuarkAuthException and any non-zero code to IOException, and hands JSON and response to a
 * reader. Listings go through pages and download replies through links. Share access needs
 * getShareToken first; its stoken feeds listShare, saveShare and getShareDownloadLinks.
 */
package com.ixsanex.app.data.network

import com.ixsanex.app.data.network.model.ShareFile
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject

/** 夸克网盘的一个下载直链：取时须带 [QuarkApi.downloadHeaders]。 */
data class QuarkLink(val fid: String, val name: String, val url: String)

/**
 * 夸克网盘接口（Cookie 登录）：账号、目录列表、新建 / 重命名 / 删除 / 移动、分享、
 * 分享页（pwd_id + 提取码 → stoken → 列表 / 转存 / 下载）与直链。
 * 失败（网络、未登录、业务错误）抛 [IOException]，消息取服务端的 message。
 * 同一套 clouddrive 接口也服务 UC 网盘（[UCApi]），只是主机、参数、UA 与名称不同。
 */
open class QuarkApi(
    private val api: String = API,
    private val accountUrl: String = "$PAN/account/info?fr=pc&platform=pc",
    private val common: String = COMMON,
    private val userAgent: String = USER_AGENT,
    private val referer: String = REFERER,
    private val label: String = "夸克网盘",
) {

    /** 账号昵称，以及合入服务端续期 Cookie 后的 Cookie。 */
    data class AccountInfo(val nickname: String, val cookie: String)

    /** Cookie 无效时返回 null。 */
    suspend fun getAccountInfo(cookie: String): AccountInfo? {
        /**
         * The account URL comes from the constructor, unlike the other endpoints, which are built
         * from api.
         */
        val request = request(accountUrl, cookie).build()
        return try {
            // Uses call directly, not get, because the reader needs the Set-Cookie headers as well
            // as the JSON while the response is still open.
            call(request) { json, response ->
                AccountInfo(json.optJSONObject("data")?.optString("nickname").orEmpty(), mergeCookie(cookie, response.headers("Set-Cookie")))
            }
        } catch (e: QuarkAuthException) {
            // Only an HTTP 401 is treated as an invalid cookie; every other failure still throws.
            null
        }
    }

    /** 已用与总容量（字节）。 */
    suspend fun getQuota(cookie: String): Pair<Long, Long> {
        // Missing capacity fields read as 0.
        val data = get("$api/member?$common", cookie).getJSONObject("data")
        return data.optLong("use_capacity") to data.optLong("total_capacity")
    }

    /** [pdirFid] 下的全部文件（逐页取完）。 */
    suspend fun listFiles(cookie: String, pdirFid: String): List<ShareFile> =
        pages { page -> get("$api/file/sort?$common&pdir_fid=$pdirFid&_page=$page&_size=$PAGE_SIZE&_sort=file_type:asc,file_name:asc", cookie) }

    /** 新建文件夹，返回其 fid。 */
    suspend fun createFolder(cookie: String, pdirFid: String, name: String): String =
        post("$api/file?$common", cookie, JSONObject().put("pdir_fid", pdirFid).put("file_name", name).put("dir_path", "").put("dir_init_lock", false))
            .getJSONObject("data").getString("fid")

    /**
     * The reply is only checked for code 0; nothing is read from it.
     */
    suspend fun rename(cookie: String, fid: String, name: String) {
        post("$api/file/rename?$common", cookie, JSONObject().put("fid", fid).put("file_name", name))
    }

    suspend fun delete(cookie: String, fids: List<String>) {
        // action_type 2 with an empty exclude_fids list is sent for deletion; move below uses
        // action_type 1 with the same list shape.
        post("$api/file/delete?$common", cookie, JSONObject().put("action_type", 2).put("filelist", JSONArray(fids)).put("exclude_fids", JSONArray()))
    }

    suspend fun move(cookie: String, fids: List<String>, toPdirFid: String) {
        post("$api/file/move?$common", cookie,
            JSONObject().put("action_type", 1).put("to_pdir_fid", toPdirFid).put("filelist", JSONArray(fids)).put("exclude_fids", JSONArray()))
    }

    /**
     * 创建分享。[urlType] 1 公开、2 带提取码（[passcode] 为空时由服务端生成）；[expiredDays] 0 为永久。
     * 返回分享链接与提取码。
     */
    suspend fun createShare(cookie: String, fids: List<String>, title: String, urlType: Int, passcode: String, expiredDays: Int): Pair<String, String> {
        // expired_days is passed through unchanged, so 0 is sent as is for a permanent share.
        val data = post("$api/share?$common", cookie, JSONObject().put("fid_list", JSONArray(fids)).put("title", title)
            .put("url_type", urlType).put("passcode", passcode).put("expired_days", expiredDays)).getJSONObject("data")
        // The passcode is read from the reply, not the argument, so a server-generated code is
        // returned; it is empty when the reply has none.
        return data.getString("share_url") to data.optString("passcode")
    }

    /** 文件的下载直链（文件夹被跳过）。 */
    suspend fun getDownloadLinks(cookie: String, fids: List<String>): List<QuarkLink> =
        links(post("$api/file/download?$common", cookie, JSONObject().put("fids", JSONArray(fids))))

    /** 分享页：用 pwd_id 与提取码换 stoken。 */
    suspend fun getShareToken(pwdId: String, passcode: String): String =
        post("$api/share/sharepage/token?$common", null, JSONObject().put("pwd_id", pwdId).put("passcode", passcode))
            .getJSONObject("data").getString("stoken")

    /** 分享中 [pdirFid] 下的文件；"0" 为分享的顶层。 */
    suspend fun listShare(pwdId: String, stoken: String, pdirFid: String): List<ShareFile> {
        // pwd_id, stoken and pdir_fid go through addQueryParameter so they are percent-encoded;
        // page and size are then appended to the text with &.
        val url = "$api/share/sharepage/detail?$common".toHttpUrl().newBuilder()
            .addQueryParameter("pwd_id", pwdId).addQueryParameter("stoken", stoken).addQueryParameter("pdir_fid", pdirFid).build()
        // Sent without a cookie, so listing a share needs only the stoken.
        return pages { page -> get("$url&_page=$page&_size=$PAGE_SIZE", null) }
    }

    /** 把分享中的 [fids] 转存到自己网盘的 [toPdirFid]。 */
    suspend fun saveShare(cookie: String, pwdId: String, stoken: String, fids: List<String>, toPdirFid: String) {
        // Needs both the login cookie and the stoken from getShareToken.
        post("$api/share/sharepage/save?$common", cookie, JSONObject().put("pwd_id", pwdId).put("stoken", stoken)
            .put("fid_list", JSONArray(fids)).put("to_pdir_fid", toPdirFid))
    }

    /** 分享中文件的下载直链（须登录）。 */
    suspend fun getShareDownloadLinks(cookie: String, pwdId: String, stoken: String, fids: List<String>): List<QuarkLink> =
        links(post("$api/share/sharepage/download?$common", cookie, JSONObject().put("pwd_id", pwdId).put("stoken", stoken).put("fids", JSONArray(fids))))

    /** 下载管理器取直链时带的请求头。 */
    fun downloadHeaders(cookie: String): Map<String, String> =
        mapOf("Cookie" to cookie, "User-Agent" to userAgent, "Referer" to referer)

    /**
     * Private, so only call throws it and only getAccountInfo catches it; everywhere else it
     * passes as an IOException.
     */
    private class QuarkAuthException(message: String) : IOException(message)

    /**
     * The Cookie header is left out when cookie is null, which getShareToken and listShare rely
     * on.
     */
    private fun request(url: String, cookie: String?) = Request.Builder().url(url)
        .header("User-Agent", userAgent).header("Referer", referer)
        .apply { if (cookie != null) header("Cookie", cookie) }

    /**
     * get and post use a reader that ignores the response and returns the JSON unchanged.
     */
    private suspend fun get(url: String, cookie: String?): JSONObject = call(request(url, cookie).build()) { json, _ -> json }

    private suspend fun post(url: String, cookie: String?, body: JSONObject): JSONObject =
        call(request(url, cookie).post(body.toString().toRequestBody(JSON)).build()) { json, _ -> json }

    /**
     * Generic over the reader's result so a caller can combine JSON and headers before use closes
     * the response.
     */
    private suspend fun <T> call(request: Request, read: (JSONObject, Response) -> T): T = withContext(Dispatchers.IO) {
        // A null body or text that is not a JSON object becomes an IOException naming label and
        // the status.
        HttpClients.client.newCall(request).execute().use { response ->
            val json = runCatching { JSONObject(response.body!!.string()) }.getOrNull()
                ?: throw IOException("${label}请求失败（HTTP ${response.code}）")
            val message = json.optString("message").ifBlank { "HTTP ${response.code}" }
            when {
                // Only the HTTP status 401 signals login expiry; a JSON code of 401 under another
                // status becomes a plain IOException in the next branch.
                response.code == 401 -> throw QuarkAuthException("登录已失效：$message")
                // A missing code reads as -1, so only an explicit 0 reaches the reader.
                json.optInt("code", -1) != 0 -> throw IOException(message)
                else -> read(json, response)
            }
        }
    }

    private suspend fun pages(fetch: suspend (Int) -> JSONObject): List<ShareFile> {
        val files = mutableListOf<ShareFile>()
        var page = 1
        do {
            val json = fetch(page++)
            // A reply without a list counts as an empty page, which ends the loop.
            val list = json.getJSONObject("data").optJSONArray("list") ?: JSONArray()
            for (i in 0 until list.length()) {
                val o = list.getJSONObject(i)
                // dir true marks a folder; a missing size reads 0.
                files += ShareFile(o.getString("fid"), o.getString("file_name"), o.optBoolean("dir"), o.optLong("size"))
            }
            // The loop continues while pages are non-empty and fewer files than metadata._total
            // are held: with a total of 250 and pages of 100, three requests give 100, 200 and 250
            // files and then it stops; a missing total reads 0 and ends after the first page.
            val total = json.optJSONObject("metadata")?.optInt("_total") ?: 0
        } while (list.length() > 0 && files.size < total)
        return files
    }

    /**
     * A missing data array yields an empty list; each entry must have fid, file_name and
     * download_url, or getString throws.
     */
    private fun links(json: JSONObject): List<QuarkLink> {
        val data = json.optJSONArray("data") ?: JSONArray()
        return (0 until data.length()).map { data.getJSONObject(it) }
            .map { QuarkLink(it.getString("fid"), it.getString("file_name"), it.getString("download_url")) }
    }

    companion object {
        const val API = "https://drive-pc.quark.cn/1/clouddrive"
        const val PAN = "https://pan.quark.cn"
        const val LOGIN_URL = "https://pan.quark.cn/"
        const val REFERER = "https://pan.quark.cn/"
        /**
         * Sent on every request and returned by downloadHeaders.
         */
        const val USER_AGENT = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) quark-cloud-drive/2.5.20 Chrome/100.0.4896.160 Electron/18.3.5.4-b478491100 Safari/537.36 Channel/pckk_other_ch"
        /**
         * Query string placed after ? on every clouddrive endpoint; a subclass passes its own.
         */
        private const val COMMON = "pr=ucpro&fr=pc"
        private const val PAGE_SIZE = 100
        private val JSON = "application/json; charset=utf-8".toMediaType()

        /** 把 Set-Cookie 中的新值合入 [cookie]（同名替换，新名追加）。 */
        fun mergeCookie(cookie: String, setCookies: List<String>): String {
            // Keys are the text before '=', and LinkedHashMap keeps first-seen order while a later
            // entry replaces the value: "a=1; b=2" with Set-Cookie "b=3; Path=/" and "c=4;
            // HttpOnly" gives "a=1; b=3; c=4", since attributes after the first ';' are dropped.
            val pairs = LinkedHashMap<String, String>()
            (cookie.split(';') + setCookies.map { it.substringBefore(';') }).map { it.trim() }.filter { it.isNotEmpty() }
                .forEach { pairs[it.substringBefore('=')] = it }
            return pairs.values.joinToString("; ")
        }
    }
}
