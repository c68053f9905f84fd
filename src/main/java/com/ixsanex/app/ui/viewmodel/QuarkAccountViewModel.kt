package com.ixsanex.app.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.ixsanex.app.data.db.QuarkAccountEntity
import com.ixsanex.app.data.repository.QuarkAccountRepository
import java.io.IOException
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class QuarkAccountViewModel(
    private val repository: QuarkAccountRepository
) : ViewModel() {

    /** Null until the repository emits, and while no account is stored. */
    val quarkAccount: StateFlow<QuarkAccountEntity?> = repository.observeAccount()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    /** Checks the cookie against the drive and stores it; false when it is refused or the drive can't be reached. */
    suspend fun saveCookie(cookie: String): Boolean =
        try { repository.saveCookie(cookie) } catch (e: IOException) { false }

    fun logout() {
        viewModelScope.launch { repository.logout() }
    }

    class Factory(private val repository: QuarkAccountRepository) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            require(modelClass.isAssignableFrom(QuarkAccountViewModel::class.java))
            return QuarkAccountViewModel(repository) as T
        }
    }
}
