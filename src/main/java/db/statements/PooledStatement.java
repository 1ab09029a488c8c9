/*
 * Holds reusable SQL text and typed bind arguments, and copies the bound values into a real
 * program through bindTo. Instances sit in a static pool keyed by capacity. obtain removes the
 * smallest pooled instance whose capacity covers the requested argument count, or builds a new
 * one, and recycle puts an instance back. Argument slots are 1-based to match SQLite parameter
 * indexes.
 */
package db.statements;

import androidx.sqlite.db.SupportSQLiteProgram;
import androidx.sqlite.db.SupportSQLiteQuery;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.NavigableSet;
import java.util.TreeMap;

public class PooledStatement implements SupportSQLiteQuery, SupportSQLiteProgram {

    /**
     * The pool is keyed by capacity, so only one instance per capacity can be pooled at a time.
     */
    public static final TreeMap<Integer, PooledStatement> POOL = new TreeMap<>();

    public static PooledStatement obtain(final String sql, final int argCount) {
        synchronized (POOL) {
            // ceilingEntry returns the smallest capacity at least argCount, so with pooled
            // capacities 2, 5 and 9 a request for 3 takes the capacity-5 instance. Removing it
            // means no other caller can get it too.
            final Map.Entry<Integer, PooledStatement> entry = POOL.ceilingEntry(argCount);
            if (entry != null) {
                POOL.remove(entry.getKey());

                final PooledStatement value = entry.getValue();
                value.sql = sql;
                value.argCount = argCount;

                return value;
            }
        }

        // A new instance is sized exactly to argCount and is built outside the lock.
        final PooledStatement statement = new PooledStatement(argCount);
        statement.sql = sql;
        statement.argCount = argCount;

        return statement;
    }

    public volatile String sql;
    /**
     * argCount can be smaller than capacity; only slots 1 to argCount are bound.
     */
    public int argCount;

    public final int capacity;
    /**
     * Type codes are 1 null, 2 long, 3 double, 4 string and 5 blob.
     */
    public final int[] argTypes;
    public final long[] longArgs;
    public final double[] doubleArgs;
    public final String[] stringArgs;
    public final byte[][] blobArgs;

    public PooledStatement(final int capacity) {
        this.capacity = capacity;

        // we want index to always reference parameters from 1..n, so let's have an extra slot on every array.
        argTypes = new int[capacity + 1];
        longArgs = new long[capacity + 1];
        doubleArgs = new double[capacity + 1];
        stringArgs = new String[capacity + 1];
        blobArgs = new byte[capacity + 1][];
    }

    @Override
    public void bindTo(final SupportSQLiteProgram statement) {
        final int argCount = this.argCount;

        for (int i = 1; i <= argCount; i++) {
            // A slot still at code 0, as in a fresh instance, matches no case and is skipped,
            // leaving that parameter unbound.
            switch (argTypes[i]) {
                case 2:
                    statement.bindLong(i, longArgs[i]);
                    break;
                case 1:
                    statement.bindNull(i);
                    break;
                case 4:
                    statement.bindString(i, stringArgs[i]);
                    break;
                case 3:
                    statement.bindDouble(i, doubleArgs[i]);
                    break;
                case 5:
                    statement.bindBlob(i, blobArgs[i]);
                    break;
            }
        }
    }

    @Override
    public String getSql() {
        return sql;
    }

    @Override
    public int getArgCount() {
        return argCount;
    }

    @Override
    public void close() {

    }

    public void bindLong(final int index, final long value) {
        argTypes[index] = 2;
        longArgs[index] = value;
    }

    public void bindNull(final int index) {
        argTypes[index] = 1;
    }

    public void bindString(final int index, final String value) {
        argTypes[index] = 4;
        stringArgs[index] = value;
    }

    public void bindDouble(final int index, final double value) {
        argTypes[index] = 3;
        doubleArgs[index] = value;
    }

    public void bindBlob(final int index, final byte[] value) {
        argTypes[index] = 5;
        blobArgs[index] = value;
    }

    public void clearBindings() {
        // After clearing, every slot binds as null. Stale long and double values stay in place but
        // are ignored, and argCount is unchanged.
        Arrays.fill(argTypes, 1);
        Arrays.fill(stringArgs, null);
        Arrays.fill(blobArgs, null);
        sql = null;
    }

    public void recycle() {
        synchronized (POOL) {
            // Putting an instance replaces any pooled instance that has the same capacity.
            POOL.put(capacity, this);

            // With an allowance of 5, the pool is trimmed once it holds more than 15 entries, down
            // to 10. For example, 16 entries lose their 6 largest capacities.
            final int allowance = 5;

            // keep the pool small by dropping the entries with the largest capacities
            if (POOL.size() > 3 * allowance) {
                int toRemove = POOL.size() - 2 * allowance;

                final NavigableSet<Integer> categories = POOL.descendingKeySet();
                final Iterator<Integer> iterator = categories.iterator();

                // The descending key iterator removes the largest capacities first.
                while (toRemove --> 0) {
                    iterator.next();
                    iterator.remove();
                }
            }
        }
    }
}
