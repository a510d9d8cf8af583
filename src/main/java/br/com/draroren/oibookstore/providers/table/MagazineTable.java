/*
 * Declares the owned-magazine table schema as enum constants pairing column names with SQL types
 * under one shared table name. A composite primary key lets a magazine id repeat across owners but
 * appear only once per owner. Companion WHERE clauses and a full projection are built from the
 * same column names.
 */
package br.com.draroren.oibookstore.providers.table;

public class MagazineTable
{
   //Magazine table columns
   public enum MagazineInfo implements TableInfo
   {
      /**
       * Not declared as a key here; uniqueness comes from the table constraint together with
       * owner.
       */
      MAGAZINE_ID          ("magazine_id",         "INTEGER NOT NULL"),
      OWNER                ("owner",               "VARCHAR NOT NULL"),
      PASSWORD             ("password",            "VARCHAR NOT NULL"),
      COVER_IMG_PATH       ("cover_img",           "VARCHAR"),
      NAME                 ("name",                "VARCHAR NOT NULL"),
      PUBLICATION_DATE     ("publication_date",    "DATE"),
      DOWNLOAD_TIMESTAMP   ("download_timestamp",  "INTEGER"),
      MAGAZINE_PATH        ("magazine_path",       "VARCHAR NOT NULL");


      private final String mColumnName;
      private final String mColumnType;


      MagazineInfo (String columnName, String type)
      {
         this.mColumnName = columnName;
         this.mColumnType = type;
      }

      public String getColumnName ()
      {
         return mColumnName;
      }

      public String getColumnType ()
      {
         return mColumnType;
      }

      @Override
      public String getTableName()
      {
         return "my_magazines";
      }

      @Override
      public String getTableConstraint ()
      {
         // Yields PRIMARY KEY(magazine_id, owner) padded with spaces.
         return " PRIMARY KEY(" + MAGAZINE_ID.getColumnName() + ", " + OWNER.getColumnName() + ") ";
      }
   };

   /**
    * One arg: owner.
    */
   public static final String SELECTION_MAGAZINE_ALL = MagazineInfo.OWNER.getColumnName() +
                                                                       " =? ";

   /**
    * Two args: owner, then magazine id.
    */
   public static final String SELECTION_MAGAZINE_BY_ID = MagazineInfo.OWNER.getColumnName() +
                                                                       " =? AND " +
                                                                       MagazineInfo.MAGAZINE_ID.getColumnName() +
                                                                       "=? ";

   /**
    * All eight columns in declaration order, so cursor indexes 0 to 7 follow the enum.
    */
   public static final String [] SQL_SELECT_MAGAZINE = new String[] {
            MagazineInfo.MAGAZINE_ID.getColumnName(),
            MagazineInfo.OWNER.getColumnName(),
            MagazineInfo.PASSWORD.getColumnName(),
            MagazineInfo.COVER_IMG_PATH.getColumnName(),
            MagazineInfo.NAME.getColumnName(),
            MagazineInfo.PUBLICATION_DATE.getColumnName(),
            MagazineInfo.DOWNLOAD_TIMESTAMP.getColumnName(),
            MagazineInfo.MAGAZINE_PATH.getColumnName()
   };
}
