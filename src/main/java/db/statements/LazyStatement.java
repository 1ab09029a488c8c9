/*
 * Hands out a compiled SQL statement for the subclass's getSql(), compiling it once and reusing it
 * while it is free. The inUse flag lets one caller at a time hold the cached statement. A
 * concurrent caller gets a freshly compiled one instead.
 */
package db.statements;

import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class LazyStatement {

    public final RoomDatabase db;
    public final AtomicBoolean inUse = new AtomicBoolean(false);

    public volatile SupportSQLiteStatement sqlStatement;

    public LazyStatement(RoomDatabase db) {
        this.db = db;
    }

    public SupportSQLiteStatement acquire() {
        db.assertNotMainThread();

        if (inUse.compareAndSet(false, true)) {
            if (sqlStatement == null) {
                // make it compiled and cached.
                sqlStatement = db.compileStatement(getSql());
            }

            return this.sqlStatement;
        }
        else {
            // the cached statement is already in use, so compile a separate one.
            return db.compileStatement(getSql());
        }
    }

    public void release(SupportSQLiteStatement statement) {
        // A statement compiled for a concurrent caller is not the cached one, so releasing it
        // leaves the flag unchanged.
        if (statement == sqlStatement) {
            inUse.set(false);
        }
    }

    public abstract String getSql();
}
