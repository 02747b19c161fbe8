/*
 * Declares a closeable SQL database handle. It exposes open state and path; cursor queries (raw,
 * from a SqlQuery, or cancellable); statement execution with or without bind arguments; compiled
 * statements; attached databases; and transaction begin, check, success and end calls.
 */
package database;

import android.database.Cursor;
import android.os.CancellationSignal;
import android.util.Pair;

import java.io.Closeable;
import java.util.List;

/**
 * Minimal SQL-database handle abstraction.
 */
public interface DatabaseHandle extends Closeable {
    boolean isOpen();

    String getPath();

    Cursor rawQuery(String sql);

    Cursor query(SqlQuery query);

    Cursor queryCancellable(SqlQuery query, CancellationSignal cancellationSignal);

    void execSQL(String sql);

    /**
     * The bind arguments are a plain Object array, the same shape ArgsQuery.bindAll walks by type.
     */
    void execSQLWithArgs(String sql, Object[] bindArgs);

    /**
     * @return one (name, path) pair per attached database
     */
    List<Pair<String, String>> getAttachedDbs();

    CompiledStatement compileStatement(String sql);

    void beginTransaction();

    boolean inTransaction();

    void setTransactionSuccessful();

    void endTransaction();
}
