/*
 * Opens a 123 share link into a session of share key and passcode, and lists its top level with
 * directory id "0". Folders are browsed by id. Download links need the current token from
 * tokenProvider; folders are then flattened recursively and each file gets its own link request.
 */
package com.ixsanex.app.data.repository

import com.ixsanex.app.data.network.Pan123Api
import com.ixsanex.app.data.network.Pan123Link
import com.ixsanex.app.data.network.model.ShareFile
import java.io.IOException

/** 打开的一个123云盘分享：分享码与提取码。 */
data class Pan123ShareSession(val shareKey: String, val passcode: String)

/**
 * 解析123云盘分享链接：链接 + 提取码 → 文件列表、分享内的文件夹、下载直链。
 * 取直链须登录，Token 每次经 [tokenProvider] 取当前账号的。
 */
class Pan123ResolveRepository(
    private val api: Pan123Api,
    private val tokenProvider: suspend () -> String?,
) {
    /**
     * [url] 形如 `https://www.123pan.com/s/<分享码>`，可带 `?pwd=提取码`（[passcode] 为空时用它）。
     * 返回分享会话与分享顶层的文件。
     */
    suspend fun resolve(url: String, passcode: String): Pair<Pan123ShareSession, List<ShareFile>> {
        val key = Regex("/s/([A-Za-z0-9_-]+)").find(url)?.groupValues?.get(1) ?: throw IOException("不是123云盘分享链接")
        // A typed passcode wins. The pwd query value is read only when the typed one is blank, and
        // without it the code is empty.
        val code = passcode.trim().ifEmpty { Regex("[?&]pwd=([^&#]+)").find(url)?.groupValues?.get(1).orEmpty() }
        val session = Pan123ShareSession(key, code)
        return session to listFolder(session, "0")
    }

    /** 下载管理器取这些直链时带的请求头。 */
    fun downloadHeaders(): Map<String, String> = api.downloadHeaders()

    suspend fun listFolder(session: Pan123ShareSession, dirId: String): List<ShareFile> =
        api.listShare(session.shareKey, session.passcode, dirId)

    /** [files] 的下载直链，文件夹展开为其中全部文件。 */
    suspend fun getDownloadLinks(session: Pan123ShareSession, files: List<ShareFile>): List<Pan123Link> {
        // The token is fetched before any listing, so without a logged-in account this fails
        // before any share request is made.
        val token = tokenProvider() ?: throw IOException("请先登录123云盘")
        val all = mutableListOf<ShareFile>()
        suspend fun collect(file: ShareFile) {
            if (file.isdir) listFolder(session, file.fid).forEach { collect(it) } else all += file
        }
        files.forEach { collect(it) }
        // Makes one sequential request per file, passing the whole ShareFile rather than only its
        // fid. For example, 30 files mean 30 calls, and the first exception ends the map and
        // discards the rest.
        return all.map { api.getShareDownloadLink(token, session.shareKey, session.passcode, it) }
    }
}
