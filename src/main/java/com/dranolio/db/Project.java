package com.dranolio.db;

/**
 * One saved project: a row of the Project table.
 */
public class Project {
    public int id;
    public String title;
    public String size;
    public String thumbnail;
    public String path;
    /**
     * Defaults to the creation time in epoch milliseconds and is written as the date column.
     */
    public long date = System.currentTimeMillis();
    // not a column: marks the row in the project list's multi-select
    public boolean selected = false;
}
