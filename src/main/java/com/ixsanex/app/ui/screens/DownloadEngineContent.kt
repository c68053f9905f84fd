/*
 * Lays out the body of the download engine screen as a composable function of a PaddingValues
 * argument. The class holds no logic of its own. It keeps the screen's flags, launchers and
 * MutableState/State holders in constructor fields and hands every one of them unchanged to
 * DownloadEngineCardBody inside a card. Because the holders are passed by reference, any writes
 * the card body makes to them reach the same objects the caller created. A fixed hint line above
 * the card says the chosen engine applies only to new tasks.
 */
package com.ixsanex.app.ui.screens

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ixsanex.app.data.download.Aria2ProbeResult
import com.ixsanex.app.data.download.DownloadEngine
import com.ixsanex.app.data.renrefen.RenrefenEngine
import com.ixsanex.app.data.renrefen.KernelProvisioner
import com.ixsanex.app.data.prefs.SettingsRepository
import java.io.File
import kotlinx.coroutines.CoroutineScope

/**
 * 「下载引擎」二级页正文：可滚动的提示语 + 圆角大卡，卡内内容由 [DownloadEngineCardBody] 绘制。
 */
internal class DownloadEngineContent(
    private val engineOn: Boolean,
    private val storageBlocked: Boolean,
    private val settings: SettingsRepository,
    private val installed: Boolean,
    private val running: Boolean,
    private val scope: CoroutineScope,
    private val context: Context,
    private val notice: MutableState<String>,
    private val engineChoice: MutableState<String>,
    private val engineVersion: MutableState<String>,
    private val failure: MutableState<String>,
    private val busy: MutableState<Boolean>,
    private val builtinImpl: MutableState<DownloadEngine?>,
    private val aria2Checking: MutableState<Boolean>,
    private val aria2Result: MutableState<Aria2ProbeResult?>,
    private val engineState: State<RenrefenEngine.State>,
    private val soBytes: MutableState<Long?>,
    private val needAllFiles: Boolean,
    private val needLegacyStorage: Boolean,
    private val storagePermLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val downloadDir: State<File?>,
    private val provisionPhase: State<KernelProvisioner.Phase>,
    private val importLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>,
    private val showKernelMenu: MutableState<Boolean>,
    private val cloudRelease: MutableState<KernelProvisioner.KernelRelease?>,
) : @Composable (PaddingValues) -> Unit {
    @Composable
    override fun invoke(innerPadding: PaddingValues) {
        // Modifier order matters here. innerPadding comes before verticalScroll, so the scroll
        // viewport sits inside the caller's padding. The 16.dp padding comes after it, so it
        // scrolls with the content instead of shrinking the viewport. rememberScrollState keeps
        // the scroll position across recompositions.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The inner column only spaces the hint and the card 12.dp apart, while the outer
            // column supplies scrolling and padding.
            Column(
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // Static hint in the small body style and the muted onSurfaceVariant colour, shown
                // whatever the state fields hold.
                Text(
                    "下载引擎决定新任务由谁来执行，已存在的任务不受影响。",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // Full-width card with 20.dp corners on the surfaceContainerLow colour, holding
                // all the engine controls.
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(20.dp),
                    colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainerLow),
                ) {
                    // Every constructor field is forwarded by name in declaration order, and
                    // nothing else in this class reads them. A field added to the constructor
                    // therefore has no effect until it is also passed here.
                    DownloadEngineCardBody(
                        engineOn = engineOn,
                        storageBlocked = storageBlocked,
                        settings = settings,
                        installed = installed,
                        running = running,
                        scope = scope,
                        context = context,
                        notice = notice,
                        engineChoice = engineChoice,
                        engineVersion = engineVersion,
                        failure = failure,
                        busy = busy,
                        builtinImpl = builtinImpl,
                        aria2Checking = aria2Checking,
                        aria2Result = aria2Result,
                        engineState = engineState,
                        soBytes = soBytes,
                        needAllFiles = needAllFiles,
                        needLegacyStorage = needLegacyStorage,
                        storagePermLauncher = storagePermLauncher,
                        downloadDir = downloadDir,
                        provisionPhase = provisionPhase,
                        importLauncher = importLauncher,
                        showKernelMenu = showKernelMenu,
                        cloudRelease = cloudRelease,
                    )
                }
            }
        }
    }
}
