/*
 * Concrete Room database for one table, Project, at schema version 1, which builds the SQLite open
 * helper and lazily supplies the project DAO. createOpenHelper wraps a delegate whose hooks create
 * or drop the table, pass create and open events to the registered callbacks, and check after a
 * migration that the table on disk matches the expected columns. The open hook stores the database
 * and starts invalidation tracking, which createInvalidationTracker limits to Project.
 * clearAllTables and projectDao both work through this same instance and its open helper.
 */
package com.dranolio.db;

import android.content.Context;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;

import androidx.room.util.TableInfo;

import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

@SuppressWarnings({"unchecked", "deprecation"})
public final class AppDb_Impl extends AppDb {
    // Cached DAO; volatile so the unlocked read in projectDao sees a fully built object published
    // by another thread.
    public volatile ProjectDao projectDao;

    @Override
    public SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
        // Version 1 is passed to the delegate; the two hash strings after it are what the helper
        // compares with the identity row stored in room_master_table.
        RoomOpenHelper _openHelper = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
            @Override
            public void createAllTables(SupportSQLiteDatabase _db) {
                // Only the autoincrement id and date are NOT NULL; the four TEXT columns accept
                // null.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `Project` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `title` TEXT, `size` TEXT, `thumbnail` TEXT, `path` TEXT, `date` INTEGER NOT NULL)");
                _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // The fixed row id 42 with INSERT OR REPLACE keeps a single identity row however
                // often tables are created.
                _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"d01461d51ce579a0e828590e44f25a97\")");
            }

            @Override
            public void dropAllTables(SupportSQLiteDatabase _db) {
                // Only Project is dropped; room_master_table is left in place.
                _db.execSQL("DROP TABLE IF EXISTS `Project`");
            }

            @Override
            public void onCreate(SupportSQLiteDatabase _db) {
                // mCallbacks is guarded because it may be null, in which case no callback runs.
                if (mCallbacks != null) {
                    for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
                        mCallbacks.get(_i).onCreate(_db);
                    }
                }
            }

            @Override
            public void onOpen(SupportSQLiteDatabase _db) {
                // The opened database is stored first, so the tracker set up next and the
                // callbacks work against it.
                mDatabase = _db;
                internalInitInvalidationTracker(_db);
                if (mCallbacks != null) {
                    for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
                        mCallbacks.get(_i).onOpen(_db);
                    }
                }
            }

            @Override
            public void validateMigration(SupportSQLiteDatabase _db) {
                // Expected shape: the boolean marks NOT NULL and the last argument is the
                // primary-key position, 1 for id and 0 for every other column.
                final HashMap<String, TableInfo.Column> _columnsProject = new HashMap<String, TableInfo.Column>(6);
                _columnsProject.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
                _columnsProject.put("title", new TableInfo.Column("title", "TEXT", false, 0));
                _columnsProject.put("size", new TableInfo.Column("size", "TEXT", false, 0));
                _columnsProject.put("thumbnail", new TableInfo.Column("thumbnail", "TEXT", false, 0));
                _columnsProject.put("path", new TableInfo.Column("path", "TEXT", false, 0));
                _columnsProject.put("date", new TableInfo.Column("date", "INTEGER", true, 0));
                final HashSet<TableInfo.ForeignKey> _foreignKeysProject = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesProject = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoProject = new TableInfo("Project", _columnsProject, _foreignKeysProject, _indicesProject);
                final TableInfo _existingProject = TableInfo.read(_db, "Project");
                // Any difference in columns, types, nullability, keys or indices between the
                // expected and the on-disk table stops the open, with both descriptions in the
                // message.
                if (!_infoProject.equals(_existingProject)) {
                    throw new IllegalStateException("Migration didn't properly handle Project(com.dranolio.db.Project).\n"
                            + " Expected:\n" + _infoProject + "\n"
                            + " Found:\n" + _existingProject);
                }
            }
        }, "d01461d51ce579a0e828590e44f25a97", "23804e4f4ed9922b1767e7a28e72565e");
        final Context _context = configuration.context;
        final String _name = configuration.name;
        // A null context fails here, after the delegate is built but before the helper is created.
        if (_context == null) {
            throw new IllegalArgumentException("Must set a non-null context to create the configuration.");
        }
        // The configured factory builds the real helper with the RoomOpenHelper as its callback,
        // so the delegate hooks above run on create, open and migration.
        return configuration.sqliteOpenHelperFactory.create(SupportSQLiteOpenHelper.Configuration.builder(_context).name(_name).callback(_openHelper).build());
    }

    @Override
    public InvalidationTracker createInvalidationTracker() {
        final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
        Map<String, Set<String>> _viewTables = Collections.emptyMap();
        // No shadow tables or views; Project is the only table whose changes are observed.
        return new InvalidationTracker(this, _shadowTablesMap, _viewTables, new String[] {"Project"});
    }

    @Override
    public void clearAllTables() {
        // Refuses to run on the main thread because the DELETE below runs synchronously.
        super.assertNotMainThread();
        super.beginTransaction();
        try {
            // If execSQL throws, setTransactionSuccessful is skipped and endTransaction rolls the
            // delete back.
            super.getOpenHelper().getWritableDatabase().execSQL("DELETE FROM `Project`");
            super.setTransactionSuccessful();
        } finally {
            super.endTransaction();
        }
    }

    @Override
    public ProjectDao projectDao() {
        // Double-checked locking: the fast path reads without a lock, and the null test is
        // repeated inside it so two racing threads create only one ProjectDao_Impl.
        if (projectDao != null) {
            return projectDao;
        } else {
            synchronized(this) {
                if(projectDao == null) {
                    projectDao = new ProjectDao_Impl(this);
                }
                return projectDao;
            }
        }
    }
}
