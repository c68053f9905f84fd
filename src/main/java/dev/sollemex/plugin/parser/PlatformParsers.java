/*
 * Walks the given parsers in list order and turns the first usable ParsedPost into
 * DownloadRequests under workDir. Input passes through m_2.N0 first, and an empty result gives
 * null without asking any parser. Each parser is asked matches first, and parse only when it
 * answers true. A Throwable from either call is caught, and that parser then counts as not
 * matching or as yielding nothing. The loop stops at the first post that has medias; null means no
 * parser produced one.
 */
package dev.sollemex.plugin.parser;

import dev.sollemex.core.DownloadRequest;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import ng.l_2;

import vg.m_2;

import yf.j_2;

import zf.o_2;
import zf.q_2;

/**
 * 把平台解析器的结果转换成 core 的 DownloadRequest。
 *
 * 稳定性 / 约束：
 * - 插件抛异常不传播（捕获成"被跳过"）—— 一个坏平台不拖垮解析链路
 * - 空文件名 → 落到 `download.bin`，不跳过
 * - 每条 ParsedMedia.headers 原样透传
 * - 单次 parse 最多取前 256 条媒体
 */
public final class PlatformParsers {
    public static final int MAX_REQUESTS = 256;

    public static final PlatformParsers INSTANCE = new PlatformParsers();

    private PlatformParsers() {
    }

    /**
     * 按列表顺序逐个 matches，命中后 parse；解析失败或没有媒体时继续尝试下一个。
     */
    public final List<DownloadRequest> parse(String rawInput, List<? extends PlatformParser> parsers, File workDir) {
        l_2.g(rawInput, "rawInput");
        l_2.g(parsers, "parsers");
        l_2.g(workDir, "workDir");
        String input = m_2.N0(rawInput).toString();
        if (input.length() == 0) {
            return null;
        }
        for (PlatformParser parser : parsers) {
            Object matched;
            try {
                matched = parser.matches(input);
            } catch (Throwable th) {
                matched = rd.a_2.o(th);
            }
            if (matched instanceof j_2) {
                matched = Boolean.FALSE;
            }
            if (((Boolean) matched).booleanValue()) {
                Object parsed;
                try {
                    parsed = parser.parse(input);
                } catch (Throwable th) {
                    parsed = rd.a_2.o(th);
                }
                // A j_2 result counts as a null post, and an empty media list moves on to the next
                // parser instead of returning an empty list.
                ParsedPost post = (ParsedPost) (parsed instanceof j_2 ? null : parsed);
                if (post == null || post.getMedias().isEmpty()) {
                    continue;
                }
                Iterable capped = o_2.A0(post.getMedias(), 256);
                ArrayList out = new ArrayList(q_2.N(capped, 10));
                for (Object element : capped) {
                    ParsedMedia media = (ParsedMedia) element;
                    out.add(PlatformParserKt.toDownloadRequest(media, workDir));
                }
                return out;
            }
        }
        return null;
    }
}
