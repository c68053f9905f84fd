package com.ixsanex.app.data.db

import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * Copies every download row into a canonical table before replacing the existing
 * `download_task` table with it.
 */
object DownloadTaskTableRepair {

    /**
     * `default` becomes the schema DEFAULT clause, and null means no clause. `fallback` is the SQL
     * literal selected when the old table lacks the column or holds NULL in it.
     */
    data class Column(val name: String, val type: String, val default: String?, val fallback: String)

    /**
     * This order sets the column order in CREATE TABLE and in both INSERT lists, so each SELECT
     * expression lines up by position with its target column.
     */
    private val columns = listOf(
        Column("id", "INTEGER PRIMARY KEY AUTOINCREMENT", null, "NULL"),
        Column("url", "TEXT", null, "''"),
        Column("fileName", "TEXT", null, "''"),
        Column("totalSize", "INTEGER", null, "0"),
        Column("downloadedSize", "INTEGER", null, "0"),
        Column("status", "INTEGER", null, "2"),
        Column("errorMsg", "TEXT", null, "''"),
        Column("savePath", "TEXT", null, "''"),
        Column("requestHeadersJson", "TEXT", "'{}'", "'{}'"),
        Column("chunkCount", "INTEGER", "0", "0"),
        Column("plannedTotalSize", "INTEGER", "0", "0"),
        Column("cleanupId", "TEXT", "''", "''"),
        Column("engineTaskId", "TEXT", "''", "''"),
        Column("avgSpeed", "INTEGER", "0", "0"),
        Column("platform", "TEXT", "''", "''"),
        Column("fallbackUrl", "TEXT", "''", "''"),
        Column("altSourcesJson", "TEXT", "'[]'", "'[]'"),
        Column("mergeAudioUrl", "TEXT", "''", "''"),
        Column("mergeAudioHeadersJson", "TEXT", "'{}'", "'{}'"),
        Column("motionUrl", "TEXT", "''", "''"),
        Column("audioOnly", "INTEGER", "0", "0"),
        Column("createTime", "INTEGER", null, "0"),
        Column("sourceAccountId", "TEXT", "''", "''"),
        Column("refreshReferenceJson", "TEXT", "'{}'", "'{}'"),
        Column("transferPolicyJson", "TEXT", "'{}'", "'{}'"),
        Column("pipelineStage", "TEXT", "'NETWORK'", "'NETWORK'"),
        Column("completedCachePath", "TEXT", "''", "''"),
        Column("completedCacheSize", "INTEGER", "0", "0"),
        Column("attemptGeneration", "INTEGER", "0", "0")
    )

    private fun definition(column: Column): String {
        // For example, chunkCount gives "`chunkCount` INTEGER NOT NULL DEFAULT 0", while url
        // (default null) gives "`url` TEXT NOT NULL".
        val defaultClause = column.default?.let { " DEFAULT $it" }.orEmpty()
        return "`${column.name}` ${column.type} NOT NULL$defaultClause"
    }

    private fun String.quoted(): String = "`$this`"
    internal fun copySql(existing: Set<String>): String {
        // This throws IllegalArgumentException. Because of this check, `id` is always present
        // below, so its "NULL" fallback is never selected.
        require(existing.containsAll(listOf("id", "url", "fileName"))) {
            "Download table is missing its identity columns; original data was retained"
        }
        // With existing = {id, url, fileName, status}, the list begins "`id`, COALESCE(`url`, ''),
        // COALESCE(`fileName`, ''), 0, 0, COALESCE(`status`, 2)".
        val selected = columns.joinToString(", ") { column ->
            if (column.name !in existing) column.fallback else {
                // `id` is copied unchanged so that the original row ids survive the rebuild.
                if (column.name == "id") {
                    "`id`"
                } else {
                    "COALESCE(`${column.name}`, ${column.fallback})"
                }
            }
        }
        return "INSERT INTO `download_task_repaired` (${columns.joinToString(", ") { it.name.quoted() }}) " +
            "SELECT $selected FROM `download_task`"
    }

    internal fun createSql(table: String): String {
        // Only these two names pass, because the name is pasted directly into the SQL text.
        require(table == "download_task" || table == "download_task_repaired")
        return "CREATE TABLE `$table` (${columns.joinToString(", ") { definition(it) }})"
    }

    private fun rowCount(db: SupportSQLiteDatabase, table: String): Long =
        db.query("SELECT count(*) FROM `$table`").use { cursor ->
            cursor.moveToFirst()
            // count(*) always yields exactly one row, so moveToFirst always succeeds.
            cursor.getLong(0)
        }

    /**
     * Inserting explicit ids sets the new table's counter only to the highest copied id. The old
     * counter can be higher if rows were deleted, and raising the new counter stops fresh rows
     * from reusing those ids. This must run before the DROP, which removes the old table's entry.
     */
    private fun preserveSequence(db: SupportSQLiteDatabase) {
        val hasSequence = db.query(
            "SELECT 1 FROM sqlite_master WHERE type='table' AND name='sqlite_sequence'"
        ).use { it.moveToFirst() }
        // The sqlite_sequence table exists only once some AUTOINCREMENT table has received a row,
        // so without it there is nothing to carry over.
        if (!hasSequence) return
        val oldSeq = db.query(
            "SELECT seq FROM sqlite_sequence WHERE name='download_task'"
        ).use { cursor ->
            if (cursor.moveToFirst()) cursor.getLong(0) else null
        } ?: return
        val repairedSeq = db.query(
            "SELECT seq FROM sqlite_sequence WHERE name='download_task_repaired'"
        ).use { cursor ->
            if (cursor.moveToFirst()) cursor.getLong(0) else null
        }
        // An empty copy leaves no entry for the repaired table, so one is inserted.
        if (repairedSeq == null) {
            db.execSQL(
                "INSERT INTO sqlite_sequence (name, seq) VALUES ('download_task_repaired', ?)",
                arrayOf<Any?>(oldSeq)
            )
        } else if (oldSeq > repairedSeq) {
            db.execSQL(
                "UPDATE sqlite_sequence SET seq = ? WHERE name='download_task_repaired'",
                arrayOf<Any?>(oldSeq)
            )
        }
    }

    fun migrate(db: SupportSQLiteDatabase) {
        val existing = db.query("PRAGMA table_info(`download_task`)").use { cursor ->
            buildSet {
                while (cursor.moveToNext()) add(cursor.getString(cursor.getColumnIndexOrThrow("name")))
            }
        }
        // The SQL is built before any table is created, so a missing identity column leaves the
        // database untouched.
        val copy = copySql(existing)
        db.execSQL(createSql("download_task_repaired"))
        db.execSQL(copy)
        // On a mismatch this throws before the DROP, so the original rows remain.
        if (rowCount(db, "download_task") != rowCount(db, "download_task_repaired")) {
            throw IllegalStateException("Task migration count mismatch; original data was retained")
        }
        preserveSequence(db)
        db.execSQL("DROP TABLE `download_task`")
        db.execSQL("ALTER TABLE `download_task_repaired` RENAME TO `download_task`")
    }
}
