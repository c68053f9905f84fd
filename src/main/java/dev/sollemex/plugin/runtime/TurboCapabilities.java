/*
 * Defines six capability identifier strings and exposes them as one set through a single shared
 * instance.
 */
package dev.sollemex.plugin.runtime;

import java.util.Set;

import zf.m_2;

public final class TurboCapabilities {

    /**
     * Each identifier ends in @ and a version, so a version change produces a different string.
     */
    public static final String DOWNLOAD_ENGINE = "dev.sollemex.cap.download.engine@1.0.0";
    public static final String LINK_PARSER = "dev.sollemex.cap.link.parser@1.0.0";
    public static final String TASK_PRE_HOOK = "dev.sollemex.cap.task.pre.hook@1.0.0";
    public static final String TASK_POST_HOOK = "dev.sollemex.cap.task.post.hook@1.0.0";
    public static final String STORAGE = "dev.sollemex.cap.storage@1.0.0";
    public static final String HTTP = "dev.sollemex.cap.http@1.0.0";

    public static final TurboCapabilities INSTANCE = new TurboCapabilities();

    /**
     * Built once at class load; a new constant reaches getALL only if also listed here.
     */
    private static final Set<String> ALL = m_2.g0(new String[]{
            DOWNLOAD_ENGINE,
            LINK_PARSER,
            TASK_PRE_HOOK,
            TASK_POST_HOOK,
            STORAGE,
            HTTP
    });

    private TurboCapabilities() {
    }

    public final Set<String> getALL() {
        return ALL;
    }
}
