/*
 * Reads signup responses. getCodeFromJSON returns the error value when present and otherwise the
 * code value. getTokenFromJSON returns the token only when no error key exists. Both return null
 * when neither key is found or the text fails to parse, and they log the parse failure.
 */
package br.com.draroren.oibookstore.parser.json;

import android.util.Log;

import br.com.draroren.oibookstore.util.JSONKey;

import org.json.JSONException;
import org.json.JSONObject;

public class SignupParser
{
   private static final String TAG = "SignupParser";

   public static String getCodeFromJSON (String jsonString)
   {
      try {
         JSONObject response = new JSONObject(jsonString);
         String result = null;
         
         if ( response.has(JSONKey.ERROR.getKey()) ) {
            result = response.getString(JSONKey.ERROR.getKey());
         } else if ( response.has(JSONKey.CODE.getKey()) ) {
            result = response.getString(JSONKey.CODE.getKey());
         }
         return(result);
      }
      catch (JSONException e) {
         Log.e(TAG, e.getMessage(), e );
      }
      return(null);
   }

   public static String getTokenFromJSON (String jsonString)
   {
      try {
         JSONObject response = new JSONObject(jsonString);
         String result = null;

         if ( response.has(JSONKey.ERROR.getKey()) ) {
            // An error key wins even if a token is also present.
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
