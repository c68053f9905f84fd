/*
 * Turns a Baidu share link and passcode into a share opened by the API. Folders inside the share
 * are listed by joining a list of folder names into a slash path. For download links, the chosen
 * folders are walked recursively into a flat file list, and links are then requested in batches.
 */
package com.ixsanex.app.data.repository

import com.ixsanex.app.data.network.BaiduApi
import com.ixsanex.app.data.network.BaiduApiException
import com.ixsanex.app.data.network.BaiduLink
import com.ixsanex.app.data.network.BaiduShareList
import com.ixsanex.app.data.network.model.ShareFile

/**
 * 解析百度网盘分享链接：链接 + 提取码 → 分享顶层、分享内的文件夹、下载直链。
 * 分享内的目录以 pathNames 表示：从分享顶层起逐层打开的文件夹名，顶层为空表。
 */
class BaiduResolveRepository(private val api: BaiduApi) {

    /** [url] 形如 `https://pan.baidu.com/s/1<surl>`（或 `/share/init?surl=<surl>`），可带 `?pwd=提取码`（[passcode] 为空时用它）。 */
    suspend fun resolve(url: String, passcode: String): BaiduShareList {
        // The /s/1 form is tried first and the surl query form second. In the first form the
        // leading 1 sits outside the group, so /s/1abc yields "abc". If neither form matches,
        // BaiduApiException is thrown.
        val surl = Regex("/s/1([\\w-]+)").find(url)?.groupValues?.get(1)
            ?: Regex("[?&]surl=([\\w-]+)").find(url)?.groupValues?.get(1) ?: throw BaiduApiException("不是百度网盘分享链接")
        // A passcode typed by the user wins. Only a blank one falls back to the pwd query value,
        // and a link without pwd gives an empty code.
        val code = passcode.trim().ifEmpty { Regex("[?&]pwd=([^&#]+)").find(url)?.groupValues?.get(1).orEmpty() }
        return api.openShare(surl, code)
    }

    /** 下载管理器取这些直链时带的请求头。 */
    fun downloadHeaders(cookie: String): Map<String, String> = api.downloadHeaders(cookie)

    suspend fun listFolder(share: BaiduShareList, pathNames: List<String>): List<ShareFile> =
        api.listShare(share, dirOf(pathNames))

    /** [files]（位于 [pathNames]）的下载直链，文件夹展开为其中全部文件（须登录，[cookie] 即账号 Cookie）。 */
    suspend fun getDownloadLinks(share: BaiduShareList, cookie: String, pathNames: List<String>, files: List<ShareFile>): List<BaiduLink> {
        val all = mutableListOf<ShareFile>()
        // Each folder costs one listFolder call, and recursion goes as deep as the folders nest.
        // The names parameter is the path of the folder that holds the file, so a child's path is
        // names plus the folder's own name.
        suspend fun collect(names: List<String>, file: ShareFile) {
            if (!file.isdir) { all += file; return }
            val inside = names + file.fname
            listFolder(share, inside).forEach { collect(inside, it) }
        }
        files.forEach { collect(pathNames, it) }
        // Links are requested for at most 100 file ids per call. For example, 250 files make three
        // calls of 100, 100 and 50, and the results keep file order.
        return all.chunked(100).flatMap { chunk -> api.getShareDownloadLinks(cookie, share, chunk.map { it.fid }) }
    }

    /**
     * The share top level (an empty list) becomes "/", and ["a","b"] becomes "/a/b".
     */
    private fun dirOf(pathNames: List<String>) = "/" + pathNames.joinToString("/")
}
