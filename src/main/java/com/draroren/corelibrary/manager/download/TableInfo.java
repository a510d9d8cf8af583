package com.draroren.corelibrary.manager.download;

/**
 * Describes one table column together with the table it belongs to. It is implemented by enums
 * with one constant per column.
 */
interface TableInfo {

    /** Gets column name for specific Download. */
    public abstract String getColumnName();

    /** Gets column type for specific Download. */
    public abstract String getColumnType();

    /** Gets table constraint. */
    public abstract String getTableConstraint();

    /** Gets table name. */
    public abstract String getTableName();
}
