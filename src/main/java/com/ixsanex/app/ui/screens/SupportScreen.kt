/*
 * Shows a fixed support page inside SubPageScaffold: a line of thanks, the donation QR image, and
 * a hint on scanning it from a saved screenshot. Its only action is onBack, which goes to the
 * scaffold.
 */
package com.ixsanex.app.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.ixsanex.app.R

/** 支持作者页：微信赞赏码。 */
@Composable
fun SupportScreen(onBack: () -> Unit) {
    SubPageScaffold("支持作者", onBack) {
        Text(
            "如果这个应用帮到了你，欢迎用微信扫码赞赏，支持后续的维护和更新。",
            style = MaterialTheme.typography.bodyLarge,
        )
        // widthIn(max = 320.dp) comes before fillMaxWidth, so the image fills narrow screens but
        // stops growing at 320 dp. align(Alignment.CenterHorizontally) needs the scaffold's
        // content to run in a ColumnScope.
        Image(
            painterResource(R.drawable.weixin), contentDescription = "微信赞赏码",
            contentScale = ContentScale.Fit,
            modifier = Modifier.widthIn(max = 320.dp).fillMaxWidth().clip(RoundedCornerShape(16.dp))
                .align(Alignment.CenterHorizontally),
        )
        // Centred and muted so it reads as a caption under the image.
        Text(
            "截图保存后在微信「扫一扫」中从相册选取即可。",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
            modifier = Modifier.fillMaxWidth(),
        )
    }
}
