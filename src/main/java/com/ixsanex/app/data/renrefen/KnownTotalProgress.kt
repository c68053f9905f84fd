/*
 * Reports download progress against a known total, treating the download as a single part.
 */
package com.ixsanex.app.data.renrefen

import java.util.concurrent.atomic.AtomicLong

private class KnownTotalProgress(private val single: AtomicLong, private val total: Long) {
    suspend operator fun invoke(bytes: Long) = KernelProvisioner.reportProgress(single, bytes, total, 1)
}
