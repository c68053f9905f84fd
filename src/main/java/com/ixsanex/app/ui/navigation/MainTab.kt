package com.ixsanex.app.ui.navigation

/** The main tabs, in the order the bottom bar and the rail show them. */
enum class MainTab(val title: String) {
    Resolve("解析"),
    Download("下载"),
    Drives("网盘"),
    CloudDisk("云盘"),
    Settings("设置"),
}
