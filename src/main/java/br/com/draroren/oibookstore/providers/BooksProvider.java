/*
 * Exposes one SQLite database through Android content URIs under a single authority. It holds
 * books, magazines, recommendations, reading settings, downloads, library operations, accounts,
 * users and phones. A static UriMatcher turns each URI path into a code. delete, getType, insert,
 * bulkInsert, query and update each switch on that code to pick a table; for item URIs ending in a
 * number they also pick a key column, matched against that trailing segment. The nested DBHelper
 * builds its tables from the column lists of TableInfo enums via getCreationSQL and migrates older
 * schemas in onUpgrade. Writes call notifyChange on the URI, and query registers that URI on the
 * cursor it returns.
 */
package br.com.draroren.oibookstore.providers;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import br.com.draroren.oibookstore.providers.table.BookmarkTable;
import br.com.draroren.oibookstore.providers.table.MagazineTable;
import br.com.draroren.oibookstore.providers.table.RecommendedMagazineTable;
import br.com.draroren.oibookstore.providers.table.RecommendedTable;
import br.com.draroren.oibookstore.providers.table.TableInfo;
import br.com.draroren.oibookstore.util.MBooksConfig;

import com.draroren.corelibrary.util.VLog;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the schema beside the routing: the public enums name each table's columns and types, and
 * the public string arrays and selection fragments give callers ready projections and WHERE
 * clauses whose placeholders must be filled in the order each one states.
 */
public class BooksProvider extends ContentProvider {

    /**
     * Log tag used both by the provider and by its nested helper.
     */
    private static final String TAG = "BooksProvider";

    /**
     * Every public URI below is built on this authority, and every matcher pattern is registered
     * under it; a URI with any other authority gets NO_MATCH and makes each switch statement throw
     * IllegalArgumentException.
     */
    public static final String AUTHORITY = "br.com.draroren.oibookstore.providers.booksprovider";

    /**
     * Private base URI with no path; it only serves to derive the public per-table URIs that
     * follow.
     */
    private static final Uri CONTENT_URI = Uri.parse( "content://" + AUTHORITY );
    /**
     * Each public URI adds a path to the base that corresponds to a pattern in the static matcher
     * block, such as user and user/# here; callers append a numeric id to reach the item form of a
     * table.
     */
    public static final Uri CONTENT_URI_USER_INFO = Uri.withAppendedPath( CONTENT_URI, "/user" );
    public static final Uri CONTENT_URI_ACCOUNT_INFO = Uri.withAppendedPath( CONTENT_URI, "/account" );
    public static final Uri CONTENT_URI_MY_BOOKS = Uri.withAppendedPath( CONTENT_URI, "/books" );
    public static final Uri CONTENT_URI_LIBRARY_OPERATION = Uri.withAppendedPath( CONTENT_URI, "/library" );
    public static final Uri CONTENT_URI_LIBRARY_RETURN = Uri.withAppendedPath( CONTENT_URI, "/libraryreturn" );
    public static final Uri CONTENT_URI_RECOMMENDED = Uri.withAppendedPath( CONTENT_URI, "/recommended" );
    public static final Uri CONTENT_URI_BOOK_CONFIG = Uri.withAppendedPath( CONTENT_URI, "/bookconfig" );
    public static final Uri CONTENT_URI_BOOK_CONFIG_PDF = Uri.withAppendedPath( CONTENT_URI, "/bookconfigpdf" );
    public static final Uri CONTENT_URI_BOOK_CONFIG_EPUB = Uri.withAppendedPath( CONTENT_URI, "/bookconfigepub" );
    public static final Uri CONTENT_URI_DOWNLOAD = Uri.withAppendedPath( CONTENT_URI, "/download" );
    public static final Uri CONTENT_URI_PHONE_INFO = Uri.withAppendedPath( CONTENT_URI, "/phoneinfo" );
    /**
     * Its path corresponds to the VERI_TRANSACTION and VERI_TRANSACTIONS codes; getType maps them
     * to MIME types and insert writes them to DRAROREN_TRANSACTION_TABLE.
     */
    public static final Uri CONTENT_URI_DRAROREN_TRANS = Uri.withAppendedPath( CONTENT_URI, "/verisofttrans" );
    public static final Uri CONTENT_URI_BOOKMARK = Uri.withAppendedPath( CONTENT_URI, "/bookmark" );
    /**
     * Only query handles this URI: it runs the selection string itself as a complete SQL statement
     * with the selection arguments, ignoring projection and sort order. delete, getType, insert,
     * bulkInsert and update reach their default branch for it and throw IllegalArgumentException.
     */
    public static final Uri CONTENT_URI_RAW_QUERY = Uri.withAppendedPath( CONTENT_URI, "/rawquery" );
    public static final Uri CONTENT_URI_RECOMMENDED_MAGAZINE = Uri.withAppendedPath( CONTENT_URI, "/recommendedmagazine" );
    public static final Uri CONTENT_URI_MY_MAGAZINES = Uri.withAppendedPath( CONTENT_URI, "/magazines" );


    /**
     * MIME types returned by getType come in pairs. The vnd.android.cursor.dir form is for a URI
     * naming a whole table and the vnd.android.cursor.item form is for a URI ending in a numeric
     * id, following the Android cursor MIME convention.
     */
    private static final String CONTENT_TYPE_BOOKS = "vnd.android.cursor.dir/com.draroren.book";
    private static final String CONTENT_TYPE_BOOK = "vnd.android.cursor.item/com.draroren.book";
    private static final String CONTENT_TYPE_RECOMMENDATIONS = "vnd.android.cursor.dir/com.draroren.recommended";
    private static final String CONTENT_TYPE_RECOMMENDATION = "vnd.android.cursor.item/com.draroren.recommended";
    private static final String CONTENT_TYPE_BOOK_CONFIGS = "vnd.android.cursor.dir/com.draroren.bookconfig";
    private static final String CONTENT_TYPE_BOOK_CONFIG = "vnd.android.cursor.item/com.draroren.bookconfig";
    private static final String CONTENT_TYPE_BOOK_CONFIGS_PDF = "vnd.android.cursor.dir/com.draroren.bookconfigpdf";
    private static final String CONTENT_TYPE_BOOK_CONFIG_PDF = "vnd.android.cursor.item/com.draroren.bookconfigpdf";
    private static final String CONTENT_TYPE_BOOK_CONFIGS_EPUB = "vnd.android.cursor.dir/com.draroren.bookconfigepub";
    private static final String CONTENT_TYPE_BOOK_CONFIG_EPUB = "vnd.android.cursor.item/com.draroren.bookconfigepub";
    private static final String CONTENT_TYPE_DOWNLOADS = "vnd.android.cursor.dir/com.draroren.download";
    private static final String CONTENT_TYPE_DOWNLOAD = "vnd.android.cursor.item/com.draroren.download";
    private static final String CONTENT_TYPE_PHONES_INFO = "vnd.android.cursor.dir/com.draroren.phoneinfo";
    private static final String CONTENT_TYPE_PHONE_INFO = "vnd.android.cursor.item/com.draroren.phoneinfo";
    private static final String CONTENT_TYPE_USERS_INFO = "vnd.android.cursor.dir/com.draroren.usersinfo";
    private static final String CONTENT_TYPE_USER_INFO = "vnd.android.cursor.item/com.draroren.userinfo";
    private static final String CONTENT_TYPE_LIBRARY_TRANSACTIONS = "vnd.android.cursor.dir/com.draroren.librarytransation";
    private static final String CONTENT_TYPE_LIBRARY_TRANSACTION = "vnd.android.cursor.item/com.draroren.librarytransation";
    private static final String CONTENT_TYPE_LIBRARY_RETURNS = "vnd.android.cursor.dir/com.draroren.libraryreturn";
    private static final String CONTENT_TYPE_LIBRARY_RETURN = "vnd.android.cursor.item/com.draroren.libraryreturn";
    private static final String CONTENT_TYPE_VERI_TRANSACTIONS = "vnd.android.cursor.dir/com.draroren.verisofttransaction";
    private static final String CONTENT_TYPE_VERI_TRANSACTION = "vnd.android.cursor.item/com.draroren.verisofttransaction";
    private static final String CONTENT_TYPE_BOOKMARKS = "vnd.android.cursor.dir/com.draroren.bookmark";
    private static final String CONTENT_TYPE_BOOKMARK = "vnd.android.cursor.item/com.draroren.bookmark";
    private static final String CONTENT_TYPE_ACCOUNTS_INFO = "vnd.android.cursor.dir/com.draroren.accountsinfo";
    private static final String CONTENT_TYPE_ACCOUNT_INFO = "vnd.android.cursor.item/com.draroren.accountinfo";
    private static final String CONTENT_TYPE_RECOMMENDATIONS_MAGAZINE = "vnd.android.cursor.dir/com.draroren.recommendedmagazine";
    private static final String CONTENT_TYPE_RECOMMENDATION_MAGAZINE = "vnd.android.cursor.item/com.draroren.recommendedmagazine";
    private static final String CONTENT_TYPE_MAGAZINES = "vnd.android.cursor.dir/com.draroren.magazine";
    private static final String CONTENT_TYPE_MAGAZINE = "vnd.android.cursor.item/com.draroren.magazine";

    //Database definitions.
    private static final String DATABASE_NAME = "books.db";
    /**
     * SQLiteOpenHelper compares this with the version stored in books.db and calls onUpgrade when
     * the stored one is lower; onUpgrade only has steps for stored versions 1 and 2, and any other
     * stored version passes through it unchanged.
     */
    private static final int DATABASE_VERSION = 3;

    /**
     * Table names shared by the switch statements and by the getTableName methods of the enums in
     * this class, so the table getCreationSQL creates is the one each entry point routes to.
     */
    public static final String USER_INFO_TABLE = "userinfo";
    public static final String ACCOUNT_INFO_TABLE = "accountinfo";
    public static final String MY_BOOKS_TABLE = "my_books";
    public static final String MY_MAGAZINES_TABLE = "my_magazines";
    public static final String RECOMMENDED_TABLE = "recommended";
    public static final String RECOMMENDED_MAGAZINE_TABLE = "recommendedmagazine";
    public static final String BOOK_CONFIG_TABLE = "bookconfig";
    public static final String BOOK_CONFIG_TABLE_PDF = "bookconfigpdf";
    public static final String BOOK_CONFIG_TABLE_EPUB = "bookconfigepub";
    public static final String LIBRARY_TRANS_TABLE = "library_transaction";
    public static final String LIBRARY_RETURN_TABLE = "library_return";
    /**
     * Only insert routes to this name, through the VERI_TRANSACTION codes.
     */
    public static final String DRAROREN_TRANSACTION_TABLE = "draroren_transaction";
    public static final String DOWNLOAD_TABLE = "download";
    public static final String PHONE_INFO_TABLE = "phoneinfo";
    public static final String BOOKMARK_TABLE = "bookmark";

    private static final int PRIMARY_KEY_TYPE_INTEGER = 0;
    private static final int PRIMARY_KEY_TYPE_VARCHAR = 1;

    //UriMatcher states
    public static final int BOOK = 1;
    /**
     * Codes returned by the matcher. Each table has an item code for a URI ending in a numeric id
     * and a dir code for the bare path, and every entry point switches on these values; RAW_QUERY
     * has only the one form.
     */
    public static final int BOOKS = 2;
    public static final int RECOMMENDATION = 3;
    public static final int RECOMMENDATIONS = 4;
    public static final int BOOK_CONFIG = 5;
    public static final int BOOK_CONFIGS = 6;
    public static final int BOOK_CONFIG_PDF = 7;
    public static final int BOOK_CONFIGS_PDF = 8;
    public static final int BOOK_CONFIG_EPUB = 9;
    public static final int BOOK_CONFIGS_EPUB = 10;
    public static final int DOWNLOAD = 11;
    public static final int DOWNLOADS = 12;
    public static final int PHONE_INFO = 13;
    public static final int PHONES_INFO = 14;
    public static final int USER_INFO = 15;
    public static final int USERS_INFO = 16;
    public static final int LIBRARY_TRANSACTION = 17;
    public static final int LIBRARY_TRANSACTIONS = 18;
    public static final int LIBRARY_RETURN = 19;
    public static final int LIBRARY_RETURNS = 20;
    public static final int VERI_TRANSACTION = 21;
    public static final int VERI_TRANSACTIONS = 22;
    public static final int BOOKMARK = 23;
    public static final int BOOKMARKS = 24;
    public static final int RAW_QUERY = 25;
    public static final int ACCOUNT_INFO = 26;
    public static final int ACCOUNTS_INFO = 27;
    public static final int RECOMMENDATION_MAGAZINE = 28;
    public static final int RECOMMENDATION_MAGAZINES = 29;
    public static final int MAGAZINE = 30;
    public static final int MAGAZINES = 31;

    /**
     * Static, so every provider instance in the process shares one helper. It stays null until
     * onCreate runs, and each entry point dereferences it without a check.
     */
    private static DBHelper mHelper;

    /**
     * Filled once in the static block and only read afterwards. The root code NO_MATCH (-1) means
     * any unregistered path falls to each switch's default branch.
     */
    private static final UriMatcher uriMatcher;

    static {
        // In each pattern # matches a segment of digits only, so item URIs must end in a number
        // even for tables keyed by text such as owner or chip_serial. For example user/42 matches
        // USER_INFO, while a user path ending in letters matches nothing.
        uriMatcher = new UriMatcher( UriMatcher.NO_MATCH );

        //Add the supported types for books
        uriMatcher.addURI( BooksProvider.AUTHORITY, "books/#", BOOK );
        uriMatcher.addURI( BooksProvider.AUTHORITY, "books", BOOKS );
        //Add the supported types for recommended
        uriMatcher.addURI( BooksProvider.AUTHORITY, "recommended/#", RECOMMENDATION );
        uriMatcher.addURI( BooksProvider.AUTHORITY, "recommended", RECOMMENDATIONS );
        //Add the supported types for book config
        uriMatcher.addURI( BooksProvider.AUTHORITY, "bookconfig/#", BOOK_CONFIG );
        uriMatcher.addURI( BooksProvider.AUTHORITY, "bookconfig", BOOK_CONFIGS );
        //Add the supported types for book config PDF
        uriMatcher.addURI( BooksProvider.AUTHORITY, "bookconfigpdf/#", BOOK_CONFIG_PDF );
        uriMatcher.addURI( BooksProvider.AUTHORITY, "bookconfigpdf", BOOK_CONFIGS_PDF );
        //Add the supported types for book config EPUB
        uriMatcher.addURI( BooksProvider.AUTHORITY, "bookconfigepub/#", BOOK_CONFIG_EPUB );
        uriMatcher.addURI( BooksProvider.AUTHORITY, "bookconfigepub", BOOK_CONFIGS_EPUB );
        //Add the supported types for downloads
        uriMatcher.addURI( BooksProvider.AUTHORITY, "download/#", DOWNLOAD );
        uriMatcher.addURI( BooksProvider.AUTHORITY, "download", DOWNLOADS );
        //Add the supported types for phoneinfo
        uriMatcher.addURI( BooksProvider.AUTHORITY, "phoneinfo/#", PHONE_INFO );
        uriMatcher.addURI( BooksProvider.AUTHORITY, "phoneinfo", PHONES_INFO );
        //Add the supported types for userinfo
        uriMatcher.addURI( BooksProvider.AUTHORITY, "user/#", USER_INFO );
        uriMatcher.addURI( BooksProvider.AUTHORITY, "user", USERS_INFO );
        //Add the supported types for accounts info
        uriMatcher.addURI( BooksProvider.AUTHORITY, "account/#", ACCOUNT_INFO );
        uriMatcher.addURI( BooksProvider.AUTHORITY, "account", ACCOUNTS_INFO );
        //Add the supported types for library transaction
        uriMatcher.addURI( BooksProvider.AUTHORITY, "library/#", LIBRARY_TRANSACTION );
        uriMatcher.addURI( BooksProvider.AUTHORITY, "library", LIBRARY_TRANSACTIONS );
        //Add the supported types for library return
        uriMatcher.addURI( BooksProvider.AUTHORITY, "libraryreturn/#", LIBRARY_RETURN );
        uriMatcher.addURI( BooksProvider.AUTHORITY, "libraryreturn", LIBRARY_RETURNS );
        //Add the supported types for draroren transactiom
        uriMatcher.addURI( BooksProvider.AUTHORITY, "verisofttrans/#", VERI_TRANSACTION );
        uriMatcher.addURI( BooksProvider.AUTHORITY, "verisofttrans", VERI_TRANSACTIONS );
        //Add the supported types for bookmark
        uriMatcher.addURI( BooksProvider.AUTHORITY, "bookmark/#", BOOKMARK );
        uriMatcher.addURI( BooksProvider.AUTHORITY, "bookmark", BOOKMARKS );
        //Add the supported type for rawquery
        uriMatcher.addURI( BooksProvider.AUTHORITY, "rawquery", RAW_QUERY );
        //Add the supported types for recommended magazine
        uriMatcher.addURI( BooksProvider.AUTHORITY, "recommendedmagazine/#", RECOMMENDATION_MAGAZINE );
        uriMatcher.addURI( BooksProvider.AUTHORITY, "recommendedmagazine", RECOMMENDATION_MAGAZINES );
        //Add the supported types for magazine
        uriMatcher.addURI( BooksProvider.AUTHORITY, "magazines/#", MAGAZINE );
        uriMatcher.addURI( BooksProvider.AUTHORITY, "magazines", MAGAZINES );
    }

    /**
     * Builds a CREATE TABLE statement from an enum's values: each entry contributes its column
     * name and type in declaration order. The table name and the optional table-level constraint
     * are read from the first entry only, so an empty array throws on the first line.
     */
    private static String getCreationSQL( TableInfo[] tableInfo ) {
        String tableConstraint = tableInfo[0].getTableConstraint();
        StringBuilder creation = new StringBuilder();
        for ( TableInfo info : tableInfo ) {
            // Every column, the last included, is followed by a comma and a space; the branch
            // below either deletes that last comma or keeps it as the separator before the
            // constraint.
            creation.append( info.getColumnName() + " " + info.getColumnType() + ", " );
        }
        // TextUtils.isEmpty treats a null constraint and an empty one alike.
        if ( TextUtils.isEmpty( tableConstraint ) ) {
            // Without a constraint the last comma is removed and the list is closed. For UserInfo
            // this gives CREATE TABLE userinfo ( owner VARCHAR PRIMARY KEY, user VARCHAR NOT NULL
            // ), with the space that followed the comma left before the parenthesis.
            creation.deleteCharAt( creation.lastIndexOf( "," ) ).append( ")" );
        }
        else {
            // With a constraint the trailing comma stays as its separator. For BookConfig the
            // statement ends in config_format INTEGER NOT NULL,  PRIMARY KEY( book_id, owner )  ).
            creation.append( tableConstraint + " )" );
        }

        // The opening parenthesis is added here rather than at the start of the builder, so the
        // builder only ever holds the body and the closing part.
        return "CREATE TABLE " + tableInfo[0].getTableName() + " ( " + creation.toString();
    }

    /**
     * Returns a DROP TABLE IF EXISTS statement for the table named by the first entry; IF EXISTS
     * lets it succeed when the table is absent.
     */
    private static String getUpgradeSQL( TableInfo[] tableInfo ) {
        return "DROP TABLE IF EXISTS " + tableInfo[0].getTableName();
    }

    /**
     * Puts the id from an item URI in front of the caller's arguments, because in every clause
     * built here the key placeholder comes before the caller's selection. For example 42 with
     * {"u1"} gives {"42", "u1"}, and a null or empty array gives {"42"}.
     */
    private static String[] prependSelectionArg( String arg, String[] selectionArgs ) {
        if ( selectionArgs == null || selectionArgs.length == 0 ) {
            return new String[] { arg };
        }
        // Copies into a new array one slot longer, so the caller's array is left as it was.
        String[] args = new String[selectionArgs.length + 1];
        args[0] = arg;
        System.arraycopy( selectionArgs, 0, args, 1, selectionArgs.length );
        return args;
    }

    /**
     * Projection of all seven library_transaction columns in declaration order, so cursor index 0
     * is book_id and index 6 is counter.
     */
    public static final String[] SQL_SELECT_ALL_LIBRARY_OPERATION_INFO = {
            LibraryOperation.BOOK_ID.getColumnName(),
            LibraryOperation.OWNER.getColumnName(),
            LibraryOperation.FORMAT.getColumnName(),
            LibraryOperation.OPERATION.getColumnName(),
            LibraryOperation.ACSM_FILE_PATH.getColumnName(),
            LibraryOperation.CURRENT_STATE.getColumnName(),
            LibraryOperation.COUNTER.getColumnName()
    };

    /**
     * Projection of all four library_return columns; cursor index 0 is book_id and index 3 is
     * counter.
     */
    public static final String[] SQL_SELECT_ALL_LIBRARY_RETURN_INFO = {
            LibraryReturn.BOOK_ID.getColumnName(),
            LibraryReturn.OWNER.getColumnName(),
            LibraryReturn.FORMAT.getColumnName(),
            LibraryReturn.COUNTER.getColumnName()
    };

    /**
     * Joins each bookconfig row to the bookconfigepub row whose _id equals its config_format. It
     * returns last_page_read, _id, margin_vertical and margin_horizontal. The two placeholders
     * take the book id first and the owner second. Being an inner join, it yields no row when
     * config_format points at no EPUB row.
     */
    public static final String SELECT_BOOK_CONFIG_EPUB = "SELECT "
            + "bcg." + BookConfig.LAST_PAGE_READ.getColumnName() + ", "
            + "bcgepub." + BookConfigEPUB.ID.getColumnName() + ", "
            + "bcgepub." + BookConfigEPUB.MARGIN_VERTICAL.getColumnName() + ",  "
            + "bcgepub." + BookConfigEPUB.MARGIN_HORIZONTAL.getColumnName() + " "
            + "FROM " + BOOK_CONFIG_TABLE + " bcg "
            + "INNER JOIN " + BOOK_CONFIG_TABLE_EPUB + " bcgepub "
            + "ON bcg." + BookConfig.CONFIG_FORMAT.getColumnName() + "=bcgepub." + BookConfigEPUB.ID.getColumnName() + " "
            + "WHERE bcg." + BookConfig.BOOK_ID.getColumnName() + "=? and bcg." + BookConfig.OWNER.getColumnName() + "=?";

    /**
     * Same join against bookconfigpdf, returning last_page_read, _id, scale_portrait,
     * translation_x and translation_y. Again the book id is the first argument and the owner the
     * second, and no row comes back when config_format matches no PDF row.
     */
    public static final String SELECT_BOOK_CONFIG_PDF = "SELECT "
            + "bcg." + BookConfig.LAST_PAGE_READ.getColumnName() + ", "
            + "bcgpdf." + BookConfigPDF.ID.getColumnName() + ", "
            + "bcgpdf." + BookConfigPDF.SCALE_IN_PORTRAIT.getColumnName() + ",  "
            + "bcgpdf." + BookConfigPDF.TRANSLATION_POINT_X.getColumnName() + ", "
            + "bcgpdf." + BookConfigPDF.TRANSLATION_POINT_Y.getColumnName() + " "
            + "FROM " + BOOK_CONFIG_TABLE + " bcg "
            + "INNER JOIN " + BOOK_CONFIG_TABLE_PDF + " bcgpdf "
            + "ON bcg." + BookConfig.CONFIG_FORMAT.getColumnName() + "=bcgpdf." + BookConfigPDF.ID.getColumnName() + " "
            + "WHERE bcg." + BookConfig.BOOK_ID.getColumnName() + "=? and bcg." + BookConfig.OWNER.getColumnName() + "=?";

    /**
     * This class helps open, create, and upgrade the database file.
     */
    private static class DBHelper extends SQLiteOpenHelper {

        /**
         * Only records the file name and version. SQLiteOpenHelper opens the file, and runs
         * onCreate or onUpgrade, on the first getReadableDatabase or getWritableDatabase call,
         * which happens inside one of the entry points.
         */
        DBHelper( Context context ) {
            super( context, DATABASE_NAME, null, DATABASE_VERSION );
        }

        /**
         * Runs when books.db does not exist yet and creates fourteen tables, each from the column
         * list of a TableInfo enum. SQLiteOpenHelper runs this inside a transaction, so if one
         * statement fails none of the tables remain and the next open tries again.
         */
        @Override
        public void onCreate( SQLiteDatabase db ) {

            if ( MBooksConfig.Logging ) {
                Log.d( TAG, "DBG - Database being created." );
            }

            db.execSQL( getCreationSQL( UserInfo.values() ) );
            db.execSQL( getCreationSQL( AccountInfo.values() ) );
            db.execSQL( getCreationSQL( PhoneInfo.values() ) );
            db.execSQL( getCreationSQL( LibraryOperation.values() ) );
            db.execSQL( getCreationSQL( LibraryReturn.values() ) );
            db.execSQL( getCreationSQL( Books.values() ) );
            // The recommended, bookmark, recommended magazine and magazine tables take their
            // columns from info enums nested in the imported table classes rather than from enums
            // declared in this class.
            db.execSQL( getCreationSQL( RecommendedTable.RecommendedInfo.values() ) );
            db.execSQL( getCreationSQL( BookConfig.values() ) );
            db.execSQL( getCreationSQL( BookConfigPDF.values() ) );
            db.execSQL( getCreationSQL( BookConfigEPUB.values() ) );
            db.execSQL( getCreationSQL( Download.values() ) );
            db.execSQL( getCreationSQL( BookmarkTable.BookmarkInfo.values() ) );
            db.execSQL( getCreationSQL( RecommendedMagazineTable.RecommendedMagazineInfo.values() ) );
            db.execSQL( getCreationSQL( MagazineTable.MagazineInfo.values() ) );

        }

        /**
         * Migrates in steps keyed on the stored version. Case 1 has no break, so a database at
         * version 1 runs both the version-1 and the version-2 step, while one at version 2 runs
         * only the second. Tables are changed in place rather than dropped, so existing rows
         * survive.
         */
        @Override
        public void onUpgrade( SQLiteDatabase db, int oldVersion, int newVersion ) {

            if ( MBooksConfig.Logging ) {
                Log.d( TAG, "DBG - Database being upgraded. old version=[" + oldVersion + "] new version:[" + newVersion + "]" );
            }

            VLog.d( TAG, "Upgrading DB from [ " + oldVersion + " ] to [ " + newVersion + " ]" );

            switch ( oldVersion ) {

                case 1: {

                    //Test to check if the account info has been created.
                    Cursor cursor = db.rawQuery( "SELECT name FROM sqlite_master WHERE type='table' AND name=?;", new String[] { ACCOUNT_INFO_TABLE } );

                    // The sqlite_master query tells whether accountinfo exists. Only an empty
                    // cursor, meaning the table is absent, leads to creating it and rebuilding
                    // userinfo, so this step changes nothing on a database that already has
                    // accountinfo.
                    if ( cursor != null ) {

                        if ( !cursor.moveToFirst() ) {

                            // Uses the same enum as onCreate, so the upgraded accountinfo table
                            // has the same schema as a freshly created one.
                            db.execSQL( getCreationSQL( AccountInfo.values() ) );

                            // userinfo is copied into a TEMP table, which exists only for this
                            // connection. The original is then dropped and recreated with the
                            // owner and user columns, and refilled from the copy below.
                            db.execSQL( "CREATE TEMP TABLE user_info_temp AS SELECT * FROM userinfo;" );
                            db.execSQL( "DROP TABLE IF EXISTS userinfo;" );
                            // This literal matches what getCreationSQL builds from UserInfo, apart
                            // from spacing.
                            db.execSQL( "CREATE TABLE userinfo ( owner VARCHAR PRIMARY KEY, user VARCHAR NOT NULL );" );
                            // owner is copied unchanged and each old email value becomes the new
                            // user value; a null email would break the NOT NULL constraint and
                            // abort the upgrade.
                            db.execSQL( "INSERT INTO userinfo ( owner, user ) SELECT owner, email FROM user_info_temp;" );

                        }

                        // Closed on both paths so the sqlite_master cursor is released before the
                        // version-2 step runs.
                        cursor.close();

                    }

                }
                // Adds free to my_books. SQLite only allows a NOT NULL column to be added with a
                // non-null default, so DEFAULT 0 is needed, and every existing book gets 0.
                case 2: {

                    try {

                        // This transaction nests inside the one SQLiteOpenHelper holds for
                        // onUpgrade. endTransaction in the finally block closes it either way, and
                        // an inner transaction ended without setTransactionSuccessful makes the
                        // outer one roll back as well.
                        db.beginTransaction();
                        db.execSQL( "ALTER TABLE my_books ADD COLUMN free INTEGER NOT NULL DEFAULT 0;" );
                        db.setTransactionSuccessful();

                    }

                    finally {

                        db.endTransaction();
                    }

                    // Ends the fall-through chain; stored versions other than 1 and 2 match no
                    // case and leave the schema as it is.
                    break;
                }

            }

        }
    }

    /**
     * Only builds the helper and does not open the database, so provider start-up stays cheap.
     * Returning true reports that the provider loaded; the file is opened by the first entry point
     * that asks for it.
     */
    @Override
    public boolean onCreate() {
        mHelper = new DBHelper( getContext() );

        return true;
    }

    /**
     * @see android.content.ContentProvider#delete(Uri, String, String[])
     */
    @Override
    public int delete( Uri uri, String selection, String[] selectionArgs ) {
        // Item cases set primaryKeyColumn and fall through into their dir case for the table name,
        // so a non-null key column is what marks an item URI. Returns the row count from
        // SQLiteDatabase.delete; a dir URI with a null selection deletes every row of that table.
        int count = 0;
        //Get the primary key column in case we need to query using the _ID column.
        String primaryKeyColumn = null;
        //Get the database
        SQLiteDatabase db = mHelper.getWritableDatabase();
        //The table name where the query will be performed.
        String tableName;
        //Define table being used according to the uri matcher.
        switch ( uriMatcher.match( uri ) ) {
            // The missing break is what makes the item case pick up the table of its dir case:
            // books/42 sets book_id and then takes my_books.
            case BOOK:
                // my_books is keyed by the pair (book_id, owner), so books/42 alone deletes that
                // book for every owner unless the selection narrows it, for example owner=? with
                // the owner as the one argument.
                primaryKeyColumn = Books.BOOK_ID.getColumnName();
            case BOOKS:
                tableName = MY_BOOKS_TABLE;
                break;
            case RECOMMENDATION:
                primaryKeyColumn = RecommendedTable.RecommendedInfo.BOOK_ID.getColumnName();
            case RECOMMENDATIONS:
                tableName = RECOMMENDED_TABLE;
                break;
            case BOOK_CONFIG:
                primaryKeyColumn = BookConfig.BOOK_ID.getColumnName();
            case BOOK_CONFIGS:
                tableName = BOOK_CONFIG_TABLE;
                break;
            case BOOK_CONFIG_PDF:
                primaryKeyColumn = BookConfigPDF.ID.getColumnName();
            case BOOK_CONFIGS_PDF:
                tableName = BOOK_CONFIG_TABLE_PDF;
                break;
            case BOOK_CONFIG_EPUB:
                primaryKeyColumn = BookConfigEPUB.ID.getColumnName();
            case BOOK_CONFIGS_EPUB:
                tableName = BOOK_CONFIG_TABLE_EPUB;
                break;
            case DOWNLOAD:
                primaryKeyColumn = Download.BOOK_ID.getColumnName();
            case DOWNLOADS:
                tableName = DOWNLOAD_TABLE;
                break;
            case PHONE_INFO:
                // chip_serial is text, but the matcher only lets digits through, so
                // phoneinfo/12345 deletes the row whose serial is the string 12345.
                primaryKeyColumn = PhoneInfo.SERIAL.getColumnName();
            case PHONES_INFO:
                tableName = PHONE_INFO_TABLE;
                break;
            case USER_INFO:
                primaryKeyColumn = UserInfo.OWNER.getColumnName();
            case USERS_INFO:
                tableName = USER_INFO_TABLE;
                break;
            case LIBRARY_TRANSACTION:
                primaryKeyColumn = LibraryOperation.BOOK_ID.getColumnName();
            case LIBRARY_TRANSACTIONS:
                tableName = LIBRARY_TRANS_TABLE;
                break;
            case LIBRARY_RETURN:
                primaryKeyColumn = LibraryReturn.BOOK_ID.getColumnName();
            case LIBRARY_RETURNS:
                tableName = LIBRARY_RETURN_TABLE;
                break;
            case BOOKMARK:
                primaryKeyColumn = BookmarkTable.BookmarkInfo.BOOKMARK_ID.getColumnName();
            case BOOKMARKS:
                tableName = BOOKMARK_TABLE;
                break;
            case ACCOUNT_INFO:
                primaryKeyColumn = AccountInfo.OWNER.getColumnName();
            case ACCOUNTS_INFO:
                tableName = ACCOUNT_INFO_TABLE;
                break;
            case RECOMMENDATION_MAGAZINE:
                primaryKeyColumn = RecommendedMagazineTable.RecommendedMagazineInfo.MAGAZINE_ID.getColumnName();
            case RECOMMENDATION_MAGAZINES:
                tableName = RECOMMENDED_MAGAZINE_TABLE;
                break;
            case MAGAZINE:
                primaryKeyColumn = MagazineTable.MagazineInfo.MAGAZINE_ID.getColumnName();
            case MAGAZINES:
                tableName = MY_MAGAZINES_TABLE;
                break;
            // Unmatched URIs, the raw query URI among them, throw here before any row is touched.
            default:
                throw new IllegalArgumentException( "Could not match the URI" );
        }

        //Check if we need to query using the primary key column.
        if ( primaryKeyColumn != null ) {
            // Segment 1 of an item URI is the number after the table path, so books/42 yields 42;
            // the matcher has already ensured that the segment exists and is all digits.
            StringBuilder whereClause = new StringBuilder();
            //Check if the caller passed a address with an id at the end of the uri.
            //In case it didn't the query will throw that exception.
            String id = uri.getPathSegments().get( 1 );
            whereClause.append( primaryKeyColumn + " = ?" );
            //If a selection clause has been passed by the caller, we need to append it to the clause.
            if ( !TextUtils.isEmpty( selection ) ) {
                // The parentheses keep a caller's OR inside the AND: selection a OR b gives key =
                // ? AND (a OR b), not key = ? AND a OR b, which would match rows outside the key.
                whereClause.append( " AND (" + selection + ") " );
            }
            // For books/42 with selection owner=? and args {"u1"}, this deletes from my_books
            // where book_id = ? AND (owner=?), with the arguments {"42", "u1"}.
            count = db.delete( tableName, whereClause.toString(), prependSelectionArg( id, selectionArgs ) );
        }
        else {
            // Dir URIs pass the caller's selection and arguments through unchanged.
            count = db.delete( tableName, selection, selectionArgs );
        }

        // Observers of this URI are told even when no row was deleted; cursors returned by query
        // on the same URI hold it as their notification URI.
        getContext().getContentResolver().notifyChange( uri, null );

        return count;
    }

    /**
     * @see android.content.ContentProvider#getType(Uri).
     */
    @Override
    public String getType( Uri uri ) {

        // Maps each matcher code to its MIME string without touching the database. Unknown URIs
        // and the raw query URI throw IllegalArgumentException instead of returning null.
        String contentType;

        switch ( uriMatcher.match( uri ) ) {
            case BOOK:
                contentType = CONTENT_TYPE_BOOK;
                break;
            case BOOKS:
                contentType = CONTENT_TYPE_BOOKS;
                break;
            case RECOMMENDATION:
                contentType = CONTENT_TYPE_RECOMMENDATION;
                break;
            case RECOMMENDATIONS:
                contentType = CONTENT_TYPE_RECOMMENDATIONS;
                break;
            case BOOK_CONFIG:
                contentType = CONTENT_TYPE_BOOK_CONFIG;
                break;
            case BOOK_CONFIGS:
                contentType = CONTENT_TYPE_BOOK_CONFIGS;
                break;
            case BOOK_CONFIG_PDF:
                contentType = CONTENT_TYPE_BOOK_CONFIG_PDF;
                break;
            case BOOK_CONFIGS_PDF:
                contentType = CONTENT_TYPE_BOOK_CONFIGS_PDF;
                break;
            case BOOK_CONFIG_EPUB:
                contentType = CONTENT_TYPE_BOOK_CONFIG_EPUB;
                break;
            case BOOK_CONFIGS_EPUB:
                contentType = CONTENT_TYPE_BOOK_CONFIGS_EPUB;
                break;
            case DOWNLOAD:
                contentType = CONTENT_TYPE_DOWNLOAD;
                break;
            case DOWNLOADS:
                contentType = CONTENT_TYPE_DOWNLOADS;
                break;
            case PHONE_INFO:
                contentType = CONTENT_TYPE_PHONE_INFO;
                break;
            case PHONES_INFO:
                contentType = CONTENT_TYPE_PHONES_INFO;
                break;
            case USER_INFO:
                contentType = CONTENT_TYPE_USER_INFO;
                break;
            case USERS_INFO:
                contentType = CONTENT_TYPE_USERS_INFO;
                break;
            case LIBRARY_TRANSACTION:
                contentType = CONTENT_TYPE_LIBRARY_TRANSACTION;
                break;
            case LIBRARY_TRANSACTIONS:
                contentType = CONTENT_TYPE_LIBRARY_TRANSACTIONS;
                break;
            case LIBRARY_RETURN:
                contentType = CONTENT_TYPE_LIBRARY_RETURN;
                break;
            case LIBRARY_RETURNS:
                contentType = CONTENT_TYPE_LIBRARY_RETURNS;
                break;
            case VERI_TRANSACTION:
                contentType = CONTENT_TYPE_VERI_TRANSACTION;
                break;
            case VERI_TRANSACTIONS:
                contentType = CONTENT_TYPE_VERI_TRANSACTIONS;
                break;
            case BOOKMARK:
                contentType = CONTENT_TYPE_BOOKMARK;
                break;
            case BOOKMARKS:
                contentType = CONTENT_TYPE_BOOKMARKS;
                break;
            case ACCOUNT_INFO:
                contentType = CONTENT_TYPE_ACCOUNT_INFO;
                break;
            case ACCOUNTS_INFO:
                contentType = CONTENT_TYPE_ACCOUNTS_INFO;
                break;
            case RECOMMENDATION_MAGAZINE:
                contentType = CONTENT_TYPE_RECOMMENDATION_MAGAZINE;
                break;
            case RECOMMENDATION_MAGAZINES:
                contentType = CONTENT_TYPE_RECOMMENDATIONS_MAGAZINE;
                break;
            case MAGAZINE:
                contentType = CONTENT_TYPE_MAGAZINE;
                break;
            case MAGAZINES:
                contentType = CONTENT_TYPE_MAGAZINES;
                break;
            default:
                throw new IllegalArgumentException( "Could not match the URI" );
        }

        return contentType;
    }

    @Override
    public Uri insert( Uri uri, ContentValues values ) {

        // Item and dir codes select the same table, so any id in the URI is ignored and the new
        // row's key comes only from values.
        Uri insertUri = null;
        SQLiteDatabase db = mHelper.getWritableDatabase();
        String tableName;

        switch ( uriMatcher.match( uri ) ) {
            case BOOK:
            case BOOKS:
                tableName = MY_BOOKS_TABLE;
                break;
            case RECOMMENDATION:
            case RECOMMENDATIONS:
                tableName = RECOMMENDED_TABLE;
                break;
            case BOOK_CONFIG:
            case BOOK_CONFIGS:
                tableName = BOOK_CONFIG_TABLE;
                break;
            case BOOK_CONFIG_PDF:
            case BOOK_CONFIGS_PDF:
                tableName = BOOK_CONFIG_TABLE_PDF;
                break;
            case BOOK_CONFIG_EPUB:
            case BOOK_CONFIGS_EPUB:
                tableName = BOOK_CONFIG_TABLE_EPUB;
                break;
            case DOWNLOAD:
            case DOWNLOADS:
                tableName = DOWNLOAD_TABLE;
                break;
            case PHONE_INFO:
            case PHONES_INFO:
                tableName = PHONE_INFO_TABLE;
                break;
            case USER_INFO:
            case USERS_INFO:
                tableName = USER_INFO_TABLE;
                break;
            case LIBRARY_TRANSACTION:
            case LIBRARY_TRANSACTIONS:
                tableName = LIBRARY_TRANS_TABLE;
                break;
            case LIBRARY_RETURN:
            case LIBRARY_RETURNS:
                tableName = LIBRARY_RETURN_TABLE;
                break;
            case VERI_TRANSACTION:
            case VERI_TRANSACTIONS:
                tableName = DRAROREN_TRANSACTION_TABLE;
                break;
            case BOOKMARK:
            case BOOKMARKS:
                tableName = BOOKMARK_TABLE;
                break;
            case ACCOUNT_INFO:
            case ACCOUNTS_INFO:
                tableName = ACCOUNT_INFO_TABLE;
                break;
            case RECOMMENDATION_MAGAZINE:
            case RECOMMENDATION_MAGAZINES:
                tableName = RECOMMENDED_MAGAZINE_TABLE;
                break;
            case MAGAZINE:
            case MAGAZINES:
                tableName = MY_MAGAZINES_TABLE;
                break;
            default:
                throw new IllegalArgumentException( "Could not match the URI" );
        }

        // SQLiteDatabase.insert returns -1 instead of throwing on a constraint failure, so a
        // duplicate (book_id, owner) pair in my_books leads to the null return below.
        long rowId = db.insert( tableName, "", values );

        // Only a positive row id produces a URI and a notification; on failure the method returns
        // null and observers are not told.
        if ( rowId > 0 ) {
            // The appended number is SQLite's rowid. For the tables keyed by (book_id, owner) it
            // is not book_id, while for bookconfigpdf and bookconfigepub, whose _id is INTEGER
            // PRIMARY KEY, rowid and _id are the same value.
            insertUri = ContentUris.withAppendedId( uri, rowId );
            getContext().getContentResolver().notifyChange( insertUri, null );
        }

        return insertUri;
    }

    /**
     * Bulk insert method.
     *
     * @see ContentProvider#bulkInsert(Uri, ContentValues[]).
     */
    @Override
    public synchronized int bulkInsert( Uri uri, ContentValues[] values ) {
        // Inserts the whole array in one transaction with one compiled statement and returns how
        // many rows went in. Null or empty input is only logged and 0 returned, although the
        // database has already been opened. Like query and update it is synchronized, so these
        // three never run at once on one provider instance.
        SQLiteDatabase db = mHelper.getWritableDatabase();
        int validNumberOfItemsInserted = 0;

        if ( uri == null || values == null || values.length == 0 ) {
            Log.e( TAG, "DBG - The insert method was called with wrong parameters." );
        }
        else {

            String tableName = "";

            // Library transaction, library return and VERI codes have no case in this switch and
            // reach the default branch.
            switch ( uriMatcher.match( uri ) ) {
                case BOOK:
                case BOOKS:
                    tableName = MY_BOOKS_TABLE;
                    break;
                case RECOMMENDATION:
                case RECOMMENDATIONS:
                    tableName = RECOMMENDED_TABLE;
                    break;
                case BOOK_CONFIG:
                case BOOK_CONFIGS:
                    tableName = BOOK_CONFIG_TABLE;
                    break;
                case BOOK_CONFIG_PDF:
                case BOOK_CONFIGS_PDF:
                    tableName = BOOK_CONFIG_TABLE_PDF;
                    break;
                case BOOK_CONFIG_EPUB:
                case BOOK_CONFIGS_EPUB:
                    tableName = BOOK_CONFIG_TABLE_EPUB;
                    break;
                case DOWNLOAD:
                case DOWNLOADS:
                    tableName = DOWNLOAD_TABLE;
                    break;
                case PHONE_INFO:
                case PHONES_INFO:
                    tableName = PHONE_INFO_TABLE;
                    break;
                case USER_INFO:
                case USERS_INFO:
                    tableName = USER_INFO_TABLE;
                    break;
                case ACCOUNT_INFO:
                case ACCOUNTS_INFO:
                    tableName = ACCOUNT_INFO_TABLE;
                    break;
                case BOOKMARK:
                case BOOKMARKS:
                    tableName = BOOKMARK_TABLE;
                    break;
                case RECOMMENDATION_MAGAZINE:
                case RECOMMENDATION_MAGAZINES:
                    tableName = RECOMMENDED_MAGAZINE_TABLE;
                    break;
                case MAGAZINE:
                case MAGAZINES:
                    tableName = MY_MAGAZINES_TABLE;
                    break;
                default:
                    throw new IllegalArgumentException( "Could not match the URI" );
            }

            // InsertHelper to insert more quickly.
            DatabaseUtils.InsertHelper ih = null;
            try {

                // InsertHelper compiles one INSERT for the table and binds values by column index,
                // instead of building SQL from ContentValues for every row.
                ih = new DatabaseUtils.InsertHelper( db, tableName );

                // The column set and its indexes come from the first row only. Later rows bind
                // just these keys, so a key present only in a later row is ignored, and a key
                // missing from a later row leaves that column NULL.
                final HashMap<String, Integer> columnDetails = new HashMap<>( values[0].size() );

                for ( Map.Entry<String, Object> column : values[0].valueSet() ) {
                    columnDetails.put( column.getKey(), ih.getColumnIndex( column.getKey() ) );
                }

                // All rows commit together at the end; ending the transaction without
                // setTransactionSuccessful rolls back every row of the batch.
                db.beginTransaction();

                for ( ContentValues content : values ) {

                    // Clears the previous row's bindings, so no value carries over from one row to
                    // the next.
                    ih.prepareForInsert();

                    for ( Map.Entry<String, Integer> columnIndex : columnDetails.entrySet() ) {
                        // A null value, or one of a type not tested below, binds nothing and the
                        // column is stored as NULL.
                        final Object value = content.get( columnIndex.getKey() );

                        // Each boxed type is cast and passed to a bind overload. Short, Byte and
                        // Character unbox and widen to the int overload under Java's overload
                        // rules, and byte[] is bound as a blob.
                        if ( value instanceof String ) {
                            ih.bind( columnIndex.getValue(), (String) value );
                        }
                        else if ( value instanceof Integer ) {
                            ih.bind( columnIndex.getValue(), (Integer) value );
                        }
                        else if ( value instanceof Float ) {
                            ih.bind( columnIndex.getValue(), (Float) value );
                        }
                        else if ( value instanceof Double ) {
                            ih.bind( columnIndex.getValue(), (Double) value );
                        }
                        else if ( value instanceof Short ) {
                            ih.bind( columnIndex.getValue(), (Short) value );
                        }
                        else if ( value instanceof Byte ) {
                            ih.bind( columnIndex.getValue(), (Byte) value );
                        }
                        else if ( value instanceof Character ) {
                            ih.bind( columnIndex.getValue(), (Character) value );
                        }
                        else if ( value instanceof Boolean ) {
                            ih.bind( columnIndex.getValue(), (Boolean) value );
                        }
                        else if ( value instanceof Long ) {
                            ih.bind( columnIndex.getValue(), (Long) value );
                        }
                        else if ( value instanceof byte[] ) {
                            ih.bind( columnIndex.getValue(), (byte[]) value );
                        }
                    }

                    // InsertHelper.execute returns -1 for a row that fails, for example on a
                    // duplicate key, and the loop carries on. The count can therefore be below
                    // values.length while the other rows still commit.
                    if ( ih.execute() != -1 ) {
                        validNumberOfItemsInserted++;
                    }
                }

                db.setTransactionSuccessful();
                // One notification covers the whole batch instead of one per row.
                getContext().getContentResolver().notifyChange( uri, null );

            }
            finally {

                // Commits if setTransactionSuccessful was reached and rolls back otherwise, then
                // releases the compiled statement.
                db.endTransaction();
                if ( ih != null ) {
                    ih.close();
                }
            }
        }
        return validNumberOfItemsInserted;
    }

    @Override
    public synchronized Cursor query( Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder ) {
        // Builds a SELECT on the matched table with SQLiteQueryBuilder; item URIs add a key = ?
        // restriction before the caller's selection. Unlike delete and update, which test
        // primaryKeyColumn for null, this method uses appendId, which each dir case sets to false.
        SQLiteDatabase db = mHelper.getReadableDatabase();
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        int primaryKeyType = PRIMARY_KEY_TYPE_INTEGER;
        //Get the primary key column in case we need to query using the _ID column.
        String primaryKeyColumn = "";
        //Get the table being queried.
        String tableName;
        //Check if we need to query by Id or not.
        boolean appendId = true;

        //Define table being used according to the uri matcher.
        switch ( uriMatcher.match( uri ) ) {
            case BOOK:
                tableName = MY_BOOKS_TABLE;
                primaryKeyColumn = Books.BOOK_ID.getColumnName();
                break;
            case BOOKS:
                tableName = MY_BOOKS_TABLE;
                appendId = false;
                break;
            case RECOMMENDATION:
                tableName = RECOMMENDED_TABLE;
                primaryKeyColumn = RecommendedTable.RecommendedInfo.BOOK_ID.getColumnName();
                break;
            case RECOMMENDATIONS:
                appendId = false;
                tableName = RECOMMENDED_TABLE;
                break;
            case BOOK_CONFIG:
                tableName = BOOK_CONFIG_TABLE;
                primaryKeyColumn = BookConfig.BOOK_ID.getColumnName();
                break;
            case BOOK_CONFIGS:
                appendId = false;
                tableName = BOOK_CONFIG_TABLE;
                break;
            case BOOK_CONFIG_PDF:
                tableName = BOOK_CONFIG_TABLE_PDF;
                primaryKeyColumn = BookConfigPDF.ID.getColumnName();
                break;
            case BOOK_CONFIGS_PDF:
                appendId = false;
                tableName = BOOK_CONFIG_TABLE_PDF;
                break;
            case BOOK_CONFIG_EPUB:
                tableName = BOOK_CONFIG_TABLE_EPUB;
                primaryKeyColumn = BookConfigEPUB.ID.getColumnName();
                break;
            case BOOK_CONFIGS_EPUB:
                appendId = false;
                tableName = BOOK_CONFIG_TABLE_EPUB;
                break;
            case DOWNLOAD:
                tableName = DOWNLOAD_TABLE;
                primaryKeyColumn = Download.BOOK_ID.getColumnName();
                break;
            case DOWNLOADS:
                appendId = false;
                tableName = DOWNLOAD_TABLE;
                break;
            case PHONE_INFO:
                tableName = PHONE_INFO_TABLE;
                primaryKeyColumn = PhoneInfo.SERIAL.getColumnName();
                break;
            case PHONES_INFO:
                tableName = PHONE_INFO_TABLE;
                appendId = false;
                break;
            case USER_INFO:
                tableName = USER_INFO_TABLE;
                primaryKeyColumn = UserInfo.OWNER.getColumnName();
                primaryKeyType = PRIMARY_KEY_TYPE_VARCHAR;
                break;
            case USERS_INFO:
                tableName = USER_INFO_TABLE;
                appendId = false;
                break;
            case LIBRARY_TRANSACTION:
                tableName = LIBRARY_TRANS_TABLE;
                primaryKeyColumn = LibraryOperation.BOOK_ID.getColumnName();
                break;
            case LIBRARY_TRANSACTIONS:
                tableName = LIBRARY_TRANS_TABLE;
                appendId = false;
                break;
            case LIBRARY_RETURN:
                tableName = LIBRARY_RETURN_TABLE;
                primaryKeyColumn = LibraryReturn.BOOK_ID.getColumnName();
                break;
            case LIBRARY_RETURNS:
                tableName = LIBRARY_RETURN_TABLE;
                appendId = false;
                break;
            case BOOKMARK:
                tableName = BOOKMARK_TABLE;
                primaryKeyColumn = BookmarkTable.BookmarkInfo.BOOKMARK_ID.getColumnName();
                break;
            case BOOKMARKS:
                tableName = BOOKMARK_TABLE;
                appendId = false;
                break;
            case RAW_QUERY:
                // Returns at once with selection as the full SQL text. projection and sortOrder
                // are dropped, and no notification URI is set on this cursor, so notifyChange does
                // not reach it.
                return rawQuery( selection, selectionArgs );
            case ACCOUNT_INFO:
                tableName = ACCOUNT_INFO_TABLE;
                primaryKeyColumn = AccountInfo.OWNER.getColumnName();
                primaryKeyType = PRIMARY_KEY_TYPE_VARCHAR;
                break;
            case ACCOUNTS_INFO:
                tableName = ACCOUNT_INFO_TABLE;
                appendId = false;
                break;
            case RECOMMENDATION_MAGAZINE:
                tableName = RECOMMENDED_MAGAZINE_TABLE;
                primaryKeyColumn = RecommendedTable.RecommendedInfo.BOOK_ID.getColumnName();
                break;
            case RECOMMENDATION_MAGAZINES:
                appendId = false;
                tableName = RECOMMENDED_MAGAZINE_TABLE;
                break;
            case MAGAZINE:
                tableName = MY_MAGAZINES_TABLE;
                primaryKeyColumn = Books.BOOK_ID.getColumnName();
                break;
            case MAGAZINES:
                tableName = MY_MAGAZINES_TABLE;
                appendId = false;
                break;
            default:
                throw new IllegalArgumentException( "Could not match the URI" );

        }

        //Set the table we are working with.
        builder.setTables( tableName );

        // appendWhere places key = ? ahead of the caller's selection, which the builder joins with
        // AND, so the id from segment 1 must come first among the arguments. For books/42 with
        // selection owner=? and args {"u1"}, the arguments become {"42", "u1"}.
        if ( appendId ) {
            builder.appendWhere( primaryKeyColumn + " = ?" );
            selectionArgs = prependSelectionArg( uri.getPathSegments().get( 1 ), selectionArgs );
        }

        // No grouping or having clause is used. The caller owns the returned cursor and has to
        // close it.
        final Cursor cursor = builder.query( db, projection, selection, selectionArgs, null, null, sortOrder );
        // Uses the request URI, so a notifyChange from delete, insert, bulkInsert or update on
        // that URI, or one beneath it, reaches observers of this cursor.
        cursor.setNotificationUri( getContext().getContentResolver(), uri );

        return cursor;
    }

    /**
     * Runs any SQL text on the readable database with positional arguments and returns the cursor
     * unchanged; query routes the raw query URI here.
     */
    public Cursor rawQuery( String query, String[] selectionArgs ) {

        SQLiteDatabase db = mHelper.getReadableDatabase();

        return db.rawQuery( query, selectionArgs );
    }

    @Override
    public synchronized int update( Uri uri, ContentValues values, String selection, String[] selectionArgs ) {
        // Routes like delete: item cases set primaryKeyColumn and fall into their dir case for the
        // table. Returns the number of rows changed. SQLiteDatabase.update throws
        // IllegalArgumentException when values is null or empty.
        int count = 0;
        int primaryKeyType = PRIMARY_KEY_TYPE_INTEGER;
        //Get the primary key column in case we need to query using the _ID column.
        String primaryKeyColumn = null;
        //Get the database
        SQLiteDatabase db = mHelper.getWritableDatabase();
        //The table name where the query will be performed.
        String tableName;
        //Define table being used according to the uri matcher.
        switch ( uriMatcher.match( uri ) ) {
            case BOOK:
                primaryKeyColumn = Books.BOOK_ID.getColumnName();
            case BOOKS:
                tableName = MY_BOOKS_TABLE;
                break;
            case RECOMMENDATION:
                primaryKeyColumn = RecommendedTable.RecommendedInfo.BOOK_ID.getColumnName();
            case RECOMMENDATIONS:
                tableName = RECOMMENDED_TABLE;
                break;
            case BOOK_CONFIG:
                primaryKeyColumn = BookConfig.BOOK_ID.getColumnName();
            case BOOK_CONFIGS:
                tableName = BOOK_CONFIG_TABLE;
                break;
            case BOOK_CONFIG_PDF:
                primaryKeyColumn = BookConfigPDF.ID.getColumnName();
            case BOOK_CONFIGS_PDF:
                tableName = BOOK_CONFIG_TABLE_PDF;
                break;
            case BOOK_CONFIG_EPUB:
                primaryKeyColumn = BookConfigEPUB.ID.getColumnName();
            case BOOK_CONFIGS_EPUB:
                tableName = BOOK_CONFIG_TABLE_EPUB;
                break;
            case DOWNLOAD:
                primaryKeyColumn = Download.BOOK_ID.getColumnName();
            case DOWNLOADS:
                tableName = DOWNLOAD_TABLE;
                break;
            case PHONE_INFO:
                primaryKeyColumn = PhoneInfo.SERIAL.getColumnName();
            case PHONES_INFO:
                tableName = PHONE_INFO_TABLE;
                break;
            case USER_INFO:
                primaryKeyColumn = UserInfo.OWNER.getColumnName();
            case USERS_INFO:
                tableName = USER_INFO_TABLE;
                primaryKeyType = PRIMARY_KEY_TYPE_VARCHAR;
                break;
            case LIBRARY_TRANSACTION:
                primaryKeyColumn = LibraryOperation.BOOK_ID.getColumnName();
            case LIBRARY_TRANSACTIONS:
                tableName = LIBRARY_TRANS_TABLE;
                break;
            case LIBRARY_RETURN:
                primaryKeyColumn = LibraryReturn.BOOK_ID.getColumnName();
            case LIBRARY_RETURNS:
                tableName = LIBRARY_RETURN_TABLE;
                break;
            case BOOKMARK:
                primaryKeyColumn = BookmarkTable.BookmarkInfo.BOOKMARK_ID.getColumnName();
            case BOOKMARKS:
                tableName = BOOKMARK_TABLE;
                primaryKeyType = PRIMARY_KEY_TYPE_VARCHAR;
                break;
            case ACCOUNT_INFO:
                primaryKeyColumn = AccountInfo.OWNER.getColumnName();
            case ACCOUNTS_INFO:
                tableName = ACCOUNT_INFO_TABLE;
                primaryKeyType = PRIMARY_KEY_TYPE_VARCHAR;
                break;
            case RECOMMENDATION_MAGAZINE:
                primaryKeyColumn = RecommendedMagazineTable.RecommendedMagazineInfo.MAGAZINE_ID.getColumnName();
            case RECOMMENDATION_MAGAZINES:
                tableName = RECOMMENDED_MAGAZINE_TABLE;
                break;
            case MAGAZINE:
                primaryKeyColumn = MagazineTable.MagazineInfo.MAGAZINE_ID.getColumnName();
            case MAGAZINES:
                tableName = MY_MAGAZINES_TABLE;
                break;
            default:
                throw new IllegalArgumentException( "Could not match the URI" );
        }

        //Check if we need to query using the primary key column.
        if ( primaryKeyColumn != null ) {
            StringBuilder whereClause = new StringBuilder();
            //Check if the caller passed a address with an id at the end of the uri.
            //In case it didn't the query will throw that exception.
            String id = uri.getPathSegments().get( 1 );
            // Key first, then the caller's selection added in parentheses after AND, with the id
            // prepended to the arguments to match. For bookmark/3 and a null selection the clause
            // is just the bookmark key column = ? with the arguments {"3"}.
            whereClause.append( primaryKeyColumn + " = ?" );

            //If a selection clause has been passed by the caller, we need to append it to the clause.
            if ( !TextUtils.isEmpty( selection ) ) {
                whereClause.append( " AND (" + selection + ") " );
            }
            //Finally update using the where clause.
            count = db.update( tableName, values, whereClause.toString(), prependSelectionArg( id, selectionArgs ) );
        }
        else {
            // A dir URI with a null selection applies the values to every row of the table.
            count = db.update( tableName, values, selection, selectionArgs );
        }
        // Sent whether or not any row changed.
        getContext().getContentResolver().notifyChange( uri, null );

        return count;
    }

    //region user_info table

    /* Table that contains the information about the user and access token */
    public static final String[] SQL_SELECT_ALL_USER_INFO = {
            UserInfo.OWNER.getColumnName(),
            UserInfo.USER.getColumnName()
    };

    /**
     * Projection of the user column of userinfo alone.
     */
    public static final String SQL_SELECT_RENT_INFO[] = {
            UserInfo.USER.getColumnName()
    };

    /**
     * Selection for one userinfo row; its single argument is the owner.
     */
    public static final String SELECT_USER_OWNER = UserInfo.OWNER.getColumnName() + "=?";

    /**
     * getCreationSQL reads these constants in declaration order, so their order here is the column
     * order of a freshly created table. owner is the primary key, so a second insert with the same
     * owner fails.
     */
    public enum UserInfo implements TableInfo {
        OWNER( "owner", "VARCHAR PRIMARY KEY" ),
        USER( "user", "VARCHAR NOT NULL" );

        private final String mColumnName;
        private final String mColumnType;

        private UserInfo( final String columnName, final String columnType ) {
            mColumnName = columnName;
            mColumnType = columnType;
        }

        public String getColumnName() {
            return mColumnName;
        }

        public String getColumnType() {
            return mColumnType;
        }

        public String getTableName() {return USER_INFO_TABLE;}

        public String getTableConstraint() {return null;}
    }

    //endregion

    //region account_info table

    /* Table that contains the information about the user and access token */
    public static final String[] SQL_SELECT_ACCOUNT_INFO = {
            AccountInfo.ACCOUNT_TYPE.getColumnName(),
            AccountInfo.ACCOUNT_SIGNATURE.getColumnName(),
            AccountInfo.ACCOUNT_LAST_SYNC.getColumnName(),
            AccountInfo.RENTS_IN_WEEK.getColumnName(),
            AccountInfo.MAX_RENTS_PER_SLOT.getColumnName(),
            AccountInfo.GOOD_THRU.getColumnName(),
            AccountInfo.STATE.getColumnName(),
            AccountInfo.PLANE_MODE_ACCESS.getColumnName()
    };

    /**
     * Two placeholders: the owner first, then the account type.
     */
    public static final String SELECT_ACCOUNTS_OWNER = AccountInfo.OWNER.getColumnName() + "=? AND " + AccountInfo.ACCOUNT_TYPE.getColumnName() + "=? ";

    //TODO use BYTE DATA for account type?
    public static final String SELECT_ACCOUNTS_BY_TOKEN = AccountInfo.OWNER.getColumnName() + "=? ";

    /**
     * owner is the sole primary key, so each owner has at most one account row whatever its type.
     * Every other column is NOT NULL with no default, so an insert has to supply all of them.
     */
    public enum AccountInfo implements TableInfo {
        OWNER( "owner", "VARCHAR PRIMARY KEY" ),
        ACCOUNT_TYPE( "type", "VARCHAR NOT NULL" ),
        ACCOUNT_SIGNATURE( "signature", "INTEGER NOT NULL" ),
        ACCOUNT_LAST_SYNC( "last_sync", "INTEGER NOT NULL" ),
        RENTS_IN_WEEK( "rents_in_week", "INTEGER NOT NULL" ),
        MAX_RENTS_PER_SLOT( "max_rents", "INTEGER NOT NULL" ),
        GOOD_THRU( "good_thru", "INTEGER NOT NULL" ),
        STATE( "state", "VARCHAR NOT NULL" ),
        PLANE_MODE_ACCESS( "plane_mode_access", "INTEGER NOT NULL" );

        private final String mColumnName;
        private final String mColumnType;

        private AccountInfo( final String columnName, final String columnType ) {
            mColumnName = columnName;
            mColumnType = columnType;
        }

        public String getColumnName() {
            return mColumnName;
        }

        public String getColumnType() {
            return mColumnType;
        }

        public String getTableName() {return ACCOUNT_INFO_TABLE;}

        public String getTableConstraint() {return null;}
    }

    //endregion

    //region phone_info table

    public static final String[] PHONE_INFO_DESC = {
            PhoneInfo.SERIAL.getColumnName(),
            PhoneInfo.NUMBER.getColumnName()
    };

    /**
     * The declared lengths of 20 and 14 are not enforced by SQLite for VARCHAR, so longer serials
     * and numbers are stored as given.
     */
    public enum PhoneInfo implements TableInfo {
        SERIAL( "chip_serial", "VARCHAR(20) PRIMARY KEY NOT NULL" ),
        NUMBER( "phone_number", "VARCHAR(14) NOT NULL" );

        private final String mColumnName;
        private final String mColumnType;

        private PhoneInfo( final String columnName, final String columnType ) {
            mColumnName = columnName;
            mColumnType = columnType;
        }

        public String getColumnName() {
            return mColumnName;
        }

        public String getColumnType() {
            return mColumnType;
        }

        public String getTableName() {return PHONE_INFO_TABLE;}

        public String getTableConstraint() {return null;}
    }

    //endregion

    //region library_transaction table

    public enum LibraryOperation implements TableInfo {
        /**
         * The table constraint below keys rows by (book_id, owner), giving one row per book and
         * owner; acsm_path is the only column that may be NULL.
         */
        BOOK_ID( "book_id", "INTEGER NOT NULL" ),
        OWNER( "owner", "VARCHAR NOT NULL" ),
        FORMAT( "format", "INTEGER NOT NULL" ),
        OPERATION( "operation_type", "INTEGER NOT NULL" ),
        ACSM_FILE_PATH( "acsm_path", "VARCHAR" ), // Path to the root folder + acs filename
        CURRENT_STATE( "state", "INTEGER NOT NULL" ),
        COUNTER( "counter", "INTEGER NOT NULL" );

        private final String mColumnName;
        private final String mColumnType;

        private LibraryOperation( final String columnName, final String columnType ) {
            mColumnName = columnName;
            mColumnType = columnType;
        }

        public String getColumnName() {
            return mColumnName;
        }

        public String getColumnType() {
            return mColumnType;
        }

        public String getTableName() {return LIBRARY_TRANS_TABLE;}

        /**
         * getCreationSQL appends this after the column list and its trailing comma; the
         * surrounding spaces only affect formatting.
         */
        public String getTableConstraint() {return " PRIMARY KEY( book_id, owner ) ";}
    }

    //endregion

    //region library_return table

    public enum LibraryReturn implements TableInfo {
        /**
         * Same (book_id, owner) key as library_transaction, with every one of its four columns NOT
         * NULL.
         */
        BOOK_ID( "book_id", "INTEGER NOT NULL" ),
        OWNER( "owner", "VARCHAR NOT NULL" ),
        FORMAT( "format", "INTEGER NOT NULL" ),
        COUNTER( "counter", "INTEGER NOT NULL" );

        private final String mColumnName;
        private final String mColumnType;

        private LibraryReturn( final String columnName, final String columnType ) {
            mColumnName = columnName;
            mColumnType = columnType;
        }

        public String getColumnName() {
            return mColumnName;
        }

        public String getColumnType() {
            return mColumnType;
        }

        public String getTableName() {return LIBRARY_RETURN_TABLE;}

        public String getTableConstraint() {return " PRIMARY KEY( book_id, owner ) ";}
    }

    //endregion

    //region my_books table

    public static final String SELECT_BOOK_CONFIG_FORMAT_INDEX = "SELECT * "
            + "FROM " + BOOK_CONFIG_TABLE + " "
            + "WHERE " + BookConfig.BOOK_ID.getColumnName() + "=? "
            + "AND " + BookConfig.OWNER.getColumnName() + "=?";

    /**
     * Selection for one bookconfig row: the book id first, then the owner. SELECTION_MY_BOOK and
     * SELECTION_DOWNLOADED_BOOK take the owner first, so the argument order differs between these
     * constants.
     */
    public static final String BOOK_CONTEXT_ID = BookConfig.BOOK_ID.getColumnName()
            + "=? and "
            + BookConfig.OWNER.getColumnName()
            + "=? ";

    /**
     * Selection for deleting from bookconfigpdf the row that a book's bookconfig row points to
     * through config_format; the arguments are the book id, then the owner. The subquery reads
     * bookconfig, so this has to run before that bookconfig row is deleted, or it matches nothing.
     */
    public static final String DELETE_BOOK_CONFIG_PDF =
            BookConfigPDF.ID.getColumnName()
                    + " IN ( "
                    + "SELECT " + BookConfig.CONFIG_FORMAT.getColumnName()
                    + " FROM " + BOOK_CONFIG_TABLE
                    + " WHERE " + BookConfig.BOOK_ID.getColumnName() + "=? AND " + BookConfig.OWNER.getColumnName() + "=? )";

    /**
     * EPUB counterpart of the PDF delete selection, with the same argument order; it likewise has
     * to run while the bookconfig row still exists.
     */
    public static final String DELETE_BOOK_CONFIG_EPUB =
            BookConfigEPUB.ID.getColumnName()
                    + " IN ( SELECT " + BookConfig.CONFIG_FORMAT.getColumnName()
                    + " FROM " + BOOK_CONFIG_TABLE
                    + " WHERE " + BookConfig.BOOK_ID.getColumnName() + "=? AND " + BookConfig.OWNER.getColumnName() + "=? )";

    /* Table that contains all the books that the user owns or pre-load books */
    public static final String SELECTION_MY_BOOKS = Books.OWNER.getColumnName() + "=?";

    /**
     * The owner comes first, then the book id: the arguments {"u1", "42"} select book 42 of owner
     * u1.
     */
    public static final String SELECTION_MY_BOOK = Books.OWNER.getColumnName() + "=? AND " + Books.BOOK_ID.getColumnName() + "=? ";

    /**
     * Projection of all ten my_books columns in declaration order, including the cover_img blob;
     * SELECT_MY_BOOK_COVER fetches the cover alone.
     */
    public static final String[] SELECT_MY_BOOKS = {
            Books.BOOK_ID.getColumnName(),
            Books.OWNER.getColumnName(),
            Books.PASSWD.getColumnName(),
            Books.TITLE.getColumnName(),
            Books.AUTHOR.getColumnName(),
            Books.COVER_IMG.getColumnName(),
            Books.DOWNLOAD_TIMESTAMP.getColumnName(),
            Books.EBOOK_PATH.getColumnName(),
            Books.INFO.getColumnName(),
            Books.FREE.getColumnName()
    };

    public static final String[] SELECT_MY_BOOK_COVER = {
            Books.COVER_IMG.getColumnName()
    };

    /**
     * One reading-state row per (book_id, owner). last_page_read is REAL, so it can hold a
     * fractional position, and the joins above match config_format against the _id of
     * bookconfigpdf or bookconfigepub.
     */
    public enum BookConfig implements TableInfo {
        BOOK_ID( "book_id", "INTEGER NOT NULL" ),
        OWNER( "owner", "VARCHAR NOT NULL" ),
        LAST_PAGE_READ( "last_page_read", "REAL NOT NULL" ),
        CONFIG_FORMAT( "config_format", "INTEGER NOT NULL" );

        private final String mColumnName;
        private final String mColumnType;

        private BookConfig( final String columnName, final String columnType ) {
            mColumnName = columnName;
            mColumnType = columnType;
        }

        public String getColumnName() {
            return mColumnName;
        }

        public String getColumnType() {
            return mColumnType;
        }

        public String getTableName() {return BOOK_CONFIG_TABLE;}

        public String getTableConstraint() {return " PRIMARY KEY( book_id, owner ) ";}
    }

    /* Table Book PDF configurations */
    public enum BookConfigPDF implements TableInfo {
        /**
         * INTEGER PRIMARY KEY AUTOINCREMENT makes _id an alias of the rowid that SQLite assigns on
         * insert and never reuses after a delete, so the URI insert returns ends in the new _id.
         */
        ID( "_id", "INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL" ),
        SCALE_IN_PORTRAIT( "scale_portrait", "INTEGER NOT NULL" ),
        TRANSLATION_POINT_X( "translation_x", "INTEGER NOT NULL" ),
        TRANSLATION_POINT_Y( "translation_y", "INTEGER NOT NULL" );

        private final String mColumnName;
        private final String mColumnType;

        private BookConfigPDF( final String columnName, final String columnType ) {
            mColumnName = columnName;
            mColumnType = columnType;
        }

        public String getColumnName() {
            return mColumnName;
        }

        public String getColumnType() {
            return mColumnType;
        }

        public String getTableName() {return BOOK_CONFIG_TABLE_PDF;}

        public String getTableConstraint() {return null;}
    }

    /* Table Book EPUB configurations */
    public enum BookConfigEPUB implements TableInfo {
        /**
         * Same AUTOINCREMENT _id scheme as the PDF table, numbered on its own, so the two tables
         * can hold the same _id value.
         */
        ID( "_id", "INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL" ),
        MARGIN_VERTICAL( "margin_vertical", "INTEGER NOT NULL" ),
        MARGIN_HORIZONTAL( "margin_horizontal", "INTEGER NOT NULL" );

        private final String mColumnName;
        private final String mColumnType;

        private BookConfigEPUB( final String columnName, final String columnType ) {
            mColumnName = columnName;
            mColumnType = columnType;
        }

        public String getColumnName() {
            return mColumnName;
        }

        public String getColumnType() {
            return mColumnType;
        }

        public String getTableName() {return BOOK_CONFIG_TABLE_EPUB;}

        public String getTableConstraint() {return null;}
    }

    /* Table of the user's books */
    public enum Books implements TableInfo {
        /**
         * cover_img, download_timestamp and ebook_path are the only nullable columns; every other
         * column has to be supplied on insert.
         */
        BOOK_ID( "book_id", "INTEGER NOT NULL" ), //Unique identifier of every book. Along with the OWNER column creates the table composite key.
        OWNER( "owner", "VARCHAR NOT NULL" ), //Name of the person who put the book into the MIB.
        PASSWD( "passwd", "VARCHAR NOT NULL" ), //TODO encrypted user passwd to be used to add book in future versions.
        TITLE( "title", "VARCHAR NOT NULL" ), //Title of the ebook.
        AUTHOR( "author", "VARCHAR NOT NULL" ), //Author of the ebook.
        COVER_IMG( "cover_img", "BLOB" ), //Cover image.
        DOWNLOAD_TIMESTAMP( "download_timestamp", "INTEGER" ), //Timestamp for ordering when the book was added to the MIB.
        EBOOK_PATH( "ebook_path", "VARCHAR" ), //Absolute path for the ebook file allocated in the MIB file system.
        INFO( "info", "INTEGER NOT NULL" ), //Info used to identify the book upload/download and rent-state (empty, locked or unlocked).
        /**
         * onCreate gives free no default, while the version-2 upgrade adds it with DEFAULT 0. A
         * freshly created database therefore needs free on every insert, whereas an upgraded one
         * fills in 0.
         */
        FREE( "free", "INTEGER NOT NULL" ); //Free books info.

        private final String mColumnName;
        private final String mColumnType;

        private Books( final String columnName, final String columnType ) {
            mColumnName = columnName;
            mColumnType = columnType;
        }

        public String getColumnName() {
            return mColumnName;
        }

        public String getColumnType() {
            return mColumnType;
        }

        public String getTableName() {return MY_BOOKS_TABLE;}

        public String getTableConstraint() {return " PRIMARY KEY( book_id, owner ) ";}
    }

    //endregion

    //region download table

    public static final String SQL_SELECT_ALL_DONWLOAD_INFO[] = {
            Download.BOOK_ID.getColumnName(),
            Download.OWNER.getColumnName(),
            Download.FORMAT.getColumnName(),
            Download.URL_FILE_PATH.getColumnName(),
            Download.DOWNLOAD_STATE.getColumnName(),
            Download.COUNTER.getColumnName()
    };

    /**
     * The owner first, then the book id, the same order as SELECTION_MY_BOOK.
     */
    public static final String SELECTION_DOWNLOADED_BOOK =
            Download.OWNER.getColumnName() + "=? AND " +
                    Download.BOOK_ID.getColumnName() + "=? ";

    /**
     * Keyed by (book_id, owner) like my_books, while the download/# item URI matches on book_id
     * alone, so it reaches that book's download rows for every owner.
     */
    public enum Download implements TableInfo {
        BOOK_ID( "book_id", "INTEGER NOT NULL" ),
        OWNER( "owner", "VARCHAR NOT NULL" ),
        FORMAT( "format", "INTEGER NOT NULL" ),
        URL_FILE_PATH( "url", "VARCHAR NOT NULL" ),
        DOWNLOAD_STATE( "download_status", "INTEGER NOT NULL" ),
        COUNTER( "counter", "INTEGER NOT NULL" );
        //TODO Add other needed fields, like file size.

        private final String mColumnName;
        private final String mColumnType;

        private Download( final String columnName, final String columnType ) {
            mColumnName = columnName;
            mColumnType = columnType;
        }

        public String getColumnName() {
            return mColumnName;
        }

        public String getColumnType() {
            return mColumnType;
        }

        public String getTableName() {return DOWNLOAD_TABLE;}

        public String getTableConstraint() {return " PRIMARY KEY( book_id, owner ) ";}
    }

    //endregion
}
