/*
 * Builds the comma-joined list of capability names used in rejection messages.
 */
package dev.sollemex.plugin.js;

import java.util.Set;
import java.util.stream.Collectors;

public final class JsScriptPluginKt {

    /** 拼拒绝信息里的能力名列表（逗号分隔）。 */
    static final String names(Set<? extends JsCapability> set) {
        // Joins with a bare comma and no space, in the set's iteration order; an empty set gives
        // an empty string.
        return set.stream()
                .map(JsScriptPluginKt::jsNameOf)
                .collect(Collectors.joining(","));
    }

    private static final CharSequence jsNameOf(JsCapability capability) {
        return capability.getJsName();
    }
}
