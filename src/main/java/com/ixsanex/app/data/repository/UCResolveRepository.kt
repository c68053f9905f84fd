package com.ixsanex.app.data.repository

import com.ixsanex.app.data.network.UCApi

/**
 * 解析 UC 网盘分享链接（形如 `https://drive.uc.cn/s/<pwd_id>`）：与夸克同一套分享页，
 * 链接 + 提取码 → 文件列表、分享内的文件夹、下载直链（见 [QuarkResolveRepository]）。
 */
class UCResolveRepository(api: UCApi) : QuarkResolveRepository(api, "不是 UC 网盘分享链接")
