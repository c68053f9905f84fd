/*
 * Maps each NativePluginRisk constant to a fixed Chinese sentence that describes that risk.
 */
package dev.sollemex.plugin.native_;

import ch.v_2;

import ng.l_2;

/** 人话版风险描述。 */
public final class NativePluginLoaderProviderKt {
    public static final String describe(NativePluginRisk risk) {
        l_2.g(risk, "<this>");
        switch (risk) {
            case SAME_PRIVILEGE_AS_HOST:
                return "它的代码运行在本应用的进程内，可以调用本应用能调用的系统接口";
            case CAN_REGISTER_EXTENSIONS:
                return "它可以注册扩展点（如下载后端、链接解析器），也就是说下载行为会经过它的代码";
            case HOLDS_IRREVERSIBLE_RESOURCES:
                return "它可能持有原生库、文件句柄等无法自动释放的资源";
            case CRASH_NOT_ISOLATED:
                return "它出错时无法被隔离，整个应用可能一起退出";
            // A NativePluginRisk constant added without a case above would land here and throw
            // instead of returning text.
            default:
                throw new v_2(0);
        }
    }
}
