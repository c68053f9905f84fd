package dev.sollemex.plugin.runtime

import com.dokar.quickjs.QuickJsException
import dev.sollemex.core.ApiVersion
import dev.sollemex.plugin.js.JsAbi
import dev.sollemex.plugin.js.JsValueCodec
import java.security.NoSuchAlgorithmException

/**
 * A loadable extension to SolleMex.
 */
interface Plugin {
    /** Stable, unique identifier. */
    val id: String

    /** Human-readable display name. Defaults to [id]. */
    val name: String
        get() = id

    /** Plugins this plugin depends on. Defaults to none. */
    val dependencies: Set<String> get() = emptySet()

    /** The minimum host API version required. Defaults to 1.0.0. */
    val requiredApiVersion: ApiVersion get() = ApiVersion(1, 0, 0)

    /**
     * Called when the plugin is loaded into a [PluginContext].
     */
    @Throws(
        QuickJsException::class,
        JsAbi.AbiException::class,
        JsValueCodec.JsCodecException::class,
        NoSuchAlgorithmException::class,
    )
    fun onLoad(context: PluginContext)

    /** Called on unload. Default: nothing. */
    fun onUnload() {}
}
