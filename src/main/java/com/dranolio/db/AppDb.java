/*
 * Room database type whose one abstract accessor supplies the project DAO.
 */
package com.dranolio.db;

import androidx.room.RoomDatabase;

public abstract class AppDb extends RoomDatabase {

    public abstract ProjectDao projectDao();
}
