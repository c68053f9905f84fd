package com.ixsanex.app

import android.content.Context
import android.os.Looper
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.ixsanex.app.data.AccountCipher
import com.ixsanex.app.data.db.AppDatabase
import com.ixsanex.app.data.download.TurboDownloadManager
import com.ixsanex.app.data.network.HttpClients
import com.ixsanex.app.data.network.model.ShareFile
import com.ixsanex.stub.DriveStubServer
import org.junit.After
import org.robolectric.Shadows.shadowOf

/**
 * What the tests of a drive against the stand-in server share: the server (the app's hosts pointed at it) and its
 * drive [driveId], an in-memory database with the account cipher, a download manager over it, and the waits.
 */
abstract class DriveStubSetup(driveId: String) {
    protected val context = ApplicationProvider.getApplicationContext<Context>()
    protected val db = Room.inMemoryDatabaseBuilder(context, AppDatabase::class.java).build().apply { cipher = AccountCipher(context) }
    protected val stub = DriveStubServer().also { System.setProperty(HttpClients.HOST_OVERRIDE, it.baseUrl) }
    protected val drive = stub.drives.getValue(driveId)
    protected val manager = TurboDownloadManager(
        context, db.downloadTaskDao(), { 2 }, { null }, { 3 }, { 0L }, { 1 }, { false }, { false },
        { false }, { "" }, { false }, { false },
    )

    @After
    fun close() {
        System.clearProperty(HttpClients.HOST_OVERRIDE)
        manager.client.shutdown() // the database stays open: the manager may still write to it
        stub.close()
    }

    /** Runs the main looper (where the ViewModels' coroutines resume) until [what] gives a value, and returns it. */
    protected fun <T : Any> awaitValue(what: () -> T?): T {
        val end = System.currentTimeMillis() + 20_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            what()?.let { return it }
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(10)
        }
    }

    protected open fun await(done: () -> Boolean) {
        awaitValue { done().takeIf { it } }
    }

    /** The files the browser under test lists (null until loaded), which [names] and [file] read. */
    protected open fun files(): List<ShareFile>? = null
    protected fun names() = files()?.map { it.fname }
    protected fun file(name: String) = files()!!.single { it.fname == name }
    protected fun node(name: String) = drive.nodes.values.single { it.name == name }
}
