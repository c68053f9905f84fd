/*
 * Builds the About page and the shared sub-page scaffold it sits in. AboutScreen fills
 * SubPageScaffold's scrolling column with the app icon, name and version, a description line, and
 * a list entry that calls onShowOnboarding. SubPageScaffold supplies a top bar with a back arrow
 * and registers a system back handler. Both the arrow and the system back key call the same
 * onBack, so leaving the page behaves the same either way.
 */
package com.ixsanex.app.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.outlined.AutoStories
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.ixsanex.app.R
import com.ixsanex.app.data.update.UpdateChecker

/** 关于页：应用图标、名称、版本，以及重新查看引导。 */
@Composable
fun AboutScreen(onBack: () -> Unit, onShowOnboarding: () -> Unit) {
    // The context is needed only by UpdateChecker.currentVersion to read the version shown below
    // the name.
    val context = LocalContext.current
    SubPageScaffold("关于", onBack) {
        // This centred inner column overrides the scaffold's start alignment for the header only.
        // It adds its own 8dp spacing and 24dp vertical padding.
        Column(
            Modifier.fillMaxWidth().padding(vertical = 24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Image(
                painterResource(R.drawable.icon), contentDescription = null,
                modifier = Modifier.size(88.dp).clip(RoundedCornerShape(24.dp)),
            )
            Text(stringResource(R.string.app_name), style = MaterialTheme.typography.headlineSmall)
            Text(
                "版本 ${UpdateChecker.currentVersion(context)}",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        // The description sits directly in the scaffold's column, so it gets the scaffold's 16dp
        // side padding and 12dp spacing rather than the header's centring.
        Text(
            "六家网盘（夸克、UC、迅雷、百度、139、123 云盘）的分享链接解析、网盘文件管理与多线程下载工具。",
            style = MaterialTheme.typography.bodyMedium,
        )
        ListItem(
            headlineContent = { Text("重新查看引导") },
            supportingContent = { Text("欢迎页、使用条款与存储权限") },
            leadingContent = { Icon(Icons.Outlined.AutoStories, contentDescription = null) },
            modifier = Modifier.clip(MaterialTheme.shapes.large).clickable(onClick = onShowOnboarding),
        )
    }
}

/** 盖在主界面上的二级页：带返回的顶栏 + 可滚动正文；系统返回键同样调用 [onBack]。 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun SubPageScaffold(title: String, onBack: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    // BackHandler takes over the system back key only while this scaffold is composed, routing it
    // to the same onBack as the arrow.
    BackHandler(onBack = onBack)
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(title) },
                navigationIcon = {
                    IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回") }
                },
            )
        },
    ) { padding ->
        Column(
            Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            content = content,
        )
    }
}
