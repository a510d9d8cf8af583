package br.com.draroren.oibookstore.util;

import android.text.TextUtils;
import android.util.Log;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;

public final class FlurryUtils {
    /**
     * DEBUG
     **/
    private static final String TAG = "FlurryUtils";

    /**
     * Events Names
     **/
    public static final String SIGN_INVALID = "sign_invalid";
    public static final String SIGN_OPEN = "sign_open";
    public static final String SIGN_ALREADY = "sign_already";
    public static final String SIGN_VALIDATION = "sign_validation";
    public static final String SIGN_OK = "sign_ok";
    public static final String BOOK_DETAIL = "book_detail";
    public static final String BOOK_DOWNLOAD = "book_download";
    public static final String SEARCH = "search";
    public static final String BOOK_RETURN = "book_return";
    public static final String BOOK_OPEN = "book_open";
    public static final String BOOK_READ_TIME = "book_read_time";
    public static final String SERVICE = "service";
    public static final String BOUGHT_BOOK = "bougthBook";
    public static final String SHOW_BOOK_DETAILS = "showDetailOfBook";
    public static final String BOOK_TOC_SELECTION = "clickOnTOC";
    public static final String BOOK_BOOKMARK_SELECTION = "clickOnBookmarks";
    public static final String BOOK_SEARCH_SELECTION = "clickOnSearch";
    public static final String FILTER_BOOK = "filterBook";
    public static final String BOOK_DOWNLOAD_STATUS = "downloadOfBook";
    public static final String TIMEOUT = "timeout";
    public static final String BILLING_STATUS = "tryToBilled";
    public static final String RUNOUT_OF_CREDIT = "semCredito";
    public static final String LOAN_LIMIT_REACHED = "limitReached";
    public static final String BOOK_INFO_SHARING = "share";

    /**
     * Event Attributes
     * <p>
     * Note that some of these attributes are reused (e.g., service)
     **/
    public static final String CATEGORY_NAME = "category_name";
    public static final String CATEGORY_ID = "category_id";
    public static final String QUERY = "query";
    public static final String TITLE = "title";
    public static final String AUTHOR = "author";
    public static final String CATEGORY = "category";
    public static final String BOOK_NAME = "book_name";
    public static final String BOOK_ID = "book_id";
    public static final String TYPE = "type";
    public static final String ATT_BOOK_NAME = "name";
    public static final String ATT_BOOK_ID = "bookID";
    public static final String ATT_TAB = "tab";
    public static final String ATT_SERVICE = "service";
    public static final String ATT_FILTER = "filter";
    public static final String ATT_SOCIAL_NETWORK = "social";
    public static final String ATT_SEARCH_TEXT = "text";
    public static final String ATT_EXEC_STATUS = "worked";
    public static final String ATT_STT_BOOLEAN_YES = "YES";
    public static final String ATT_STT_BOOLEAN_NO = "NO";
    public static final String ATT_STT_FILTER_TIMESTAMP = "Date";
    public static final String ATT_STT_TAB_RECOMMENDED = "Destaques";
    public static final String ATT_STT_TAB_MY_BOOKS = "MyBooks";
    public static final String ATT_STT_SHARE_FACEBOOK = "facebook";
    public static final String ATT_STT_SHARE_TWITTER = "twitter";

    /**
     * Sends the received info to Flurry...
     *
     * @param flurryInfoType is the type of data the should be received
     * @param params         contains key-value pairs with the actual info to be sent
     * @param trace          indicates if the Flurry agent should trace this event
     */
    public static void sendInfo(final String flurryInfoType, final String[] params, final boolean trace) {

        /** In no information is provided, nothing is sent **/
        if (TextUtils.isEmpty(flurryInfoType) || params == null || params.length <= 0) {
            // An empty type, a null array or an empty array only writes an error log and returns;
            // no event is sent and the caller gets no exception.
            Log.e(TAG, "DBG - Wrong Flurry log invocation.");
            return;
        }

        /** Adds the additional info, then sends it **/
        final HashMap<String, String> flurryInfo = new HashMap<String, String>(params.length / 2);
        // params holds alternating keys and values, for example {BOOK_ID, "42", TITLE, "Dom"}
        // gives two entries. An odd length leaves the last key without a value, and params[i + 1]
        // then throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < params.length; i += 2) {
            // A key given twice keeps only its later value.
            flurryInfo.put(params[i + 0], params[i + 1]);
        }
        // The trace flag is passed to the agent unchanged.
        FlurryAgent.logEvent(flurryInfoType, flurryInfo, trace);
    }

    /**
     * Same as above, but the event is not traced...
     **/
    public static void sendInfo(final String flurryInfoType, final String[] params) {

        /** In no information is provided, nothing is sent **/
        if (TextUtils.isEmpty(flurryInfoType) || params == null || params.length <= 0) {
            // Same checks and key/value pairing as the traced version; an odd-length array throws
            // here too.
            Log.e(TAG, "DBG - Wrong Flurry log invocation.");
            return;
        }

        /** Adds the additional info, then sends it **/
        final HashMap<String, String> flurryInfo = new HashMap<String, String>(params.length / 2);
        for (int i = 0; i < params.length; i += 2) {
            flurryInfo.put(params[i + 0], params[i + 1]);
        }
        // The only difference from the traced version is that no flag is passed.
        FlurryAgent.logEvent(flurryInfoType, flurryInfo);
    }

    /**
     * Sends the received info to Flurry...
     * To be used when no additional parameters are provided!
     *
     * @param flurryInfoType is the type of data the should be received
     */
    public static void sendInfo(final String flurryInfoType) {

        /** In no information is provided, nothing is sent **/
        if (TextUtils.isEmpty(flurryInfoType)) {
            // This is the overload for events without attributes, since the others reject an empty
            // params array.
            Log.e(TAG, "DBG - Wrong Flurry log invocation.");
            return;
        }

        /** Logs the event! **/
        FlurryAgent.logEvent(flurryInfoType);
    }

}
