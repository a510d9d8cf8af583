package br.com.draroren.oibookstore.parser.json;

import android.text.TextUtils;
import android.util.Log;

import br.com.draroren.oibookstore.models.Category;
import br.com.draroren.oibookstore.util.JSONKey;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class for parsing json responses into {@link Category}.
 */
public final class CategoryParser {

  private static final String TAG = "CategoryParser";

  /**
   * Returns a list of {@link Category} from the Store webservice.
   * 
   * @param JSONString {@link String} to be parsed from the webservice.
   * @return {@link List<Category>} list parsed.
   */
  public static List<Category> getCategoriesListFromJSON(final String JSONString) {
    // Returns null if the categories key is missing, the array is empty or the JSON is invalid.
    // Otherwise it returns a list that may be empty, because invalid entries are dropped rather
    // than added as null.
    List<Category> categoryCollection = null;
    try {
      JSONObject jObj = new JSONObject(JSONString);

      if (jObj.has(JSONKey.CATEGORIES.getKey())) {
        JSONArray categoryJsonArr = jObj.getJSONArray(JSONKey.CATEGORIES.getKey());

        if (categoryJsonArr != null && categoryJsonArr.length() > 0) {
          categoryCollection = new ArrayList<Category>(categoryJsonArr.length());

          for (int i = 0; i < categoryJsonArr.length(); i++) {
            // The element's JSON text is parsed again by getCategoryFromJSON.
            String currCategoryJSONStr = categoryJsonArr.getString(i);

            if (!TextUtils.isEmpty(currCategoryJSONStr)) {
              Category currCategory = CategoryParser.getCategoryFromJSON(currCategoryJSONStr);
              if (currCategory != null) {
                categoryCollection.add(currCategory);
              }
            }
          }
        }
      }
    } catch (JSONException e) {
      Log.e(TAG, e.getMessage(), e);
    }

    return categoryCollection;
  }

  /**
   * Returns a {@link Category} from a {@link String}.
   */
  private static Category getCategoryFromJSON(final String JSONString) {
    // Both id and description must be non-empty, otherwise this returns null and the list methods
    // skip it. A numeric id is read as its text.
    Category category = null;
    String id = null;
    String description = null;

    try {
      JSONObject objTemp = new JSONObject(JSONString);

      if (objTemp.has(JSONKey.ID.getKey())) {
        id = objTemp.getString(JSONKey.ID.getKey());
      }

      if (objTemp.has(JSONKey.DESCRIPTION.getKey())) {
        description = objTemp.getString(JSONKey.DESCRIPTION.getKey());
      }

      if (!TextUtils.isEmpty(id) && !TextUtils.isEmpty(description)) {
        category = new Category(id, description);
      }
    } catch (JSONException e) {
      Log.e(TAG, e.getMessage(), e);
    }

    return category;
  }

  /**
   * Returns a list of {@link Category} from the Xeriph platform, whose response is a plain
   * JSON array.
   * 
   * @param JSONString {@link String} to be parsed from the webservice.
   * @return {@link List<Category>} list parsed.
   */
  public static List<Category> getXeriphCategoriesListFromJSON(final String JSONString) {
    // Here the top level is the array itself, so an object root fails to parse and yields null.
    List<Category> categoryCollection = null;

    try {
      JSONArray categoryJsonArr = new JSONArray(JSONString);

      if (categoryJsonArr != null && categoryJsonArr.length() > 0) {
        categoryCollection = new ArrayList<Category>(categoryJsonArr.length());

        for (int i = 0; i < categoryJsonArr.length(); i++) {
          String currCategoryJSONStr = categoryJsonArr.getString(i);

          if (!TextUtils.isEmpty(currCategoryJSONStr)) {
            Category currCategory = CategoryParser.getXeriphCategoryFromJSON(currCategoryJSONStr);
            if (currCategory != null) {
              categoryCollection.add(currCategory);
            }
          }
        }
      }
    } catch (JSONException e) {
      Log.e(TAG, e.getMessage(), e);
    }

    return categoryCollection;
  }

  /**
   * Returns a {@link Category} from a {@link String}.
   */
  private static Category getXeriphCategoryFromJSON(final String JSONString) {
    // Same rules as getCategoryFromJSON: both fields must be non-empty.
    Category category = null;
    String id = null;
    String description = null;

    try {
      JSONObject objTemp = new JSONObject(JSONString);

      if (objTemp.has(JSONKey.ID.getKey())) {
        id = objTemp.getString(JSONKey.ID.getKey());
      }

      if (objTemp.has(JSONKey.DESCRIPTION.getKey())) {
        description = objTemp.getString(JSONKey.DESCRIPTION.getKey());
      }

      if (!TextUtils.isEmpty(id) && !TextUtils.isEmpty(description)) {
        category = new Category(id, description);
      }
    } catch (JSONException e) {
      Log.e(TAG, e.getMessage(), e);
    }

    return category;
  }
}
