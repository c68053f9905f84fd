/*
 * Wraps the version lookup as a suspend function of an unused CoroutineScope; catching Throwable
 * turns errors as well as exceptions into an empty string.
 */
package com.ixsanex.app.ui.screens

import com.ixsanex.app.data.renrefen.RenrefenEngine
import kotlinx.coroutines.CoroutineScope

/** 读取已加载内核的版本号；读取失败时返回空串。 */
internal class ChooseEngineVersion : suspend (CoroutineScope) -> String {
    override suspend fun invoke(scope: CoroutineScope): String {
        return try {
            RenrefenEngine.engineVersion()
        } catch (e: Throwable) {
            ""
        }
    }
}
