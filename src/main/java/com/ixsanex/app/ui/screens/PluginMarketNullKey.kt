package com.ixsanex.app.ui.screens

// 恒返回 null 的默认函数。
object PluginMarketNullKey : (Any?) -> Nothing? {
    /**
     * Ignores its argument and always returns null.
     */
    override fun invoke(item: Any?): Nothing? = null
}
