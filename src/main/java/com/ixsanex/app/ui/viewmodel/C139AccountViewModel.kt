package com.ixsanex.app.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.ixsanex.app.data.db.C139AccountEntity
import com.ixsanex.app.data.network.C139Api
import com.ixsanex.app.data.repository.C139AccountRepository
import java.io.IOException
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class C139AccountViewModel(
    private val repository: C139AccountRepository,
    private val api: C139Api = C139Api(),
) : ViewModel() {

    /** Null until the repository emits, and while no account is stored. */
    val c139Account: StateFlow<C139AccountEntity?> = repository.observeAccount()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    /**
     * Checks the cookie (its `authorization` entry) against the drive and stores it with that
     * authorization; false when it is refused or the drive can't be reached.
     */
    suspend fun saveCookie(cookie: String): Boolean {
        return try {
            val info = api.getAccountInfo(cookie) ?: return false
            repository.saveAccount(cookie, C139Api.authorizationOf(cookie), info.nickname)
            true
        } catch (e: IOException) {
            false
        }
    }

    fun logout() {
        viewModelScope.launch { repository.logout() }
    }

    class Factory(private val repository: C139AccountRepository) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            require(modelClass.isAssignableFrom(C139AccountViewModel::class.java))
            return C139AccountViewModel(repository) as T
        }
    }
}
