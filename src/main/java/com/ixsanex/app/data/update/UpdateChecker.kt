/*
 * Fetches the latest release record on the IO dispatcher and keeps only its .apk assets. Callers
 * also get helpers to compare a release tag with the installed version name and to prefix download
 * urls with the shared mirror. Any failure while fetching yields null, and an installed version
 * that cannot be read becomes an empty string.
 */
package com.ixsanex.app.data.update

import android.content.Context
import com.ixsanex.app.data.network.HttpClients
import com.ixsanex.app.ui.components.RemoteImageLoader
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONObject

/**
 * 启动时的新版本检查：读取应用发布页（GitHub 形式的 release 列表）的最新 release。
 */
object UpdateChecker {
    private const val LATEST_RELEASE_URL = "https://api.github.com/repos/ixsanex/Ixsanex/releases/latest"

    /** release 里的一个安装包。 */
    data class Asset(val name: String, val size: Long, val downloadUrl: String)

    /** [body] 是 Markdown 更新说明；[assets] 只含 .apk 资产；[htmlUrl] 是发布页地址。 */
    data class Release(
        val tagName: String,
        val body: String,
        val assets: List<Asset>,
        val htmlUrl: String,
    )

    /** 拉取最新 release；网络错误、非 2xx 或解析失败时返回 null。 */
    suspend fun fetchLatestRelease(): Release? = withContext(Dispatchers.IO) {
        /**
         * runCatching covers building the request, the call, reading the body and parsing. An
         * IOException, a missing body or a missing tag_name all end as null.
         */
        runCatching {
            val request = Request.Builder()
                .url(LATEST_RELEASE_URL)
                .header("Accept", "application/vnd.github+json")
                .build()
            // use closes the response on every path. A non-2xx status yields null before the body
            // is read.
            HttpClients.client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) null else parseRelease(JSONObject(response.body!!.string()))
            }
        }.getOrNull()
    }

    private fun parseRelease(json: JSONObject): Release {
        val assets = json.optJSONArray("assets")
        // A missing assets array gives zero iterations, so the !! is reached only when the array
        // exists.
        val apks = (0 until (assets?.length() ?: 0)).map { assets!!.getJSONObject(it) }
            .filter { it.optString("name").endsWith(".apk", ignoreCase = true) }
            .map { Asset(it.getString("name"), it.optLong("size"), it.getString("browser_download_url")) }
        // tag_name is required: getString throws, which turns the whole fetch into null. body and
        // html_url fall back to empty strings.
        return Release(json.getString("tag_name"), json.optString("body"), apks, json.optString("html_url"))
    }

    /** 已安装的版本名；取不到时为空串（任何 release 都算更新）。 */
    fun currentVersion(context: Context): String = runCatching {
        // A null versionName is turned into "" by the elvis, the same as a failed lookup.
        context.packageManager.getPackageInfo(context.packageName, 0).versionName
    }.getOrNull() ?: ""

    /**
     * 比较两个版本号，a 更新时为正。开头的 v 不计；数字段逐段按数值比较，缺的段当 0；
     * 数字部分相同时，带后缀（如 -beta）的预发布版低于正式版，两个后缀按字符串比较。
     */
    fun compareVersions(a: String, b: String): Int {
        val (numsA, suffixA) = splitVersion(a)
        val (numsB, suffixB) = splitVersion(b)
        // Missing segments count as 0, so "1.2" equals "1.2.0". Segments compare as numbers, so
        // "1.10" beats "1.9" because 10 > 9.
        for (i in 0 until maxOf(numsA.size, numsB.size)) {
            val c = numsA.getOrElse(i) { 0L }.compareTo(numsB.getOrElse(i) { 0L })
            if (c != 0) return c
        }
        // With equal numbers, "1.0" beats "1.0-beta" because no suffix ranks above any suffix. Two
        // suffixes compare as strings, so "beta" is above "alpha".
        return when {
            suffixA == suffixB -> 0
            suffixA.isEmpty() -> 1
            suffixB.isEmpty() -> -1
            else -> suffixA.compareTo(suffixB)
        }
    }

    private fun splitVersion(version: String): Pair<List<Long>, String> {
        // The first run of dotted digits is the core, so "v1.2.3-beta" gives core "1.2.3". A
        // string with no digits keeps all of itself, trimmed, as the suffix, with an empty number
        // list.
        val core = Regex("\\d+(\\.\\d+)*").find(version) ?: return emptyList<Long>() to version.trim()
        // A segment too long for Long becomes Long.MAX_VALUE instead of failing, so it ranks above
        // any parseable number.
        val nums = core.value.split('.').map { it.toLongOrNull() ?: Long.MAX_VALUE }
        // The suffix is whatever follows the core, trimmed and with leading '-', '.' or '+'
        // removed, so "1.2.3-beta" yields "beta". Text before the core, such as "v", is never
        // included.
        return nums to version.substring(core.range.last + 1).trim().trimStart('-', '.', '+')
    }

    /** 下载地址套上共用的镜像前缀（[RemoteImageLoader.mirrorPrefix]）；未设置时原样返回。 */
    fun mirrorUrl(url: String): String =
        RemoteImageLoader.mirrorPrefix?.let { it + url } ?: url
}
