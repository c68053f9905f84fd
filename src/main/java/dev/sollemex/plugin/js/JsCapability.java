package dev.sollemex.plugin.js;

import dev.sollemex.plugin.runtime.CapabilityId;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

import kotlin.collections.CollectionsKt;
import kotlin.collections.SetsKt;
import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

/**
 * Capabilities that can be granted to JS plugins.
 *
 * SECRETS is not part of the default grant.
 */
public enum JsCapability {

    HTTP("http"),

    CRYPTO("crypto"),

    LOG("log"),

    STORAGE("storage"),

    TIME("time"),

    ENV("env"),

    TIMER("timer"),

    SECRETS("secrets"),
    /**
     * Every jsName must stay lowercase, because tokens are lowercased before they are compared, so
     * a name with capitals could never match.
     */
    ;

    private final String jsName;

    JsCapability(String jsName) {
        this.jsName = jsName;
    }

    /** The capability name as recognized in declaration strings. */
    public final String getJsName() {
        return jsName;
    }

    public static EnumEntries<JsCapability> getEntries() {
        return ENTRIES;
    }

    /**
     * Utilities for parsing capability strings.
     */
    public static final class Companion {
        private Companion() {
        }

        /**
         * Capabilities granted by default: HTTP, CRYPTO, LOG and TIME.
         */
        public final Set<JsCapability> defaultGrant() {
            return SetsKt.setOf(new JsCapability[]{JsCapability.HTTP, JsCapability.CRYPTO, JsCapability.LOG, JsCapability.TIME});
        }

        /**
         * Parse a comma-, space- or semicolon-separated capability string.
         *
         * Each token is trimmed and resolved by its JS name or, for namespaced
         * tokens like `<namespace>.cap.<name>`, by the part after `.cap.`.
         * Unknown tokens are silently ignored.
         *
         * @param declaration Separated list, e.g. `"http,crypto,log"`.
         *   Null or blank returns an empty set.
         * @return Set of resolved capabilities.
         */
        public final Set<JsCapability> parse(String declaration) {
            if (declaration != null && !StringsKt.isBlank((CharSequence) declaration)) {
                // Consecutive separators produce empty tokens, e.g. "http, log" yields "http", ""
                // and "log"; resolve drops the empty one.
                Iterable<String> tokens = StringsKt.split(declaration, new char[]{',', ' ', ';'}, false, 0);
                Collection<JsCapability> resolved = new ArrayList<>();
                
                for (String token : tokens) {
                    var capability = this.resolve(StringsKt.trim((CharSequence) token).toString());
                    if (capability != null) {
                        resolved.add(capability);
                    }
                }
                
                // Duplicates collapse here, so "http,HTTP" yields a single HTTP.
                return CollectionsKt.toSet(resolved);
            } else {
                return SetsKt.emptySet();
            }
        }

        /**
         * Resolves a single token. Besides plain JS names, tokens of the form
         * `<namespace>.cap.<name>` with a reserved namespace are accepted;
         * anything after the first '@' is ignored.
         */
        private final JsCapability resolve(String token) {
            if (token.length() == 0) {
                return null;
            } else {
                // Locale.ROOT keeps lowercasing independent of the device locale, so the same
                // token resolves the same way everywhere.
                String normalized = token.toLowerCase(Locale.ROOT);
                Iterable<JsCapability> entries = JsCapability.getEntries();
                JsCapability match;
                search: {
                    Iterator<JsCapability> iterator = entries.iterator();
                    
                    while (true) {
                        if (iterator.hasNext()) {
                            JsCapability it = iterator.next();
                            if (!Intrinsics.areEqual(it.getJsName(), normalized)) {
                                continue;
                            }
                            
                            match = it;
                            break search;
                        }
                        
                        match = null;
                        break;
                    }
                }
                
                JsCapability capability = match;
                if (capability != null) {
                    return capability;
                } else if (!StringsKt.contains((CharSequence) normalized, ".cap.", false)) {
                    return null;
                } else {
                    // Everything from the first '@' on is cut before the split, so "ns.cap.http@2"
                    // becomes "ns.cap.http".
                    String stem = StringsKt.substringBefore(normalized, '@', normalized);
                    // This splits at the first ".cap."; a token ending in ".cap." leaves an empty
                    // suffix and is ignored.
                    String suffix = StringsKt.substringAfter(stem, ".cap.", "");
                    if (suffix.length() == 0) {
                        return null;
                    } else {
                        // The namespace is everything before the first ".cap.", and only reserved
                        // namespaces can grant anything through this form.
                        String namespace = StringsKt.substringBefore(stem, ".cap.", "");
                        if (!CapabilityId.INSTANCE.getRESERVED_NAMESPACES().contains(namespace)) {
                            return null;
                        } else {
                            Iterator<JsCapability> candidates = JsCapability.getEntries().iterator();
                            
                            while (true) {
                                if (candidates.hasNext()) {
                                    JsCapability it = candidates.next();
                                    // The suffix may be the exact name or end in "." plus the
                                    // name, so a suffix of "net.http" resolves to HTTP.
                                    if (!Intrinsics.areEqual(it.getJsName(), suffix) && !StringsKt.endsWith(suffix, '.' + it.getJsName(), false)) {
                                        continue;
                                    }
                                    
                                    capability = it;
                                } else {
                                    capability = null;
                                }
                                
                                return capability;
                            }
                        }
                    }
                }
            }
        }
    }

    private static final EnumEntries<JsCapability> ENTRIES;
    public static final Companion Companion;

    static {
        // ENTRIES keeps declaration order, and resolve returns the first constant that matches, so
        // reordering constants can change which capability a namespaced suffix resolves to.
        ENTRIES = EnumEntriesKt.enumEntries(values());
        Companion = new Companion();
    }
}
