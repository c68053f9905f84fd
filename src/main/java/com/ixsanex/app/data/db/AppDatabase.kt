/*
 * Builds one Room database per process through a double-checked singleton and gives each account
 * table two accessors: the raw Room DAO and a wrapper that pairs it with the shared cipher. cipher
 * is lateinit and is assigned only in get(), so a wrapper requested on a database that get() did
 * not build reads an unset property and throws.
 */
package com.ixsanex.app.data.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import com.ixsanex.app.data.AccountCipher

/**
 * The app's one database. The account DAOs it hands out are the secure wrappers, which store
 * credentials encrypted by [cipher]; the raw Room DAOs are only for them.
 */
@Database(
    entities = [
        QuarkAccountEntity::class, UCAccountEntity::class, XunleiAccountEntity::class,
        BaiduAccountEntity::class, C139AccountEntity::class, Pan123AccountEntity::class,
        DownloadTaskEntity::class,
    ],
    version = 2,
    exportSchema = false,
)
abstract class AppDatabase : RoomDatabase() {
    lateinit var cipher: AccountCipher

    abstract fun rawQuarkAccountDao(): QuarkAccountDao
    abstract fun rawUcAccountDao(): UCAccountDao
    abstract fun rawXunleiAccountDao(): XunleiAccountDao
    abstract fun rawBaiduAccountDao(): BaiduAccountDao
    abstract fun rawC139AccountDao(): C139AccountDao
    abstract fun rawPan123AccountDao(): Pan123AccountDao
    abstract fun downloadTaskDao(): DownloadTaskDao

    /**
     * Each call builds a new wrapper around the raw DAO; callers can keep one or ask again.
     */
    fun quarkAccountDao(): QuarkAccountDao = SecureQuarkAccountDao(rawQuarkAccountDao(), cipher)
    fun ucAccountDao(): UCAccountDao = DecryptingUcAccountDao(rawUcAccountDao(), cipher)
    fun xunleiAccountDao(): XunleiAccountDao = SecureXunleiAccountDao(rawXunleiAccountDao(), cipher)
    fun baiduAccountDao(): BaiduAccountDao = SecureBaiduAccountDao(rawBaiduAccountDao(), cipher)
    fun c139AccountDao(): C139AccountDao = SecureC139AccountDao(rawC139AccountDao(), cipher)
    fun pan123AccountDao(): Pan123AccountDao = Pan123SecureAccountDao(rawPan123AccountDao(), cipher)

    companion object {
        @Volatile private var instance: AppDatabase? = null

        /** Version 1 had an older `download_task`; its rows are carried over into the current columns. */
        val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(db: SupportSQLiteDatabase) = DownloadTaskTableRepair.migrate(db)
        }

        // The second null check inside synchronized stops two threads that both saw null from each
        // building a database.
        fun get(context: Context): AppDatabase = instance ?: synchronized(this) {
            // Only the application context is kept, so an activity passed in is not held; cipher
            // is set before instance is published, so anyone who reads instance finds it assigned.
            instance ?: Room.databaseBuilder(context.applicationContext, AppDatabase::class.java, "ixsanex.db")
                .addMigrations(MIGRATION_1_2)
                .build()
                .also { it.cipher = AccountCipher(context) }
                .also { instance = it }
        }
    }
}
