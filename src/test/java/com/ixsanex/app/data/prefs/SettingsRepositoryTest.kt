/*
 * Checks that SettingsRepository persists its values: a first instance shows the defaults and sets
 * new ones, and a second instance over the same Context reads them back.
 */
package com.ixsanex.app.data.prefs

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsRepositoryTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun settingsSurviveANewRepository() {
        SettingsRepository(context).apply {
            // The defaults are 8 threads, no download folder, the certificate check not skipped,
            // and an empty DoH URL.
            assertEquals(listOf<Any?>(8, null, false, ""), listOf(downloadThreads, downloadDirUri, ignoreSslCert, dohUrl))
            setDownloadThreads(16)
            setDownloadDirUri("content://tree/x")
            setIgnoreSslCert(true)
            // The DoH URL is given with surrounding spaces and is expected back trimmed.
            setDohUrl(" https://doh.example/dns-query ")
            // 0xFF00FF00 does not fit in an Int, so it is a Long literal and is compared back as a
            // Long.
            setThemeSeedColor(0xFF00FF00)
            setFileNameMultiLine(true)
        }
        SettingsRepository(context).apply {
            assertEquals(
                listOf<Any?>(16, "content://tree/x", true, "https://doh.example/dns-query", 0xFF00FF00, true),
                listOf(downloadThreads, downloadDirUri, ignoreSslCert, dohUrl, getThemeSeedColor(), getFileNameMultiLine()),
            )
        }
    }
}
