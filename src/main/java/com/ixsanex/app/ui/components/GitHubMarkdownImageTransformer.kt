/*
 * Adapts the shared remote image loader to the markdown renderer's image hook, so markdown images
 * use the same cache and mirror prefix as other remote images. Each link reads the cache
 * synchronously first. On a miss, an effect loads the image and writes it into state, which
 * recomposes the call with the finished bitmap.
 */
package com.ixsanex.app.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.painter.BitmapPainter

import com.mikepenz.markdown.model.ImageData
import com.mikepenz.markdown.model.ImageTransformer

/**
 * GitHub Markdown 图片加载器，复用 [RemoteImageLoader]（共享缓存与镜像设置），
 * 把远程图片渲染为本地 painter；尚未加载完成时返回 null。
 */
object GitHubMarkdownImageTransformer : ImageTransformer {
    /** 直接读写 [RemoteImageLoader.mirrorPrefix]。 */
    var mirrorPrefix: String?
        get() = RemoteImageLoader.mirrorPrefix
        set(value) {
            // This writes the loader's global value, so it changes the mirror for every
            // RemoteImageLoader user, not only markdown images.
            RemoteImageLoader.mirrorPrefix = value
        }

    @Composable
    override fun transform(link: String): ImageData? {
        // The state is keyed on link, so a new URL resets it. Seeding it from the cache lets an
        // already-loaded image draw on the first frame.
        val imageState = remember(link) { mutableStateOf(RemoteImageLoader.cached(link)) }
        LaunchedEffect(link) {
            if (imageState.value == null) {
                imageState.value = RemoteImageLoader.load(link)
            }
        }
        // Null means the image is still loading or the load returned nothing. A later state update
        // recomposes this call and returns the painter.
        val image = imageState.value ?: return null
        return ImageData(painter = BitmapPainter(image.asImageBitmap()))
    }
}
