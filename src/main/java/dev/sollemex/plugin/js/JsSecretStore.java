/*
 * Declares the per-scope secret store contract that the host implements, with every method keyed
 * by a JsSecretScope. Companion exposes a fallback store for when no backend exists. The fallback
 * reports isAvailable as false, answers reads with null, false or an empty list, ignores
 * purgeOwner, and fails only on put. Callers can test isAvailable to tell "no backend" from "no
 * value", because get returns null in both cases.
 */
package dev.sollemex.plugin.js;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.List;

/**
 * 提供给宿主的敏感数据存储能力（凭据/令牌）。本模块仅定义契约，真实后端由宿主提供。
 *
 * 作用域由调用方构造好的 [JsSecretScope] 携带（含插件 ownerId），本接口在其命名空间内
 * 读写，插件间天然隔离。
 */
public interface JsSecretStore {

    Companion Companion = new Companion();

    /** 是否可用：宿主未提供后端时返回 false。 */
    boolean isAvailable();

    /** 写入/覆盖 (scope, [key]) 的敏感值 [value]。 */
    void put(JsSecretScope scope, String key, String value) throws IOException, NoSuchAlgorithmException;

    /** 读取 (scope, [key]) 的敏感值；不存在返回 null。 */
    String get(JsSecretScope scope, String key) throws IOException, NoSuchAlgorithmException;

    /** 删除 (scope, [key])；存在并删除返回 true。 */
    boolean remove(JsSecretScope scope, String key) throws IOException, NoSuchAlgorithmException;

    /** 列出 [scope] 下的全部键名。 */
    List<String> keys(JsSecretScope scope) throws IOException, NoSuchAlgorithmException;

    /** 清空 [scope] 的整个命名空间。 */
    void purgeOwner(JsSecretScope scope) throws IOException, NoSuchAlgorithmException;

    final class Companion {

        /** 无宿主提供 [JsSecretStore] 时的兜底：读恒空、写恒抛。 */
        private static final JsSecretStore Unavailable = new JsSecretStore() {
            @Override
            public boolean isAvailable() {
                return false;
            }

            @Override
            public void put(JsSecretScope scope, String key, String value) {
                // This is an unchecked IllegalStateException, so it propagates even though the
                // override declares no exceptions; the message points plugin authors to
                // host.storage.
                throw new IllegalStateException("宿主没有提供凭据存储后端（host.secrets 不可用）；插件应改用 host.storage 存非敏感数据，或提示用户当前环境不支持保存登录态");
            }

            @Override
            public String get(JsSecretScope scope, String key) {
                return null;
            }

            @Override
            public boolean remove(JsSecretScope scope, String key) {
                return false;
            }

            @Override
            public List<String> keys(JsSecretScope scope) {
                // Collections.emptyList() is a shared immutable list, so callers cannot add to it.
                return Collections.emptyList();
            }

            // Does nothing and does not throw, so a purge succeeds silently when no backend
            // exists.
            @Override
            public void purgeOwner(JsSecretScope scope) {
            }
        };

        private Companion() {}

        /**
         * Returns the same shared fallback instance on every call.
         */
        public final JsSecretStore getUnavailable() {
            return Unavailable;
        }
    }
}
