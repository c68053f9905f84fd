/*
 * Loads the used and total storage of up to six cloud-drive accounts at the same time and
 * publishes each result in its own read-only StateFlow. A call to refresh starts one parent
 * coroutine. The parent launches one child per drive and waits for all of them with joinAll, while
 * isRefreshing stays true. Each child asks its provider for the current credential and passes it
 * to load. load writes null when there is no account, a DriveQuota with numbers when the call
 * succeeds, or a DriveQuota with only an error message when the call fails.
 */
package com.ixsanex.app.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.ixsanex.app.data.network.BaiduApi
import com.ixsanex.app.data.network.BaiduApiException
import com.ixsanex.app.data.network.C139Api
import com.ixsanex.app.data.network.Pan123Api
import com.ixsanex.app.data.network.QuarkApi
import com.ixsanex.app.data.network.UCApi
import com.ixsanex.app.data.network.XunleiApi
import java.io.IOException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch

/** 一个网盘的容量：已用与总字节数，或取容量时的错误。 */
data class DriveQuota(val used: Long = 0, val total: Long = 0, val error: String? = null)

/**
 * 网盘总览：各网盘账号的容量。凭据由各 provider 现取，没有账号（null / 空）的网盘容量为 null。
 */
class DriveQuotaViewModel(
    private val quarkApi: QuarkApi,
    private val quarkCookie: suspend () -> String?,
    private val ucApi: UCApi,
    private val ucCookie: suspend () -> String?,
    private val xunleiApi: XunleiApi,
    private val xunleiAccessToken: suspend () -> String?,
    private val xunleiDeviceId: suspend () -> String?,
    private val xunleiCaptchaToken: suspend () -> String?,
    private val baiduApi: BaiduApi,
    private val baiduCookie: suspend () -> String?,
    private val c139Api: C139Api,
    private val c139Cookie: suspend () -> String?,
    private val pan123Api: Pan123Api,
    private val pan123AccessToken: suspend () -> String?,
) : ViewModel() {

    /**
     * Each flow has three kinds of value. null means no credential is stored or no refresh has run
     * yet. A value with error set means the request failed. Any other value holds the byte counts.
     */
    private val _quarkQuota = MutableStateFlow<DriveQuota?>(null)
    val quarkQuota: StateFlow<DriveQuota?> = _quarkQuota.asStateFlow()
    private val _ucQuota = MutableStateFlow<DriveQuota?>(null)
    val ucQuota: StateFlow<DriveQuota?> = _ucQuota.asStateFlow()
    private val _xunleiQuota = MutableStateFlow<DriveQuota?>(null)
    val xunleiQuota: StateFlow<DriveQuota?> = _xunleiQuota.asStateFlow()
    private val _baiduQuota = MutableStateFlow<DriveQuota?>(null)
    val baiduQuota: StateFlow<DriveQuota?> = _baiduQuota.asStateFlow()
    private val _c139Quota = MutableStateFlow<DriveQuota?>(null)
    val c139Quota: StateFlow<DriveQuota?> = _c139Quota.asStateFlow()
    private val _pan123Quota = MutableStateFlow<DriveQuota?>(null)
    val pan123Quota: StateFlow<DriveQuota?> = _pan123Quota.asStateFlow()

    /**
     * This is true from the start of a refresh until every drive's child coroutine has finished.
     */
    private val _isRefreshing = MutableStateFlow(false)
    val isRefreshing: StateFlow<Boolean> = _isRefreshing.asStateFlow()
    /**
     * This holds the latest refresh, so a new call can cancel one that is still running.
     */
    private var refreshJob: Job? = null

    /** 重新取每个网盘的容量，各网盘同时进行。 */
    fun refresh() {
        // Cancelling the earlier refresh also cancels its child coroutines, so a slow earlier
        // response cannot overwrite a flow after the newer refresh has written it.
        refreshJob?.cancel()
        refreshJob = viewModelScope.launch {
            _isRefreshing.value = true
            // The six children run concurrently inside the parent's scope. Each child calls its
            // credential provider itself, so the providers also run in parallel, and a failure
            // that load catches touches only that drive's flow.
            joinAll(
                launch { load(_quarkQuota, quarkCookie()) { quarkApi.getQuota(it) } },
                launch { load(_ucQuota, ucCookie()) { ucApi.getQuota(it) } },
                launch {
                    load(_xunleiQuota, xunleiAccessToken()) {
                        // The device id and captcha token are read only when the access token is
                        // non-blank, because load runs this lambda only in that case. A null from
                        // either provider becomes an empty string.
                        xunleiApi.getQuota(XunleiApi.Auth(it, xunleiDeviceId().orEmpty(), xunleiCaptchaToken().orEmpty()))
                    }
                },
                launch { load(_baiduQuota, baiduCookie()) { baiduApi.getQuota(it) } },
                launch { load(_c139Quota, c139Cookie()) { c139Api.getQuota(it) } },
                launch { load(_pan123Quota, pan123AccessToken()) { pan123Api.getQuota(it) } },
            )
            _isRefreshing.value = false
        }
    }

    private suspend fun load(target: MutableStateFlow<DriveQuota?>, credential: String?, quota: suspend (String) -> Pair<Long, Long>) {
        // A null, empty or whitespace-only credential counts as no account. The flow is cleared to
        // null and no network call is made.
        if (credential.isNullOrBlank()) {
            target.value = null
            return
        }
        // Only IOException and BaiduApiException become an error entry, and a null message falls
        // back to a fixed text. Any other exception propagates out of the child coroutine. The
        // Pair (used, total) is destructured straight into DriveQuota.
        target.value = try {
            quota(credential).let { (used, total) -> DriveQuota(used, total) }
        } catch (e: IOException) {
            DriveQuota(error = e.message ?: "获取容量失败")
        } catch (e: BaiduApiException) {
            DriveQuota(error = e.message ?: "获取容量失败")
        }
    }

    class Factory(
        private val quarkApi: QuarkApi,
        private val quarkCookie: suspend () -> String?,
        private val ucApi: UCApi,
        private val ucCookie: suspend () -> String?,
        private val xunleiApi: XunleiApi,
        private val xunleiAccessToken: suspend () -> String?,
        private val xunleiDeviceId: suspend () -> String?,
        private val xunleiCaptchaToken: suspend () -> String?,
        private val baiduApi: BaiduApi,
        private val baiduCookie: suspend () -> String?,
        private val c139Api: C139Api,
        private val c139Cookie: suspend () -> String?,
        private val pan123Api: Pan123Api,
        private val pan123AccessToken: suspend () -> String?,
    ) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // require throws IllegalArgumentException when any class other than
            // DriveQuotaViewModel or one of its supertypes is requested.
            require(modelClass.isAssignableFrom(DriveQuotaViewModel::class.java))
            return DriveQuotaViewModel(
                quarkApi, quarkCookie, ucApi, ucCookie, xunleiApi, xunleiAccessToken, xunleiDeviceId, xunleiCaptchaToken,
                baiduApi, baiduCookie, c139Api, c139Cookie, pan123Api, pan123AccessToken,
            ) as T
        }
    }
}
