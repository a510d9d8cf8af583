/*
 * Parses a books array into LocalBook objects that carry only id and title, with no owner and none
 * of the other metadata BookParser fills. The list method returns null for a missing key, an empty
 * array or unparsable text. It keeps the books read so far if reading an element fails.
 */
package br.com.draroren.oibookstore.parser.json;

import android.util.Log;

import br.com.draroren.oibookstore.models.book.LocalBook;
import br.com.draroren.oibookstore.util.JSONKey;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class for parsing json responses into {@link LocalBook}.
 */
public class MyBookParser {

  private static final String TAG = "MyBookParser";

  public static List<LocalBook> getLibraryBookListFromJSON(final String JSONString) {
    List<LocalBook> libraryCollection = null;

    try {
      JSONObject libraryCollectionJObj = new JSONObject(JSONString);

      // Parsing books array from JSON.
      if (libraryCollectionJObj.has(JSONKey.BOOKS.getKey())) {
        JSONArray libraryCollectionJSONArr =
            libraryCollectionJObj.getJSONArray(JSONKey.BOOKS.getKey());

        if (libraryCollectionJSONArr != null && libraryCollectionJSONArr.length() > 0) {
          libraryCollection = new ArrayList<LocalBook>(libraryCollectionJSONArr.length());

          for (int i = 0; i < libraryCollectionJSONArr.length(); i++) {
            String libraryBookJSONStr = libraryCollectionJSONArr.getString(i);
            // Null when the element text can't be parsed, and it is still added.
            LocalBook myBook = MyBookParser.getMyBookFromJSON(libraryBookJSONStr);
            libraryCollection.add(myBook);
          }
        }
      }
    } catch (JSONException e) {
      Log.e(TAG, e.getMessage(), e);
    }

    return libraryCollection;
  }

  /**
   * Null only for unparsable text. A non-integer id throws before the title is read, returning a
   * book with neither field set.
   */
  public static LocalBook getMyBookFromJSON(final String JSONString) {
    LocalBook libraryBook = null;

    try {
      JSONObject libraryBookJObj = new JSONObject(JSONString);
      libraryBook = new LocalBook();

      // Parsing the book metadata.
      if (libraryBookJObj.has(JSONKey.ID.getKey())) {
        libraryBook.setId(libraryBookJObj.getInt(JSONKey.ID.getKey()));
      }

      if (libraryBookJObj.has(JSONKey.TITLE.getKey())) {
        libraryBook.setTitle(libraryBookJObj.getString(JSONKey.TITLE.getKey()));
      }
    } catch (JSONException e) {
      Log.e(TAG, e.getMessage(), e);
    }

    return libraryBook;
  }
}
