/*
 * Opens a 139 share link into a session of link id and trimmed passcode, then lists the top level
 * under the API's share-root id. Folders are browsed by folder id, and the session is passed on
 * every call. Download links come from flattening folders recursively and requesting links in
 * batches.
 */
package com.ixsanex.app.data.repository

import com.ixsanex.app.data.network.C139Api
import com.ixsanex.app.data.network.C139Link
import com.ixsanex.app.data.network.model.ShareFile
import java.io.IOException

/** 打开的一个移动云盘外链：linkID 与提取码（每次请求都带上）。 */
data class C139ShareSession(val linkId: String, val passcode: String)

/** 解析移动云盘分享链接：链接 + 提取码 → 文件列表、分享内的文件夹、下载直链。 */
class C139ResolveRepository(private val api: C139Api) {

    /**
     * [url] 形如 `https://yun.139.com/shareweb/#/w/i/<linkID>` 或 `https://caiyun.139.com/m/i?<linkID>`。
     * 返回分享会话与分享顶层的文件。
     */
    suspend fun resolve(url: String, passcode: String): Pair<C139ShareSession, List<ShareFile>> {
        // The link id may follow either "/i/" or "/i?", so both link forms in the doc comment
        // match. The id is letters and digits only, ending at any other character.
        val linkId = Regex("/i[/?]([A-Za-z0-9]+)").find(url)?.groupValues?.get(1) ?: throw IOException("不是移动云盘分享链接")
        // The passcode is only trimmed. No pwd query value is read from the url here.
        val session = C139ShareSession(linkId, passcode.trim())
        return session to listFolder(session, C139Api.SHARE_ROOT)
    }

    /** 下载管理器取这些直链时带的请求头。 */
    fun downloadHeaders(): Map<String, String> = api.downloadHeaders()

    suspend fun listFolder(session: C139ShareSession, dirId: String): List<ShareFile> =
        api.listShare(session.linkId, session.passcode, dirId)

    /** [files] 的下载直链，文件夹展开为其中全部文件（须登录，[cookie] 即账号 Cookie）。 */
    suspend fun getDownloadLinks(session: C139ShareSession, cookie: String, files: List<ShareFile>): List<C139Link> {
        val all = mutableListOf<ShareFile>()
        suspend fun collect(file: ShareFile) {
            // A folder's fid is used as the directory id to list, and its children are walked in
            // turn. Only non-folder entries end up in all.
            if (file.isdir) listFolder(session, file.fid).forEach { collect(it) } else all += file
        }
        files.forEach { collect(it) }
        // At most 50 ids go in each request. For example, 120 files make three requests of 50, 50
        // and 20.
        return all.chunked(50).flatMap { chunk -> api.getShareDownloadLinks(cookie, session.linkId, session.passcode, chunk.map { it.fid }) }
    }
}
