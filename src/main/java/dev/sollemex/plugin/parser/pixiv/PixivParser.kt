/*
 * Turns a Pixiv artwork link, image URL or long number into a ParsedPost by calling two ajax
 * endpoints in order: the illust metadata first, then the pages list, each through fetchJson with
 * desktop-browser headers. extractId serves both matches and parse, so any text that matches also
 * yields the id that parse uses. A failed request, an error flag, a missing body, illustType 2 or
 * an empty media list makes parse return null. Post-level metadata is merged only into the first
 * media's tags.
 */
package dev.sollemex.plugin.parser.pixiv

import dev.sollemex.plugin.parser.MiniJson
import dev.sollemex.plugin.parser.ParsedMedia
import dev.sollemex.plugin.parser.ParsedPost
import dev.sollemex.plugin.parser.ParserHttp
import dev.sollemex.plugin.parser.PlatformParser
import dev.sollemex.plugin.parser.arr
import dev.sollemex.plugin.parser.bool
import dev.sollemex.plugin.parser.long_
import dev.sollemex.plugin.parser.obj
import dev.sollemex.plugin.parser.str

/**
 * Pixiv 解析，走 Pixiv 前端 ajax 接口。
 *
 * 流程：
 *   1. `/ajax/illust/{id}` → 元数据 + 封面（顺便从 body 判别 illustType）
 *   2. body.illustType == 2（ugoira 动图）→ 跳过
 *   3. `/ajax/illust/{id}/pages` → 每页 `original` URL
 *
 * 命名约定：`pixiv_{id}_p{page}.{ext}`；平台/标题/作者/封面/页面地址写进第一项的 tags；
 * 多页时 quality 列为 "{序号}P/{总页数}"，单页为 "原图"。
 */
object PixivParser : PlatformParser {
    override val platform = "pixiv"
    override val displayName = "Pixiv"

    private const val REFERER = "https://www.pixiv.net/"
    private const val API = "https://www.pixiv.net/ajax/illust"

    /**
     * Accepts ids of five or more digits, while the image-name and bare-number patterns below need
     * six.
     */
    private val ARTWORK = Regex("""artworks/(\d{5,})""", RegexOption.IGNORE_CASE)

    private val ILLUST_ID_PARAM = Regex("""illust_id=(\d{5,})""", RegexOption.IGNORE_CASE)

    /**
     * Matches image file names such as "/12345678_p0.png" and captures the id before "_p".
     */
    private val IMAGE_NAME = Regex("""/(\d{6,})_p\d+\.""")

    /**
     * Last resort: any standalone run of six or more digits anywhere in the text.
     */
    private val BARE_ID = Regex("""\b(\d{6,})\b""")

    override fun matches(raw: String): Boolean {
        // The domain check runs before extraction, so a bare number alone never matches even
        // though extractId would accept it.
        if (!raw.contains("pixiv.net", ignoreCase = true) && !raw.contains("pximg.net", ignoreCase = true)) return false
        return extractId(raw) != null
    }

    override fun parse(raw: String): ParsedPost? {
        val id = extractId(raw) ?: return null
        val meta = fetchJson("$API/$id") ?: return null
        // Only an explicit true error flag rejects the response; a missing flag passes.
        if (meta.bool("error") == true) return null
        val body = meta.obj("body") ?: return null

        // Rejected before the pages request, so this case costs only one request.
        if (body.long_("illustType") == 2L) return null

        val pagesData = fetchJson("$API/$id/pages") ?: return null
        if (pagesData.bool("error") == true) return null
        val pages = pagesData.arr("body") ?: return null

        val title = body.str("title").orEmpty()
        val author = body.str("userName").orEmpty()
        val cover = body.obj("urls")?.str("regular").orEmpty()

        val postMeta = buildMap {
            put("platform", platform)
            if (title.isNotBlank()) put("title", title)
            if (author.isNotBlank()) put("author", author)
            if (cover.isNotBlank()) put("cover", cover)
            put("pageUrl", "https://www.pixiv.net/artworks/$id")
        }

        val total = pages.size
        // index is the position in the pages array, so a skipped page leaves a gap while total
        // still counts it: with 3 pages where the second lacks an original URL, the files are p0
        // and p2, labelled 1P/3 and 3P/3.
        val medias = pages.mapIndexedNotNull { index, raw ->
            val page = raw as? Map<String, Any?> ?: return@mapIndexedNotNull null
            val originalUrl = page.obj("urls")?.str("original") ?: return@mapIndexedNotNull null
            val ext = originalUrl.substringAfterLast('.', "jpg").let {
                if (it.length in 2..5) it else "jpg"
            }
            ParsedMedia(
                url = originalUrl,
                fileName = "pixiv_${id}_p$index.$ext",
                headers = mediaHeaders(),
                tags = mapOf(
                    "quality" to if (total > 1) "${index + 1}P/$total" else "原图",
                    "kind" to "image",
                ),
            )
        }

        if (medias.isEmpty()) return null
        return ParsedPost(
            platform = platform,
            medias = medias.mapIndexed { i, m -> if (i == 0) m.copy(tags = m.tags + postMeta) else m },
        )
    }

    internal fun extractId(raw: String): String? {
        // Patterns are tried from most to least specific and the first hit wins:
        // "pixiv.net/artworks/12345" gives "12345", which BARE_ID alone would miss.
        ARTWORK.find(raw)?.let { return it.groupValues[1] }
        ILLUST_ID_PARAM.find(raw)?.let { return it.groupValues[1] }
        IMAGE_NAME.find(raw)?.let { return it.groupValues[1] }
        BARE_ID.find(raw)?.let { return it.groupValues[1] }
        return null
    }

    /**
     * Returns null when the request yields nothing or a non-ok response; otherwise the body is
     * parsed into a map.
     */
    private fun fetchJson(url: String) = ParserHttp.getText(
        url,
        headers = mapOf(
            "User-Agent" to "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/126.0.0.0 Safari/537.36",
            "Referer" to REFERER,
            "Accept" to "application/json",
        ),
    )?.takeIf { it.ok }?.let { MiniJson.parseObject(it.body) }

    /** 下载原图时附带的请求头（Referer + 桌面 UA）。 */
    private fun mediaHeaders() = mapOf(
        "Referer" to REFERER,
        "User-Agent" to "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/126.0.0.0 Safari/537.36",
    )
}
