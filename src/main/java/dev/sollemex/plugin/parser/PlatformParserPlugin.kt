/*
 * On load, registers one link-parser function that runs PlatformParsers.parse over three parsers,
 * then one protocol claim per parser, and finally logs the count. The claims carry each parser's
 * platform and display name with this plugin's id. The parser function and every claim use the
 * constructor priority, 150 by default.
 */
package dev.sollemex.plugin.parser

import dev.sollemex.plugin.parser.pixiv.PixivParser
import dev.sollemex.plugin.parser.weibo.WeiboParser
import dev.sollemex.plugin.parser.xhs.XhsParser
import dev.sollemex.plugin.runtime.Plugin
import dev.sollemex.plugin.runtime.PluginContext
import dev.sollemex.plugin.runtime.ext.ExtensionPoints
import dev.sollemex.plugin.runtime.ext.ProtocolClaim

/**
 * Built-in Plugin that registers the platform parsers with both
 * `LINK_PARSER` and `PROTOCOL_HANDLER`.
 */
class PlatformParserPlugin(private val priority: Int = 150) : Plugin {

    override val id: String = "parser.platforms"
    override val name: String = "Platform Link Parsers"

    override fun onLoad(context: PluginContext) {
        val parsers = listOf<PlatformParser>(WeiboParser, XhsParser, PixivParser)
        // Computed once per load and captured by the lambda, so every parse call gets the same
        // directory.
        val workDir = parserWorkDir()
        context.registerExtension(
            ExtensionPoints.LINK_PARSER,
            { rawInput: String -> PlatformParsers.parse(rawInput, parsers, workDir) },
            priority,
        )

        // Each claim also repeats the priority inside ProtocolClaim, so registration order and
        // claim agree.
        parsers.forEach { parser ->
            context.registerExtension(
                ExtensionPoints.PROTOCOL_HANDLER,
                ProtocolClaim(
                    parser.platform,
                    id,
                    priority,
                    parser.displayName,
                ),
                priority,
            )
        }

        // With the default list and priority this reports 3 parsers at priority 150.
        context.log(
            "registered ${parsers.size} platform link parsers at priority $priority: " +
                parsers.joinToString { it.platform },
        )
    }
}
