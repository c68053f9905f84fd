package com.ixsanex.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.ixsanex.app.ui.components.FileNameText
import com.ixsanex.app.ui.components.IxsaNexLoading

/** 步骤标题：返回按钮 + [title] + 操作对象 [fileName]。 */
@Composable
fun StepHeader(title: String, fileName: String, onBack: () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Outlined.ArrowBack, contentDescription = "返回") }
        Spacer(Modifier.width(4.dp))
        Column(Modifier.weight(1f)) {
            Text(title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Medium)
            FileNameText(
                fileName,
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

/**
 * 分享设置：提取码（按 [passcodeMode]）与有效期（[expireOptions] 中的天数），
 * 确认后调用 onShare(是否加密, 提取码, 有效期天数)；不加密时提取码为空。
 */
@Composable
internal fun ShareStep(
    title: String,
    subtitle: String,
    operating: Boolean,
    passcodeMode: PasscodeMode,
    expireOptions: List<Pair<String, Int>>,
    onBack: () -> Unit,
    onShare: (Boolean, String, Int) -> Unit,
) {
    var needPwd by remember { mutableStateOf(passcodeMode != PasscodeMode.OPTIONAL) }
    var passcode by remember { mutableStateOf("") }
    var expire by remember { mutableStateOf(expireOptions.firstOrNull()?.second ?: 0) }
    Column(
        Modifier.fillMaxWidth().padding(start = 24.dp, end = 24.dp, top = 4.dp, bottom = 32.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        StepHeader(title, subtitle, onBack)
        when (passcodeMode) {
            PasscodeMode.OPTIONAL -> Row(verticalAlignment = Alignment.CenterVertically) {
                Text("设置提取码", Modifier.weight(1f))
                Switch(checked = needPwd, onCheckedChange = { needPwd = it })
            }
            PasscodeMode.SERVER_GENERATED -> Text(
                "提取码由网盘生成",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            else -> {}
        }
        if (needPwd && passcodeMode != PasscodeMode.SERVER_GENERATED) {
            OutlinedTextField(
                value = passcode,
                onValueChange = { passcode = it },
                label = { Text(if (passcodeMode == PasscodeMode.REQUIRED) "提取码" else "提取码（留空自动生成）") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
        }
        Text("有效期", style = MaterialTheme.typography.titleSmall)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            expireOptions.forEach { (label, days) ->
                FilterChip(selected = expire == days, onClick = { expire = days }, label = { Text(label) })
            }
        }
        Button(
            onClick = { onShare(needPwd, if (needPwd) passcode.trim() else "", expire) },
            enabled = !operating && (passcodeMode != PasscodeMode.REQUIRED || passcode.isNotBlank()),
            modifier = Modifier.fillMaxWidth().height(50.dp),
        ) {
            if (operating) IxsaNexLoading(Modifier.size(24.dp)) else Text("创建分享链接")
        }
    }
}
