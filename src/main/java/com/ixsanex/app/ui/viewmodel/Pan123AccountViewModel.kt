package com.ixsanex.app.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.ixsanex.app.data.db.Pan123AccountEntity
import com.ixsanex.app.data.repository.Pan123AccountRepository
import java.io.IOException
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class Pan123AccountViewModel(
    private val repository: Pan123AccountRepository
) : ViewModel() {

    /** Null until the repository emits, and while no account is stored. */
    val pan123Account: StateFlow<Pan123AccountEntity?> = repository.observeAccount()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    /** Checks the token against the drive and stores it; false when it is refused or the drive can't be reached. */
    suspend fun saveToken(token: String): Boolean =
        try { repository.saveToken(token) } catch (e: IOException) { false }

    fun logout() {
        viewModelScope.launch { repository.logout() }
    }

    class Factory(private val repository: Pan123AccountRepository) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            require(modelClass.isAssignableFrom(Pan123AccountViewModel::class.java))
            return Pan123AccountViewModel(repository) as T
        }
    }
}
