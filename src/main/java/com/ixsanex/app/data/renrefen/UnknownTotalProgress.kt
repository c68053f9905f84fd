/*
 * Reports single-stream progress when the total size is unknown, passing -1 as the total.
 */
package com.ixsanex.app.data.renrefen

import java.util.concurrent.atomic.AtomicLong

private class UnknownTotalProgress(private val counter: AtomicLong) {
    suspend operator fun invoke(bytes: Long) = KernelProvisioner.reportProgress(counter, bytes, -1L, 1)
}
