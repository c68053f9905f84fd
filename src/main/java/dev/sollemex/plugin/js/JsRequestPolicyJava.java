/*
 * Checks plugin-supplied URLs, builds outgoing request builders and filters headers by origin.
 * parseUrl and redirectTarget both run their input through a jc.b0_2 builder and accept the result
 * only if its j flag is set or isHttp holds. parseUrl throws on a rejected URL, while
 * redirectTarget returns null. newRequestBuilder checks the method and body, then copies the
 * headers chosen by headersFor, which drops credential headers whenever sameOrigin finds that the
 * target and the credential origin differ. The only state is the static sets, which are never
 * modified after initialization, so the single INSTANCE can be shared.
 */
package dev.sollemex.plugin.js;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import mh.b0_2;
import mh.e0_2;
import mh.f0_2;
import mh.v_2;

import nh.b_2;

/**
 * JS 请求的统一"安全策略"：URL 协议校验、跨域时敏感请求头的剥离规则、请求构造、重定向目标解析。
 */
public final class JsRequestPolicyJava {

    /** 请求未显式给出 User-Agent 时使用的默认值。 */
    private static final String DEFAULT_UA = "SolleMex-js-plugin/1";

    /**
     * Sole instance; the private constructor below keeps other code from creating more.
     */
    public static final JsRequestPolicyJava INSTANCE = new JsRequestPolicyJava();

    /**
     * 跨域时必须剥离的敏感 header（小写归一）。
     * 这些 header 属于"凭据"类，发给其他 origin 等同于凭据泄露。
     */
    private static final Set<String> SENSITIVE_HEADERS = new HashSet<>(Arrays.asList(
            "authorization",
            "cookie",
            "origin",
            "proxy-authorization",
            "referer"));

    private JsRequestPolicyJava() {}

    /** 解析插件给出的 URL；非法或非 http(s) 时抛 [JsPermissionException]。 */
    public final v_2 parseUrl(String raw) throws JsPermissionException {
        // Stays null if the builder throws, so a malformed string reaches the
        // JsPermissionException below instead of escaping as an IllegalArgumentException.
        v_2 parsed = null;
        try {
            jc.b0_2 builder = new jc.b0_2(1);
            builder.f(null, raw);
            parsed = builder.c();
        } catch (IllegalArgumentException e) {
            // 解析失败按非法 URL 处理
        }
        // Acceptance needs a non-null result plus either the j flag or the value "http" in field
        // a; anything else is reported as a permission failure that echoes the raw input.
        if (parsed != null && (parsed.j || isHttp(parsed))) {
            return parsed;
        }
        throw new JsPermissionException("url '" + raw + "' is not a valid http(s) URL");
    }

    /**
     * 构造 [b0_2] 的统一骨架：根据目标 URL / 凭据 origin / 用户 headers / method /
     * body 决策是否剥离敏感 header、是否挂 UA、校验 body 与 method 的配比。
     *
     * body 决策：
     * - POST/PUT/PATCH 缺省 body 时挂 0 字节 body。
     * - GET/HEAD/DELETE/OPTIONS 不允许携带 body，带了直接抛 [JsPermissionException]。
     *
     * 不支持的 method 抛 [IllegalArgumentException]。
     *
     * UA：若用户未点名（不区分大小写）User-Agent，给 [DEFAULT_UA]；用户显式 UA 原样保留。
     */
    public final b0_2 newRequestBuilder(v_2 targetUrl, v_2 credentialOrigin, String method,
            Map<String, String> headers, f0_2 body) throws JsPermissionException {
        // Uppercasing with Locale.ROOT maps "post" and "Post" to "POST" whatever the default
        // locale is, so the set lookups below match.
        String verb = method.toUpperCase(Locale.ROOT);
        // This check runs before the body rules, so an unknown verb such as "TRACE" fails with
        // IllegalArgumentException, not JsPermissionException.
        if (!SUPPORTED_HTTP_METHODS.contains(verb)) {
            throw new IllegalArgumentException("unsupported http method '" + method + "'");
        }
        // Only a missing body takes this branch; a POST that has a body falls through to the
        // general path, which passes the body on unchanged.
        if (BODY_OPTIONAL_METHODS.contains(verb) && body == null) {
            // 显式挂 0 字节空 body
            b0_2 builder = new b0_2();
            builder.a = targetUrl;
            byte[] emptyContent = new byte[0];
            long zero = 0;
            b_2.c(zero, zero, zero);
            // The empty e0_2 is handed to d in place of the missing body.
            builder.d(verb, new e0_2(null, 0, emptyContent));
            // Headers come from headersFor, so a cross-origin request already lacks the sensitive
            // ones at this point.
            for (Map.Entry<String, String> entry : headersFor(targetUrl, credentialOrigin, headers).entrySet()) {
                builder.c(entry.getKey(), entry.getValue());
            }
            // The User-Agent check scans the caller's original map, not the filtered one; any
            // casing, such as "user-agent", counts and suppresses the default.
            for (String name : headers.keySet()) {
                if (name.equalsIgnoreCase("User-Agent")) {
                    return builder;
                }
            }
            builder.c("User-Agent", DEFAULT_UA);
            return builder;
        }
        // GET, HEAD, DELETE and OPTIONS reach this check; with a null body they continue below,
        // and so do POST, PUT and PATCH when they carry a body.
        if (BODYLESS_METHODS.contains(verb) && body != null) {
            throw new JsPermissionException("method " + verb + " must not carry a request body");
        }
        b0_2 builder = new b0_2();
        builder.a = targetUrl;
        // The body is null here whenever a bodyless verb arrives without one.
        builder.d(verb, body);
        for (Map.Entry<String, String> entry : headersFor(targetUrl, credentialOrigin, headers).entrySet()) {
            builder.c(entry.getKey(), entry.getValue());
        }
        // Same User-Agent rule as in the empty-body branch above.
        for (String name : headers.keySet()) {
            if (name.equalsIgnoreCase("User-Agent")) {
                return builder;
            }
        }
        builder.c("User-Agent", DEFAULT_UA);
        return builder;
    }

    /**
     * Every member of BODY_OPTIONAL_METHODS and BODYLESS_METHODS also appears here, and those two
     * sets do not overlap, so each supported verb follows exactly one body rule.
     */
    private static final Set<String> SUPPORTED_HTTP_METHODS = new HashSet<>(Arrays.asList(
            "GET", "POST", "PUT", "HEAD", "DELETE", "PATCH", "OPTIONS"));

    /** 这些 method 缺 body 时由 newRequestBuilder 自动挂 0 字节空 body */
    private static final Set<String> BODY_OPTIONAL_METHODS = new HashSet<>(Arrays.asList(
            "POST", "PUT", "PATCH"));

    /** 这些 method 不允许携带 body，带了直接抛异常 */
    private static final Set<String> BODYLESS_METHODS = new HashSet<>(Arrays.asList(
            "GET", "HEAD", "DELETE", "OPTIONS"));

    /** scheme 是否为 http（https 由调用方另行判断）。 */
    private final boolean isHttp(v_2 url) {
        // Exact, case-sensitive comparison of field a; because the literal is the receiver, a null
        // field yields false.
        return "http".equals(url.a);
    }

    /**
     * 解析重定向 Location——返回 null 表重定向非法（无 Location / 相对 URL 解析失败 / 非 http(s)），
     * 调用方应当当成失败处理，避免静默开放 javascript: / file: 等协议。
     */
    public final v_2 redirectTarget(String location, v_2 current) {
        // A null, empty or whitespace-only location goes straight to the null return without
        // touching the builder.
        if (location != null && !location.trim().isEmpty()) {
            jc.b0_2 builder;
            try {
                builder = new jc.b0_2(1);
                // current is passed as the first argument, where parseUrl passes null.
                builder.f(current, location);
            } catch (IllegalArgumentException e) {
                builder = null;
            }
            v_2 target;
            if (builder != null) {
                target = builder.c();
            } else {
                target = null;
            }
            // Same acceptance rule as parseUrl, but a rejected target returns null instead of
            // throwing.
            if (target != null && (target.j || isHttp(target))) {
                return target;
            }
        }
        return null;
    }

    /** scheme、host、port 都相同视为"同源"，此时敏感 header 不剥 */
    public final boolean sameOrigin(v_2 left, v_2 right) {
        // Fields a and d are compared with null-safe equals and field e with ==; both arguments
        // must themselves be non-null.
        return java.util.Objects.equals(left.a, right.a)
                && java.util.Objects.equals(left.d, right.d)
                && left.e == right.e;
    }

    /**
     * [credentialOrigin] 是凭据归属的 origin；[target] 与之不同源时，敏感头（cookie / authorization 等）
     * 被剥离，防止把凭据错发给其他 origin。同源时 header 原样透传。
     */
    public final Map<String, String> headersFor(v_2 target, v_2 credentialOrigin, Map<String, String> headers) {
        // On a match the caller's own map instance is returned, not a copy, so later changes to
        // that map show through.
        if (sameOrigin(target, credentialOrigin)) {
            return headers;
        }
        // LinkedHashMap keeps the caller's header order in the filtered copy.
        Map<String, String> filtered = new LinkedHashMap<>();
        for (Map.Entry<String, String> entry : headers.entrySet()) {
            // Lowercasing makes the match case-insensitive: "Cookie" and "COOKIE" are both
            // dropped, while "X-Api-Key" is kept under its original casing.
            String lowerKey = entry.getKey().toLowerCase(Locale.ROOT);
            if (!SENSITIVE_HEADERS.contains(lowerKey)) {
                filtered.put(entry.getKey(), entry.getValue());
            }
        }
        return filtered;
    }

    /**
     * 确定凭据 origin：[headerValue] 非空白时解析为 URL（非法时抛 [JsPermissionException]），
     * 否则以 [target] 自身为准。
     */
    public final v_2 credentialOrigin(v_2 target, String headerValue) throws JsPermissionException {
        // A null or whitespace-only value makes the target its own credential origin, so
        // headersFor then passes every header through; a non-blank value that parseUrl rejects
        // propagates its JsPermissionException.
        return headerValue != null && !headerValue.trim().isEmpty() ? parseUrl(headerValue) : target;
    }
}
