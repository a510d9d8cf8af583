/*
 * Describes the "download" table: each constant is one column with its SQL name and type, exposed
 * through TableInfo. The static strings hold the id and status selections and the projection that
 * DownloadDAO passes to its ContentResolver queries.
 */
package com.draroren.corelibrary.manager.download;

/**
 * Internal data class that store all information related to the Download DB.
 */
enum DownloadTable implements TableInfo {

    _ID("_id", "INTEGER PRIMARY KEY AUTOINCREMENT"),
    LINK("link", "VARCHAR NOT NULL"),
    FILENAME("filename", "VARCHAR NOT NULL"),
    /**
     * Although named "status", this column stores the whole packed value from Download.getState.
     */
    STATE("status", "INTEGER NOT NULL DEFAULT 0"),
    REASON("reason", "INTEGER NOT NULL DEFAULT 0"),
    COUNTER("counter", "INTEGER NOT NULL DEFAULT 0");

    DownloadTable(String columnName, String columnType) {
        mColumnName = columnName;
        mColumnType = columnType;
    }

    private final String mColumnName;
    private final String mColumnType;

    @Override
    public String getColumnName() {
        return mColumnName;
    }

    @Override
    public String getColumnType() {
        return mColumnType;
    }

    @Override
    public String getTableConstraint() {
        // The table declares no table-level constraint beyond the column definitions.
        return null;
    }

    public static final String DOWNLOAD_TABLE = "download";
    public static final String ID_WHERE_CLAUSE = _ID.getColumnName() + "=?";
    /**
     * Example: with arguments 1 and 4 the mask is 5, so a state of 0x03000204 gives 4 & 5 = 4 and
     * matches, while 0x2 (running) gives 0 and does not.
     */
    public static final String STATUS_TWO_STATUS_CLAUSE = STATE.getColumnName() + " & ( ? | ? ) > 0";
    public static final String[] SQL_SELECT_ALL_DONWLOAD_INFO = new String[] { _ID.mColumnName, LINK.mColumnName,
            FILENAME.mColumnName, DownloadTable.STATE.mColumnName, DownloadTable.REASON.mColumnName,
            DownloadTable.COUNTER.mColumnName };

    @Override
    public String getTableName() {
        return DOWNLOAD_TABLE;
    }
}
