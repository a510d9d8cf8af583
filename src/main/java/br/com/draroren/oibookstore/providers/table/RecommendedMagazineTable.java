/*
 * Declares the recommended-magazine table schema as enum constants pairing column names with SQL
 * types under one table name. The key is declared on magazine_id itself rather than as a table
 * constraint. Every column is exposed as a projection.
 */
package br.com.draroren.oibookstore.providers.table;

public class RecommendedMagazineTable
{
   //Recommended magazine table columns
   public enum RecommendedMagazineInfo implements TableInfo
   {
       MAGAZINE_ID      ("magazine_id",      "INTEGER PRIMARY KEY NOT NULL"),
       TITLE            ("title",            "VARCHAR not null"),
       PUBLICATION_DATE ("publication_date", "VARCHAR not null"),
       /**
        * Holds the cover image as raw bytes rather than a path.
        */
       COVER_IMG        ("cover_img",        "BLOB");

      private final String mColumnName;
      private final String mColumnType;


      RecommendedMagazineInfo (String columnName, String type)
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
         return "recommendedmagazine";
      }

      @Override
      public String getTableConstraint ()
      {
         return null;
      }
   };

   /**
    * All four columns in declaration order, giving cursor indexes 0 to 3.
    */
   public static final String [] ALL_FIELDS = new String [] {
      RecommendedMagazineInfo.MAGAZINE_ID.getColumnName (),
      RecommendedMagazineInfo.TITLE.getColumnName (),
      RecommendedMagazineInfo.PUBLICATION_DATE.getColumnName (),
      RecommendedMagazineInfo.COVER_IMG.getColumnName (),
   };
 }
