package com.peldevo.measure.db.table;

/**
 * A table served by MeasureContentProvider. Each row of getColumns() is a column name followed by
 * its SQLite type and constraints.
 */
public abstract class BaseTable
{
    public abstract String[][] getColumns();

    public abstract String getContentURI();

    public abstract String getTableName();

    /**
     * Joins the column rows in order, e.g. "create table record_table (save_time text primary key,
     * speed integer, ...)". It holds no values, only the fixed names and types of the subclass.
     */
    public String getCreateTableSQL()
    {
        String[][] columns = getColumns();
        StringBuilder sb = new StringBuilder();
        sb.append("create table ").append(getTableName()).append(" (");
        for (int i = 0; i < columns.length; i++) {
            if (i > 0) {
                sb.append(", ");
            }
            sb.append(columns[i][0]).append(" ").append(columns[i][1]);
        }
        sb.append(")");
        return sb.toString();
    }
}
