package com.ixsanex.app.ui.screens

import com.ixsanex.app.data.backup.AuthBackupManager

// 备份导出，委托 AuthBackupManager.export。
internal suspend fun exportBackup(manager: AuthBackupManager, password: String, onlyLoggedIn: Boolean): String =
    manager.export(password, onlyLoggedIn)
