/*
 * Turns each value of an upstream account flow into true or false, depending on whether it is
 * null.
 */
package com.ixsanex.app.ui

import com.ixsanex.app.data.db.Pan115AccountEntity
import kotlinx.coroutines.flow.FlowCollector

internal class Pan115HasAccountCollector<T>(
    private val downstream: FlowCollector<Boolean>
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // A null value gives false and an account gives true.
        downstream.emit((value as Pan115AccountEntity?) != null)
    }
}
