/*
 * Parses a user's owned books and magazines, handing each array element and the owner to
 * BookParser.getMyBookFromJSON or MagazineParser.getMyMagazineFromJSON. Both methods start from an
 * empty list. A missing key, an empty array or unparsable text therefore yields an empty list
 * rather than null, and a failure partway returns the items read so far.
 */
package br.com.draroren.oibookstore.parser.json;

import android.util.Log;

import br.com.draroren.oibookstore.models.book.LocalBook;
import br.com.draroren.oibookstore.models.magazine.LocalMagazine;
import br.com.draroren.oibookstore.util.JSONKey;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parser for merging {@link BookParser} and {@link MagazineParser}.
 */
public class ItemParser {

  private static final String TAG = "ItemParser";

  /**
   * Elements the book parser can't read come back null and are still added, so entries may be
   * null.
   */
  public static List<LocalBook> getMyBookListFromJSON(final String owner, final String JSONString) {
    List<LocalBook> bookCollection = new ArrayList<LocalBook>();

    try {
      JSONObject bookCollectionJObj = new JSONObject(JSONString);

      // Parsing books array from JSON.
      if (bookCollectionJObj.has(JSONKey.BOOKS.getKey())) {
        JSONArray bookCollectionJSONArr = bookCollectionJObj.getJSONArray(JSONKey.BOOKS.getKey());

        if (bookCollectionJSONArr != null && bookCollectionJSONArr.length() > 0) {
          // Preparing for iterating through the book's array.
          bookCollection = new ArrayList<LocalBook>(bookCollectionJSONArr.length());

          // Iterating.
          for (int i = 0; i < bookCollectionJSONArr.length(); i++) {
            String currBookJSONStr = bookCollectionJSONArr.getString(i);
            LocalBook currBook = BookParser.getMyBookFromJSON(owner, currBookJSONStr);
            bookCollection.add(currBook);
          }
        }
      }
    } catch (JSONException e) {
      Log.e(TAG, e.getMessage(), e);
    }

    return bookCollection;
  }

  public static List<LocalMagazine> getMyMagazineListFromJSON(final String owner,
      final String JSONString) {
    List<LocalMagazine> magazineCollection = new ArrayList<LocalMagazine>();

    try {
      JSONObject myMagazineCollectionJObj = new JSONObject(JSONString);

      // Parsing magazine array from JSON.
      if (myMagazineCollectionJObj.has(JSONKey.EDITIONS.getKey())) {
        // Magazines are read from the editions key, not the books key.
        JSONArray myMagazineCollectionJSONArr =
            myMagazineCollectionJObj.getJSONArray(JSONKey.EDITIONS.getKey());

        if (myMagazineCollectionJSONArr != null && myMagazineCollectionJSONArr.length() > 0) {
          magazineCollection = new ArrayList<LocalMagazine>(myMagazineCollectionJSONArr.length());

          for (int i = 0; i < myMagazineCollectionJSONArr.length(); i++) {
            String myMagazineJSONStr = myMagazineCollectionJSONArr.getString(i);
            // The JSON text comes first and the owner second, the reverse of BookParser's argument
            // order.
            LocalMagazine myMagazine =
                MagazineParser.getMyMagazineFromJSON(myMagazineJSONStr, owner);
            magazineCollection.add(myMagazine);
          }
        }
      }
    } catch (JSONException e) {
      Log.e(TAG, e.getMessage(), e);
    }

    return magazineCollection;
  }
}
