package com.ixsanex.app.data.network.model

/**
 * 网盘 / 分享中的一个文件或文件夹。各网盘 API 由其 JSON 构造；
 * 作为 data class 按全部字段比较，选中集合据此判断是否包含。
 *
 * @property size 字节数，文件夹为 0
 */
data class ShareFile(
    val fid: String,
    val fname: String,
    val isdir: Boolean,
    val size: Long = 0,
)
