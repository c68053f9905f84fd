/*
 * Builds a restore request from the share token, file ids and target parent id, and sends it with
 * the account token. If the response carries a task id, it then waits for that task.
 */
package com.ixsanex.app.data.network

import org.json.JSONArray
import org.json.JSONObject

/**
 * Restores shared files into the target folder and waits for the resulting task, if any.
 */
internal class RestoreShareTask(
    private val shareToken: String,
    private val parentId: String,
    private val fileIds: List<String>,
    private val accountToken: String,
    private val api: GuangYaApi
) {
    suspend operator fun invoke() {
        val array = JSONArray()
        fileIds.forEach(array::put)
        val body = JSONObject()
            .put("accessToken", shareToken)
            .put("fileIds", array)
            .put("parentId", parentId)
            .toString()
        val json = api.executeJson(
            api.businessRequest("https://api.guangyapan.com/userres/v1/restore_share", body, null, accountToken).build()
        )
        api.checkBusiness(json, "转存失败")
        // A missing data object or taskId yields an empty string, so such a response finishes
        // without waiting.
        val taskId = api.dataOf(json)?.optString("taskId").orEmpty()
        if (taskId.isNotBlank()) {
            api.waitTask(accountToken, taskId)
        }
    }
}
