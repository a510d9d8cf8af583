/*
 * Turns a JSON response into recommended categories, each with a title and a book list. The list
 * method walks the items array and feeds each element's text to the single-category method. That
 * method hands the same text to BookParser for the books. Parse errors are logged and swallowed,
 * so callers receive null or a partly built result instead of an exception.
 */
package br.com.draroren.oibookstore.parser.json;

import android.text.TextUtils;
import android.util.Log;

import br.com.draroren.oibookstore.models.book.RecommendedCategory;
import br.com.draroren.oibookstore.util.JSONKey;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecommendedCategoryParser
{
   private static final String TAG = "RecommendedCategoryParser";

   // Method that parses a JSON String and returns a list of recommended categories (with their list of books)
   public static List<RecommendedCategory> getRecommendedCategoryListFromJSON (String jsonString)
   {
      // Stays null when the items key is missing or its array is empty, so callers must check for
      // null rather than an empty list.
      List<RecommendedCategory> categoriesList = null;
      try {
         JSONObject response = new JSONObject(jsonString);

         if ( response.has(JSONKey.ITEMS.getKey()) ) {
            JSONArray books = response.getJSONArray(JSONKey.ITEMS.getKey());

            if ( (books != null) && (books.length() > 0) ) {
               categoriesList = new ArrayList<RecommendedCategory>( books.length() );

               for (int i = 0; i < books.length(); i++) {
                  // getString returns the element as text, which getCategoryFromJSON parses again.
                  String bookString = books.getString(i);
                  RecommendedCategory category = getCategoryFromJSON(bookString);
                  // A null from getCategoryFromJSON is added as is, so the list may hold null
                  // entries.
                  categoriesList.add(category);
               }
            }
         }
      }
      catch (JSONException e) {
         Log.e(TAG, e.getMessage(), e );
      }
      return(categoriesList);
   }

   // Method that parses a JSON String and returns a recommended category (with its list of books)
   public static RecommendedCategory getCategoryFromJSON (String jsonString)
   {
      RecommendedCategory recCategory = null;
      try {
         JSONObject response = new JSONObject(jsonString);
         recCategory = new RecommendedCategory();

         if ( response.has(JSONKey.TITLE.getKey())) {
            String descTitle = response.getString(JSONKey.TITLE.getKey());
            if ( TextUtils.isEmpty(descTitle) ) {
               recCategory.setTitle("");
            } else {
               // Every backslash is dropped; for example, a decoded title a\b becomes ab.
               descTitle = descTitle.replace("\\", "");
               recCategory.setTitle(descTitle);
            }
         }

         if( response.has(JSONKey.BOOKS.getKey())) {
            // The whole category text is passed, not just the books value.
            recCategory.setBooks( BookParser.getLibraryBookListFromJSON(jsonString) );
         }
      }
      catch (JSONException e) {
         Log.e(TAG, e.getMessage(), e );
      }
      return (recCategory);
   }
}
