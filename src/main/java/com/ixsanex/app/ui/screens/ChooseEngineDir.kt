/*
 * A suspend function object that ignores its CoroutineScope argument and returns the directory
 * RenrefenEngine resolves from the held Context.
 */
package com.ixsanex.app.ui.screens

import android.content.Context
import com.ixsanex.app.data.renrefen.RenrefenEngine
import java.io.File
import kotlinx.coroutines.CoroutineScope

/** 经 [RenrefenEngine.resolveDownloadDir] 解析下载目录。 */
internal class ChooseEngineDir(private val context: Context) : suspend (CoroutineScope) -> File {
    override suspend fun invoke(scope: CoroutineScope): File {
        return RenrefenEngine.resolveDownloadDir(context)
    }
}
