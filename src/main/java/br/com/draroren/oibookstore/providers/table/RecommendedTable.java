/*
 * Declares the recommended-book table schema as enum constants pairing column names with SQL types
 * under one table name. book_id carries the primary key, so no table constraint is returned.
 */
package br.com.draroren.oibookstore.providers.table;

public class RecommendedTable
{
   //Recommended table columns
   public enum RecommendedInfo implements TableInfo
   {
      BOOK_ID          ("book_id",          "INTEGER PRIMARY KEY NOT NULL"),
      TITLE            ("title",            "VARCHAR not null"),
      AUTHOR           ("author",           "VARCHAR not null"),
      /**
       * The cover is kept both as a URL and, in cover_img, as image bytes; only the URL is
       * declared not null.
       */
      COVER_URL        ("cover_url",        "VARCHAR not null"),
      COVER_IMG        ("cover_img",        "BLOB");

      private final String mColumnName;
      private final String mColumnType;


      RecommendedInfo (String columnName, String type)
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
         return "recommended";
      }

      @Override
      public String getTableConstraint ()
      {
         return null;
      }
      
   };

   /**
    * All five columns in declaration order, so cursor indexes 0 to 4 match.
    */
   public static final String [] ALL_FIELDS = new String [] {
      RecommendedInfo.BOOK_ID.getColumnName (),
      RecommendedInfo.TITLE.getColumnName (),
      RecommendedInfo.AUTHOR.getColumnName (),
      RecommendedInfo.COVER_URL.getColumnName (),
      RecommendedInfo.COVER_IMG.getColumnName (),
   };
}
