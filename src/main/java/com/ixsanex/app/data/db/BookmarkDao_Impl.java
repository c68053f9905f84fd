/*
 * Implements BookmarkDao on Room's SQLite driver API, with each public method handing a small
 * static worker to Room that runs one SQL statement on a connection Room supplies. Writes go
 * through DBUtil.performSuspending as non-read-only transactions, and their public methods return
 * either the coroutine suspension marker or Unit. Reads are exposed as Flows from
 * FlowUtil.createFlow, which reruns the query whenever the bookmark table is invalidated, so
 * writes made through this class push fresh lists to observers. Each worker prepares its
 * statement, binds values by 1-based position, steps it, and closes it in a finally block.
 */
package com.ixsanex.app.data.db;

import androidx.room.EntityInsertAdapter;
import androidx.room.RoomDatabase;

import kotlin.collections.EmptyList;

import kotlin.coroutines.Continuation;

import androidx.room.util.DBUtil;

import kotlinx.coroutines.flow.Flow;

import kotlin.coroutines.intrinsics.CoroutineSingletons;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;

import kotlin.reflect.KClass;

import androidx.room.coroutines.FlowUtil;
import androidx.room.util.SQLiteStatementUtil;

import androidx.sqlite.SQLiteConnection;
import androidx.sqlite.SQLiteStatement;

public final class BookmarkDao_Impl implements BookmarkDao {
    public static final Companion Companion = new Companion();
    public static final int $stable = 8;
    private final RoomDatabase database;
    /**
     * Built once in the constructor and reused by every insert; it needs the database field set
     * first.
     */
    private final EntityInsertAdapter<BookmarkEntity> insertAdapter;

    public static final class Companion {
        private Companion() {
        }

        /**
         * Empty because every column is read and written as a plain long or text value, so no type
         * converters are involved.
         */
        public final List<KClass<?>> getRequiredConverters() {
            return EmptyList.INSTANCE;
        }
    }

    public BookmarkDao_Impl(RoomDatabase __db) {
        this.database = __db;
        this.insertAdapter = new EntityInsertAdapter<BookmarkEntity>() {
            @Override
            public String createQuery() {
                // nullif turns a bound id of 0 into NULL, so an entity created with id 0 gets a
                // database-assigned id while any other id is stored as given; OR ABORT makes a
                // constraint conflict fail the statement instead of replacing a row.
                return "INSERT OR ABORT INTO `bookmark` (`id`,`link`,`title`,`platform`,`pwd`,`category`,`homePinned`,`homeLabel`,`createTime`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(SQLiteStatement statement, BookmarkEntity entity) {
                statement.bindLong(1, entity.getId());
                statement.bindText(2, entity.getLink());
                statement.bindText(3, entity.getTitle());
                statement.bindText(4, entity.getPlatform());
                statement.bindText(5, entity.getPwd());
                statement.bindText(6, entity.getCategory());
                // The boolean is stored as 1 or 0, which is the value observeHomePinned later
                // filters on.
                statement.bindLong(7, entity.getHomePinned() ? 1L : 0L);
                statement.bindText(8, entity.getHomeLabel());
                statement.bindLong(9, entity.getCreateTime());
            }
        };
    }

    @Override
    public Object insert(final BookmarkEntity bookmarkEntity, Continuation<? super Long> continuation) {
        // Runs as a writable transaction; the continuation receives the row id produced by
        // insertAndReturnId, for example the generated id when the entity was built with id 0.
        return DBUtil.performSuspending(this.database, false, true, connection -> insertOnConnection(this, bookmarkEntity, (SQLiteConnection) connection), continuation);
    }

    private static final long insertOnConnection(BookmarkDao_Impl dao, BookmarkEntity bookmarkEntity, SQLiteConnection _connection) {
        return dao.insertAdapter.insertAndReturnId(_connection, bookmarkEntity);
    }

    @Override
    public Object delete(final long id, Continuation<? super Unit> continuation) {
        Object result = DBUtil.performSuspending(this.database, false, true, connection -> deleteOnConnection(id, (SQLiteConnection) connection), continuation);
        // When Room suspends, the marker must be passed up so the caller resumes later; otherwise
        // the finished write is reported as Unit.
        return result == CoroutineSingletons.COROUTINE_SUSPENDED ? result : Unit.INSTANCE;
    }

    private static final Unit deleteOnConnection(long id, SQLiteConnection _connection) {
        // Deleting an id that matches no row changes nothing and raises no error.
        SQLiteStatement statement = _connection.prepare("DELETE FROM bookmark WHERE id = ?");
        try {
            statement.bindLong(1, id);
            // A single step executes the DELETE, since it produces no result rows.
            statement.step();
        } finally {
            // Closing in finally releases the prepared statement even if binding or execution
            // throws.
            statement.close();
        }
        return Unit.INSTANCE;
    }

    @Override
    public Flow<List<BookmarkEntity>> observeAll() {
        // The table name list tells Room which invalidations should rerun the query, so inserts,
        // deletes and updates on bookmark all emit a new list.
        return FlowUtil.createFlow(this.database, false, new String[]{"bookmark"}, connection -> observeAllOnConnection((SQLiteConnection) connection));
    }

    private static final List observeAllOnConnection(SQLiteConnection _connection) {
        SQLiteStatement statement = _connection.prepare("SELECT * FROM bookmark ORDER BY createTime DESC");
        try {
            // Column positions are looked up by name once before the loop, so the SELECT * column
            // order does not matter, and a missing column throws rather than reading the wrong
            // field.
            int idIndex = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "id");
            int linkIndex = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "link");
            int titleIndex = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "title");
            int platformIndex = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "platform");
            int pwdIndex = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "pwd");
            int categoryIndex = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "category");
            int homePinnedIndex = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "homePinned");
            int homeLabelIndex = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "homeLabel");
            int createTimeIndex = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "createTime");
            ArrayList arrayList = new ArrayList();
            // Each step advances to the next row and returns false after the last one; an empty
            // table yields an empty list.
            while (statement.step()) {
                // Any nonzero homePinned value reads back as true, matching the 1 or 0 written by
                // insert and updateHomePinned.
                arrayList.add(new BookmarkEntity(statement.getLong(idIndex), statement.getText(linkIndex), statement.getText(titleIndex), statement.getText(platformIndex), statement.getText(pwdIndex), statement.getText(categoryIndex), (int) statement.getLong(homePinnedIndex) != 0, statement.getText(homeLabelIndex), statement.getLong(createTimeIndex)));
            }
            return arrayList;
        } finally {
            statement.close();
        }
    }

    @Override
    public Flow<List<BookmarkEntity>> observeHomePinned() {
        return FlowUtil.createFlow(this.database, false, new String[]{"bookmark"}, connection -> observeHomePinnedOnConnection((SQLiteConnection) connection));
    }

    private static final List observeHomePinnedOnConnection(SQLiteConnection _connection) {
        // Only rows whose homePinned is exactly 1 match, ordered with the largest createTime first
        // like observeAll.
        SQLiteStatement statement = _connection.prepare("SELECT * FROM bookmark WHERE homePinned = 1 ORDER BY createTime DESC");
        try {
            int idIndex = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "id");
            int linkIndex = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "link");
            int titleIndex = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "title");
            int platformIndex = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "platform");
            int pwdIndex = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "pwd");
            int categoryIndex = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "category");
            int homePinnedIndex = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "homePinned");
            int homeLabelIndex = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "homeLabel");
            int createTimeIndex = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "createTime");
            ArrayList arrayList = new ArrayList();
            while (statement.step()) {
                arrayList.add(new BookmarkEntity(statement.getLong(idIndex), statement.getText(linkIndex), statement.getText(titleIndex), statement.getText(platformIndex), statement.getText(pwdIndex), statement.getText(categoryIndex), (int) statement.getLong(homePinnedIndex) != 0, statement.getText(homeLabelIndex), statement.getLong(createTimeIndex)));
            }
            return arrayList;
        } finally {
            statement.close();
        }
    }

    @Override
    public Object updateHomePinned(final long id, final boolean homePinned, Continuation<? super Unit> continuation) {
        // The lambda captures both parameters and forwards them in the worker's order, value first
        // then id.
        Object result = DBUtil.performSuspending(this.database, false, true, connection -> updateHomePinnedOnConnection(homePinned, id, (SQLiteConnection) connection), continuation);
        return result == CoroutineSingletons.COROUTINE_SUSPENDED ? result : Unit.INSTANCE;
    }

    private static final Unit updateHomePinnedOnConnection(boolean homePinned, long id, SQLiteConnection _connection) {
        SQLiteStatement statement = _connection.prepare("UPDATE bookmark SET homePinned = ? WHERE id = ?");
        try {
            // Binding order follows the SQL placeholders: position 1 is the new flag as 1 or 0,
            // position 2 the row id.
            statement.bindLong(1, homePinned ? 1L : 0L);
            statement.bindLong(2, id);
            statement.step();
        } finally {
            statement.close();
        }
        return Unit.INSTANCE;
    }

    @Override
    public Object updateHomeLabel(final long id, final String homeLabel, Continuation<? super Unit> continuation) {
        // Same suspend-or-Unit pattern as the other writes; an id with no matching row leaves the
        // table unchanged.
        Object result = DBUtil.performSuspending(this.database, false, true, connection -> updateHomeLabelOnConnection(homeLabel, id, (SQLiteConnection) connection), continuation);
        return result == CoroutineSingletons.COROUTINE_SUSPENDED ? result : Unit.INSTANCE;
    }

    private static final Unit updateHomeLabelOnConnection(String homeLabel, long id, SQLiteConnection _connection) {
        SQLiteStatement statement = _connection.prepare("UPDATE bookmark SET homeLabel = ? WHERE id = ?");
        try {
            // The label goes to placeholder 1 and the id to placeholder 2, matching the UPDATE
            // text.
            statement.bindText(1, homeLabel);
            statement.bindLong(2, id);
            statement.step();
        } finally {
            statement.close();
        }
        return Unit.INSTANCE;
    }

    @Override
    public Flow<List<String>> observeCategories() {
        return FlowUtil.createFlow(this.database, false, new String[]{"bookmark"}, connection -> observeCategoriesOnConnection((SQLiteConnection) connection));
    }

    private static final List observeCategoriesOnConnection(SQLiteConnection _connection) {
        // DISTINCT collapses repeats and ORDER BY sorts the result, so rows with categories b, a,
        // b produce the list a, b.
        SQLiteStatement statement = _connection.prepare("SELECT DISTINCT category FROM bookmark ORDER BY category");
        try {
            ArrayList arrayList = new ArrayList();
            while (statement.step()) {
                // Index 0 is the only selected column, so no name lookup is needed here.
                arrayList.add(statement.getText(0));
            }
            return arrayList;
        } finally {
            statement.close();
        }
    }

    @Override
    public Object updateCategory(final long id, final String category, Continuation<? super Unit> continuation) {
        // Moves one bookmark to a new category; observeCategories then re-emits, dropping a
        // category name once no row uses it.
        Object result = DBUtil.performSuspending(this.database, false, true, connection -> updateCategoryOnConnection(category, id, (SQLiteConnection) connection), continuation);
        return result == CoroutineSingletons.COROUTINE_SUSPENDED ? result : Unit.INSTANCE;
    }

    private static final Unit updateCategoryOnConnection(String category, long id, SQLiteConnection _connection) {
        SQLiteStatement statement = _connection.prepare("UPDATE bookmark SET category = ? WHERE id = ?");
        try {
            // Category binds to placeholder 1 and id to placeholder 2, the reverse of the method's
            // parameter order.
            statement.bindText(1, category);
            statement.bindLong(2, id);
            statement.step();
        } finally {
            statement.close();
        }
        return Unit.INSTANCE;
    }
}
