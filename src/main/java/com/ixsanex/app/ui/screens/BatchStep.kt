package com.ixsanex.app.ui.screens

/**
 * 批量操作步骤
 */
enum class BatchStep {
    /** 多选操作菜单 */
    MENU,
    /** 批量分享 */
    SHARE,
    /** 批量移动 */
    MOVE
}
