/*
 * Turns store JSON text into book objects. The list methods read the top-level books array and
 * pass each element's text to a single-book method. That method builds a LibraryBook or LocalBook,
 * fills the fields both types share through getBookFromJson and then adds its own fields. Every
 * method catches JSONException and logs it instead of throwing. Callers must therefore handle null
 * results, lists holding null entries and books with only some fields set.
 */
package br.com.draroren.oibookstore.parser.json;

import android.annotation.SuppressLint;
import android.text.TextUtils;
import android.util.Log;

import br.com.draroren.oibookstore.models.book.Book;
import br.com.draroren.oibookstore.models.book.LibraryBook;
import br.com.draroren.oibookstore.models.book.LocalBook;
import br.com.draroren.oibookstore.util.JSONKey;

import com.draroren.corelibrary.util.DateUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class to parse JSON and return {@link LibraryBook} or {@link LocalBook} types.
 */
public class BookParser {

  private static final String TAG = "BookParser";

  /**
   * Substrings looked for, case-insensitively, in the type field to build the acquisition flags in
   * getBookFromJson.
   */
  private static final String BUY = "buy";
  private static final String LOAN = "loan";

  /**
   * Returns null when the books key is missing, the array is empty or the text isn't a JSON
   * object. If reading an element throws partway, the catch returns the list with the books parsed
   * so far.
   */
  public static List<LibraryBook> getLibraryBookListFromJSON(final String JSONString) {
    List<LibraryBook> bookCollection = null;

    try {
      JSONObject bookCollectionJObj = new JSONObject(JSONString);

      // Parsing books array from JSON.
      if (bookCollectionJObj.has(JSONKey.BOOKS.getKey())) {
        JSONArray bookCollectionJSONArr = bookCollectionJObj.getJSONArray(JSONKey.BOOKS.getKey());

        if (bookCollectionJSONArr != null && bookCollectionJSONArr.length() > 0) {
          // Preparing for iterating through the book's array.
          bookCollection = new ArrayList<LibraryBook>(bookCollectionJSONArr.length());

          // Iterating.
          for (int i = 0; i < bookCollectionJSONArr.length(); i++) {
            // An object element comes back as its JSON text, which the single-book parser then
            // parses again.
            String currBookJSONStr = bookCollectionJSONArr.getString(i);
            // Null when that text can't be parsed as an object, and it is still added, so the list
            // may contain nulls.
            LibraryBook currBook = BookParser.getLibraryBookFromJSON(currBookJSONStr);
            bookCollection.add(currBook);
          }
        }
      }
    } catch (JSONException e) {
      Log.e(TAG, e.getMessage(), e);
    }

    return bookCollection;
  }

  /**
   * Returns a {@link LibraryBook} from JSON string.
   */
  public static LibraryBook getLibraryBookFromJSON(final String JSONString) {
    // Stays null only if the text can't be parsed. Once the book exists, a later failure returns
    // it with the fields read so far.
    LibraryBook library = null;

    try {
      JSONObject bookJObj = new JSONObject(JSONString);

      // Preparing the return object.
      library = new LibraryBook();

      // Parsing the book metadata.
      BookParser.getBookFromJson(library, bookJObj);

      // Parsing specific fields from the store.
      if (bookJObj.has(JSONKey.DESCRIPTION.getKey())) {
        String desc = bookJObj.getString(JSONKey.DESCRIPTION.getKey());
        if (TextUtils.isEmpty(desc)) {
          library.setDescription(""); // Clearing the content.
        } else {
          // Strips every backslash from the decoded text, so a description reading C:\books is
          // stored as C:books.
          library.setDescription(desc.replace("\\", ""));
        }
      }

      if (bookJObj.has(JSONKey.PRICE.getKey())) {
        // Narrowing to float rounds to the nearest float value, so a price such as 19.99 may not
        // be stored exactly.
        library.setPrice((float) bookJObj.getDouble(JSONKey.PRICE.getKey()));
      }

      if (bookJObj.has(JSONKey.TERRITOTY_PERMISSION.getKey())) {
        library.setTerritoryPermission(bookJObj.getString(JSONKey.TERRITOTY_PERMISSION.getKey()));
      }
    } catch (JSONException e) {
      Log.e(TAG, e.getMessage(), e);
    }

    return library;
  }

  /**
   * Null or empty input is rejected up front and returns null without parsing. The owner is stored
   * on the book as given.
   */
  public static LocalBook getMyBookFromJSON(final String owner, final String JSONString) {
    LocalBook myBook = null;
    try {
      if (TextUtils.isEmpty(JSONString)) {
        Log.e(TAG, "DBG - Invalid JSON");
        return null;
      }

      JSONObject myBookJSONObj = new JSONObject(JSONString);

      myBook = new LocalBook();
      myBook.setOwner(owner);

      // Parsing the book metadata.
      BookParser.getBookFromJson(myBook, myBookJSONObj);

      // Parsing the download url.
      if (myBookJSONObj.has(JSONKey.DOWNLOAD_URL.getKey())) {
        myBook.setEbookPath(myBookJSONObj.getString(JSONKey.DOWNLOAD_URL.getKey()));
      }

      // Parsing the download date.
      if (myBookJSONObj.has(JSONKey.DOWNLOAD_DATE.getKey())) {
        // DateUtil turns the date text into a Date, and getTime stores it as milliseconds since
        // the epoch.
        myBook.setDownloadTimeStamp(DateUtil.convertStringToDate(
            myBookJSONObj.getString(JSONKey.DOWNLOAD_DATE.getKey())).getTime());
      }
    } catch (JSONException e) {
      Log.e(TAG, e.getMessage(), e);
    }

    return myBook;
  }

  /**
   * Same flow as getLibraryBookListFromJSON, but each element goes to getMyBookFromJSON with the
   * same owner. A null entry is added whenever that returns null.
   */
  public static List<LocalBook> getMyBookListFromJSON(final String owner, final String JSONString) {
    List<LocalBook> bookCollection = null;

    try {
      JSONObject myBookCollectionJObj = new JSONObject(JSONString);

      // Parsing books array from JSON.
      if (myBookCollectionJObj.has(JSONKey.BOOKS.getKey())) {
        JSONArray myBookCollectionJSONArr =
            myBookCollectionJObj.getJSONArray(JSONKey.BOOKS.getKey());

        if (myBookCollectionJSONArr != null && myBookCollectionJSONArr.length() > 0) {
          bookCollection = new ArrayList<LocalBook>(myBookCollectionJSONArr.length());
          for (int i = 0; i < myBookCollectionJSONArr.length(); i++) {
            String myBookJSONStr = myBookCollectionJSONArr.getString(i);
            LocalBook myBook = BookParser.getMyBookFromJSON(owner, myBookJSONStr);
            bookCollection.add(myBook);
          }
        }
      }
    } catch (JSONException e) {
      Log.e(TAG, e.getMessage(), e);
    }

    return bookCollection;
  }

  /**
   * Fills the fields common to both book types, each only when its key is present. A value of the
   * wrong type throws, and the catch here skips the remaining fields while the caller carries on
   * with its own fields.
   */
  @SuppressLint("DefaultLocale")
  private static void getBookFromJson(Book book, JSONObject bookJObj) {
    try {
      // Identifier.
      if (bookJObj.has(JSONKey.ID.getKey())) {
        book.setId(bookJObj.getInt(JSONKey.ID.getKey()));
      }

      // Cover URL.
      if (bookJObj.has(JSONKey.COVER_IMAGE.getKey())) {
        book.setCoverImageURL(bookJObj.getString(JSONKey.COVER_IMAGE.getKey()));
      }

      // Parsing book title.
      if (bookJObj.has(JSONKey.TITLE.getKey())) {
        book.setTitle(bookJObj.getString(JSONKey.TITLE.getKey()));
      }

      // Parsing authors.
      if (bookJObj.has(JSONKey.AUTHORS.getKey())) {
        JSONArray authorCollection = bookJObj.getJSONArray(JSONKey.AUTHORS.getKey());

        // Preparing for iterating over the author's list.
        if (authorCollection != null && authorCollection.length() > 0) {
          StringBuilder stb = new StringBuilder();

          // Iterating over author's list.
          for (int i = 0; i < authorCollection.length(); i++) {
            // Each author element is parsed as an object, and elements without the author key add
            // nothing.
            JSONObject authorJSONObj = new JSONObject(authorCollection.getString(i));
            if (authorJSONObj.has(JSONKey.AUTHOR.getKey())) {
              stb.append(authorJSONObj.getString(JSONKey.AUTHOR.getKey()) + ",");
            }
          }
          // Setting the author's list, without the trailing comma.
          if (stb.length() > 0) {
            // For example, [{author:A},{author:B}] builds A,B, and trimming the last character
            // gives A,B. When no element had the key, the author is left unset.
            book.setAuthor(stb.deleteCharAt(stb.length() - 1).toString());
          }
        }
      }

      // Parsing publisher.
      if (bookJObj.has(JSONKey.PUBLISHER.getKey())) {
        book.setPublisher(bookJObj.getString(JSONKey.PUBLISHER.getKey()));
      }

      // Parsing ISBN.
      if (bookJObj.has(JSONKey.ISBN.getKey())) {
        book.setISBN(bookJObj.getString(JSONKey.ISBN.getKey()));
      }

      // Publication date.
      if (bookJObj.has(JSONKey.PUBLISH_DATE.getKey())) {
        book.setPublicationDate(bookJObj.getString(JSONKey.PUBLISH_DATE.getKey()));
      }

      // Parsing price
      if (bookJObj.has(JSONKey.PRICE.getKey())) {
        book.setPrice((float) bookJObj.getDouble(JSONKey.PRICE.getKey()));
      }

      // Language.
      if (bookJObj.has(JSONKey.LANGUAGE.getKey())) {
        book.setLanguage(bookJObj.getString(JSONKey.LANGUAGE.getKey()));
      }

      // Acquisition Type (bit flags: 2 = buy, 1 = loan).
      if (bookJObj.has(JSONKey.TYPE.getKey())) {
        String types = bookJObj.getString(JSONKey.TYPE.getKey());
        // An empty type string leaves the acquisition type untouched rather than setting it to 0.
        if (!TextUtils.isEmpty(types)) {
          int acquisitionType = 0;

          // Worked values: "Buy, Loan" lowercases to contain both words, giving 2 and then 2|1 =
          // 3. "loan" alone gives 1, and text with neither word gives 0, which is still stored.
          // Locale.US keeps the lowercasing independent of the device locale.
          if (types.toLowerCase(Locale.US).contains(BUY)) {
            acquisitionType = 2;
          }

          if (types.toLowerCase(Locale.US).contains(LOAN)) {
            acquisitionType |= 1;
          }

          book.setAcquisitionType(acquisitionType);
        }
      }

      // Edition number.
      if (bookJObj.has(JSONKey.EDITION_NUMBER.getKey())) {
        book.setEditionNumber(bookJObj.getInt(JSONKey.EDITION_NUMBER.getKey()));
      }

      // Edition year.
      if (bookJObj.has(JSONKey.EDITION_YEAR.getKey())) {
        book.setEditionYear(bookJObj.getInt(JSONKey.EDITION_YEAR.getKey()));
      }

      // Number of reference pages.
      if (bookJObj.has(JSONKey.REFERENCE_PAGES.getKey())) {
        book.setNumPages(bookJObj.getInt(JSONKey.REFERENCE_PAGES.getKey()));
      }

      // Parsing collection information.
      if (bookJObj.has(JSONKey.COLLECTION.getKey())) {
        book.setCollection(bookJObj.getString(JSONKey.COLLECTION.getKey()));
      }

      // Free flag.
      if (bookJObj.has(JSONKey.FREE.getKey())) {
        // Stored as an int: 1 for true and 0 for false.
        book.setFree(bookJObj.getBoolean(JSONKey.FREE.getKey()) ? 1 : 0);
      }

      // Set on every book, but skipped if any earlier read in this try block threw.
      book.setFormat(512);
    } catch (JSONException e) {
      Log.e(TAG, e.getMessage(), e);
    }
  }
}
