/*
 * Exposes the stored Baidu account to the UI as a StateFlow and forwards save and logout calls to
 * BaiduAccountRepository; the nested Factory builds it with that repository.
 */
package com.ixsanex.app.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope

import com.ixsanex.app.data.db.BaiduAccountEntity
import com.ixsanex.app.data.repository.BaiduAccountRepository

import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class BaiduAccountViewModel(
    private val repository: BaiduAccountRepository
) : ViewModel() {

    /**
     * Null until the repository emits; collection stops 5 seconds after the last subscriber
     * leaves, so brief gaps such as configuration changes keep the upstream running.
     */
    val baiduAccount: StateFlow<BaiduAccountEntity?> = repository.observeAccount()
        .stateIn(
            scope = viewModelScope,
            started = SharingStarted.WhileSubscribed(5_000),
            initialValue = null
        )

    suspend fun saveBaiduAccount(cookie: String): Boolean {
        return repository.saveBaiduAccount(cookie)
    }

    fun logout() {
        viewModelScope.launch {
            repository.logoutBaidu()
        }
    }

    class Factory(private val repository: BaiduAccountRepository) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // Throws IllegalArgumentException for any other requested class.
            require(modelClass.isAssignableFrom(BaiduAccountViewModel::class.java))
            return BaiduAccountViewModel(repository) as T
        }
    }
}
