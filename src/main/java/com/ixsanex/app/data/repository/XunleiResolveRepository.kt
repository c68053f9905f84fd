/*
 * Resolves Xunlei shares for a logged-in user. Credentials are read again from the providers on
 * each call and wrapped in an Auth. Every API call goes through authed: on an AuthException it
 * asks refreshProvider for new tokens and repeats the call once. resolve turns the link and
 * passcode into a pass_code_token kept in the session, which listing and link requests reuse.
 * Folders are flattened recursively, and each file's link is requested separately.
 */
package com.ixsanex.app.data.repository

import com.ixsanex.app.data.network.XunleiApi
import com.ixsanex.app.data.network.XunleiLink
import com.ixsanex.app.data.network.model.ShareFile
import java.io.IOException

/** 打开的一个迅雷分享：分享 id 与换得的 pass_code_token。 */
data class XunleiShareSession(val shareId: String, val passCodeToken: String)

/**
 * 解析迅雷分享链接（须登录）：链接 + 提取码 → 文件列表、分享内的文件夹、下载直链。
 * 凭据每次经各 provider 取当前账号的；登录失效时经 [refreshProvider] 换新 Token 后重试一次。
 */
class XunleiResolveRepository(
    private val api: XunleiApi,
    private val accessTokenProvider: suspend () -> String?,
    private val deviceIdProvider: suspend () -> String?,
    private val captchaTokenProvider: suspend () -> String?,
    private val refreshProvider: suspend () -> Pair<String, String>?,
) {
    /**
     * A missing or blank access token throws IOException before any request. Device id and captcha
     * token default to empty strings.
     */
    private suspend fun auth() = XunleiApi.Auth(
        accessTokenProvider()?.takeIf { it.isNotBlank() } ?: throw IOException("请先登录迅雷云盘"),
        deviceIdProvider().orEmpty(), captchaTokenProvider().orEmpty(),
    )

    /**
     * auth() runs again for the retry, so the retry uses whatever the providers return after the
     * refresh. If refreshProvider returns null, or the second attempt fails, the exception reaches
     * the caller. Other exception types are never retried.
     */
    private suspend fun <T> authed(block: suspend (XunleiApi.Auth) -> T): T = try {
        block(auth())
    } catch (e: XunleiApi.AuthException) {
        // The returned pair itself is not used here. A non-null result only signals that a retry
        // is worth making.
        refreshProvider() ?: throw e
        block(auth())
    }

    /**
     * [url] 形如 `https://pan.xunlei.com/s/<share_id>`，可带 `?pwd=提取码`（[passcode] 为空时用它）。
     * 返回分享会话与分享顶层的文件。
     */
    suspend fun resolve(url: String, passcode: String): Pair<XunleiShareSession, List<ShareFile>> {
        val shareId = Regex("/s/([A-Za-z0-9_-]+)").find(url)?.groupValues?.get(1) ?: throw IOException("不是迅雷分享链接")
        val code = passcode.trim().ifEmpty { Regex("[?&]pwd=([^&#]+)").find(url)?.groupValues?.get(1).orEmpty() }
        // The share call returns the pass_code_token and the top-level files together, both under
        // the single-retry rule.
        val (token, files) = authed { api.getShare(it, shareId, code) }
        return XunleiShareSession(shareId, token) to files
    }

    suspend fun listFolder(session: XunleiShareSession, dirId: String): List<ShareFile> =
        authed { api.listShare(it, session.shareId, session.passCodeToken, dirId) }

    /** [files] 的下载直链，文件夹展开为其中全部文件。 */
    suspend fun getDownloadLinks(session: XunleiShareSession, files: List<ShareFile>): List<XunleiLink> {
        val all = mutableListOf<ShareFile>()
        suspend fun collect(file: ShareFile) {
            if (file.isdir) listFolder(session, file.fid).forEach { collect(it) } else all += file
        }
        files.forEach { collect(it) }
        // Each file gets its own authed call, so each may refresh and retry once on its own. For
        // example, 20 files mean at least 20 calls.
        return all.map { file -> authed { api.getShareDownloadLink(it, session.shareId, session.passCodeToken, file.fid) } }
    }
}
