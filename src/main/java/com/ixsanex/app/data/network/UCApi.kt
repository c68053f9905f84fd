package com.ixsanex.app.data.network

/**
 * UC 网盘接口（Cookie 登录）：与夸克同一套 clouddrive 接口（[QuarkApi]），换成 UC 的主机、参数与 UA：
 * 账号、容量、目录列表、新建 / 重命名 / 删除 / 移动、分享、分享页（pwd_id + 提取码 → stoken → 列表 / 下载）与直链。
 */
class UCApi : QuarkApi(API, "$DRIVE/account/info?$COMMON", COMMON, USER_AGENT, REFERER, "UC 网盘") {
    companion object {
        const val API = "https://pc-api.uc.cn/1/clouddrive"
        const val DRIVE = "https://drive.uc.cn"
        const val LOGIN_URL = "https://drive.uc.cn/"
        const val REFERER = "https://drive.uc.cn/"
        const val USER_AGENT = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36"
        private const val COMMON = "pr=UCBrowser&fr=pc"
    }
}
