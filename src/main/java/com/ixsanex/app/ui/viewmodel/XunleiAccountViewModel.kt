package com.ixsanex.app.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.ixsanex.app.data.db.XunleiAccountEntity
import com.ixsanex.app.data.repository.XunleiAccountRepository
import java.util.UUID
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class XunleiAccountViewModel(
    private val repository: XunleiAccountRepository
) : ViewModel() {

    /** Null until the repository emits, and while no account is stored. */
    val xunleiAccount: StateFlow<XunleiAccountEntity?> = repository.observeAccount()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    /** The device this sign-in runs as; a verify page passes the check for this id. */
    val deviceId: String = UUID.randomUUID().toString().replace("-", "")

    /** Set by the verify page, used by the next login and then dropped. */
    private var captchaToken: String? = null

    /**
     * Signs in and stores the account: null when done, or the verify page's URL when the drive asks
     * for a check first. Throws IOException with the reason when refused or unreachable.
     */
    suspend fun login(username: String, password: String): String? {
        val token = captchaToken
        captchaToken = null
        return repository.signIn(username, password, deviceId, token)
    }

    fun onCaptchaVerified(captchaToken: String) {
        this.captchaToken = captchaToken
    }

    fun logout() {
        viewModelScope.launch { repository.logout() }
    }

    class Factory(private val repository: XunleiAccountRepository) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            require(modelClass.isAssignableFrom(XunleiAccountViewModel::class.java))
            return XunleiAccountViewModel(repository) as T
        }
    }
}
