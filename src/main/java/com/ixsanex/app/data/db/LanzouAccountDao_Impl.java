/*
 * Stores and reads saved account rows in the lanzou_account table through Room. Most DAO methods
 * hand a lambda to DBUtil.performSuspending or FlowUtil.createFlow, which calls a public static
 * ...Statement wrapper. Most of those wrappers pass fixed SQL to a private ...OnConnection helper
 * that prepares, binds, steps and closes one statement. Reads use a read-only connection outside a
 * transaction, and writes use a writable connection inside one. The selected account is the row
 * sorted first by isPrimary and then by newest updatedAt, so demoteAll, promote, promoteLatest and
 * setPrimary decide which row getAccount and observeAccount return.
 */
package com.ixsanex.app.data.db;

import androidx.room.EntityInsertAdapter;
import androidx.room.RoomDatabase;
import androidx.room.coroutines.FlowUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.SQLiteStatementUtil;
import androidx.sqlite.SQLiteConnection;
import androidx.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.reflect.KClass;
import kotlinx.coroutines.flow.Flow;

public final class LanzouAccountDao_Impl implements LanzouAccountDao {
    public static final Companion Companion = new Companion();
    /**
     * Every operation runs against this database, which supplies the connections and the table
     * invalidation that drives the two flows.
     */
    private final RoomDatabase db;
    /**
     * Created once in the constructor and reused by each upsert; it supplies the INSERT OR REPLACE
     * text and binds the entity's fields.
     */
    private final EntityInsertAdapter<LanzouAccountEntity> insertAdapter;

    /**
     * Maps one entity onto the six placeholders of an INSERT OR REPLACE, so saving an account
     * whose row conflicts on a unique key replaces the old row instead of failing.
     */
    public static final class LanzouAccountInsertAdapter extends EntityInsertAdapter<LanzouAccountEntity> {
        @Override
        public String createQuery() {
            return "INSERT OR REPLACE INTO `lanzou_account` (`id`,`cookie`,`nickname`,`remark`,`isPrimary`,`updatedAt`) VALUES (?,?,?,?,?,?)";
        }

        @Override
        public void bind(SQLiteStatement statement, LanzouAccountEntity entity) {
            // Bind positions 1 to 6 must follow the column list in createQuery; reordering either
            // side writes values into the wrong columns without any error.
            statement.bindText(1, entity.getId());
            statement.bindText(2, entity.getCookie());
            statement.bindText(3, entity.getNickname());
            statement.bindText(4, entity.getRemark());
            // Booleans are stored as 0/1.
            statement.bindLong(5, entity.isPrimary() ? 1L : 0L);
            statement.bindLong(6, entity.getUpdatedAt());
        }
    }

    public LanzouAccountDao_Impl(RoomDatabase db) {
        this.db = db;
        this.insertAdapter = new LanzouAccountInsertAdapter();
    }

    /**
     * Takes remark before id to match the placeholder order in the UPDATE; the public
     * updateRemark(id, remark) swaps its arguments when calling here.
     */
    public static Unit updateRemarkStatement(String remark, String id, SQLiteConnection connection) {
        return updateRemarkOnConnection("UPDATE lanzou_account SET remark = ? WHERE id = ?", remark, id, connection);
    }

    public static Unit deleteByIdStatement(String id, SQLiteConnection connection) {
        return deleteByIdOnConnection("DELETE FROM lanzou_account WHERE id = ?", id, connection);
    }

    /**
     * The DAO instance is passed in because the insert adapter is an instance field and this entry
     * point is static.
     */
    public static Unit upsertStatement(LanzouAccountDao_Impl lanzouAccountDao_Impl, LanzouAccountEntity lanzouAccountEntity, SQLiteConnection connection) {
        return upsertOnConnection(lanzouAccountDao_Impl, lanzouAccountEntity, connection);
    }

    /**
     * Runs a statement that has no parameters and returns no rows; a single step() executes it.
     */
    private static final Unit clearOnConnection(String sql, SQLiteConnection connection) {
        SQLiteStatement statement = connection.prepare(sql);
        try {
            statement.step();
            return Unit.INSTANCE;
        } finally {
            statement.close();
        }
    }

    /**
     * Reads the first column of the first row as an int. COUNT(*) returns one row even on an empty
     * table, which gives 0; the false branch of step() also yields 0.
     */
    private static final int countOnConnection(String sql, SQLiteConnection connection) {
        SQLiteStatement statement = connection.prepare(sql);
        try {
            return statement.step() ? (int) statement.getLong(0) : 0;
        } finally {
            statement.close();
        }
    }

    public static int countStatement(SQLiteConnection connection) {
        return countOnConnection("SELECT COUNT(*) FROM lanzou_account", connection);
    }

    /**
     * Binds the id to the only placeholder; if no row has that id the DELETE changes nothing and
     * no error is raised.
     */
    private static final Unit deleteByIdOnConnection(String sql, String id, SQLiteConnection connection) {
        SQLiteStatement statement = connection.prepare(sql);
        try {
            statement.bindText(1, id);
            statement.step();
            return Unit.INSTANCE;
        } finally {
            statement.close();
        }
    }

    /**
     * After this runs no row is primary, so getAccount falls back to the most recently updated
     * row.
     */
    private static final Unit demoteAllOnConnection(String sql, SQLiteConnection connection) {
        SQLiteStatement statement = connection.prepare(sql);
        try {
            statement.step();
            return Unit.INSTANCE;
        } finally {
            statement.close();
        }
    }

    public static LanzouAccountEntity getByIdStatement(String id, SQLiteConnection connection) {
        return getByIdOnConnection("SELECT * FROM lanzou_account WHERE id = ?", id, connection);
    }

    public static LanzouAccountEntity getAccountStatement(SQLiteConnection connection) {
        // Example: rows A (isPrimary 0, updatedAt 200) and B (isPrimary 1, updatedAt 100) give B;
        // if both are non-primary, A is returned. An empty table gives null.
        return getAccountOnConnection("SELECT * FROM lanzou_account ORDER BY isPrimary DESC, updatedAt DESC LIMIT 1", connection);
    }

    public static List<LanzouAccountEntity> observeAllStatement(SQLiteConnection connection) {
        return observeAllOnConnection("SELECT * FROM lanzou_account ORDER BY isPrimary DESC, updatedAt DESC", connection);
    }

    /**
     * Column indexes are looked up by name before stepping because SELECT * returns columns in
     * table order; a missing column throws here. Only the first row is read, so the result is null
     * when the query returns no rows.
     */
    private static final LanzouAccountEntity getAccountOnConnection(String sql, SQLiteConnection connection) {
        SQLiteStatement statement = connection.prepare(sql);
        try {
            int idIndex = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "id");
            int cookieIndex = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "cookie");
            int nicknameIndex = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "nickname");
            int remarkIndex = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "remark");
            int isPrimaryIndex = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "isPrimary");
            int updatedAtIndex = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "updatedAt");
            LanzouAccountEntity lanzouAccountEntity = null;
            if (statement.step()) {
                String id = statement.getText(idIndex);
                String cookie = statement.getText(cookieIndex);
                String nickname = statement.getText(nicknameIndex);
                String remark = statement.getText(remarkIndex);
                // Any non-zero stored value reads back as true.
                boolean isPrimary = ((int) statement.getLong(isPrimaryIndex)) != 0;
                long updatedAt = statement.getLong(updatedAtIndex);
                lanzouAccountEntity = new LanzouAccountEntity(id, cookie, nickname, remark, isPrimary, updatedAt);
            }
            return lanzouAccountEntity;
        } finally {
            statement.close();
        }
    }

    /**
     * Maps a row the same way as getAccountOnConnection but binds the id first; a null result
     * means no row has that id.
     */
    private static final LanzouAccountEntity getByIdOnConnection(String sql, String accountId, SQLiteConnection connection) {
        SQLiteStatement statement = connection.prepare(sql);
        try {
            statement.bindText(1, accountId);
            int idIndex = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "id");
            int cookieIndex = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "cookie");
            int nicknameIndex = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "nickname");
            int remarkIndex = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "remark");
            int isPrimaryIndex = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "isPrimary");
            int updatedAtIndex = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "updatedAt");
            LanzouAccountEntity lanzouAccountEntity = null;
            if (statement.step()) {
                String id = statement.getText(idIndex);
                String cookie = statement.getText(cookieIndex);
                String nickname = statement.getText(nicknameIndex);
                String remark = statement.getText(remarkIndex);
                boolean isPrimary = ((int) statement.getLong(isPrimaryIndex)) != 0;
                long updatedAt = statement.getLong(updatedAtIndex);
                lanzouAccountEntity = new LanzouAccountEntity(id, cookie, nickname, remark, isPrimary, updatedAt);
            }
            return lanzouAccountEntity;
        } finally {
            statement.close();
        }
    }

    /**
     * Same query as getAccountStatement, run by the observeAccount flow each time the table
     * changes.
     */
    public static LanzouAccountEntity observeAccountStatement(SQLiteConnection connection) {
        return observeAccountOnConnection("SELECT * FROM lanzou_account ORDER BY isPrimary DESC, updatedAt DESC LIMIT 1", connection);
    }

    public static Unit clearStatement(SQLiteConnection connection) {
        return clearOnConnection("DELETE FROM lanzou_account", connection);
    }

    public static Unit demoteAllStatement(SQLiteConnection connection) {
        return demoteAllOnConnection("UPDATE lanzou_account SET isPrimary = 0", connection);
    }

    public static Unit promoteStatement(String id, SQLiteConnection connection) {
        // Marks only the given row; other rows keep their current isPrimary value.
        return promoteOnConnection("UPDATE lanzou_account SET isPrimary = 1 WHERE id = ?", id, connection);
    }

    public static Unit promoteLatestStatement(SQLiteConnection connection) {
        // The subquery picks the id of the newest row by updatedAt. On an empty table it yields
        // NULL, and id = NULL matches no row, so nothing changes. Other rows keep their isPrimary
        // value, so more than one row can end up primary unless demoteAll runs first.
        return promoteLatestOnConnection("UPDATE lanzou_account SET isPrimary = 1 WHERE id = (SELECT id FROM lanzou_account ORDER BY updatedAt DESC LIMIT 1)", connection);
    }

    private static final LanzouAccountEntity observeAccountOnConnection(String sql, SQLiteConnection connection) {
        SQLiteStatement statement = connection.prepare(sql);
        try {
            int idIndex = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "id");
            int cookieIndex = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "cookie");
            int nicknameIndex = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "nickname");
            int remarkIndex = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "remark");
            int isPrimaryIndex = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "isPrimary");
            int updatedAtIndex = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "updatedAt");
            LanzouAccountEntity lanzouAccountEntity = null;
            if (statement.step()) {
                String id = statement.getText(idIndex);
                String cookie = statement.getText(cookieIndex);
                String nickname = statement.getText(nicknameIndex);
                String remark = statement.getText(remarkIndex);
                boolean isPrimary = ((int) statement.getLong(isPrimaryIndex)) != 0;
                long updatedAt = statement.getLong(updatedAtIndex);
                lanzouAccountEntity = new LanzouAccountEntity(id, cookie, nickname, remark, isPrimary, updatedAt);
            }
            return lanzouAccountEntity;
        } finally {
            statement.close();
        }
    }

    /**
     * Collects every row in query order into a new list; an empty table gives an empty list, not
     * null.
     */
    private static final List<LanzouAccountEntity> observeAllOnConnection(String sql, SQLiteConnection connection) {
        SQLiteStatement statement = connection.prepare(sql);
        try {
            int idIndex = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "id");
            int cookieIndex = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "cookie");
            int nicknameIndex = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "nickname");
            int remarkIndex = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "remark");
            int isPrimaryIndex = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "isPrimary");
            int updatedAtIndex = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "updatedAt");
            ArrayList<LanzouAccountEntity> arrayList = new ArrayList<>();
            while (statement.step()) {
                String id = statement.getText(idIndex);
                String cookie = statement.getText(cookieIndex);
                String nickname = statement.getText(nicknameIndex);
                String remark = statement.getText(remarkIndex);
                boolean isPrimary = ((int) statement.getLong(isPrimaryIndex)) != 0;
                long updatedAt = statement.getLong(updatedAtIndex);
                arrayList.add(new LanzouAccountEntity(id, cookie, nickname, remark, isPrimary, updatedAt));
            }
            return arrayList;
        } finally {
            statement.close();
        }
    }

    private static final Unit promoteOnConnection(String sql, String id, SQLiteConnection connection) {
        SQLiteStatement statement = connection.prepare(sql);
        try {
            statement.bindText(1, id);
            statement.step();
            return Unit.INSTANCE;
        } finally {
            statement.close();
        }
    }

    private static final Unit promoteLatestOnConnection(String sql, SQLiteConnection connection) {
        SQLiteStatement statement = connection.prepare(sql);
        try {
            statement.step();
            return Unit.INSTANCE;
        } finally {
            statement.close();
        }
    }

    private static final Unit updateRemarkOnConnection(String sql, String remark, String id, SQLiteConnection connection) {
        SQLiteStatement statement = connection.prepare(sql);
        try {
            statement.bindText(1, remark);
            statement.bindText(2, id);
            statement.step();
            return Unit.INSTANCE;
        } finally {
            statement.close();
        }
    }

    /**
     * The adapter prepares its INSERT OR REPLACE on this connection, binds the entity and steps
     * it.
     */
    private static final Unit upsertOnConnection(LanzouAccountDao_Impl lanzouAccountDao_Impl, LanzouAccountEntity lanzouAccountEntity, SQLiteConnection connection) {
        lanzouAccountDao_Impl.insertAdapter.insert(connection, lanzouAccountEntity);
        return Unit.INSTANCE;
    }

    @Override
    public Object clear(Continuation<? super Unit> continuation) {
        // The arguments false, true request a writable connection inside a transaction; the reads
        // below pass true, false for a read-only connection without one.
        Object result = DBUtil.performSuspending(this.db, false, true, connection -> clearStatement(connection), continuation);
        // If the call suspended, the marker is passed up so the coroutine resumes later; otherwise
        // Unit is returned and the block's own result is dropped.
        return result == CoroutineSingletons.COROUTINE_SUSPENDED ? result : Unit.INSTANCE;
    }

    @Override
    public Object count(Continuation<? super Integer> continuation) {
        // The Integer from countStatement is returned as is, or the suspension marker if the call
        // suspended.
        return DBUtil.performSuspending(this.db, true, false, connection -> countStatement(connection), continuation);
    }

    @Override
    public Object deleteById(String id, Continuation<? super Unit> continuation) {
        Object result = DBUtil.performSuspending(this.db, false, true, connection -> deleteByIdStatement(id, connection), continuation);
        return result == CoroutineSingletons.COROUTINE_SUSPENDED ? result : Unit.INSTANCE;
    }

    @Override
    public Object demoteAll(Continuation<? super Unit> continuation) {
        Object result = DBUtil.performSuspending(this.db, false, true, connection -> demoteAllStatement(connection), continuation);
        return result == CoroutineSingletons.COROUTINE_SUSPENDED ? result : Unit.INSTANCE;
    }

    @Override
    public Object getAccount(Continuation<? super LanzouAccountEntity> continuation) {
        return DBUtil.performSuspending(this.db, true, false, connection -> getAccountStatement(connection), continuation);
    }

    @Override
    public Object getById(String id, Continuation<? super LanzouAccountEntity> continuation) {
        return DBUtil.performSuspending(this.db, true, false, connection -> getByIdStatement(id, connection), continuation);
    }

    @Override
    public Flow observeAccount() {
        // Emits on collection and again whenever a write invalidates lanzou_account; the value is
        // null while the table is empty. The false argument runs each re-query outside a
        // transaction.
        return FlowUtil.createFlow(this.db, false, new String[]{"lanzou_account"}, connection -> observeAccountStatement(connection));
    }

    @Override
    public Flow observeAll() {
        // The listed table name is what triggers re-emission, so a query that also read another
        // table would need that name added to the array.
        return FlowUtil.createFlow(this.db, false, new String[]{"lanzou_account"}, connection -> observeAllStatement(connection));
    }

    @Override
    public Object promote(String id, Continuation<? super Unit> continuation) {
        Object result = DBUtil.performSuspending(this.db, false, true, connection -> promoteStatement(id, connection), continuation);
        return result == CoroutineSingletons.COROUTINE_SUSPENDED ? result : Unit.INSTANCE;
    }

    @Override
    public Object promoteLatest(Continuation<? super Unit> continuation) {
        Object result = DBUtil.performSuspending(this.db, false, true, connection -> promoteLatestStatement(connection), continuation);
        return result == CoroutineSingletons.COROUTINE_SUSPENDED ? result : Unit.INSTANCE;
    }

    @Override
    public Object setPrimary(String id, Continuation<? super Unit> continuation) {
        // Unlike the other writes, the work is a suspending block run through
        // performInTransactionSuspending, so everything it does commits or rolls back together.
        Object result = DBUtil.performInTransactionSuspending(this.db, new LanzouAccountDao_Impl$setPrimary$2(this, id, null), continuation);
        return result == CoroutineSingletons.COROUTINE_SUSPENDED ? result : Unit.INSTANCE;
    }

    @Override
    public Object updateRemark(String id, String remark, Continuation<? super Unit> continuation) {
        Object result = DBUtil.performSuspending(this.db, false, true, connection -> updateRemarkStatement(remark, id, connection), continuation);
        return result == CoroutineSingletons.COROUTINE_SUSPENDED ? result : Unit.INSTANCE;
    }

    @Override
    public Object upsert(LanzouAccountEntity lanzouAccountEntity, Continuation<? super Unit> continuation) {
        Object result = DBUtil.performSuspending(this.db, false, true, connection -> upsertStatement(this, lanzouAccountEntity, connection), continuation);
        return result == CoroutineSingletons.COROUTINE_SUSPENDED ? result : Unit.INSTANCE;
    }

    /**
     * Reports that this DAO needs no type converters: the list it returns is always empty.
     */
    public static final class Companion {
        public final List<KClass<?>> getRequiredConverters() {
            return CollectionsKt.emptyList();
        }

        private Companion() {
        }
    }
}
