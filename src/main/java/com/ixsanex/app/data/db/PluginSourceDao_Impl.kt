/*
 * Stores and reads PluginSourceEntity rows in the Room table plugin_source, mapping each entity to
 * eight columns and back. Every write runs through performSuspending with a writable connection
 * inside a transaction: upsert reuses one insert adapter built in init, while delete and the three
 * single-field updates prepare their own statements keyed by id. Reads prepare SELECT * queries,
 * resolve column positions by name, then step rows into new entities. getById suspends, observeAll
 * re-runs its query as a Flow, and getEnabledBlocking runs on the calling thread. The enabled flag
 * is stored as an integer 1 or 0.
 */
package com.ixsanex.app.data.db

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performBlocking
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

internal class PluginSourceDao_Impl(
  __db: RoomDatabase,
) : PluginSourceDao {
  private val __db: RoomDatabase
  
  /**
   * Built once in init and reused by every upsert call, so the insert SQL and bind layout live in
   * one place.
   */
  private val __insertAdapterOfPluginSourceEntity: EntityInsertAdapter<PluginSourceEntity>
  
  init {
    this.__db = __db
    this.__insertAdapterOfPluginSourceEntity = object : EntityInsertAdapter<PluginSourceEntity>() {
      // OR REPLACE means a row that hits a unique or primary key conflict is deleted and
      // reinserted, so every column is overwritten, addedAt included.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `plugin_source` (`id`,`displayName`,`indexUrl`,`mirrorUrl`,`trustLevel`,`addedAt`,`lastFetchedAt`,`enabled`) VALUES (?,?,?,?,?,?,?,?)"

      // Bind positions 1 to 8 must follow the column order in createQuery; reordering either side
      // without the other stores values in the wrong columns.
      protected override fun bind(statement: SQLiteStatement, entity: PluginSourceEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.displayName)
        statement.bindText(3, entity.indexUrl)
        statement.bindText(4, entity.mirrorUrl)
        statement.bindText(5, entity.trustLevel)
        statement.bindLong(6, entity.addedAt)
        statement.bindLong(7, entity.lastFetchedAt)
        // SQLite has no boolean type, so true is written as 1 and false as 0; the reads and the
        // enabled = 1 filter below depend on this encoding.
        val _tmp: Int = if (entity.enabled) 1 else 0
        statement.bindLong(8, _tmp.toLong())
      }
    }
  }

  /**
   * The arguments false, true ask for a writable connection inside a transaction.
   */
  public override suspend fun upsert(source: PluginSourceEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfPluginSourceEntity.insert(_connection, source)
  }

  /**
   * An id that matches no row changes nothing, and no error is raised.
   */
  public override suspend fun delete(id: String): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM plugin_source WHERE id = ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, id)
      _stmt.step()
    }
  }

  /**
   * The bind order of enabled and then id must follow the order of the placeholders in the SQL.
   */
  public override suspend fun updateEnabled(
    id: String,
    enabled: Boolean,
  ): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE plugin_source SET enabled = ? WHERE id = ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      val _tmp: Int = if (enabled) 1 else 0
      _stmt.bindLong(_argIndex, _tmp.toLong())
      _argIndex = 2
      _stmt.bindText(_argIndex, id)
      _stmt.step()
    }
  }

  public override suspend fun getById(id: String): PluginSourceEntity? {
    val _sql: String = "SELECT * FROM plugin_source WHERE id = ?"
    // Read-only connection without a transaction, because this is a single SELECT.
    return performSuspending(__db, true, false) { _connection ->
      _connection.prepare(_sql).use { _stmt ->
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        // Positions are looked up by column name, so SELECT * does not need to return columns in a
        // fixed order; a missing column throws here before any row is read.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfDisplayName: Int = getColumnIndexOrThrow(_stmt, "displayName")
        val _columnIndexOfIndexUrl: Int = getColumnIndexOrThrow(_stmt, "indexUrl")
        val _columnIndexOfMirrorUrl: Int = getColumnIndexOrThrow(_stmt, "mirrorUrl")
        val _columnIndexOfTrustLevel: Int = getColumnIndexOrThrow(_stmt, "trustLevel")
        val _columnIndexOfAddedAt: Int = getColumnIndexOrThrow(_stmt, "addedAt")
        val _columnIndexOfLastFetchedAt: Int = getColumnIndexOrThrow(_stmt, "lastFetchedAt")
        val _columnIndexOfEnabled: Int = getColumnIndexOrThrow(_stmt, "enabled")
        val _result: PluginSourceEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpDisplayName: String
          _tmpDisplayName = _stmt.getText(_columnIndexOfDisplayName)
          val _tmpIndexUrl: String
          _tmpIndexUrl = _stmt.getText(_columnIndexOfIndexUrl)
          val _tmpMirrorUrl: String
          _tmpMirrorUrl = _stmt.getText(_columnIndexOfMirrorUrl)
          val _tmpTrustLevel: String
          _tmpTrustLevel = _stmt.getText(_columnIndexOfTrustLevel)
          val _tmpAddedAt: Long
          _tmpAddedAt = _stmt.getLong(_columnIndexOfAddedAt)
          val _tmpLastFetchedAt: Long
          _tmpLastFetchedAt = _stmt.getLong(_columnIndexOfLastFetchedAt)
          val _tmpEnabled: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfEnabled).toInt()
          // Any nonzero value reads as true, so a stored 2 gives true, while only 0 gives false.
          _tmpEnabled = _tmp != 0
          _result = PluginSourceEntity(_tmpId, _tmpDisplayName, _tmpIndexUrl, _tmpMirrorUrl,
              _tmpTrustLevel, _tmpAddedAt, _tmpLastFetchedAt, _tmpEnabled)
        } else {
          _result = null
        }
        _result
      }
    }
  }

  /**
   * createFlow watches the plugin_source table, so each write through this class runs the query
   * again and emits a fresh complete list, never a diff.
   */
  public override fun observeAll(): Flow<List<PluginSourceEntity>> {
    // Newest sources come first: a source with addedAt 200 is listed before one with addedAt 100.
    val _sql: String = "SELECT * FROM plugin_source ORDER BY addedAt DESC"
    return createFlow(__db, false, arrayOf("plugin_source")) { _connection ->
      _connection.prepare(_sql).use { _stmt ->
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfDisplayName: Int = getColumnIndexOrThrow(_stmt, "displayName")
        val _columnIndexOfIndexUrl: Int = getColumnIndexOrThrow(_stmt, "indexUrl")
        val _columnIndexOfMirrorUrl: Int = getColumnIndexOrThrow(_stmt, "mirrorUrl")
        val _columnIndexOfTrustLevel: Int = getColumnIndexOrThrow(_stmt, "trustLevel")
        val _columnIndexOfAddedAt: Int = getColumnIndexOrThrow(_stmt, "addedAt")
        val _columnIndexOfLastFetchedAt: Int = getColumnIndexOrThrow(_stmt, "lastFetchedAt")
        val _columnIndexOfEnabled: Int = getColumnIndexOrThrow(_stmt, "enabled")
        // An empty table gives an empty list, not null.
        val _result: MutableList<PluginSourceEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: PluginSourceEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpDisplayName: String
          _tmpDisplayName = _stmt.getText(_columnIndexOfDisplayName)
          val _tmpIndexUrl: String
          _tmpIndexUrl = _stmt.getText(_columnIndexOfIndexUrl)
          val _tmpMirrorUrl: String
          _tmpMirrorUrl = _stmt.getText(_columnIndexOfMirrorUrl)
          val _tmpTrustLevel: String
          _tmpTrustLevel = _stmt.getText(_columnIndexOfTrustLevel)
          val _tmpAddedAt: Long
          _tmpAddedAt = _stmt.getLong(_columnIndexOfAddedAt)
          val _tmpLastFetchedAt: Long
          _tmpLastFetchedAt = _stmt.getLong(_columnIndexOfLastFetchedAt)
          val _tmpEnabled: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfEnabled).toInt()
          _tmpEnabled = _tmp != 0
          _item = PluginSourceEntity(_tmpId, _tmpDisplayName, _tmpIndexUrl, _tmpMirrorUrl,
              _tmpTrustLevel, _tmpAddedAt, _tmpLastFetchedAt, _tmpEnabled)
          _result.add(_item)
        }
        _result
      }
    }
  }

  /**
   * performBlocking holds the calling thread until the query finishes, unlike the suspending and
   * Flow reads above.
   */
  public override fun getEnabledBlocking(): List<PluginSourceEntity> {
    // The filter matches only a stored value of exactly 1, which is what bind writes for true.
    val _sql: String = "SELECT * FROM plugin_source WHERE enabled = 1 ORDER BY addedAt DESC"
    return performBlocking(__db, true, false) { _connection ->
      _connection.prepare(_sql).use { _stmt ->
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfDisplayName: Int = getColumnIndexOrThrow(_stmt, "displayName")
        val _columnIndexOfIndexUrl: Int = getColumnIndexOrThrow(_stmt, "indexUrl")
        val _columnIndexOfMirrorUrl: Int = getColumnIndexOrThrow(_stmt, "mirrorUrl")
        val _columnIndexOfTrustLevel: Int = getColumnIndexOrThrow(_stmt, "trustLevel")
        val _columnIndexOfAddedAt: Int = getColumnIndexOrThrow(_stmt, "addedAt")
        val _columnIndexOfLastFetchedAt: Int = getColumnIndexOrThrow(_stmt, "lastFetchedAt")
        val _columnIndexOfEnabled: Int = getColumnIndexOrThrow(_stmt, "enabled")
        val _result: MutableList<PluginSourceEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: PluginSourceEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpDisplayName: String
          _tmpDisplayName = _stmt.getText(_columnIndexOfDisplayName)
          val _tmpIndexUrl: String
          _tmpIndexUrl = _stmt.getText(_columnIndexOfIndexUrl)
          val _tmpMirrorUrl: String
          _tmpMirrorUrl = _stmt.getText(_columnIndexOfMirrorUrl)
          val _tmpTrustLevel: String
          _tmpTrustLevel = _stmt.getText(_columnIndexOfTrustLevel)
          val _tmpAddedAt: Long
          _tmpAddedAt = _stmt.getLong(_columnIndexOfAddedAt)
          val _tmpLastFetchedAt: Long
          _tmpLastFetchedAt = _stmt.getLong(_columnIndexOfLastFetchedAt)
          val _tmpEnabled: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfEnabled).toInt()
          _tmpEnabled = _tmp != 0
          _item = PluginSourceEntity(_tmpId, _tmpDisplayName, _tmpIndexUrl, _tmpMirrorUrl,
              _tmpTrustLevel, _tmpAddedAt, _tmpLastFetchedAt, _tmpEnabled)
          _result.add(_item)
        }
        _result
      }
    }
  }

  /**
   * Changes only mirrorUrl and leaves addedAt, enabled and the other columns as they are, unlike
   * upsert, which rewrites the whole row.
   */
  public override suspend fun updateMirror(id: String, mirrorUrl: String): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE plugin_source SET mirrorUrl = ? WHERE id = ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, mirrorUrl)
      _argIndex = 2
      _stmt.bindText(_argIndex, id)
      _stmt.step()
    }
  }

  /**
   * The Long is stored unchanged, with no conversion to another unit.
   */
  public override suspend fun updateFetchedAt(id: String, lastFetchedAt: Long): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE plugin_source SET lastFetchedAt = ? WHERE id = ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, lastFetchedAt)
      _argIndex = 2
      _stmt.bindText(_argIndex, id)
      _stmt.step()
    }
  }

  /**
   * The list is empty because every column maps straight to text or integer, with the Boolean
   * handled inline.
   */
  public companion object {
    /**
     * Gives back a new empty list on each call.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
