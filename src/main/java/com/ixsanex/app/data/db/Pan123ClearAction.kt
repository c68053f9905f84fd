/*
 * Wraps the DAO's clear call as a suspendable function value.
 */
package com.ixsanex.app.data.db

/** 清空 Pan123 账号的回调。 */
internal class Pan123ClearAction(
    private val raw: Pan123AccountDao,
) : suspend () -> Unit {
    override suspend fun invoke() = raw.clear()
}
