/*
 * Implements ProjectDao by writing Project rows through SQL statements held in LazyStatement
 * wrappers built over the given RoomDatabase. insert and update both go through write, which binds
 * the row's columns in table order, runs the statement inside a transaction and hands the
 * statement back to its wrapper.
 */
package com.dranolio.db;

import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteStatement;

import db.statements.LazyStatement;

public final class ProjectDao_Impl implements ProjectDao {
    public final RoomDatabase database;
    /**
     * The statements are built with the database, and their SQL is supplied by the getSql
     * overrides below.
     */
    public final LazyStatement insertStatement;
    public final LazyStatement updateStatement;
    public final LazyStatement deleteStatement;

    public ProjectDao_Impl(RoomDatabase database) {
        this.database = database;
        this.insertStatement = new LazyStatement(database) {
            @Override
            public String getSql() {
                // nullif(?, 0) stores an id of 0 as SQL NULL, so a new Project whose id was never
                // set is not written with the key 0.
                return "INSERT OR ABORT INTO `Project` (`id`,`title`,`size`,`thumbnail`,`path`,`date`) VALUES (nullif(?, 0),?,?,?,?,?)";
            }
        };
        this.updateStatement = new LazyStatement(database) {
            @Override
            public String getSql() {
                // Seven placeholders: the six columns, then the id again for the WHERE match,
                // which write binds only when update is true.
                return "UPDATE OR ABORT `Project` SET `id` = ?,`title` = ?,`size` = ?,`thumbnail` = ?,`path` = ?,`date` = ? WHERE `id` = ?";
            }
        };
        this.deleteStatement = new LazyStatement(database) {
            @Override
            public String getSql() {
                return "DELETE FROM project WHERE id = ?";
            }
        };
    }

    @Override
    public void insert(Project project) {
        write(insertStatement, project, false);
    }

    @Override
    public void update(Project project) {
        write(updateStatement, project, true);
    }

    /**
     * Parameter 1 is id, 2 to 5 are the four text columns and 6 is date; an update also binds 7.
     */
    public final void write(LazyStatement shared, Project project, boolean update) {
        final SupportSQLiteStatement stmt = shared.acquire();
        // texts[i] goes to parameter i + 2, so this array must keep the column order of both SQL
        // strings (title, size, thumbnail, path).
        final String[] texts = {project.title, project.size, project.thumbnail, project.path};
        stmt.bindLong(1, project.id);
        for (int i = 0; i < texts.length; i++) {
            // A null field is bound as SQL NULL, because bindString does not take null.
            if (texts[i] == null) {
                stmt.bindNull(i + 2);
            } else {
                stmt.bindString(i + 2, texts[i]);
            }
        }
        stmt.bindLong(6, project.date);
        if (update) {
            stmt.bindLong(7, project.id);
        }
        // If the insert or update throws, setTransactionSuccessful is skipped, so endTransaction
        // rolls the write back.
        database.beginTransaction();
        try {
            if (update) {
                stmt.executeUpdateDelete();
            } else {
                stmt.executeInsert();
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
            shared.release(stmt);
        }
    }
}
