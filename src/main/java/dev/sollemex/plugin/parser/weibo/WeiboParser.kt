/*
 * Resolves a Weibo link, or short text with a long numeric path segment, to an id, fetches the
 * status JSON from the mobile statuses/show endpoint, and builds a ParsedPost holding at most one
 * video followed by one image per picture. matches and parse share extractId. buildPost reads the
 * "data" object, or the root itself when that key is absent. Post metadata goes only into the
 * first media's tags, which is the video when one exists, and an empty media list gives null.
 */
package dev.sollemex.plugin.parser.weibo

import dev.sollemex.plugin.parser.MiniJson
import dev.sollemex.plugin.parser.ParsedMedia
import dev.sollemex.plugin.parser.ParsedPost
import dev.sollemex.plugin.parser.ParserHttp
import dev.sollemex.plugin.parser.PlatformParser
import dev.sollemex.plugin.parser.arr
import dev.sollemex.plugin.parser.obj
import dev.sollemex.plugin.parser.str
import java.net.URLEncoder

/**
 * 微博解析，走 `m.weibo.cn/statuses/show` 取元数据。
 *
 * 数据形状关键点：
 *   - 视频：`data.page_info.urls` 含 mp4_1080p / mp4_720p / mp4_hd / mp4_sd / mp4_ld 等多档，
 *           取存在的最高一档。
 *   - 图片：`data.pics[i].large.url`，缺失时退回 `data.pics[i].url`。
 */
object WeiboParser : PlatformParser {
    override val platform = "weibo"
    override val displayName = "微博"

    private const val REFERER = "https://m.weibo.cn/"

    /**
     * The first pattern takes numeric ids of 10 or more digits from weibo.cn detail or status
     * paths; the second takes 9 to 12 alphanumerics after weibo.com, skipping an optional numeric
     * segment, e.g. "weibo.com/1234567/AbCdEfGhI" gives "AbCdEfGhI".
     */
    private val LINK_PATTERNS = listOf(
        Regex("""weibo\.cn/(?:detail|status)/(\d{10,})""", RegexOption.IGNORE_CASE),
        Regex("""weibo\.com/(?:\d+/)?([A-Za-z0-9]{9,12})""", RegexOption.IGNORE_CASE),
    )

    /**
     * A slash followed by at least 15 digits; used both as the domain-less acceptance test and as
     * the last extraction fallback.
     */
    private val BARE_MID = Regex("""/(\d{15,})""")

    override fun matches(raw: String): Boolean {
        // 含 weibo 域名时需能提取出 id；否则只接受较短且带 15 位以上数字路径段的文本。
        if (!raw.contains("weibo.", ignoreCase = true) &&
            !raw.contains("weibo.cn", ignoreCase = true) &&
            (!BARE_MID.containsMatchIn(raw) || raw.length >= 200)
        ) {
            return false
        }
        // Without a weibo domain the link patterns cannot match, so BARE_MID alone decides here.
        return extractId(raw) != null
    }

    override fun parse(raw: String): ParsedPost? {
        val id = extractId(raw) ?: return null
        // Encoding leaves numeric and alphanumeric ids unchanged.
        val url = "https://m.weibo.cn/statuses/show?id=${URLEncoder.encode(id, "UTF-8")}"
        val resp = ParserHttp.getText(
            url,
            headers = mapOf(
                "User-Agent" to "Mozilla/5.0 (iPhone; CPU iPhone OS 17_0 like Mac OS X) AppleWebKit/605.1.15 (KHTML, like Gecko) Version/17.0 Mobile/15E148 Safari/604.1",
                "Accept" to "application/json, text/plain, */*",
                "Referer" to REFERER,
            ),
        ) ?: return null
        if (!resp.ok) return null
        // Malformed JSON is caught and treated as no result.
        val root = runCatching { MiniJson.parseObject(resp.body) }.getOrNull() ?: return null
        val data = root.obj("data") ?: root
        return buildPost(data)
    }

    private fun buildPost(data: Map<String, Any?>): ParsedPost? {
        // Falls back to the literal "weibo" when neither key exists; the value is used in file
        // names and pageUrl.
        val midId = data.str("id") ?: data.str("mid") ?: "weibo"
        val user = data.obj("user")
        val author = user?.str("screen_name").orEmpty()
        val pageInfo = data.obj("page_info")
        val meta = buildMap {
            put("platform", platform)
            if (author.isNotBlank()) {
                // Title and author are set only together, and only when screen_name is non-blank.
                put("title", "$author 的微博")
                put("author", author)
            }
            pageInfo?.obj("page_pic")?.str("url")?.let { put("cover", it) }
            // Text is kept only if something remains after tags are removed and entities decoded.
            stripHtml(data.str("text").orEmpty()).takeIf { it.isNotBlank() }?.let { put("text", it) }
            put("pageUrl", "https://m.weibo.cn/detail/$midId")
        }

        val medias = mutableListOf<ParsedMedia>()

        // 视频优先级：1080p > 720p > hd > sd > ld。
        val urls = pageInfo?.obj("urls")
        if (urls != null) {
            for (key in listOf("mp4_1080p", "mp4_720p", "mp4_hd", "mp4_sd", "mp4_ld")) {
                val u = urls.str(key) ?: continue
                medias += ParsedMedia(
                    url = u,
                    fileName = "weibo_${midId}_${key.removePrefix("mp4_")}.mp4",
                    headers = mediaHeaders(),
                    tags = mapOf("quality" to key.removePrefix("mp4_").uppercase(), "kind" to "video"),
                )
                // Stops at the first key present: urls holding only mp4_hd and mp4_ld give one
                // file "weibo_{mid}_hd.mp4" with quality "HD".
                break
            }
        }

        (data.arr("pics") ?: emptyList()).forEachIndexed { index, item ->
            val pic = item as? Map<String, Any?> ?: return@forEachIndexed
            val large = pic.obj("large")
            val u = large?.str("url") ?: pic.str("url") ?: return@forEachIndexed
            // 把 `orj360` / `thumb150` 这类缩略规格替换为 `large`。
            val finalUrl = upgradeImage(u)
            medias += ParsedMedia(
                url = finalUrl,
                fileName = "weibo_${midId}_${index + 1}.jpg",
                headers = mediaHeaders(),
                tags = mapOf("quality" to "原图", "kind" to "image"),
            )
        }

        if (medias.isEmpty()) return null
        return ParsedPost(
            platform = platform,
            medias = medias.mapIndexed { i, m ->
                if (i == 0) m.copy(tags = m.tags + meta) else m
            },
        )
    }

    internal fun extractId(raw: String): String? {
        // Link patterns are tried in order before the bare-number fallback; the first hit wins.
        for (p in LINK_PATTERNS) p.find(raw)?.let { return it.groupValues[1] }
        return BARE_MID.find(raw)?.groupValues?.get(1)
    }

    /**
     * The same mobile User-Agent and Referer as the status request, attached to every media.
     */
    private fun mediaHeaders() = mapOf(
        "Referer" to REFERER,
        "User-Agent" to "Mozilla/5.0 (iPhone; CPU iPhone OS 17_0 like Mac OS X) AppleWebKit/605.1.15 (KHTML, like Gecko) Version/17.0 Mobile/15E148 Safari/604.1",
    )

    /**
     * Tags are removed before entities are decoded, so "<b>a</b>&amp;b" becomes "a&b".
     */
    internal fun stripHtml(text: String): String = text.replace(Regex("<[^>]*>"), "")
        .replace("&nbsp;", " ")
        .replace("&amp;", "&")
        .replace("&lt;", "<")
        .replace("&gt;", ">")
        .replace("&quot;", "\"")
        .replace("&#39;", "'")
        .trim()

    /**
     * Each listed size segment is replaced wherever it occurs, e.g. "…/orj360/abc.jpg" becomes
     * "…/large/abc.jpg"; any other segment is returned unchanged.
     */
    internal fun upgradeImage(url: String): String = url
        .replace("/orj360/", "/large/")
        .replace("/thumb150/", "/large/")
}
