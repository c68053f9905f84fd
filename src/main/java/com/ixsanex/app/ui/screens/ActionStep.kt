package com.ixsanex.app.ui.screens

/**
 * 移动、分享、重命名、删除的多步交互流程。
 */
internal enum class ActionStep {
    /** 显示操作菜单 */
    MENU,
    /** 移动 */
    MOVE,
    /** 分享 */
    SHARE,
    /** 重命名 */
    RENAME,
    /** 删除 */
    DELETE,
}
