/*
 * Parses JSON text into plain Java values with a recursive-descent Reader that walks one String
 * through a single cursor, pos. decode enforces the length cap, reads one value at depth 0, skips
 * trailing whitespace and rejects anything left over; parseObject wraps decode and keeps only a
 * Map root. Each read method expects pos on the first character of its construct and leaves pos
 * just past it. readValue dispatches on that first character and passes depth down so nesting can
 * be capped. Syntax errors are IllegalArgumentExceptions, most of which carry the cursor position.
 */
package dev.sollemex.plugin.parser;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ng.l_2;

import qf.n0_2;

import vg.s_2;
import vg.t_2;

import yf.j_2;

/**
 * 极小 JSON 读取器，只做够用的子集，严格而朴素：
 * - 整数落为 [Long]（超出范围时为 [Double]）、小数或带指数的数落为 [Double]；
 * - 对象落为 `Map<String, _>`、数组 `List<_>`、字符串与 `true/false/null` 按字面；
 * - 不识别注释、不放宽尾随噪声（语法错一律抛出）；
 * - 体量/深度封顶：输入超 [MAX_CHARS] 字符或嵌套超 [MAX_DEPTH] 层抛 IAE。
 */
public final class MiniJson {

    /**
     * 4,194,304 is 4 × 1024 × 1024; text of exactly that length is still accepted, because decode
     * rejects only longer input.
     */
    private static final int MAX_CHARS = 4_194_304;

    /**
     * readValue tests depth against the literal 64, so this value and that literal have to agree.
     */
    private static final int MAX_DEPTH = 64;

    public static final MiniJson INSTANCE = new MiniJson();

    private MiniJson() {
    }

    /** 把 JSON 文本解为嵌套的 Map/List/标量树。 */
    public final Object decode(String text) {
        l_2.g(text, "text");
        // The size check runs before any parsing, so oversized input fails at once without a
        // partial walk.
        if (text.length() > MAX_CHARS) {
            throw new IllegalArgumentException("JSON 超过 4194304 字符");
        }
        Reader r = new Reader(text);
        Object value = r.readValue(0);
        // Trailing whitespace is allowed; for "{} x" the cursor stops at 3 and the check below
        // throws naming position 3.
        r.skipWs();
        if (r.getPos() < text.length()) {
            throw new IllegalArgumentException("JSON 尾部有多余内容（位置 " + r.getPos() + "）");
        }
        return value;
    }

    /** 解析为 JSON **对象**（根部非对象返回 null）。异常转为 null。 */
    public final Map<String, Object> parseObject(String text) {
        l_2.g(text, "text");
        Object decoded;
        // Any Throwable from decode, including the size, depth and syntax errors, is caught here
        // rather than reaching the caller.
        try {
            decoded = decode(text);
        } catch (Throwable th) {
            decoded = rd.a_2.o(th);
        }
        // A j_2 result and any non-Map root, such as a list, a number or JSON null, come back as
        // null; only a Map root is returned.
        if (!(decoded instanceof j_2)) {
            return decoded instanceof Map ? (Map) decoded : null;
        }
        return null;
    }

    /** 递归下降读取器 */
    public static final class Reader {

        private final String text;

        /**
         * pos starts at 0 and indexes into text; each read method moves it past what it consumed,
         * and error messages report it as the position.
         */
        private int pos;

        public Reader(String str) {
            l_2.g(str, "text");
            this.text = str;
        }

        public final int getPos() {
            return this.pos;
        }

        /**
         * Expects pos on '['. Elements are read at depth + 1 and separated by single commas;
         * "[1,]" fails because readValue then meets ']' where a value must start.
         */
        public final List<Object> readArray(int depth) {
            this.pos++;
            ArrayList out = new ArrayList();
            skipWs();
            // An empty array is handled before the loop, since the loop always reads a value
            // first.
            if (this.pos < this.text.length() && this.text.charAt(this.pos) == ']') {
                this.pos++;
                return out;
            }
            while (true) {
                out.add(readValue(depth + 1));
                skipWs();
                if (this.pos >= this.text.length()) {
                    throw new IllegalArgumentException("数组未闭合");
                }
                char c = this.text.charAt(this.pos);
                if (c == ',') {
                    this.pos++;
                } else if (c != ']') {
                    throw new IllegalArgumentException("数组里出现意外字符 '" + this.text.charAt(this.pos) + "'（位置 " + this.pos + "）");
                } else {
                    this.pos++;
                    return out;
                }
            }
        }

        /**
         * When the t_2.S check succeeds for word at the cursor, pos jumps past the word and value
         * is returned; otherwise the error names the expected word and position.
         */
        public final Object readLiteral(String word, Object value) {
            l_2.g(word, "literal");
            if (t_2.S(this.pos, this.text, word, false)) {
                this.pos += word.length();
                return value;
            }
            throw new IllegalArgumentException("期望 '" + word + "'（位置 " + this.pos + "）");
        }

        /**
         * Scans an optional '-', digits, an optional fraction and an optional exponent, then
         * converts the slice from the saved start up to pos.
         */
        public final Object readNumber() {
            int pos = this.pos;
            boolean frac = false;
            if (this.pos < this.text.length() && this.text.charAt(this.pos) == '-') {
                this.pos++;
            }
            while (this.pos < this.text.length() && Character.isDigit(this.text.charAt(this.pos))) {
                this.pos++;
            }
            if (this.pos < this.text.length() && this.text.charAt(this.pos) == '.') {
                frac = true;
                this.pos++;
                while (this.pos < this.text.length() && Character.isDigit(this.text.charAt(this.pos))) {
                    this.pos++;
                }
            }
            if (this.pos < this.text.length() && (this.text.charAt(this.pos) == 'e' || this.text.charAt(this.pos) == 'E')) {
                // An exponent also sets frac, so "1e3" becomes a Double even without a dot.
                frac = true;
                this.pos++;
                if (this.pos < this.text.length() && (this.text.charAt(this.pos) == '+' || this.text.charAt(this.pos) == '-')) {
                    this.pos++;
                }
                while (this.pos < this.text.length() && Character.isDigit(this.text.charAt(this.pos))) {
                    this.pos++;
                }
            }
            String raw = this.text.substring(pos, this.pos);
            l_2.f(raw, "substring(...)");
            // Nothing consumed, or a lone "-", is rejected; for "-x" the slice is "-" and this
            // throws.
            if (raw.length() <= 0 || raw.equals("-")) {
                throw new IllegalArgumentException(n0_2.i("非法数字 '", raw, "'"));
            }
            // Integer text goes through t_2.X first, and a null there lets the same text fall
            // through to s_2.K; "12" comes back as a Long, while "1.0" is always a Double.
            if (!frac) {
                Long asLong = t_2.X(raw);
                if (asLong != null) {
                    return asLong;
                }
            }
            Double asDouble = s_2.K(raw);
            if (asDouble == null) {
                throw new IllegalArgumentException(n0_2.i("非法数字 '", raw, "'"));
            }
            return asDouble;
        }

        /**
         * Expects pos on '{'. Keys are read with readString and values at depth + 1; a repeated
         * key overwrites the earlier value in the LinkedHashMap but keeps its first place in
         * iteration order.
         */
        public final Map<String, Object> readObject(int depth) {
            this.pos++;
            LinkedHashMap out = new LinkedHashMap();
            skipWs();
            if (this.pos < this.text.length() && this.text.charAt(this.pos) == '}') {
                this.pos++;
                return out;
            }
            while (true) {
                // Whitespace after a comma is skipped before the key check; without this, {"a":1,
                // "b":2} would fail at the space.
                skipWs();
                if (this.pos >= this.text.length() || this.text.charAt(this.pos) != '\"') {
                    throw new IllegalArgumentException("对象键必须是字符串（位置 " + this.pos + "）");
                }
                String key = readString();
                skipWs();
                if (this.pos >= this.text.length() || this.text.charAt(this.pos) != ':') {
                    throw new IllegalArgumentException("对象键后缺少 ':'（位置 " + this.pos + "）");
                }
                this.pos++;
                out.put(key, readValue(depth + 1));
                skipWs();
                if (this.pos >= this.text.length()) {
                    throw new IllegalArgumentException("对象未闭合");
                }
                char c = this.text.charAt(this.pos);
                if (c == ',') {
                    this.pos++;
                } else if (c != '}') {
                    throw new IllegalArgumentException("对象里出现意外字符 '" + this.text.charAt(this.pos) + "'（位置 " + this.pos + "）");
                } else {
                    this.pos++;
                    return out;
                }
            }
        }

        /**
         * Expects pos on the opening quote and returns with pos past the closing one. Characters
         * other than backslash and quote are copied as they are, raw control characters included.
         */
        public final String readString() {
            this.pos++;
            StringBuilder sb = new StringBuilder();
            while (this.pos < this.text.length()) {
                char c = this.text.charAt(this.pos);
                if (c == '\"') {
                    this.pos++;
                    return sb.toString();
                }
                if (c != '\\') {
                    sb.append(c);
                    this.pos++;
                } else {
                    this.pos++;
                    if (this.pos >= this.text.length()) {
                        throw new IllegalArgumentException("转义序列未完成");
                    }
                    char esc = this.text.charAt(this.pos);
                    if (esc == '\"') {
                        sb.append('\"');
                    } else if (esc == '/') {
                        sb.append('/');
                    } else if (esc == '\\') {
                        sb.append('\\');
                    } else if (esc == 'b') {
                        sb.append('\b');
                    } else if (esc == 'f') {
                        sb.append('\f');
                    } else if (esc == 'n') {
                        sb.append('\n');
                    } else if (esc == 'r') {
                        sb.append('\r');
                    } else if (esc == 't') {
                        sb.append('\t');
                    } else if (esc != 'u') {
                        throw new IllegalArgumentException("未知转义 '\\" + esc + "'");
                    } else if (this.pos + 4 >= this.text.length()) {
                        throw new IllegalArgumentException("\\u 转义不完整");
                    } else {
                        String hex = this.text.substring(this.pos + 1, this.pos + 5);
                        l_2.f(hex, "substring(...)");
                        Integer cp = t_2.V(16, hex);
                        if (cp == null) {
                            throw new IllegalArgumentException("\\u 后面不是十六进制：".concat(hex));
                        }
                        sb.append((char) cp.intValue());
                        // pos moves 4 over the hex digits here, and the shared pos++ below then
                        // steps past the last one.
                        this.pos += 4;
                    }
                    this.pos++;
                }
            }
            // Running out of text with no closing quote, as in "abc with no final quote, ends
            // here.
            throw new IllegalArgumentException("字符串未闭合");
        }

        public final Object readValue(int depth) {
            // depth is 0 for the root and one more for each array element or object value, so a
            // value 65 containers deep is rejected; an empty container at depth 64 still passes,
            // because it reads no value.
            if (depth > 64) {
                throw new IllegalArgumentException("JSON 嵌套超过 64 层");
            }
            skipWs();
            if (this.pos >= this.text.length()) {
                throw new IllegalArgumentException("JSON 意外结束");
            }
            char c = this.text.charAt(this.pos);
            if (c == '\"') {
                return readString();
            } else if (c == '[') {
                return readArray(depth);
            } else if (c == 'f') {
                return readLiteral("false", Boolean.FALSE);
            } else if (c == 'n') {
                return readLiteral("null", null);
            } else if (c == 't') {
                return readLiteral("true", Boolean.TRUE);
            } else if (c == '{') {
                return readObject(depth);
            } else if (c == '-' || Character.isDigit(c)) {
                return readNumber();
            }
            throw new IllegalArgumentException("JSON 非法字符 '" + c + "'（位置 " + this.pos + "）");
        }

        public final void setPos(int i) {
            this.pos = i;
        }

        /**
         * Only space, tab, LF and CR count as whitespace; a form feed, for example, stops the skip
         * and then fails as unexpected input.
         */
        public final void skipWs() {
            while (this.pos < this.text.length()) {
                char c = this.text.charAt(this.pos);
                if (c != '\t' && c != '\n' && c != '\r' && c != ' ') {
                    return;
                }
                this.pos++;
            }
        }
    }
}
