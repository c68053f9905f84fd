/*
 * Implements the account data access interface over a Room database, keeping every stored account
 * in the `ilanzou_account` table. Most public methods pass the database, two boolean flags and a
 * lambda to `a.a_2.E`. That lambda runs one SQL statement through a private static
 * `...OnConnection` method on the supplied connection. The helper either returns a suspended
 * marker or the lambda's value. Reads find column positions by name and then step through rows to
 * build `ILanzouAccountEntity` objects, while writes step once and yield `Unit`. The one-shot
 * single read and both observed reads rank accounts by `isPrimary` first and then by newest
 * `updatedAt`.
 */
package com.ixsanex.app.data.db;

import androidx.room.EntityInsertAdapter;
import androidx.room.RoomDatabase;

import androidx.sqlite.SQLiteConnection;
import androidx.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.reflect.KClass;

import kotlinx.coroutines.flow.Flow;

/**
 * Each `...OnConnection` method prepares its own statement and closes it in a `finally` block, so
 * no statement outlives the call that opened it.
 */
public final class ILanzouAccountDao_Impl implements ILanzouAccountDao {

    public static final Companion Companion = new Companion();
    public static final int $stable;
    private final RoomDatabase database;
    /**
     * Created once in the constructor and reused by every upsert, so all inserts share the same
     * query text and binding order.
     */
    private final EntityInsertAdapter<ILanzouAccountEntity> insertAdapter;

    public static final class Companion {
        public final List<KClass<?>> getRequiredConverters() {
            return zf.w_2.X;
        }

        private Companion() {
        }
    }

    /**
     * Steps once because a DELETE returns no rows. Any failure, whether from `prepare` or from
     * `step`, is rethrown unchanged through `sneakyThrow` after the statement is closed.
     */
    private static Unit clearOnConnection(String sql, SQLiteConnection _connection) {
        try {
            SQLiteStatement statement = _connection.prepare(sql);
            try {
                statement.step();
            } finally {
                statement.close();
            }
            return Unit.INSTANCE;
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    private static int countOnConnection(String sql, SQLiteConnection _connection) {
        try {
            SQLiteStatement statement = _connection.prepare(sql);
            try {
                // `COUNT(*)` yields exactly one row, so `step` normally returns true; the 0 branch
                // only covers a missing row. The long count is narrowed to int.
                return statement.step() ? (int) statement.getLong(0) : 0;
            } finally {
                statement.close();
            }
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    private static Unit deleteByIdOnConnection(String sql, String id, SQLiteConnection _connection) {
        try {
            SQLiteStatement statement = _connection.prepare(sql);
            try {
                // Placeholders are 1-based, so the id fills the single `?` in `WHERE id = ?`.
                statement.bindText(1, id);
                statement.step();
            } finally {
                statement.close();
            }
            return Unit.INSTANCE;
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    private static Unit demoteAllOnConnection(String sql, SQLiteConnection _connection) {
        try {
            SQLiteStatement statement = _connection.prepare(sql);
            try {
                statement.step();
            } finally {
                statement.close();
            }
            return Unit.INSTANCE;
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    private static ILanzouAccountEntity getAccountOnConnection(String sql, SQLiteConnection _connection) {
        try {
            SQLiteStatement statement = _connection.prepare(sql);
            try {
                // Column positions are looked up by name before stepping, so the reads below still
                // match the columns if the table's column order differs from the entity's
                // constructor order.
                int id = bi.a_2.s(statement, "id");
                int appToken = bi.a_2.s(statement, "appToken");
                int uuid = bi.a_2.s(statement, "uuid");
                int account = bi.a_2.s(statement, "account");
                int password = bi.a_2.s(statement, "password");
                int userId = bi.a_2.s(statement, "userId");
                int nickname = bi.a_2.s(statement, "nickname");
                int remark = bi.a_2.s(statement, "remark");
                int isPrimary = bi.a_2.s(statement, "isPrimary");
                int updatedAt = bi.a_2.s(statement, "updatedAt");
                ILanzouAccountEntity entity = null;
                // Only the first row is read. On an empty table `step` returns false and the
                // method returns null.
                if (statement.step()) {
                    // `isPrimary` is read as a long, narrowed to int and treated as true when
                    // nonzero, so a stored 1 gives true and 0 gives false, matching the 1/0 the
                    // insert adapter binds.
                    entity = new ILanzouAccountEntity(statement.getText(id), statement.getText(appToken), statement.getText(uuid), statement.getText(account), statement.getText(password), statement.getText(userId), statement.getText(nickname), statement.getText(remark), ((int) statement.getLong(isPrimary)) != 0, statement.getLong(updatedAt));
                }
                return entity;
            } finally {
                statement.close();
            }
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    /**
     * Uses the same row mapping as `getAccountOnConnection`, but binds the requested id first;
     * returns null when no row has that id.
     */
    private static ILanzouAccountEntity getByIdOnConnection(String sql, String accountId, SQLiteConnection _connection) {
        try {
            SQLiteStatement statement = _connection.prepare(sql);
            try {
                statement.bindText(1, accountId);
                int id = bi.a_2.s(statement, "id");
                int appToken = bi.a_2.s(statement, "appToken");
                int uuid = bi.a_2.s(statement, "uuid");
                int account = bi.a_2.s(statement, "account");
                int password = bi.a_2.s(statement, "password");
                int userId = bi.a_2.s(statement, "userId");
                int nickname = bi.a_2.s(statement, "nickname");
                int remark = bi.a_2.s(statement, "remark");
                int isPrimary = bi.a_2.s(statement, "isPrimary");
                int updatedAt = bi.a_2.s(statement, "updatedAt");
                ILanzouAccountEntity entity = null;
                if (statement.step()) {
                    entity = new ILanzouAccountEntity(statement.getText(id), statement.getText(appToken), statement.getText(uuid), statement.getText(account), statement.getText(password), statement.getText(userId), statement.getText(nickname), statement.getText(remark), ((int) statement.getLong(isPrimary)) != 0, statement.getLong(updatedAt));
                }
                return entity;
            } finally {
                statement.close();
            }
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    /**
     * Same body as `getAccountOnConnection`, used as the query that `observeAccount` runs for each
     * emitted value.
     */
    private static ILanzouAccountEntity observeAccountOnConnection(String sql, SQLiteConnection _connection) {
        try {
            SQLiteStatement statement = _connection.prepare(sql);
            try {
                int id = bi.a_2.s(statement, "id");
                int appToken = bi.a_2.s(statement, "appToken");
                int uuid = bi.a_2.s(statement, "uuid");
                int account = bi.a_2.s(statement, "account");
                int password = bi.a_2.s(statement, "password");
                int userId = bi.a_2.s(statement, "userId");
                int nickname = bi.a_2.s(statement, "nickname");
                int remark = bi.a_2.s(statement, "remark");
                int isPrimary = bi.a_2.s(statement, "isPrimary");
                int updatedAt = bi.a_2.s(statement, "updatedAt");
                ILanzouAccountEntity entity = null;
                if (statement.step()) {
                    entity = new ILanzouAccountEntity(statement.getText(id), statement.getText(appToken), statement.getText(uuid), statement.getText(account), statement.getText(password), statement.getText(userId), statement.getText(nickname), statement.getText(remark), ((int) statement.getLong(isPrimary)) != 0, statement.getLong(updatedAt));
                }
                return entity;
            } finally {
                statement.close();
            }
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    private static List<ILanzouAccountEntity> observeAllOnConnection(String sql, SQLiteConnection _connection) {
        try {
            SQLiteStatement statement = _connection.prepare(sql);
            try {
                int id = bi.a_2.s(statement, "id");
                int appToken = bi.a_2.s(statement, "appToken");
                int uuid = bi.a_2.s(statement, "uuid");
                int account = bi.a_2.s(statement, "account");
                int password = bi.a_2.s(statement, "password");
                int userId = bi.a_2.s(statement, "userId");
                int nickname = bi.a_2.s(statement, "nickname");
                int remark = bi.a_2.s(statement, "remark");
                int isPrimary = bi.a_2.s(statement, "isPrimary");
                int updatedAt = bi.a_2.s(statement, "updatedAt");
                List<ILanzouAccountEntity> result = new ArrayList<>();
                // Reads every row in the SQL order; an empty table gives an empty list, not null.
                while (statement.step()) {
                    result.add(new ILanzouAccountEntity(statement.getText(id), statement.getText(appToken), statement.getText(uuid), statement.getText(account), statement.getText(password), statement.getText(userId), statement.getText(nickname), statement.getText(remark), ((int) statement.getLong(isPrimary)) != 0, statement.getLong(updatedAt)));
                }
                return result;
            } finally {
                statement.close();
            }
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    /**
     * Only the matched row changes. Other rows keep their `isPrimary`, so several rows can hold 1
     * unless `demoteAll` has run beforehand.
     */
    private static Unit promoteOnConnection(String sql, String id, SQLiteConnection _connection) {
        try {
            SQLiteStatement statement = _connection.prepare(sql);
            try {
                statement.bindText(1, id);
                statement.step();
            } finally {
                statement.close();
            }
            return Unit.INSTANCE;
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    private static Unit promoteLatestOnConnection(String sql, SQLiteConnection _connection) {
        try {
            SQLiteStatement statement = _connection.prepare(sql);
            try {
                statement.step();
            } finally {
                statement.close();
            }
            return Unit.INSTANCE;
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    private static Unit updateRemarkOnConnection(String sql, String remark, String id, SQLiteConnection _connection) {
        try {
            SQLiteStatement statement = _connection.prepare(sql);
            try {
                // The remark fills placeholder 1 and the id fills placeholder 2, matching `SET
                // remark = ? WHERE id = ?`. The public method takes `(id, remark)`, so the
                // arguments are deliberately swapped when passed here.
                statement.bindText(1, remark);
                statement.bindText(2, id);
                statement.step();
            } finally {
                statement.close();
            }
            return Unit.INSTANCE;
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    /**
     * Delegates to the Room insert adapter, which prepares the adapter's query on this connection
     * and binds the entity's fields.
     */
    private static Unit upsertOnConnection(ILanzouAccountDao_Impl dao, ILanzouAccountEntity entity, SQLiteConnection _connection) {
        dao.insertAdapter.insert(_connection, entity);
        return Unit.INSTANCE;
    }

    static {
        $stable = 8;
    }

    public ILanzouAccountDao_Impl(RoomDatabase __db) {
        this.database = __db;
        this.insertAdapter = new ILanzouAccountInsertAdapter();
    }

    @Override
    public Object upsert(ILanzouAccountEntity entity, Continuation<? super Unit> continuation) {
        // Writes pass false, true as the two flags, while reads pass true, false. If the returned
        // value is `COROUTINE_SUSPENDED`, it is handed back so the caller suspends; otherwise the
        // result is discarded and `Unit` returned.
        Object result = a.a_2.E(this.database, false, true, _connection -> upsertOnConnection(this, entity, _connection), continuation);
        return result == CoroutineSingletons.COROUTINE_SUSPENDED ? result : Unit.INSTANCE;
    }

    @Override
    public Object getAccount(Continuation<? super ILanzouAccountEntity> continuation) {
        // Example: rows A(isPrimary 0, updatedAt 300), B(1, 100) and C(1, 200) give C, because
        // primary rows sort first and C is the newest among them; A is chosen only when no row is
        // primary.
        return a.a_2.E(this.database, true, false, _connection -> getAccountOnConnection("SELECT * FROM ilanzou_account ORDER BY isPrimary DESC, updatedAt DESC LIMIT 1", _connection), continuation);
    }

    @Override
    public Flow<ILanzouAccountEntity> observeAccount() {
        // Passes the table name alongside the same ranked query that `getAccount` uses.
        return bi.a_2.k(this.database, false, new String[]{"ilanzou_account"}, _connection -> observeAccountOnConnection("SELECT * FROM ilanzou_account ORDER BY isPrimary DESC, updatedAt DESC LIMIT 1", _connection));
    }

    @Override
    public Object getById(String id, Continuation<? super ILanzouAccountEntity> continuation) {
        return a.a_2.E(this.database, true, false, _connection -> getByIdOnConnection("SELECT * FROM ilanzou_account WHERE id = ?", id, _connection), continuation);
    }

    @Override
    public Flow<List<ILanzouAccountEntity>> observeAll() {
        // Same ranking as `getAccount` without `LIMIT`, so the example rows come back as C, B, A.
        return bi.a_2.k(this.database, false, new String[]{"ilanzou_account"}, _connection -> observeAllOnConnection("SELECT * FROM ilanzou_account ORDER BY isPrimary DESC, updatedAt DESC", _connection));
    }

    @Override
    public Object deleteById(String id, Continuation<? super Unit> continuation) {
        Object result = a.a_2.E(this.database, false, true, _connection -> deleteByIdOnConnection("DELETE FROM ilanzou_account WHERE id = ?", id, _connection), continuation);
        return result == CoroutineSingletons.COROUTINE_SUSPENDED ? result : Unit.INSTANCE;
    }

    @Override
    public Object clear(Continuation<? super Unit> continuation) {
        Object result = a.a_2.E(this.database, false, true, _connection -> clearOnConnection("DELETE FROM ilanzou_account", _connection), continuation);
        return result == CoroutineSingletons.COROUTINE_SUSPENDED ? result : Unit.INSTANCE;
    }

    @Override
    public Object count(Continuation<? super Integer> continuation) {
        // The Continuation is typed Integer; the int from countOnConnection is boxed on return.
        return a.a_2.E(this.database, true, false, _connection -> countOnConnection("SELECT COUNT(*) FROM ilanzou_account", _connection), continuation);
    }

    @Override
    public Object demoteAll(Continuation<? super Unit> continuation) {
        // Clears the flag on every row. Afterwards the ranking falls back to `updatedAt` alone, so
        // `getAccount` returns the newest row.
        Object result = a.a_2.E(this.database, false, true, _connection -> demoteAllOnConnection("UPDATE ilanzou_account SET isPrimary = 0", _connection), continuation);
        return result == CoroutineSingletons.COROUTINE_SUSPENDED ? result : Unit.INSTANCE;
    }

    @Override
    public Object setPrimary(String id, Continuation<? super Unit> continuation) {
        // Unlike the other methods, this calls `a.a_2.D` with an object built from this DAO and
        // the id rather than a single-statement lambda.
        Object result = a.a_2.D(this.database, continuation, new ILanzouAccountDao_Impl$setPrimary$2(this, id, null));
        return result == CoroutineSingletons.COROUTINE_SUSPENDED ? result : Unit.INSTANCE;
    }

    @Override
    public Object updateRemark(String id, String remark, Continuation<? super Unit> continuation) {
        Object result = a.a_2.E(this.database, false, true, _connection -> updateRemarkOnConnection("UPDATE ilanzou_account SET remark = ? WHERE id = ?", remark, id, _connection), continuation);
        return result == CoroutineSingletons.COROUTINE_SUSPENDED ? result : Unit.INSTANCE;
    }

    @Override
    public Object promote(String id, Continuation<? super Unit> continuation) {
        Object result = a.a_2.E(this.database, false, true, _connection -> promoteOnConnection("UPDATE ilanzou_account SET isPrimary = 1 WHERE id = ?", id, _connection), continuation);
        return result == CoroutineSingletons.COROUTINE_SUSPENDED ? result : Unit.INSTANCE;
    }

    @Override
    public Object promoteLatest(Continuation<? super Unit> continuation) {
        // The subquery picks the id with the greatest `updatedAt`, and ties go to whichever row
        // `LIMIT 1` yields. On an empty table the subquery gives NULL, `id = NULL` matches nothing
        // and no row changes. Other rows' flags are left as they are.
        Object result = a.a_2.E(this.database, false, true, _connection -> promoteLatestOnConnection("UPDATE ilanzou_account SET isPrimary = 1 WHERE id = (SELECT id FROM ilanzou_account ORDER BY updatedAt DESC LIMIT 1)", _connection), continuation);
        return result == CoroutineSingletons.COROUTINE_SUSPENDED ? result : Unit.INSTANCE;
    }

    // Rethrows any throwable without wrapping it in a checked exception.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
