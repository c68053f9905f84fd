/*
 * Keeps decoded remote images in one process-wide, byte-bounded memory cache keyed by the caller's
 * URL, and downloads through the shared HTTP client only on a miss. `load` checks `cached` first,
 * then does the blocking request and decode on the IO dispatcher. It caches a bitmap only when one
 * was actually produced. `mirrorPrefix` can be changed from any thread and is read at the moment
 * each request is built.
 */
package com.ixsanex.app.ui.components

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.LruCache
import com.ixsanex.app.data.network.HttpClients
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

/**
 * 远程图片加载：经 [HttpClients] 下载并解码，按 URL 放进内存缓存（按字节数计的 LRU）。
 */
object RemoteImageLoader {
    /** 设置后，图片地址前会加上这个镜像前缀再下载；缓存仍按原地址。 */
    @Volatile
    var mirrorPrefix: String? = null

    /**
     * The capacity is 16 * 1024 * 1024 = 16,777,216 bytes, counted through `sizeOf`. At 4 bytes
     * per pixel, a 1000×1000 bitmap takes 4,000,000 bytes, so about four such images fit before
     * the least recently used one is evicted.
     */
    private val cache = object : LruCache<String, Bitmap>(16 * 1024 * 1024) {
        override fun sizeOf(key: String, value: Bitmap): Int = value.byteCount
    }

    /**
     * A cache read that also counts as a use for LRU order. It never triggers a download.
     */
    fun cached(url: String): Bitmap? = cache.get(url)

    /** 已缓存时直接返回；下载或解码失败时返回 null，不缓存。 */
    suspend fun load(url: String): Bitmap? = cached(url) ?: withContext(Dispatchers.IO) {
        // `runCatching` turns network and decode exceptions into null. `decodeStream` also returns
        // null for data it cannot decode, so both cases fall through to a null result without
        // caching.
        runCatching {
            // The prefix is joined by plain string concatenation, but the cache key stays the
            // unprefixed `url`. Switching the mirror therefore still hits images that are already
            // cached.
            val request = Request.Builder().url((mirrorPrefix ?: "") + url).build()
            // `use` closes the response whether or not the decode succeeds.
            HttpClients.client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) null else BitmapFactory.decodeStream(response.body!!.byteStream())
            }
        }.getOrNull()?.also { cache.put(url, it) }
    }
}
