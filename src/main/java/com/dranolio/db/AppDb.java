package com.dranolio.db;

import dao.ProjectDao;
import room.RoomDatabase;

/**
 * Room-style database base class; the concrete subclass supplies the DAO.
 */
public abstract class AppDb extends RoomDatabase {

    public abstract ProjectDao getProjectDao();
}
