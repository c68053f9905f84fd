package com.ixsanex.app.ui.screens

import android.content.Context
import com.ixsanex.app.data.renrefen.RenrefenEngine
import java.io.File
import kotlinx.coroutines.CoroutineScope

/** 以给定下载目录启动内置 Renrefen 引擎，返回其整型结果。 */
internal class ChooseEngineStart(private val context: Context, private val dir: File) : suspend (CoroutineScope) -> Int {
    /**
     * The scope is ignored. The Int from RenrefenEngine.start is returned as is, with no check here.
     */
    override suspend fun invoke(scope: CoroutineScope): Int {
        return RenrefenEngine.start(context, dir)
    }
}
