package com.ixsanex.app.data.network.model

/** 分享有效期选项：显示文字 to 天数，0 表示永久有效。 */
object ShareExpire {
    val OPTIONS: List<Pair<String, Int>> = listOf("永久" to 0, "1 天" to 1, "7 天" to 7, "30 天" to 30)
}
