/*
 * Extracts a login token from a JSON response. It returns null when an error key is present, when
 * the token key is missing, or when the text fails to parse, and it logs parse failures.
 */
package br.com.draroren.oibookstore.parser.json;

import android.util.Log;

import br.com.draroren.oibookstore.util.JSONKey;

import org.json.JSONException;
import org.json.JSONObject;

public class UserParser
{
   private static final String TAG = "LoginParser";

   public static String getTokenFromJSON (String jsonString)
   {
      try {
         JSONObject response = new JSONObject(jsonString);
         String result = null;

         if ( response.has(JSONKey.ERROR.getKey()) ) {
            result = null;
         } else if ( response.has(JSONKey.TOKEN.getKey()) ) {
            result = response.getString(JSONKey.TOKEN.getKey());
         }
         return(result);
      }
      catch (JSONException e) {
         Log.e(TAG, e.getMessage(), e );
      }
      return(null);
   }
}
