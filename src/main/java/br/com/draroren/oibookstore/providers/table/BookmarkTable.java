/*
 * Declares the bookmark table schema as enum constants that each pair a column name with its SQL
 * type, all reporting the same table name. It also builds WHERE clauses and a column projection
 * for queries.
 */
package br.com.draroren.oibookstore.providers.table;

public class BookmarkTable
{
   //Bookmark table columns
   public enum BookmarkInfo implements TableInfo
   {
      /**
       * Autoincrement key, so inserts leave it out and the database assigns it.
       */
      BOOKMARK_ID       ("bookmark_id",      "INTEGER PRIMARY KEY AUTOINCREMENT"),
      OWNER             ("owner",            "VARCHAR NOT NULL"),
      BOOK_ID           ("book_id",          "INTEGER NOT NULL"),
      DESCRIPTION       ("description",      "VARCHAR(102)"),
      PAGE_NUMBER       ("page_number",      "REAL NOT NULL");


      private final String mColumnName;
      private final String mColumnType;


      BookmarkInfo (String columnName, String type)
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
         return "bookmark";
      }

      @Override
      public String getTableConstraint ()
      {
         // Null means no table-level constraint beyond the column definitions.
         return null;
      }
      
   };

   /**
    * Selection args go in order owner, then book id; the clause reads owner =? AND book_id =? .
    */
   public static final String SELECTION_BOOKMARK_ALL = BookmarkInfo.OWNER.getColumnName() +
                                                              " =? AND " +
                                                              BookmarkInfo.BOOK_ID.getColumnName() +
                                                              " =? ";

   /**
    * Three args: owner, book id, then bookmark id.
    */
   public static final String SELECTION_BOOKMARK_INDEX = BookmarkInfo.OWNER.getColumnName() +
                                                         " =? AND " +
                                                         BookmarkInfo.BOOK_ID.getColumnName() +
                                                         " =? AND " +
                                                         BookmarkInfo.BOOKMARK_ID.getColumnName() +
                                                         " =? ";


   /**
    * Returns only the id, description and page number columns, at cursor indexes 0 to 2 in that
    * order.
    */
   public static final String [] SQL_SELECT_BOOKMARKS = new String[] {
            BookmarkInfo.BOOKMARK_ID.getColumnName(),
            BookmarkInfo.DESCRIPTION.getColumnName (),
            BookmarkInfo.PAGE_NUMBER.getColumnName (),
   };
}
