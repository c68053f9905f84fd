/*
 * Opens share links from six drives, lets the user browse inside the share, and sends the chosen
 * files to the download manager. resolve detects the drive with ShareDrive.of, and open calls that
 * drive's resolve repository. open wraps the result in an OpenShare whose list and links lambdas
 * keep the session. Browsing edits the path stack, and showLevel loads the matching level. One job
 * field makes sure only the newest resolve or listing writes uiState. downloadSelected expands
 * folders recursively, groups the files by folder, fetches links for each group and enqueues each
 * link with a path-based save name. Saving to the user's own drive is possible only where save is
 * set.
 */
package com.ixsanex.app.ui.viewmodel

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.ixsanex.app.data.download.TurboDownloadManager
import com.ixsanex.app.data.network.BaiduApiException
import com.ixsanex.app.data.network.model.ShareFile
import com.ixsanex.app.data.repository.BaiduAccountRepository
import com.ixsanex.app.data.repository.BaiduResolveRepository
import com.ixsanex.app.data.repository.C139AccountRepository
import com.ixsanex.app.data.repository.C139ResolveRepository
import com.ixsanex.app.data.repository.Pan123AccountRepository
import com.ixsanex.app.data.repository.Pan123ResolveRepository
import com.ixsanex.app.data.repository.QuarkAccountRepository
import com.ixsanex.app.data.repository.QuarkResolveRepository
import com.ixsanex.app.data.repository.UCAccountRepository
import com.ixsanex.app.data.repository.UCResolveRepository
import com.ixsanex.app.data.repository.XunleiAccountRepository
import com.ixsanex.app.data.repository.XunleiResolveRepository
import java.io.IOException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/** 能解析分享链接的网盘，由链接的域名认出。 */
enum class ShareDrive(val label: String, private val host: Regex) {
    Quark("夸克网盘", Regex("pan\\.quark\\.cn/s/")),
    UC("UC 网盘", Regex("drive\\.uc\\.cn/s/")),
    Xunlei("迅雷云盘", Regex("pan\\.xunlei\\.com/s/")),
    /**
     * A Baidu link matches when the path is either s/1 or share/init?surl=.
     */
    Baidu("百度网盘", Regex("pan\\.baidu\\.com/(s/1|share/init\\?surl=)")),
    /**
     * A C139 link matches when 139.com is followed by any path and then /i/ or /i?.
     */
    C139("移动云盘", Regex("139\\.com/.*/i[/?]")),
    Pan123("123云盘", Regex("123pan\\.(com|cn)/s/"));

    companion object {
        /** [text] 中分享链接所属的网盘；认不出为 null。 */
        fun of(text: String): ShareDrive? = entries.firstOrNull { it.host.containsMatchIn(text) }
    }
}

/** 解析页的状态；[Detail.pathNames] 是分享内逐层打开的文件夹名，[Detail.files] 为当前层。 */
sealed interface ResolveUiState {
    data object Idle : ResolveUiState
    data object Loading : ResolveUiState
    data class Error(val message: String) : ResolveUiState
    data class Detail(
        val drive: ShareDrive,
        val pathNames: List<String>,
        val files: List<ShareFile>,
        val loading: Boolean = false,
    ) : ResolveUiState
}

/**
 * 解析分享链接：认出链接所属网盘，交给其 ResolveRepository 打开分享；在分享内浏览、多选，
 * 把选中的（文件夹展开，保留目录结构）连同该网盘要的请求头交给 [downloadManager]。夸克分享可转存到自己网盘。
 * 迅雷、123云盘的 Token 由 [xunleiResolveRepository]、[pan123ResolveRepository] 自己取。
 */
class ResolveViewModel(
    private val quarkRepository: QuarkAccountRepository,
    private val quarkResolveRepository: QuarkResolveRepository,
    private val ucRepository: UCAccountRepository,
    private val ucResolveRepository: UCResolveRepository,
    private val xunleiResolveRepository: XunleiResolveRepository,
    private val baiduRepository: BaiduAccountRepository,
    private val baiduResolveRepository: BaiduResolveRepository,
    private val c139Repository: C139AccountRepository,
    private val c139ResolveRepository: C139ResolveRepository,
    private val pan123ResolveRepository: Pan123ResolveRepository,
    private val downloadManager: TurboDownloadManager,
) : ViewModel() {

    /** 一个文件的下载直链与取它时带的请求头。 */
    private class Link(val file: ShareFile, val url: String, val headers: Map<String, String>)

    /**
     * 打开的一个分享：顶层文件，以及该网盘的列目录（[list] 的参数为从顶层起逐层的文件夹，非空）、
     * 取同一文件夹中 [links] 文件的直链、转存到自己网盘的目录。
     */
    private class OpenShare(
        val drive: ShareDrive,
        val files: List<ShareFile>,
        val list: suspend (path: List<ShareFile>) -> List<ShareFile>,
        val links: suspend (path: List<ShareFile>, files: List<ShareFile>) -> List<Link>,
        val save: (suspend (fids: List<String>, toDirFid: String) -> Unit)? = null,
    )

    /**
     * The state starts as Idle, which is the link input screen.
     */
    private val _uiState = MutableStateFlow<ResolveUiState>(ResolveUiState.Idle)
    val uiState: StateFlow<ResolveUiState> = _uiState.asStateFlow()

    /**
     * These are Compose state properties, so the UI recomposes when they change, and only this
     * class can set them.
     */
    var selected by mutableStateOf<Set<ShareFile>>(emptySet()); private set
    var isDownloading by mutableStateOf(false); private set
    var message by mutableStateOf<String?>(null); private set
    /** 有下载刚加入下载页，由 [consumeDownloadStarted] 复位。 */
    var downloadStarted by mutableStateOf(false); private set

    /** 转存面板所针对的文件；null 时面板关闭。 */
    var saveTarget by mutableStateOf<ShareFile?>(null); private set
    var isSaving by mutableStateOf(false); private set
    var saveMessage by mutableStateOf<String?>(null); private set

    /**
     * share, path and job are kept together. share is the opened share, or null while on the input
     * screen. path is the stack of folders opened from the share's top level. job is the single
     * running resolve or level load, which is cancelled whenever a new one starts.
     */
    private var share: OpenShare? = null
    private val path = mutableListOf<ShareFile>()
    private var job: Job? = null

    /** 当前分享能否转存到自己网盘。 */
    val canSave: Boolean get() = share?.save != null

    /**
     * The cookies are fetched only inside the links and save lambdas. Opening and browsing a share
     * therefore works without a login, and only downloading or saving throws the login
     * IOException.
     */
    private suspend fun quarkCookie() = quarkRepository.getFreshCookie() ?: throw IOException("请先登录夸克网盘")
    private suspend fun ucCookie() = ucRepository.getFreshCookie() ?: throw IOException("请先登录 UC 网盘")
    private suspend fun baiduCookie() = baiduRepository.getAccount()?.cookie ?: throw IOException("请先登录百度网盘")
    private suspend fun c139Cookie() = c139Repository.getAccount()?.cookie ?: throw IOException("请先登录移动云盘")

    /** 百度的错误（[BaiduApiException]）与其他网盘一样当作 [IOException]。 */
    private suspend fun <T> baidu(block: suspend () -> T): T =
        try { block() } catch (e: BaiduApiException) { throw IOException(e.message, e) }

    /** 按 fid 把直链配回 [files]。 */
    private fun byFid(files: List<ShareFile>, links: List<Pair<String, String>>, headers: Map<String, String>): List<Link> {
        // The loop goes over links rather than files, so a link whose fid matches none of the
        // files is dropped. A file with no link produces no entry. Files sharing a fid keep only
        // the last one.
        val of = files.associateBy { it.fid }
        return links.mapNotNull { (fid, url) -> of[fid]?.let { Link(it, url, headers) } }
    }

    /**
     * Each branch first resolves the share, which can throw, and then captures the session in
     * lambdas. Every list lambda except Baidu's lists only the deepest folder, it.last(), so path
     * must not be empty. Only the Quark branch passes save.
     */
    private suspend fun open(drive: ShareDrive, url: String, passcode: String): OpenShare = when (drive) {
        ShareDrive.Quark -> {
            val (session, files) = quarkResolveRepository.resolve(url, passcode)
            // The list lambda lists the last folder in the path. The links lambda ignores the
            // path, because fids are enough to fetch links.
            OpenShare(drive, files, { quarkResolveRepository.listFolder(session, it.last().fid) }, { _, files ->
                val cookie = quarkCookie()
                byFid(files, quarkResolveRepository.getDownloadLinks(session, cookie, files).map { it.fid to it.url },
                    quarkResolveRepository.downloadHeaders(cookie))
            }) { fids, to -> quarkResolveRepository.saveToDrive(session, quarkCookie(), fids, to) }
        }
        ShareDrive.UC -> {
            val (session, files) = ucResolveRepository.resolve(url, passcode)
            OpenShare(drive, files, { ucResolveRepository.listFolder(session, it.last().fid) }, { _, files ->
                val cookie = ucCookie()
                byFid(files, ucResolveRepository.getDownloadLinks(session, cookie, files).map { it.fid to it.url },
                    ucResolveRepository.downloadHeaders(cookie))
            })
        }
        ShareDrive.Xunlei -> {
            val (session, files) = xunleiResolveRepository.resolve(url, passcode)
            OpenShare(drive, files, { xunleiResolveRepository.listFolder(session, it.last().fid) }, { _, files ->
                byFid(files, xunleiResolveRepository.getDownloadLinks(session, files).map { it.id to it.url }, emptyMap())
            })
        }
        ShareDrive.Baidu -> {
            // Every Baidu call is wrapped with baidu() so its exception reaches the IOException
            // handlers in resolve, showLevel and downloadSelected.
            val share = baidu { baiduResolveRepository.resolve(url, passcode) }
            // 百度的直链只带文件名：同一文件夹里按名配回
            OpenShare(drive, share.files, { path -> baidu { baiduResolveRepository.listFolder(share, path.map { it.fname }) } }, { path, files ->
                val cookie = baiduCookie()
                // Files are keyed by name. A link whose name matches no file in this group is
                // dropped. The headers are computed again for each link.
                val of = files.associateBy { it.fname }
                baidu { baiduResolveRepository.getDownloadLinks(share, cookie, path.map { it.fname }, files) }
                    .mapNotNull { link -> of[link.name]?.let { Link(it, link.url, baiduResolveRepository.downloadHeaders(cookie)) } }
            })
        }
        ShareDrive.C139 -> {
            val (session, files) = c139ResolveRepository.resolve(url, passcode)
            OpenShare(drive, files, { c139ResolveRepository.listFolder(session, it.last().fid) }, { _, files ->
                byFid(files, c139ResolveRepository.getDownloadLinks(session, c139Cookie(), files).map { it.fileId to it.url },
                    c139ResolveRepository.downloadHeaders())
            })
        }
        ShareDrive.Pan123 -> {
            val (session, files) = pan123ResolveRepository.resolve(url, passcode)
            OpenShare(drive, files, { pan123ResolveRepository.listFolder(session, it.last().fid) }, { _, files ->
                byFid(files, pan123ResolveRepository.getDownloadLinks(session, files).map { it.fileId to it.url },
                    pan123ResolveRepository.downloadHeaders())
            })
        }
    }

    /** 打开 [url]（或含链接的一段文字）指向的分享，[passcode] 为提取码。 */
    fun resolve(url: String, passcode: String) {
        // Detection runs on the untrimmed text. An unsupported link sets Error right away and
        // starts no coroutine.
        val drive = ShareDrive.of(url)
        if (drive == null) {
            _uiState.value = ResolveUiState.Error("不支持的分享链接")
            return
        }
        // Cancelling the earlier job stops an earlier resolve or level load from overwriting the
        // new Loading state.
        job?.cancel()
        _uiState.value = ResolveUiState.Loading
        job = viewModelScope.launch {
            _uiState.value = try {
                // share, path and selection are replaced only after open succeeds. On failure they
                // are left as they were and the state shows Error.
                val opened = open(drive, url.trim(), passcode.trim())
                share = opened
                path.clear()
                selected = emptySet()
                ResolveUiState.Detail(drive, emptyList(), opened.files)
            } catch (e: IOException) {
                ResolveUiState.Error(e.message ?: "解析失败")
            }
        }
    }

    /**
     * Shows the level at the top of path. The top level comes from the share's cached files with
     * no request. Deeper levels first show an empty loading Detail and then list the folder in
     * job.
     */
    private fun showLevel() {
        val open = share ?: return
        // The path is copied and the names captured before the launch, so later changes to path
        // cannot change the folder this request lists.
        val here = path.toList()
        val names = path.map { it.fname }
        selected = emptySet()
        // Cancelling the previous listing keeps a stale level from replacing the one requested
        // now.
        job?.cancel()
        if (path.isEmpty()) {
            _uiState.value = ResolveUiState.Detail(open.drive, names, open.files)
            return
        }
        _uiState.value = ResolveUiState.Detail(open.drive, names, emptyList(), loading = true)
        job = viewModelScope.launch {
            try {
                _uiState.value = ResolveUiState.Detail(open.drive, names, open.list(here))
            } catch (e: IOException) {
                message = e.message ?: "加载失败"
                // When a listing fails, the failed folder is popped and the parent is shown again.
                // The recursion ends because the top level needs no request. For example, a
                // failure at [A, B] retries [A], and if that fails too it shows the top level.
                path.removeAt(path.lastIndex)
                showLevel()
            }
        }
    }

    /**
     * Opening a folder pushes it onto path and loads that level.
     */
    fun openFolder(dir: ShareFile) { path += dir; showLevel() }
    /**
     * Going back at the top level does nothing.
     */
    fun back() { if (path.isNotEmpty()) { path.removeAt(path.lastIndex); showLevel() } }
    /** 0 为分享顶层，i 为 pathNames[i - 1]。 */
    fun navigateToLevel(level: Int) { while (path.size > level) path.removeAt(path.lastIndex); showLevel() }

    /** 关闭分享，回到输入链接。 */
    fun backToInput() {
        // Cancelling the job keeps an in-flight load from replacing Idle after the share is
        // closed.
        job?.cancel()
        share = null
        path.clear()
        selected = emptySet()
        _uiState.value = ResolveUiState.Idle
    }

    /**
     * This adds the file to the selection, or removes it if it is already there.
     */
    fun toggleSelect(file: ShareFile) { selected = if (file in selected) selected - file else selected + file }
    /** 已全选（个数相同）时清空，否则选中 [files]。 */
    fun toggleSelectAll(files: List<ShareFile>) { selected = if (selected.size == files.size) emptySet() else files.toSet() }
    fun clearSelection() { selected = emptySet() }

    fun consumeMessage() { message = null }
    fun consumeDownloadStarted() { downloadStarted = false }

    /** 选中的文件加入下载；文件夹展开为其中全部文件，保存名带分享内的目录（如 `文档/a.pdf`）。 */
    fun downloadSelected() {
        // Nothing happens without an open share or with an empty selection, and isDownloading is
        // not set in those cases.
        val open = share ?: return
        val files = selected.toList().ifEmpty { return }
        val here = path.toList()
        isDownloading = true
        viewModelScope.launch {
            try {
                // 按所在文件夹（从分享顶层起）分组的文件，及各文件夹在保存名里的前缀
                val groups = linkedMapOf<List<ShareFile>, MutableList<ShareFile>>()
                // The current level's folder list maps to an empty prefix. Save names are
                // therefore relative to the level where the selection was made, not to the share's
                // top level.
                val prefix = mutableMapOf(here to "")
                // The walk is depth first. A plain file is added to its folder's group. A folder
                // gets the prefix parent prefix + name + "/" and its contents are listed once. For
                // example, selecting folder B at [A] saves B/c.txt under the key [A, B] with the
                // name "B/c.txt".
                suspend fun collect(dir: List<ShareFile>, file: ShareFile) {
                    if (!file.isdir) { groups.getOrPut(dir) { mutableListOf() } += file; return }
                    val inside = dir + file
                    prefix[inside] = prefix.getValue(dir) + file.fname + "/"
                    open.list(inside).forEach { collect(inside, it) }
                }
                files.forEach { collect(here, it) }
                var added = 0
                // linkedMapOf keeps the folders in discovery order, and links is called once per
                // folder. added counts only the links that were returned, so files with no link
                // are silently left out of the count.
                groups.forEach { (dir, group) ->
                    open.links(dir, group).forEach { link ->
                        downloadManager.enqueue(link.url, prefix.getValue(dir) + link.file.fname, link.headers)
                        added++
                    }
                }
                // The selection is cleared only on success. On an IOException, downloads already
                // enqueued stay queued and the message shows the error instead.
                selected = emptySet()
                message = "已加入 $added 个文件到下载"
                if (added > 0) downloadStarted = true
            } catch (e: IOException) {
                message = e.message ?: "下载失败"
            } finally {
                isDownloading = false
            }
        }
    }

    /** 打开转存面板（仅能转存的分享）。 */
    fun openSave(file: ShareFile) { if (canSave) saveTarget = file }
    fun dismissSave() { saveTarget = null }
    fun consumeSaveMessage() { saveMessage = null }

    /** 把 [saveTarget] 转存到自己网盘的 [dirFid]。 */
    fun saveToCloud(dirFid: String) {
        // Nothing happens unless the share supports saving and a target is chosen.
        val save = share?.save ?: return
        val file = saveTarget ?: return
        isSaving = true
        viewModelScope.launch {
            saveMessage = try {
                // The target stays set after the call, so the panel remains open and shows
                // saveMessage.
                save(listOf(file.fid), dirFid)
                "已转存「${file.fname}」"
            } catch (e: IOException) {
                e.message ?: "转存失败"
            } finally {
                isSaving = false
            }
        }
    }

    /**
     * The Xunlei and 123 account repositories are accepted but never passed to the ViewModel.
     */
    class Factory(
        private val quarkRepository: QuarkAccountRepository,
        private val quarkResolveRepository: QuarkResolveRepository,
        private val ucRepository: UCAccountRepository,
        private val ucResolveRepository: UCResolveRepository,
        /** 迅雷的 Token 由其 ResolveRepository 自己取（并续期），这里用不到。 */
        @Suppress("unused") private val xunleiRepository: XunleiAccountRepository,
        private val xunleiResolveRepository: XunleiResolveRepository,
        private val baiduRepository: BaiduAccountRepository,
        private val baiduResolveRepository: BaiduResolveRepository,
        private val c139Repository: C139AccountRepository,
        private val c139ResolveRepository: C139ResolveRepository,
        /** 123云盘的 Token 由其 ResolveRepository 自己取，这里用不到。 */
        @Suppress("unused") private val pan123Repository: Pan123AccountRepository,
        private val pan123ResolveRepository: Pan123ResolveRepository,
        private val downloadManager: TurboDownloadManager,
    ) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // A requested class that is not assignable from ResolveViewModel fails with
            // IllegalArgumentException.
            require(modelClass.isAssignableFrom(ResolveViewModel::class.java))
            return ResolveViewModel(
                quarkRepository, quarkResolveRepository, ucRepository, ucResolveRepository, xunleiResolveRepository, baiduRepository,
                baiduResolveRepository, c139Repository, c139ResolveRepository, pan123ResolveRepository, downloadManager,
            ) as T
        }
    }
}
