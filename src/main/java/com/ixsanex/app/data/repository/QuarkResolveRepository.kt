/*
 * Opens a Quark-style share. It extracts the share id from the link, exchanges it and the passcode
 * for an stoken, and lists the top level with fid "0". Every later listing, link request and
 * save-to-drive call reuses that session, so the stoken from resolve must be kept. Folders are
 * flattened recursively before links are requested in batches. The UC subclass differs only in its
 * error text.
 */
package com.ixsanex.app.data.repository

import com.ixsanex.app.data.network.QuarkApi
import com.ixsanex.app.data.network.QuarkLink
import com.ixsanex.app.data.network.model.ShareFile
import java.io.IOException

/** 打开的一个夸克分享：分享 id 与换得的 stoken。 */
data class QuarkShareSession(val pwdId: String, val stoken: String)

/**
 * 解析夸克分享链接：链接 + 提取码 → 文件列表、分享内的文件夹、下载直链、转存。
 * UC 网盘的分享页与之同一套（[UCResolveRepository]），[notALink] 是链接认不出时的提示。
 */
open class QuarkResolveRepository(private val api: QuarkApi, private val notALink: String = "不是夸克分享链接") {

    /**
     * [url] 形如 `https://pan.quark.cn/s/<pwd_id>`，可带 `?pwd=提取码`（[passcode] 为空时用它）。
     * 返回分享会话与分享顶层的文件。
     */
    suspend fun resolve(url: String, passcode: String): Pair<QuarkShareSession, List<ShareFile>> {
        // Only letters and digits after "/s/" count, so the id ends at the first other character,
        // such as "?" or "#".
        val pwdId = Regex("/s/([A-Za-z0-9]+)").find(url)?.groupValues?.get(1) ?: throw IOException(notALink)
        val code = passcode.trim().ifEmpty { Regex("[?&]pwd=([^&#]+)").find(url)?.groupValues?.get(1).orEmpty() }
        // The stoken is fetched before listing. If getShareToken throws, no session is returned.
        val session = QuarkShareSession(pwdId, api.getShareToken(pwdId, code))
        return session to listFolder(session, "0")
    }

    /** 下载管理器取这些直链时带的请求头。 */
    fun downloadHeaders(cookie: String): Map<String, String> = api.downloadHeaders(cookie)

    suspend fun listFolder(session: QuarkShareSession, dirFid: String): List<ShareFile> =
        api.listShare(session.pwdId, session.stoken, dirFid)

    /** [files] 的下载直链，文件夹展开为其中全部文件（须登录，[cookie] 即账号 Cookie）。 */
    suspend fun getDownloadLinks(session: QuarkShareSession, cookie: String, files: List<ShareFile>): List<QuarkLink> {
        val all = mutableListOf<ShareFile>()
        suspend fun collect(file: ShareFile) {
            // Only non-folder entries are collected. Each folder adds one listing call, using its
            // fid as the parent.
            if (file.isdir) listFolder(session, file.fid).forEach { collect(it) } else all += file
        }
        files.forEach { collect(it) }
        // Each request carries at most 50 fids. For example, 75 files give one call of 50 and one
        // of 25, and the results are joined in file order.
        return all.chunked(50).flatMap { chunk -> api.getShareDownloadLinks(cookie, session.pwdId, session.stoken, chunk.map { it.fid }) }
    }

    /** 转存到自己网盘的 [toDirFid]。 */
    suspend fun saveToDrive(session: QuarkShareSession, cookie: String, fids: List<String>, toDirFid: String) =
        api.saveShare(cookie, session.pwdId, session.stoken, fids, toDirFid)
}
