package com.dranolio.db;

/**
 * Writes of single Project rows, each run in its own transaction.
 */
public interface ProjectDao {

    void insert(Project project);

    void update(Project project);
}
