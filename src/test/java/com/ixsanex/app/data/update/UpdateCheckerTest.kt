/*
 * Tests UpdateChecker against DriveStubServer's release endpoint with the host override set, then
 * checks how compareVersions orders version strings. The first test reads the latest release, its
 * single apk asset and the app's own version, and confirms the release is newer. It then shows
 * that fetchLatestRelease returns null once the server is closed.
 */
package com.ixsanex.app.data.update

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.ixsanex.app.data.network.HttpClients
import com.ixsanex.stub.DriveStubServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UpdateCheckerTest {
    @Test
    fun findsNewerReleaseAndItsApkOnTheReleaseHost() = runBlocking {
        val stub = DriveStubServer()
        System.setProperty(HttpClients.HOST_OVERRIDE, stub.baseUrl)
        try {
            val release = UpdateChecker.fetchLatestRelease()!!
            assertEquals(stub.releaseTag, release.tagName)
            // The stub's release notes must reach release.body unchanged.
            assertTrue(release.body.contains("修复若干问题"))
            val apk = release.assets.single()
            assertTrue(apk.name.endsWith(".apk"))
            // The stub's apk is 64 KiB, which is 65,536 bytes.
            assertEquals(64 * 1024L, apk.size)
            assertEquals("${stub.baseUrl}/stub/release/app.apk", apk.downloadUrl)
            val current = UpdateChecker.currentVersion(ApplicationProvider.getApplicationContext<Context>())
            assertEquals("1.0.0", current)
            assertTrue(UpdateChecker.compareVersions(release.tagName, current) > 0)

            // The server gone: the check ends quietly with null.
            stub.close()
            assertNull(UpdateChecker.fetchLatestRelease())
        } finally {
            System.clearProperty(HttpClients.HOST_OVERRIDE)
            // This close also runs when an assertion fails before the close inside the try.
            stub.close()
        }
    }

    @Test
    fun compareVersionsOrdersVersions() {
        // signum reduces any positive or negative result to 1 or -1, so only the order is checked,
        // not the magnitude.
        fun cmp(a: String, b: String) = Integer.signum(UpdateChecker.compareVersions(a, b))
        assertEquals(1, cmp("v1.2.10", "1.2.9"))      // numeric segments, leading v ignored
        // Segments compare as numbers, so 9 < 10, whereas a plain string compare would put "1.9"
        // after "1.10".
        assertEquals(-1, cmp("1.9", "1.10"))
        assertEquals(0, cmp("V1.2", "1.2.0"))         // missing segments count as 0
        assertEquals(1, cmp("2.0", "1.99.99"))
        assertEquals(-1, cmp("1.3.0-beta", "1.3.0"))  // pre-release below the release
        assertEquals(1, cmp("1.3.0-beta", "1.2.9"))
        assertEquals(-1, cmp("1.3.0-alpha", "1.3.0-beta"))
        // A non-numeric suffix after the last segment also ranks below the plain 1.2.4.
        assertEquals(-1, cmp("v1.2.4（预览）", "1.2.4"))
        assertEquals(1, cmp("v0.0.1", ""))            // unknown installed version: any release is newer
    }
}
