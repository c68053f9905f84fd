package dev.sollemex.plugin.js;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

/**
 * Bounded body reading for the plugin bridge.
 *
 * <p>Every read through it is an exact byte bound, checked against the actual
 * bytes consumed (never {@code Content-Length} alone).
 */
public final class JsIoLimitsJava {

    public static final JsIoLimitsJava INSTANCE = new JsIoLimitsJava();

    private JsIoLimitsJava() {}

    public static final int MAX_HEADER_COUNT = 64;

    /** Maximum request body a plugin may build (2 MiB). */
    public static final long MAX_REQUEST_BODY_BYTES = 2097152L;

    private static final int READ_CHUNK = 8192;

    /** Why a read through the bridge's bounded IO was refused. */
    public static final class JsLimitException extends Exception {
        public JsLimitException(String message) {
            super(message);
        }
    }

    /**
     * Reads {@code input} to EOF, failing with {@link JsLimitException} the
     * moment the stream yields strictly more than {@code maxBytes} bytes. The
     * bound is checked per chunk against the bytes actually read.
     *
     * @param input    the stream to drain (not closed here)
     * @param maxBytes the byte cap; reading strictly more fails
     */
    public final byte[] readBounded(InputStream input, long maxBytes)
            throws JsLimitException, IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] chunk = new byte[READ_CHUNK];
        long total = 0L;
        int n;
        // At EOF read returns -1. With an 8192-byte chunk it blocks for at least one byte, so the
        // loop stops only at EOF. An empty stream yields an empty array.
        while ((n = input.read(chunk)) > 0) {
            total += n;
            // The check runs before the write, so the chunk that overflows is never buffered. With
            // maxBytes 10000, reads of 8192 and 8192 make 16384 and throw; exactly 10000 bytes
            // pass.
            if (total > maxBytes) {
                throw new JsLimitException(
                    "response exceeds the " + maxBytes + "B byte limit");
            }
            out.write(chunk, 0, n);
        }
        return out.toByteArray();
    }

    /**
     * Text entry point: bounded byte read, then a UTF-8 decode bounded to
     * 4194304 characters.
     */
    public final String readBoundedText(InputStream input, long maxBytes)
            throws JsLimitException, IOException {
        return asBoundedText(readBounded(input, maxBytes));
    }

    /**
     * Decodes {@code bytes} as UTF-8, refusing results longer than 4194304
     * characters.
     */
    public final String asBoundedText(byte[] bytes) throws JsLimitException {
        Charset utf8 = java.nio.charset.StandardCharsets.UTF_8;
        String full = new String(bytes, utf8);
        // Length counts UTF-16 units, and each byte decodes to at most one unit. So only inputs
        // over 4194304 bytes can trip this check.
        if (full.length() > 4194304) {
            throw new JsLimitException(
                "response text exceeds " + 4194304 + " characters");
        }
        return full;
    }
}
