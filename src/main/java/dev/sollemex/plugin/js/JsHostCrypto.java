/*
 * Serves crypto requests from JS plugins. Each public method takes a payload string and decodes it
 * through objectOf into a map. It pulls fields out with bytesOf and textOf, then returns a small
 * map of string results, mostly hex or base64. Algorithm names are checked by normalize against
 * fixed allow-lists before any JCE lookup, so only listed names reach MessageDigest or Mac. Every
 * failure surfaces as a JsAbi.AbiException tagged "validation", or "limit" for size and range
 * problems. The only shared state is the input cap taken from the configuration, and each call
 * creates its own MessageDigest, Mac or SecureRandom.
 */
package dev.sollemex.plugin.js;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import qf.n0_2;

import vg.t_2;

import zf.m_2;
import zf.o_2;
import zf.z_2;

/**
 * Crypto host API for JS plugins: digests, HMAC, base64/hex and random bytes.
 * Inputs are size-capped to keep a plugin from forcing an unbounded allocation.
 */
public final class JsHostCrypto {
    private final JsPluginConfig config;
    /**
     * Allowed digest names; normalize returns the spelling stored here, and that spelling is
     * passed unchanged to MessageDigest.getInstance.
     */
    private final Set<String> digests = m_2.g0("MD5", "SHA-1", "SHA-256", "SHA-512");
    /**
     * Maps each accepted HMAC name to the JCE name given to Mac.getInstance and SecretKeySpec; its
     * key set is the allow-list that hmac hands to normalize.
     */
    private final Map<String, String> macs = z_2.B(
            new yf.h_2<String, String>("HmacSHA1", "HmacSHA1"),
            new yf.h_2<String, String>("HmacSHA256", "HmacSHA256"),
            new yf.h_2<String, String>("HmacSHA512", "HmacSHA512"));
    /**
     * Byte cap for any single data or key input, checked by bytesOf after the input has been
     * converted to bytes.
     */
    private final long maxInputBytes;

    public JsHostCrypto(JsPluginConfig config) {
        ng.l_2.g(config, "config");
        this.config = config;
        // The cap is the smaller of the configured response limit and 32 MiB: a configured 100 MiB
        // gives 33,554,432 bytes, while a configured 1 MiB stays 1,048,576.
        this.maxInputBytes = Math.min(config.getMaxResponseBytes(), 32L * 1024 * 1024);
    }

    /** Computes a digest of a string or byte payload. */
    public Map<String, Object> digest(String payload) throws JsAbi.AbiException {
        Map<?, ?> req = objectOf(payload);
        Object alg = req.get("algorithm");
        // A missing or non-string algorithm becomes null, which normalize rejects with "digest
        // requires an algorithm".
        String algorithm = normalize(alg instanceof String ? (String) alg : null, this.digests, "digest");
        byte[] data = this.bytesOf(req.get("data"), "data");
        MessageDigest digester = null;
        Object digestOrException;
        // MessageDigest.getInstance throws when no provider offers the name; the catch keeps the
        // failure as a value, checked below, so the plugin gets an "unsupported digest" validation
        // error instead of the raw exception.
        try {
            digestOrException = MessageDigest.getInstance(algorithm);
        } catch (Throwable th) {
            digestOrException = rd.a_2.o(th);
        }
        if (yf.k_2.a(digestOrException) != null) {
            throw new JsAbi.AbiException("validation", n0_2.i("unsupported digest '", algorithm, "'"), null, 4, null);
        } else {
            digester = (MessageDigest) digestOrException;
        }
        // The response echoes the canonical name from the allow-list, e.g. "SHA-256" when the
        // plugin sent "sha-256", next to the hex digest.
        return z_2.B(
                new yf.h_2<String, Object>("algorithm", algorithm),
                new yf.h_2<String, Object>("hex", JsHostHttp.Companion.toHex(digester.digest(data))));
    }

    /** Computes an HMAC over the payload data. */
    public Map<String, Object> hmac(String payload) throws JsAbi.AbiException {
        Map<?, ?> req = objectOf(payload);
        Object alg = req.get("algorithm");
        // A missing or non-string algorithm is replaced by an empty string instead of being kept
        // as null.
        String raw = (alg instanceof String) ? (String) alg : null;
        if (raw == null) {
            raw = "";
        }
        // When this check holds for the name, HmacSHA256 is used as the default algorithm.
        if (vg.m_2.l0(raw)) {
            raw = "HmacSHA256";
        }
        String algorithm = normalize(raw, macs.keySet(), "hmac");
        String jce = macs.get(algorithm);
        if (jce == null) {
            throw new JsAbi.AbiException("validation", n0_2.i("unsupported hmac algorithm '", raw, "'"), null, 4, null);
        } else {
            byte[] key = this.bytesOf(req.get("key"), "key");
            // SecretKeySpec rejects an empty key array, so this check reports that case as a
            // validation error with its own message before any Mac is created.
            if (key.length == 0) {
                throw new JsAbi.AbiException("validation", "hmac key must not be empty", null, 4, null);
            } else {
                byte[] data = this.bytesOf(req.get("data"), "data");
                Object macOrException;
                try {
                    Mac mac = Mac.getInstance(jce);
                    // Assigned before init so that a successful init leaves the Mac itself here;
                    // if init throws, the catch replaces it with the failure value.
                    macOrException = mac;
                    mac.init(new SecretKeySpec(key, jce));
                } catch (Throwable th) {
                    macOrException = rd.a_2.o(th);
                }
                Throwable initFailure = yf.k_2.a(macOrException);
                if (initFailure != null) {
                    throw new JsAbi.AbiException("validation", v5.d_2.h("hmac init failed: ", initFailure.getMessage()), null, 4, null);
                } else {
                    Mac mac = (Mac) macOrException;

                    // Reports the JCE name from the macs map rather than the spelling the plugin
                    // sent.
                    return z_2.B(new yf.h_2<String, Object>("algorithm", jce), new yf.h_2<String, Object>("hex", JsHostHttp.Companion.toHex(mac.doFinal(data))));
                }
            }
        }
    }

    /** Base64-encodes data, or decodes and re-encodes base64 text. */
    public Map<String, Object> base64(String payload) throws JsAbi.AbiException {
        Map<?, ?> req = objectOf(payload);
        Object mode = req.get("mode");
        String modeName = mode instanceof String ? (String) mode : null;
        // Any mode other than the two exact lowercase strings, including a missing mode, falls
        // through to the error.
        if (ng.l_2.c(modeName, "encode")) {
            byte[] data = this.bytesOf(req.get("data"), "data");
            return z_2.A(new yf.h_2<String, Object>("text", JsHostHttp.Companion.toBase64(data)));
        } else if (ng.l_2.c(modeName, "decode")) {
            // Decode input must be a plain string; the {kind,text} object form that bytesOf
            // accepts is not taken here.
            String text = textOf(req.get("text"), "text");
            // Decoding and re-encoding returns the canonical base64 of the decoded bytes under
            // "base64", whereas encode answers under "text".
            String base64 = JsHostHttp.Companion.toBase64(JsHostHttp.Companion.fromBase64(text));
            return z_2.A(new yf.h_2<String, Object>("base64", base64));
        } else {
            throw new JsAbi.AbiException("validation", "base64 mode must be encode|decode", null, 4, null);
        }
    }

    /** Hex-encodes data, or decodes and re-encodes hex text. */
    public Map<String, Object> hex(String payload) throws JsAbi.AbiException {
        Map<?, ?> req = objectOf(payload);
        Object mode = req.get("mode");
        String modeName = mode instanceof String ? (String) mode : null;
        if (ng.l_2.c(modeName, "encode")) {
            byte[] data = this.bytesOf(req.get("data"), "data");
            return z_2.A(new yf.h_2<String, Object>("text", JsHostHttp.Companion.toHex(data)));
        } else if (ng.l_2.c(modeName, "decode")) {
            String text = textOf(req.get("text"), "text");
            // Same round trip for hex: the output is the toHex form of whatever fromHex decoded,
            // returned under "hex".
            String hex = JsHostHttp.Companion.toHex(JsHostHttp.Companion.fromHex(text));
            return z_2.A(new yf.h_2<String, Object>("hex", hex));
        } else {
            throw new JsAbi.AbiException("validation", "hex mode must be encode|decode", null, 4, null);
        }
    }

    /** Generates cryptographically secure random bytes. */
    public Map<String, Object> randomBytes(String payload) throws JsAbi.AbiException {
        Map<?, ?> req = objectOf(payload);
        // A non-numeric length yields null here and gets a validation error; out-of-range lengths
        // below are reported as "limit" instead.
        Long rawLength = JsValueCodec.INSTANCE.asLongOrNull(req.get("length"));
        if (rawLength == null) {
            throw new JsAbi.AbiException("validation", "randomBytes needs a numeric 'length'", null, 4, null);
        }
        long length = rawLength.longValue();
        // Accepts 1 through 512 inclusive: 0 and 513 both fail, 512 passes.
        if (1 > length || length >= 513) {
            throw new JsAbi.AbiException("limit", "randomBytes length must be 1..512", null, 4, null);
        } else {
            // The range check above keeps this int cast lossless.
            byte[] bytes = new byte[(int) length];
            new SecureRandom().nextBytes(bytes);
            return z_2.B(
                    new yf.h_2<String, Object>("base64", JsHostHttp.Companion.toBase64(bytes)),
                    new yf.h_2<String, Object>("hex", JsHostHttp.Companion.toHex(bytes)));
        }
    }

    private byte[] bytesOf(Object v, String field) throws JsAbi.AbiException {
        byte[] bytes;
        // Plain strings are encoded as UTF-8, so "héllo" becomes 6 bytes because é takes two.
        if (v instanceof String) {
            bytes = ((String) v).getBytes(StandardCharsets.UTF_8);
        } else if (v instanceof Map) {
            Map<?, ?> map = (Map<?, ?>) v;
            Object kindValue = map.get("kind");
            String kind = kindValue instanceof String ? (String) kindValue : null;
            if (ng.l_2.c(kind, "utf8")) {
                bytes = textOf(map.get("text"), field).getBytes(StandardCharsets.UTF_8);
            } else if (ng.l_2.c(kind, "base64")) {
                bytes = JsHostHttp.Companion.fromBase64(textOf(map.get("text"), field));
            } else {
                throw new JsAbi.AbiException("validation", field + ".kind must be utf8|base64", null, 4, null);
            }
        } else if (v == null) {
            throw new JsAbi.AbiException("validation", field + " is required", null, 4, null);
        } else {
            throw new JsAbi.AbiException("validation", field + " must be a string or {kind,text}", null, 4, null);
        }
        // The cap applies to the converted bytes, so base64 input is measured after decoding; a
        // length exactly equal to maxInputBytes is still accepted.
        if (bytes.length > maxInputBytes) {
            throw new JsAbi.AbiException("limit", field + " exceeds the " + maxInputBytes + "B crypto input limit", null, 4, null);
        }
        return bytes;
    }

    private String textOf(Object v, String field) throws JsAbi.AbiException {
        String text = v instanceof String ? (String) v : null;
        if (text == null) {
            throw new JsAbi.AbiException("validation", field + ".text must be a string", null, 4, null);
        }
        return text;
    }

    private Map<?, ?> objectOf(String payload) throws JsAbi.AbiException {
        // Null and empty payloads are rejected before the codec is called.
        if (payload == null || payload.length() == 0) {
            throw new JsAbi.AbiException("validation", "crypto call requires an object", null, 4, null);
        }
        Object req;
        try {
            req = JsValueCodec.INSTANCE.decodeFromJs(payload, "crypto payload");
        } catch (JsValueCodec.JsCodecException e) {
            String message = e.getMessage();
            // Keeps the codec's message and attaches the codec exception as the cause.
            throw new JsAbi.AbiException("validation", message == null ? "invalid payload" : message, e);
        }
        // Payloads that decode to something other than an object, such as a number or an array,
        // are rejected here.
        Map<?, ?> map = req instanceof Map ? (Map<?, ?>) req : null;
        if (map == null) {
            throw new JsAbi.AbiException("validation", "crypto payload must be an object", null, 4, null);
        }
        return map;
    }

    /**
     * Matches an algorithm name against the allowed set, ignoring case and dashes,
     * and returns the canonical allowed spelling.
     */
    private String normalize(String name, Set<String> allowed, String what) throws JsAbi.AbiException {
        // A null name becomes empty and so fails the required-algorithm check below.
        String trimmed = name != null ? vg.m_2.N0(name).toString() : null;
        if (trimmed == null) {
            trimmed = "";
        }
        if (trimmed.length() == 0) {
            throw new JsAbi.AbiException("validation", what + " requires an algorithm", null, 4, null);
        }
        // The request and every candidate pass through the same replace-and-lowercase step, so
        // matching ignores case; "sha-256" and "SHA-256" reduce to the same key.
        String wanted = t_2.R(trimmed, "-", "").toLowerCase(Locale.ROOT);
        String match = null;
        // The first allowed entry whose reduced key equals the request wins, and its stored
        // spelling is returned instead of the plugin's text.
        for (String candidate : allowed) {
            String key = t_2.R(candidate, "-", "").toLowerCase(Locale.ROOT);
            if (key.equals(wanted)) {
                match = candidate;
                break;
            }
        }
        if (match == null) {
            // Builds the list of allowed names with "/" as separator, so the error shows the
            // plugin which choices are valid.
            String list = o_2.n0(allowed, "/", null, null, null, 62);
            throw new JsAbi.AbiException("validation",
                    "unsupported " + what + " algorithm '" + trimmed + "' (allowed: " + list + ")", null, 4, null);
        }
        return match;
    }
}
