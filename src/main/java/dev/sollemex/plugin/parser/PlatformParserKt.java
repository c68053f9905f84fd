/*
 * Builds a DownloadRequest from one ParsedMedia, placing its file under workDir after the name
 * passes through sanitizeFileName.
 */
package dev.sollemex.plugin.parser;

import dev.sollemex.core.DownloadRequest;

import java.io.File;
import java.util.ArrayList;

import ng.l_2;

import vg.m_2;

import zf.o_2;

public final class PlatformParserKt {
    /** ParsedMedia → DownloadRequest，文件落在 workDir 下，名字先净化。 */
    public static final DownloadRequest toDownloadRequest(ParsedMedia parsedMedia, File file) {
        l_2.g(parsedMedia, "<this>");
        l_2.g(file, "workDir");
        // The URL, headers and tags come from the media; the remaining arguments are the same
        // fixed values for every request.
        return new DownloadRequest(
            parsedMedia.getUrl(),
            new File(file, sanitizeFileName(parsedMedia.getFileName())),
            parsedMedia.getHeaders(),
            -1L,
            null,
            null,
            null,
            parsedMedia.getTags(),
            null,
            272,
            null
        );
    }

    /** 文件名净化：去掉路径部分、保留字符换成 `_`；空名落到 `download.bin`，超长截到 120 字符。 */
    public static final String sanitizeFileName(String str) {
        l_2.g(str, "raw");
        // Both separator kinds go through m_2.G0 before the loop, because the loop itself never
        // replaces '/' or '\\'.
        String afterSlash = m_2.G0(str, '/', str);
        String name = m_2.G0(afterSlash, '\\', afterSlash);
        ArrayList arrayList = new ArrayList(name.length());
        for (int i = 0; i < name.length(); i++) {
            char charAt = name.charAt(i);
            // Characters below space (tab and newline among them) and : * ? " < > | become '_', so
            // "a:b?.mp4" turns into "a_b_.mp4".
            if (charAt == ':' || charAt == '*' || charAt == '?' || charAt == '\"' || charAt == '<' || charAt == '>' || charAt == '|' || charAt < ' ') {
                charAt = '_';
            }
            arrayList.add(Character.valueOf(charAt));
        }
        String fileName = m_2.S0(m_2.N0(o_2.n0(arrayList, "", null, null, null, 62)).toString(), '.');
        // When the m_2.l0 check holds for the rebuilt name, download.bin is used in its place.
        if (m_2.l0(fileName)) {
            fileName = "download.bin";
        }
        // Names of at most 120 characters are returned unchanged; longer ones go through m_2.L0
        // with 120.
        return fileName.length() <= 120 ? fileName : m_2.L0(120, fileName);
    }
}
