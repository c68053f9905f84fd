/*
 * Serves as a (Boolean) -> Unit toggle handler. It launches a coroutine in the given scope, saves
 * a source's enabled flag through the repository, then reports the Result in a snackbar.
 */
package com.ixsanex.app.ui.screens

import com.ixsanex.app.data.db.PluginSourceEntity
import com.ixsanex.app.data.plugin.PluginRepository
import com.ixsanex.app.ui.SnackbarController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class SourceEnabledToggle(
    private val scope: CoroutineScope,
    private val repo: PluginRepository,
    private val source: PluginSourceEntity,
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        scope.launch {
            // On success the message names the source with enabled or disabled wording. On failure
            // with a null message, the exception's simple class name is shown instead.
            repo.setSourceEnabled(source.id, enabled).fold(
                onSuccess = {
                    SnackbarController.show(if (enabled) "已启用「${source.displayName}」" else "已停用「${source.displayName}」")
                },
                onFailure = { e ->
                    SnackbarController.show("切换失败：${e.message ?: e.javaClass.simpleName}")
                },
            )
        }
    }
}
