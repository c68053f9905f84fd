/*
 * Typed lookups on a decoded JSON object: each reads one key and returns the value only when it
 * has the expected Java type, so a missing key and a mismatched type both give null.
 */
package dev.sollemex.plugin.parser;

import java.util.List;
import java.util.Map;

import ng.l_2;

/** 按键从 JSON 对象取值，类型不符时返回 null。 */
public final class MiniJsonKt {
    public static final Boolean bool(Map<String, ? extends Object> map, String key) {
        l_2.g(map, "<this>");
        l_2.g(key, "key");
        Object obj = map.get(key);
        if (obj instanceof Boolean) {
            return (Boolean) obj;
        }
        return null;
    }

    /**
     * Long is returned as is, Integer is widened, and Double is truncated toward zero by the cast:
     * 2.9 gives 2, -2.9 gives -2, NaN gives 0, and values beyond the long range clamp to
     * Long.MAX_VALUE or Long.MIN_VALUE.
     */
    public static final Long long_(Map<String, ? extends Object> map, String key) {
        l_2.g(map, "<this>");
        l_2.g(key, "key");
        Object obj = map.get(key);
        if (obj instanceof Long) {
            return (Long) obj;
        }
        if (obj instanceof Integer) {
            return Long.valueOf(((Number) obj).intValue());
        }
        if (obj instanceof Double) {
            return Long.valueOf((long) ((Number) obj).doubleValue());
        }
        return null;
    }

    public static final Map<String, Object> obj(Map<String, ? extends Object> map, String key) {
        l_2.g(map, "<this>");
        l_2.g(key, "key");
        Object obj = map.get(key);
        // Any Map is returned as it is, so its keys are not checked to be strings.
        if (obj instanceof Map) {
            return (Map) obj;
        }
        return null;
    }

    public static final String str(Map<String, ? extends Object> map, String key) {
        l_2.g(map, "<this>");
        l_2.g(key, "key");
        Object obj = map.get(key);
        if (obj instanceof String) {
            return (String) obj;
        }
        return null;
    }

    public static final List<Object> arr(Map<String, ? extends Object> map, String key) {
        l_2.g(map, "<this>");
        l_2.g(key, "key");
        Object obj = map.get(key);
        if (obj instanceof List) {
            return (List) obj;
        }
        return null;
    }
}
