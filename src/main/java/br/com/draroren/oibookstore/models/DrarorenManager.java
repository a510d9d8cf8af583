/*
 * Wraps each HTTP call to the book and magazine platform in one process-wide manager and keeps
 * local account data in step with the replies. Request methods build name–value pairs (a command,
 * an action, then operation fields), encode them into the query of an http URI, send it through
 * Utils and turn the JSON reply into a Result. The shared Account singleton holds the token and
 * the per-type counters; methods that change it lock on it and then write the matching provider
 * rows. init must run first: it stores the Context used by provider, resource and device calls and
 * subscribes to network changes.
 */
package br.com.draroren.oibookstore.models;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import br.com.draroren.oibookstore.R;
import br.com.draroren.oibookstore.models.book.Book;
import br.com.draroren.oibookstore.models.book.LocalBook;
import br.com.draroren.oibookstore.models.magazine.LocalMagazine;
import br.com.draroren.oibookstore.models.magazine.Magazine;
import br.com.draroren.oibookstore.parser.json.BookParser;
import br.com.draroren.oibookstore.parser.json.CategoryParser;
import br.com.draroren.oibookstore.parser.json.ItemParser;
import br.com.draroren.oibookstore.parser.json.MagazineParser;
import br.com.draroren.oibookstore.parser.json.RecommendedCategoryParser;
import br.com.draroren.oibookstore.parser.json.SignupParser;
import br.com.draroren.oibookstore.parser.json.UserParser;
import br.com.draroren.oibookstore.providers.BooksProvider;
import br.com.draroren.oibookstore.util.JSONKey;
import br.com.draroren.oibookstore.util.Utils;

import com.draroren.corelibrary.manager.NetworkManager;
import com.draroren.corelibrary.util.DateUtil;
import com.draroren.corelibrary.util.DeviceUtil;
import com.draroren.corelibrary.util.NetworkUtil;
import com.draroren.corelibrary.util.VLog;
import com.draroren.corelibrary.util.WebServiceUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URIUtils;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends Observable so other parts of the app can watch for logout, and implements Observer to
 * receive network availability from NetworkManager. Most request methods follow one Result
 * pattern: the code starts at 1 for "nothing usable", becomes 0 only on a usable reply, and a
 * caught URISyntaxException, IOException or JSONException replaces it with 5, 4 or 6. Some methods
 * reuse 1 or 7 as a server-error code that carries the server's message as data.
 */
public final class DrarorenManager extends Observable implements Observer {

    /**
     * Tag shared by the Log and VLog calls in this class.
     */
    private static String TAG = "DrarorenManager";

    /**
     * The first %s is a method label and the second is the raw reply body, or the literal
     * "<hidden>" for replies that hold a token or a download password.
     */
    private static String LOG_JSON_RESPONSE_FORMAT = "Method:[ %s ] Response JSON:[ %s ]";

    /**
     * Built eagerly when the class loads, so getInstance never returns null; the constructor does
     * no work, and all real setup happens in init.
     */
    private static final DrarorenManager INSTANCE = new DrarorenManager();

    /**
     * Flag to indicates that the login is done by phone number.
     */
    public static final int CHECK_TYPE_PHONE = 0;

    /**
     * Flag to indicates that the login is done by e-mail.
     */
    public static final int CHECK_TYPE_EMAIL = 1;

    /**
     * Flag to indicates that the result of registration was a success.
     */
    public static final int REGISTRATION_SUCCESS = 0;

    /**
     * Flag to indicates that the operator has no credit or the user is inactive.
     */
    public static final int TRANS_STATUS_NO_CREDIT_OR_USER_INACTIVE = 1;

    /**
     * Flag to indicates that the result of rent a book was a success.
     */
    public static final int TRANS_STATUS_SUCCESS = 0;

    /**
     * Flag to indicates that an error occurred when trying to rent a book.
     */
    public static final int TRANS_STATUS_ERROR = 2;

    /**
     * Flag to indicates that the result of the SMS registration was a success.
     */
    public static final int REGISTRATION_SMS_SUCCESS = 0;

    /**
     * Flag to indicates that the result of registration using mobile number was not GSM
     * network.
     */
    public static final int REGISTRATION_ERROR_NOT_GSM = 1;

    /**
     * Flag to indicates that there is no SIM card.
     */
    public static final int REGISTRATION_ERROR_NO_SIM_CARD = 2;

    /**
     * Flag to indicates that there is no service.
     */
    public static final int REGISTRATION_ERROR_NO_SERVICE = 3;

    /**
     * Flag to indicates that there is no data connection.
     */
    public static final int REGISTRATION_ERROR_NO_DATA = 4;

    /**
     * Flag to indicates that the SIM card information is not available.
     */
    public static final int REGISTRATION_ERROR_NO_SIM_INFO = 5;

    /**
     * Flag to indicates that the platform did not respond before the timeout.
     */
    public static final int REGISTRATION_ERROR_VERI_SERVER_TIMEOUT = 6;

    /**
     * Flag to indicates that the SIM carrier is not valid.
     */
    public static final int REGISTRATION_ERROR_INVALID_SIM_CARRIER = 7;

    /**
     * Flag to indicates that the error is unknown.
     */
    public static final int REGISTRATION_ERROR_UNKNOWN = 8;

    /**
     * Flag to indicates that the SMS was sent but not arrived before the timeout.
     */
    public static final int REGISTRATION_ERROR_SMS_TIMEOUT = 9;

    /**
     * Flag to indicates that the SMS was not sent.
     */
    public static final int REGISTRATION_SMS_ERROR = 1;

    /**
     * Flag to indicates that the SMS was not sent
     */
    public static final int REGISTRATION_SMS_NO_SERVICE = 3;

    /**
     * Flag to indicates that an unknown error occurred.
     */
    public static final int REGISTRATION_SMS_UNKNOWN = 2;

    /**
     * Defines that is a new version.
     */
    public static final String NEW_VERSION = "new_version";

    /**
     * Defines that is a required version.
     */
    public static final String REQUIRED = "required";

    /**
     * Used to identified the device type, in this case Android.
     */
    public static final int DEVICE_ANDROID = 1;

    /**
     * Used to identified that the item to rent is a book.
     */
    public static final String BOOK = "book";

    /**
     * Used to identified the channel of the book.
     */
    public static final int BOOK_CHANNEL = 205;

    /**
     * Used to identified that the item to rent is a magazine.
     */
    public static final String MAGAZINE = "magazine";

    /**
     * Used to identified the channel of the magazine.
     */
    public static final int MAGAZINE_CHANNEL = 207;

    /**
     * Defines the default server to active all the operations for this manager.
     */
    private static final String DRAROREN_SERVER = System.getProperty("oibookstore.server.host", "api.ereader.example");

    /**
     * Defines the default path to access the platform.
     */
    private static final String DRAROREN_PATH = "oibookstore/";

    /**
     * Defines the default port to access the platform.
     */
    private static final int DRAROREN_PORT = Integer.getInteger("oibookstore.server.port", 80);

    /**
     * Defines the default parameter name to request only type.
     */
    private static final String PARAMETER_COMMAND = "command";

    /**
     * Defines the default parameter name to request only action.
     */
    private static final String PARAMETER_ACTION = "action";

    /**
     * Defines the default parameter name to get an ID.
     */
    private static final String ID = "id";

    /**
     * Defines the default parameter name to get the current channel.
     */
    private static final String CHANNEL = "channel";

    /**
     * Defines the default parameter name to get the current type.
     */
    private static final String TYPE = "type";

    /**
     * Defines the default parameter name to get the current value.
     */
    private static final String VALUE = "value";

    /**
     * Defines the default parameter name to get the current phone number (only digits).
     */
    private static final String PHONE = "phone";

    /**
     * Defines the default parameter name to get the current e-mail address.
     */
    private static final String EMAIL = "email";

    /**
     * Defines the default parameter name to get the current password.
     */
    private static final String PASSWORD = "password";

    /**
     * Defines the default parameter name used to specify the type of intended device for the content retrieved.
     */
    private static final String DEVICE = "device";

    /**
     * Defines the default parameter name to get the user authentication.
     */
    private static final String TOKEN = "token";

    /*
     * Defines the default parameter name used to send the device Id.
     */
    private static final String DEVICE_ID = "device_id";

    /*
     * Defines the default parameter name used to send the public key.
     */
    private static final String KEY = "key";

    /**
     * Defines the size of the image.
     */
    private static final String IMAGE_SIZE = "image_size";

    /**
     * Indicates whether this is a web call or not.
     */
    private static final String WEB_CHECK = "is_web";

    /**
     * Defines the default parameter name used to send the magazine Id.
     */
    private static final String MAGAZINE_ID = "magazine_id";

    /**
     * Parameter name for the API version; the paired value "2" lives in API_VERSION_VALUE, and
     * check_version requests are the only ones built here without it.
     */
    private static final String API_VERSION = "api_version";

    /**
     * Defines the default scheme to use.
     */
    private static final String SCHEME_HTTP = "http";

    /**
     * Defines the error code to users not registered.
     */
    private static final String ACCOUNT_ERROR_USER_NOT_REGISTERED = "004";

    /**
     * Defines the default search types allowed by the platform.
     */
    public static final int SEARCH_TYPE_AUTHOR   = 0, SEARCH_TYPE_TITLE = 1, SEARCH_TYPE_CATEGORY = 2;

    /**
     * Defines the default search type description in English to be used on request to platform.
     */
    private static final String [] SEARCH_TYPE_DESCRIPTION = {"author", "title", "category"};

    public static final int PAYMENT_TYPE_PHONE = 0, PAYMENT_TYPE_CREDIT_CARD = 1;

    /**
     * Immutable pairs shared by every request list: a command pair picks the service group and an
     * action pair picks the operation. Each call adds the same instances to its own list and
     * clears that list afterwards, which leaves the shared pairs unchanged.
     */
    private static final BasicNameValuePair COMMAND_EBOOK_USER               = new BasicNameValuePair(PARAMETER_COMMAND, "EBOOK_USER");
    private static final BasicNameValuePair COMMAND_EBOOK_STORE              = new BasicNameValuePair(PARAMETER_COMMAND, "EBOOK_STORE");
    private static final BasicNameValuePair COMMAND_EBOOK_PAYMENT            = new BasicNameValuePair(PARAMETER_COMMAND, "EBOOK_PAYMENT");
    private static final BasicNameValuePair ACTION_BOOK_SEARCH               = new BasicNameValuePair(PARAMETER_ACTION, "search_book");
    private static final BasicNameValuePair ACTION_CATEGORIES_LIST           = new BasicNameValuePair(PARAMETER_ACTION, "categories_list");
    private static final BasicNameValuePair ACTION_BOOK_DETAILS              = new BasicNameValuePair(PARAMETER_ACTION, "book_details");
    private static final BasicNameValuePair ACTION_RETURN_BOOK               = new BasicNameValuePair(PARAMETER_ACTION, "return_book");
    private static final BasicNameValuePair ACTION_RENT_BOOK                 = new BasicNameValuePair(PARAMETER_ACTION, "loan_book");
    private static final BasicNameValuePair ACTION_OPEN_BOOK                 = new BasicNameValuePair(PARAMETER_ACTION, "open_book");
    private static final BasicNameValuePair ACTION_OPEN_MAGAZINE             = new BasicNameValuePair(PARAMETER_ACTION, "open_magazine");
    private static final BasicNameValuePair ACTION_CHECK_APP_VERSION         = new BasicNameValuePair(PARAMETER_ACTION, "check_version");
    private static final BasicNameValuePair ACTION_LOGIN                     = new BasicNameValuePair(PARAMETER_ACTION, "login");
    private static final BasicNameValuePair ACTION_START_APP_SIGNUP          = new BasicNameValuePair (PARAMETER_ACTION, "start_app_signup");
    private static final BasicNameValuePair ACTION_FINISH_APP_SIGNUP         = new BasicNameValuePair (PARAMETER_ACTION, "finish_app_signup");
    private static final BasicNameValuePair ACTION_CHECK_SUBSCRIPTION        = new BasicNameValuePair(PARAMETER_ACTION, "check_subscription");
    private static final BasicNameValuePair ACTION_REGISTER_PUB_KEY          = new BasicNameValuePair(PARAMETER_ACTION, "register_public_key");
    private static final BasicNameValuePair ACTION_RESET_PASSWORD            = new BasicNameValuePair(PARAMETER_ACTION, "reset_password");
    private static final BasicNameValuePair ACTION_CHECK_USER                = new BasicNameValuePair(PARAMETER_ACTION, "is_user_valid");
    private static final BasicNameValuePair ACTION_GET_MY_ITEMS              = new BasicNameValuePair(PARAMETER_ACTION, "my_items");
    private static final BasicNameValuePair ACTION_FILTER                    = new BasicNameValuePair (PARAMETER_ACTION, "filter");
    /**
     * Public filter value for the featured list; the grouped variant on the next line is used only
     * by getRecommendedBooks.
     */
    public static final BasicNameValuePair VALUE_FEATURED_LIST               = new BasicNameValuePair(VALUE, "featured_list");
    private static final BasicNameValuePair VALUE_GROUPED_FEATURED_LIST      = new BasicNameValuePair(VALUE, "grouped_featured_list");

    /**
     * Magazine store pairs; COMMAND_MAGAZINE_PAYMENT is used only by getAccountStatusFromServer,
     * and only for NEWSSTAND accounts.
     */
    private static final BasicNameValuePair COMMAND_MAGAZINE_STORE        = new BasicNameValuePair(PARAMETER_COMMAND, "MAGAZINE_STORE");
    private static final BasicNameValuePair COMMAND_MAGAZINE_PAYMENT      = new BasicNameValuePair(PARAMETER_COMMAND, "MAGAZINE_PAYMENT");
    private static final BasicNameValuePair ACTION_MAGAZINE_LIST          = new BasicNameValuePair(PARAMETER_ACTION,  "magazine_list");
    private static final BasicNameValuePair ACTION_MAGAZINE_EDITIONS_LIST = new BasicNameValuePair(PARAMETER_ACTION,  "editions_list");
    private static final BasicNameValuePair ACTION_RENT_MAGAZINE          = new BasicNameValuePair(PARAMETER_ACTION,  "loan_magazine");

    /**
     * Cover image sizes, chosen by getImageSize from the screen size; searchBooks always sends the
     * 120 variant.
     */
    private static final BasicNameValuePair IMAGE_SIZE_120                = new BasicNameValuePair(IMAGE_SIZE, "120");
    private static final BasicNameValuePair IMAGE_SIZE_240                = new BasicNameValuePair(IMAGE_SIZE, "240");

    /**
     * Added to nearly every request so the server answers in its version 2 format.
     */
    private static final BasicNameValuePair API_VERSION_VALUE              = new BasicNameValuePair(API_VERSION, "2");


    /**
     * Assigned in init; every provider, resource, device-ID and screen-size call depends on it, so
     * those methods throw a NullPointerException if init has not run.
     */
    private Context mContext;

    /**
     * Category cache filled once from the server; the list object itself is also the lock that
     * guards reads and the single fill.
     */
    private final List<Category> mCategoriesList = new ArrayList<Category>();

    /**
     * Volatile because update() writes it on the NetworkManager's notifying thread while
     * getCategoriesList reads it from worker threads.
     */
    private volatile boolean mIsNetworkAvailable;

    /**
     * Shared account state; methods that change counters or credentials synchronize on this object
     * so the in-memory change and the matching database write happen together.
     */
    private final Account mAccount = Account.getInstance();

    public static synchronized DrarorenManager getInstance() {
        // Returns the eagerly built instance; callers still have to call init before any method
        // that touches mContext.
        return INSTANCE;
    }

    private DrarorenManager() {
        // Observable's constructor sets up an empty observer list, which logout later notifies.
        super();
    }

    public void init(final Context context) {
        // The Context is kept for the manager's whole life and is reused by every provider,
        // resource and device call.
        mContext = context;
        // Starts the category prefetch on a background thread, so init returns without waiting for
        // the network.
        initCategories();
        // Only the starting network state is read here; after that, update() keeps the flag
        // current through the subscription added on the next line.
        mIsNetworkAvailable = NetworkUtil.isNetworkAvailable(context);
        NetworkManager.getInstance(mContext).addObserver(this);
    }

    public void finish() {
        // Removes the subscription made in init; after this the network flag no longer changes and
        // getCategoriesList keeps using its last value.
        NetworkManager.getInstance(mContext).deleteObserver(this);
    }

    /**
     * Gets the authentication used by the current user.
     * @return the token of authentication.
     */
    public String getToken () {
        return mAccount.getToken();
    }

    /**
     * Gets the user logged (phone number or e-mail).
     * @return the user that logged on device.
     */
    public String getUser() {
        return mAccount.getUser();
    }

    /**
     * Gets the number os rents on the current week.
     * @param accountType specifies what is of the account to get rents in week.
     * @return the number of rents.
     */
    public int getRentsInWeek(final Account.Type accountType) {
        // Reads the cached per-type counter in memory without a server call;
        // getAccountStatusFromServer and the increase and decrement methods are what change it.
        return mAccount.getInfo(accountType).getRentsInWeek();
    }

    /**
     * Gets the maximum number of rents allowed by week.
     * @param accountType specifies what is of the account to get rents limit.
     * @return the number of rents.
     */
    public int getMaxRentsPerWeek(final Account.Type accountType) {
        // Also an in-memory read; the limit is set from the server reply in
        // getAccountStatusFromServer.
        return mAccount.getInfo(accountType).getRentsLimit();
    }

    /**
     * The Result of getCategoriesList is thrown away here; the call matters only because it fills
     * mCategoriesList, so later calls answer from the cache.
     */
    public void initCategories() {
        final Thread initializer = new Thread(new Runnable() {
            public void run() {
                getCategoriesList();
            }
        });

        initializer.start();
    }

    public void increaseRentsInWeek(final Account.Type accountType) {
        final ContentResolver cr = mContext.getContentResolver();
        final ContentValues values = new ContentValues();
        // Holding the account lock keeps the increment and the row update as one step, so the
        // stored count is the value just computed under this lock.
        synchronized (mAccount) {
            mAccount.getInfo(accountType).increaseRentsInWeek();
            values.put(BooksProvider.AccountInfo.RENTS_IN_WEEK.getColumnName(), mAccount.getInfo(accountType).getRentsInWeek());
            // The row is chosen by the current token and the enum name of the account type; when
            // no row matches, the update changes nothing and its returned count is ignored.
            cr.update(BooksProvider.CONTENT_URI_ACCOUNT_INFO, values, BooksProvider.SELECT_ACCOUNTS_OWNER, new String[]{mAccount.getToken(), accountType.name()});
        }
    }

    public void decrementRentsInWeek(final Account.Type accountType) {
        final ContentResolver cr = mContext.getContentResolver();
        final ContentValues values = new ContentValues();
        // Same lock and write pattern as increaseRentsInWeek, with the counter moving down by one
        // before the row is updated.
        synchronized (mAccount) {
            mAccount.getInfo(accountType).decreaseRentsInWeek();
            values.put(BooksProvider.AccountInfo.RENTS_IN_WEEK.getColumnName(), mAccount.getInfo(accountType).getRentsInWeek());
            cr.update(BooksProvider.CONTENT_URI_ACCOUNT_INFO, values, BooksProvider.SELECT_ACCOUNTS_OWNER, new String[]{mAccount.getToken(), accountType.name()});
        }
    }

    public void updatePlaneModeAccess(final Account.Type accountType, boolean status) {
        final ContentResolver cr = mContext.getContentResolver();
        final ContentValues values = new ContentValues();
        // Sets the flag in memory, then stores it under the same lock so memory and the
        // account_info row agree.
        synchronized (mAccount) {
            mAccount.getInfo(accountType).setPlaneModeAccess(status);
            values.put(BooksProvider.AccountInfo.PLANE_MODE_ACCESS.getColumnName(), mAccount.getInfo(accountType).isPlaneModeAccess());
            cr.update(BooksProvider.CONTENT_URI_ACCOUNT_INFO, values, BooksProvider.SELECT_ACCOUNTS_OWNER, new String[]{mAccount.getToken(), accountType.name()});
        }
    }

    /**
     * Locks the manager and then, inside updatePlaneModeAccess, the account, so the lock order is
     * always manager first, account second.
     */
    public synchronized void notAccessPlaneMode(final Account.Type accountType) {
        updatePlaneModeAccess(accountType, false);
    }

    public Result getAccountStatusFromServer(final Account.Type accountType) {

        // Stays null only for the compiler; every path below assigns a Result before returning.
        Result result = null;

        // Without a token there is no account to ask about, so the method answers
        // USER_UNREGISTERED with code 0 and sends no request.
        if(TextUtils.isEmpty(mAccount.getToken())){
            VLog.d(TAG, "Try check account status with null token.");
            result =  new Result(0, Account.State.USER_UNREGISTERED);
        }else {

            // Code 1 is kept when the reply is empty; every non-empty reply that parses ends with
            // code 0 and the resolved account state.
            result = Result.valueOf(1);

            final ArrayList<NameValuePair> requestParams = new ArrayList<NameValuePair>();
            // NEWSSTAND accounts are checked through the magazine payment command; every other
            // account type goes through the e-book payment command.
            requestParams.add(accountType.equals(Account.Type.NEWSSTAND) ? COMMAND_MAGAZINE_PAYMENT : COMMAND_EBOOK_PAYMENT);
            requestParams.add(ACTION_CHECK_SUBSCRIPTION);
            requestParams.add(API_VERSION_VALUE);
            requestParams.add(new BasicNameValuePair(TOKEN, mAccount.getToken()));
            requestParams.add(new BasicNameValuePair(DEVICE, String.valueOf(DEVICE_ANDROID)));

            try {

                // The parameters go into the query string, encoded as UTF-8; the path is fixed and
                // the fragment is null.
                final URI uri = URIUtils.createURI(SCHEME_HTTP, DRAROREN_SERVER, DRAROREN_PORT, DRAROREN_PATH, URLEncodedUtils.format(requestParams, HTTP.UTF_8), null);

                final String respJSON = Utils.requestMethodGet(uri);
                VLog.d(TAG, String.format(LOG_JSON_RESPONSE_FORMAT, "getAccountStatusFromServer", respJSON));

                if (!TextUtils.isEmpty(respJSON)) {
                    final JSONObject obj = new JSONObject(respJSON);

                    // Locking the account keeps the state fields, the phone update and the
                    // database save from mixing with other threads' account changes.
                    synchronized (mAccount) {
                        final Account.Info info = mAccount.getInfo(accountType);

                        // A reply without the signature key counts as an invalid signature and
                        // falls through to the error branches below.
                        final boolean isSignatureValid = obj.has(JSONKey.SIGNATURE.getKey()) ? obj.getBoolean(JSONKey.SIGNATURE.getKey()) : false;

                        if (isSignatureValid) {
                            // optString yields an empty string when the phone key is absent, so
                            // the stored user changes only when the server sends a phone.
                            final String phone = obj.optString(JSONKey.PHONE.getKey());
                            if (!TextUtils.isEmpty(phone))
                                mAccount.setAccount(phone, mAccount.getToken());

                            info.setSignature(true);

                            // getInt throws JSONException when the key is missing, which jumps to
                            // the catch below and makes the whole call return code 6.
                            info.setRentsInWeek(obj.getInt(JSONKey.NUMBER_OF_RENTS.getKey()));             //required
                            info.setRentsLimit(obj.getInt(JSONKey.RENT_LIMIT.getKey()));                   //required

                            // optInt yields 0 when the key is absent, so a reply without it reads
                            // as no rents available this week.
                            info.setRentsInWeekAvailable(obj.optInt(JSONKey.AVAILABLE_RENT.getKey()));     //optional

                            // getString makes the key required; an empty value only logs an error
                            // and leaves the previous expiration date in place.
                            final String expirationDate = obj.getString(JSONKey.GOOD_THRU.getKey());
                            if (!TextUtils.isEmpty(expirationDate)) {
                                info.setGoodThru(DateUtil.convertStringToDate(expirationDate).getTime());
                            } else {
                                Log.e(TAG, "The expiration date is empty");
                            }

                            // The weekly limit is checked first, so an account that is over both
                            // limits reports NUM_MAX_WEEK_DOWNLOADS_REACHED rather than
                            // NUM_MAX_DOWNLOADS_REACHED.
                            if (!info.isWeekRentAvailable()) {
                                info.setAccountState(Account.State.NUM_MAX_WEEK_DOWNLOADS_REACHED);
                            } else if (!info.isRentAvailable()) {
                                info.setAccountState(Account.State.NUM_MAX_DOWNLOADS_REACHED);
                            } else {
                                info.setAccountState(Account.State.DOWNLOADS_AVAILABLE);
                            }

                            // The whole Info for this type, with its new state, is saved only on
                            // the valid-signature path.
                            mAccount.saveAccountInfoToDB(mContext, accountType);
                        } else if (obj.has(JSONKey.ERROR.getKey()) && ACCOUNT_ERROR_USER_NOT_REGISTERED.equals(obj.get(JSONKey.ERROR.getKey()))) {
                            VLog.d(TAG, "error unregistered: " + respJSON);
                            VLog.d(TAG, "Is signature still valid? " + info.isSignatureValid());
                            // An account that had a valid signature before is now marked canceled
                            // and stored; one that never had it is marked unregistered in memory
                            // only.
                            if (info.isSignatureValid()) {
                                info.setAccountState(Account.State.USER_CANCELED);
                                mAccount.updateAccountInfoToDB(mContext, accountType);
                                VLog.d(TAG, "<<<< ACCOUNT_USER_CANCELED >>>>");
                            } else {
                                info.setAccountState(Account.State.USER_UNREGISTERED);
                                VLog.d(TAG, "<<<< ACCOUNT_USER_UNREGISTERED >>>>");
                            }
                        } else {
                            // Any other reply, including one with a different error code, marks
                            // the account INVALID and stores that state.
                            info.setAccountState(Account.State.INVALID);
                            mAccount.updateAccountInfoToDB(mContext, accountType);
                            VLog.d(TAG, "error invalid: " + respJSON);
                        }
                        // The code is 0 on every branch that got this far; the outcome is carried
                        // by the account state in the data.
                        result = new Result(0, info.getAccountState());
                    }
                }
            } catch (final URISyntaxException use) {
                Log.e(TAG, "DBG - URISyntaxException.", use);
                result = Result.valueOf(5);
            } catch (final JSONException jsone) {
                Log.e(TAG, "DBG - JSONException.", jsone);
                result = Result.valueOf(6);
            } catch(final IOException ioe) {
                Log.e(TAG, "DBG - Problem ocurred when processing rentEbook response.", ioe);
                result = Result.valueOf(4);
            } finally {
                // Only the per-call list is emptied; the shared static pairs it held stay as they
                // were.
                requestParams.clear();
            }
        }
        return result;
    }




    /**
     * Register the open action of the content on the server.
     * @param contentType specifies what is the type.
     * @param id the identification of the content.
     * @return the result of the operation.
     */
    public Result openContentTrack(final String contentType, final int id) {
        // Code 1 stays when the reply is empty or has no result key.
        Result result = Result.valueOf(1);

        final ArrayList<NameValuePair> requestParams = new ArrayList<NameValuePair>();
        requestParams.add(COMMAND_EBOOK_USER);
        requestParams.add(API_VERSION_VALUE);
        // Only the exact string "book" selects the book action; any other type is tracked as a
        // magazine, and a null type throws before the request is built.
        requestParams.add(contentType.equals(BOOK)? ACTION_OPEN_BOOK : ACTION_OPEN_MAGAZINE);
        requestParams.add(new BasicNameValuePair(ID, String.valueOf(id)));
        requestParams.add(new BasicNameValuePair(TOKEN, mAccount.getToken()));
        requestParams.add(new BasicNameValuePair(DEVICE, String.valueOf(DEVICE_ANDROID)));

        try {
            final URI uri = URIUtils.createURI(SCHEME_HTTP, DRAROREN_SERVER, DRAROREN_PORT, DRAROREN_PATH, URLEncodedUtils.format(requestParams, HTTP.UTF_8), null);

            // The query carries the user token, so only the host is logged
            VLog.d(TAG, "<< openContent URI >> " + uri.getHost());

            // Sent as a POST that carries the same parameters both in the URI query and in the
            // request passed to Utils.
            final String respJSON = Utils.requestMethodPost(uri, requestParams);
            VLog.d(TAG, String.format(LOG_JSON_RESPONSE_FORMAT, "openContentTrack " +contentType, respJSON));

            if (!TextUtils.isEmpty(respJSON)) {
                final JSONObject obj = new JSONObject(respJSON);
                // The result key must be present for the reply to count at all; its value is not
                // read.
                if (obj.has(JSONKey.RESULT.getKey())) {
                    if (obj.has(JSONKey.ERROR.getKey())) {
                        // A server error still returns code 0, with the error text as data, so
                        // callers tell success from error by the data rather than the code.
                        result = new Result(0, obj.getString(JSONKey.ERROR.getKey()));
                    } else {
                        result = Result.valueOf(0);
                    }
                }
            }
        } catch (final URISyntaxException use) {
            Log.e(TAG, "DBG - URISyntaxException.", use);
            result = Result.valueOf(5);
        } catch (final JSONException jsone) {
            Log.e(TAG, "DBG - JSONException.", jsone);
            result = Result.valueOf(6);
        } catch (final IOException ioe) {
            Log.e(TAG, "DBG - IOException.", ioe);
            result = Result.valueOf(4);
        } finally {
            requestParams.clear();
        }

        return result;
    }

    public Result signupByPhoneNumber(String phone, Account.Type accountType) {
        // Code 1 stays when the reply is empty or the parser finds no code.
        Result result = Result.valueOf(1);

        final ArrayList<NameValuePair> requestParams = new ArrayList<NameValuePair>();
        requestParams.add(COMMAND_EBOOK_USER);
        requestParams.add(ACTION_START_APP_SIGNUP);
        requestParams.add(API_VERSION_VALUE);
        // The channel number comes from the account type, so the same phone can be signed up
        // separately for each type.
        requestParams.add(new BasicNameValuePair(CHANNEL, Integer.toString(accountType.getChannel())));
        requestParams.add(new BasicNameValuePair(PHONE, phone));
        requestParams.add(new BasicNameValuePair(DEVICE, String.valueOf(DEVICE_ANDROID)));

        try {
            final URI uri = URIUtils.createURI(SCHEME_HTTP, DRAROREN_SERVER, DRAROREN_PORT, DRAROREN_PATH, URLEncodedUtils.format(requestParams, HTTP.UTF_8), null);

            // There is no JSONException catch here: the parser call throws no checked
            // JSONException, so only URI and I/O failures are caught.
            final String respJSON = Utils.requestMethodPost(uri, requestParams);
            VLog.d(TAG, String.format(LOG_JSON_RESPONSE_FORMAT, "signupByPhoneNumber", respJSON));

            if (!TextUtils.isEmpty(respJSON)) {
                final String code = SignupParser.getCodeFromJSON(respJSON);
                if (!TextUtils.isEmpty(code)) {
                    // A code longer than three characters is taken as a real signup code; three or
                    // fewer is treated as an error number. For example "48213" gives code 0 with
                    // that string, while "002" gives code 7
                    // (REGISTRATION_ERROR_INVALID_SIM_CARRIER) with "002" as data.
                    if (code.length() >3) {
                        result = new Result(0, code);
                    } else {
                        VLog.d(TAG, "Signup error, number:" + code);
                        result = new Result(REGISTRATION_ERROR_INVALID_SIM_CARRIER, code);
                    }
                }
            }
        } catch (final URISyntaxException use) {
            Log.e(TAG, "DBG - URISyntaxException.", use);
            result = Result.valueOf(5);
        } catch (final IOException ioe) {
            Log.e(TAG, "DBG - Loging could not be done.", ioe);
            result = Result.valueOf(4);
        } finally {
            requestParams.clear();
        }

        return result;
    }

    public Result confirmSignupByPhoneNumber(String phone, String password, Account.Type accountType) {
        Result result = Result.valueOf(1);

        final ArrayList<NameValuePair> requestParams = new ArrayList<NameValuePair>();
        requestParams.add(COMMAND_EBOOK_USER);
        requestParams.add(ACTION_FINISH_APP_SIGNUP);
        requestParams.add(API_VERSION_VALUE);
        requestParams.add(new BasicNameValuePair(CHANNEL, Integer.toString(accountType.getChannel())));
        requestParams.add(new BasicNameValuePair(PHONE, phone));
        // The password is sent exactly as given, while login passes its password through
        // Utils.encode first.
        requestParams.add(new BasicNameValuePair(PASSWORD, password));
        requestParams.add(new BasicNameValuePair(DEVICE, String.valueOf(DEVICE_ANDROID)));

        try {
            final URI uri = URIUtils.createURI(SCHEME_HTTP, DRAROREN_SERVER, DRAROREN_PORT, DRAROREN_PATH, URLEncodedUtils.format(requestParams, HTTP.UTF_8), null);

            final String respJSON = Utils.requestMethodPost(uri, requestParams);
            // The response carries the user token, so its body is not logged
            VLog.d(TAG, String.format(LOG_JSON_RESPONSE_FORMAT, "confirmSignupByPhoneNumber", "<hidden>"));

            if (!TextUtils.isEmpty(respJSON)) {
                final String token = SignupParser.getTokenFromJSON(respJSON);
                if (!TextUtils.isEmpty(token)) {
                    synchronized (mAccount) {
                        // A previous session is ended first: logout resets the account, notifies
                        // observers with null and deletes the local tables, so the new user starts
                        // with empty data. This happens while the account lock is held.
                        if (!TextUtils.isEmpty(mAccount.getToken())) {
                            logout();
                        }
                        // The phone number becomes the stored user, and the new token is kept in
                        // memory and in the user_info table.
                        mAccount.setAccount(phone, token);
                        mAccount.saveUserInfoToDB(mContext);
                    }
                }

                // Any non-empty reply gives code 0, even when no token was found, in which case
                // the data is that empty or null token; callers must check it.
                result = new Result(0, token);
            }
        } catch (final URISyntaxException use) {
            Log.e(TAG, "DBG - URISyntaxException.", use);
            result = Result.valueOf(5);
        } catch (final IOException ioe) {
            Log.e(TAG, "DBG - Loging could not be done.", ioe);
            result = Result.valueOf(4);
        } finally {
            requestParams.clear();
        }

        return result;
    }

    public Result login(final String user, final String password) {
        Result result = Result.valueOf(1);

        final ArrayList<NameValuePair> requestParams = new ArrayList<NameValuePair>();
        requestParams.add(COMMAND_EBOOK_USER);
        requestParams.add(ACTION_LOGIN);
        requestParams.add(API_VERSION_VALUE);
        requestParams.add(new BasicNameValuePair(EMAIL, user));
        // The password is passed through Utils.encode with the MD5 algorithm before sending, so
        // the server is compared against that digest, not the plain text.
        requestParams.add(new BasicNameValuePair(PASSWORD, Utils.encode(Utils.Algorithm.MD5, password)));
        requestParams.add(new BasicNameValuePair(DEVICE, String.valueOf(DEVICE_ANDROID)));

        try {
            final URI uri = URIUtils.createURI(SCHEME_HTTP, DRAROREN_SERVER, DRAROREN_PORT, DRAROREN_PATH, URLEncodedUtils.format(requestParams, HTTP.UTF_8), null);

            final String respJSON = Utils.requestMethodPost(uri, requestParams);
            // The response carries the user token, so its body is not logged
            VLog.d(TAG, String.format(LOG_JSON_RESPONSE_FORMAT, "login", "<hidden>"));

            if (!TextUtils.isEmpty(respJSON)) {
                final String token = UserParser.getTokenFromJSON(respJSON);
                // Unlike confirmSignupByPhoneNumber, an existing session is not logged out first;
                // setAccount simply replaces the user and token.
                if (!TextUtils.isEmpty(token)) {
                    synchronized (mAccount) {
                        mAccount.setAccount(user, token);
                        mAccount.saveUserInfoToDB(mContext);
                    }
                }

                // As with signup confirmation, any non-empty reply gives code 0, and a missing
                // token shows up only as empty or null data.
                result = new Result(0, token);
            }
        } catch (final URISyntaxException use) {
            Log.e(TAG, "DBG - URISyntaxException.", use);
            result = Result.valueOf(5);
        } catch (final IOException ioe) {
            Log.e(TAG, "DBG - Loging could not be done.", ioe);
            result = Result.valueOf(4);
        } finally {
            requestParams.clear();
        }

        return result;
    }

    public Result logout() {
        // The account is reset before observers run, so they already see an empty user and token
        // when notified.
        mAccount.reset();
        setChanged();
        // Observers receive null as data, so they must not expect a payload from this event.
        notifyObservers(null);

        // Code 0 only when at least one row was deleted; logging out with already empty tables
        // returns 1 even though the account was reset.
        return clearDB() > 0 ? Result.valueOf(0) : Result.valueOf(1);
    }

    /**
     * Deletes every row from nine provider tables (null selection matches all) and returns the
     * total number of rows removed. For example, 3 bookmarks, 2 downloads and 1 user row give 6.
     * The account_info rows written by the counter methods are not among these tables.
     */
    private int clearDB() {
        int value = 0;

        final ContentResolver cr = mContext.getContentResolver();
        value += cr.delete(BooksProvider.CONTENT_URI_LIBRARY_OPERATION, null, null);
        value += cr.delete(BooksProvider.CONTENT_URI_LIBRARY_RETURN, null, null);
        value += cr.delete(BooksProvider.CONTENT_URI_BOOK_CONFIG_EPUB, null, null);
        value += cr.delete(BooksProvider.CONTENT_URI_BOOK_CONFIG_PDF, null, null);
        value += cr.delete(BooksProvider.CONTENT_URI_BOOK_CONFIG, null, null);
        value += cr.delete(BooksProvider.CONTENT_URI_RECOMMENDED, null, null);
        value += cr.delete(BooksProvider.CONTENT_URI_BOOKMARK, null, null);
        value += cr.delete(BooksProvider.CONTENT_URI_DOWNLOAD, null, null);
        value += cr.delete(BooksProvider.CONTENT_URI_USER_INFO, null, null);

        VLog.d(TAG, "Delete all, qtd:" + value);

        return value;
    }

    /**
     * Loads the cover image of the specified book.
     * @param book the book that causes this operation.
     * @return the image of the given book.
     */
    public byte[] loadBookCoverImage(final Book book) {
        // Stays null when the book or URL is missing, when the stream cannot be opened, or when
        // reading fails.
        byte[] image = null;

        // A null book or an empty cover URL skips the network and only logs an error.
        if (book != null && !TextUtils.isEmpty(book.getCoverImageURL())) {
            InputStream is = null;
            try {
                is = WebServiceUtil.loadNetworkFile(book.getCoverImageURL());
                if (is != null) {
                    // The whole image is read into memory before decoding, so the same bytes serve
                    // both as the return value and as the bitmap source.
                    image = readFully(is);
                    // BitmapFactory returns null for bytes it cannot decode; the book then gets a
                    // null cover while the raw bytes are still returned.
                    book.setCoverImage(BitmapFactory.decodeByteArray(image, 0, image.length));
                    // Closing here and then clearing the reference stops the finally block from
                    // closing the stream a second time; on an exception the finally block does the
                    // close.
                    is.close();
                    is = null;
                }
            } catch (final IOException ioe) {
                Log.e(TAG, "DBG - Problem loading the bitmaps from server.", ioe);
            } finally {
                if (is != null) {
                    try { is.close(); } catch (final IOException ioe) { Log.e(TAG, "IOException.", ioe); }
                }
            }
        } else {
            Log.e (TAG, "DBG - Invalid argument.");
        }

        return image;
    }

    /**
     * Loads the cover image of the specified magazine.
     * @param magazine the magazine that causes this operation.
     * @return the image of the given magazine.
     */
    public byte[] loadMagazineCoverImage(final Magazine magazine) {
        // Same flow as loadBookCoverImage, applied to a magazine: null when the argument or URL is
        // missing or the download fails.
        byte[] image = null;

        if (magazine != null && !TextUtils.isEmpty(magazine.getCoverImageURL())) {
            InputStream is = null;
            try {
                is = WebServiceUtil.loadNetworkFile(magazine.getCoverImageURL());
                if (is != null) {
                    image = readFully(is);
                    // As for books, an undecodable image leaves a null cover on the magazine, and
                    // the raw bytes are still returned.
                    magazine.setCoverImage(BitmapFactory.decodeByteArray(image, 0, image.length));
                    is.close();
                    is = null;
                }
            } catch (final IOException ioe) {
                Log.e(TAG, "DBG - Problem loading the bitmaps from server.", ioe);
            } finally {
                if (is != null) {
                    try { is.close(); } catch (final IOException ioe) { Log.e(TAG, "IOException.", ioe); }
                }
            }
        } else {
            Log.e (TAG, "DBG - Invalid argument.");
        }

        return image;
    }

    /**
     * Rent a book associated with the specified identification.
     * @param id the identification of the book to rent.
     * @return the result of operation specifying where the user should go to get the book.
           If the list is empty where is not any download link available otherwise the list
           has two elements where the first element is the link and the second the password.
     */
    public Result rentBook(final int id) {
        // Code 1 also stays when the reply lacks the link or password, or either is empty; then no
        // data is attached.
        Result result = Result.valueOf(1);

        final List<NameValuePair> requestParams = new ArrayList<NameValuePair>();
        requestParams.add(COMMAND_EBOOK_USER);
        requestParams.add(ACTION_RENT_BOOK);
        requestParams.add(API_VERSION_VALUE);
        requestParams.add(new BasicNameValuePair(ID, String.valueOf(id)));
        requestParams.add(new BasicNameValuePair(TOKEN, mAccount.getToken()));
        // The device ID ties the loan to this handset as well as to the user token.
        requestParams.add(new BasicNameValuePair(DEVICE_ID, DeviceUtil.getDeviveID(mContext)));
        requestParams.add(new BasicNameValuePair(DEVICE, String.valueOf(DEVICE_ANDROID)));
        // Marks the request as coming from the app rather than the web.
        requestParams.add(new BasicNameValuePair(WEB_CHECK, "false"));

        try {
            final URI uri = URIUtils.createURI(SCHEME_HTTP, DRAROREN_SERVER, DRAROREN_PORT, DRAROREN_PATH, URLEncodedUtils.format(requestParams, HTTP.UTF_8), null);

            // Sent as a GET; the token and device ID travel in the query string.
            final String respJSON = Utils.requestMethodGet(uri);
            // The response carries the download password, so its body is not logged
            VLog.d(TAG, String.format(LOG_JSON_RESPONSE_FORMAT, "rentBook", "<hidden>"));

            if (!TextUtils.isEmpty(respJSON)) {
                final JSONObject obj = new JSONObject(respJSON);
                // An error key takes precedence: even a reply that also has link and password is
                // treated as a failure.
                if (!obj.has(JSONKey.ERROR.getKey())) {
                    if (obj.has(JSONKey.LINK.getKey()) && obj.has(JSONKey.PASSWORD.getKey())) {
                        final String link = obj.getString(JSONKey.LINK.getKey());
                        final String password = obj.getString(JSONKey.PASSWORD.getKey());

                        // Both values must be non-empty; a link without a password, or the
                        // reverse, gives no result data.
                        if (!TextUtils.isEmpty(link) && !TextUtils.isEmpty(password)) {
                            final List<String> bookDownloadInfo = new ArrayList<String>(2);
                            bookDownloadInfo.add(link);
                            bookDownloadInfo.add(password);

                            // The list order is fixed: index 0 is the download link and index 1 is
                            // its password.
                            result = new Result(0, bookDownloadInfo);
                        }
                    }
                } else {
                    // The error code is TRANS_STATUS_NO_CREDIT_OR_USER_INACTIVE, which equals the
                    // default code 1, so only the error text in the data tells a server refusal
                    // from an empty reply.
                    result = new Result(TRANS_STATUS_NO_CREDIT_OR_USER_INACTIVE, obj.getString(JSONKey.ERROR.getKey()));
                }
            }
        } catch (final URISyntaxException use) {
            Log.e(TAG, "DBG - URISyntaxException.", use);
            result = Result.valueOf(5);
        } catch (final JSONException jsone) {
            Log.e(TAG, "DBG - JSONException.", jsone);
            result = Result.valueOf(6);
        } catch (final IOException ioe) {
            Log.e(TAG, "DBG - Problem ocurred when processing rentEbook response.");
            result = Result.valueOf(4);
        } finally {
            requestParams.clear();
        }

        return result;
    }

    /**
     * Rent a free book associated with the specified identification.
     * @param id the identification of the book to rent.
     * @return the result of operation specifying where the user should go to get the book.
     If the list is empty where is not any download link available otherwise the list
     has two elements where the first element is the link and the second the password.
     */
    public Result rentFreeBook(final int id) {
        Result result = Result.valueOf(1);

        final List<NameValuePair> requestParams = new ArrayList<NameValuePair>();
        requestParams.add(COMMAND_EBOOK_USER);
        requestParams.add(ACTION_RENT_BOOK);
        requestParams.add(API_VERSION_VALUE);
        requestParams.add(new BasicNameValuePair(ID, String.valueOf(id)));
        // Uses the anonymous token from the app resources instead of the logged-in user's token,
        // so no login is needed; everything else matches rentBook, including its log label.
        requestParams.add(new BasicNameValuePair(TOKEN, mContext.getResources().getString(R.string.anonymous_user_token)));
        requestParams.add(new BasicNameValuePair(DEVICE_ID, DeviceUtil.getDeviveID(mContext)));
        requestParams.add(new BasicNameValuePair(DEVICE, String.valueOf(DEVICE_ANDROID)));
        requestParams.add(new BasicNameValuePair(WEB_CHECK, "false"));

        try {
            final URI uri = URIUtils.createURI(SCHEME_HTTP, DRAROREN_SERVER, DRAROREN_PORT, DRAROREN_PATH, URLEncodedUtils.format(requestParams, HTTP.UTF_8), null);

            final String respJSON = Utils.requestMethodGet(uri);
            // The response carries the download password, so its body is not logged
            VLog.d(TAG, String.format(LOG_JSON_RESPONSE_FORMAT, "rentBook", "<hidden>"));

            if (!TextUtils.isEmpty(respJSON)) {
                final JSONObject obj = new JSONObject(respJSON);
                if (!obj.has(JSONKey.ERROR.getKey())) {
                    if (obj.has(JSONKey.LINK.getKey()) && obj.has(JSONKey.PASSWORD.getKey())) {
                        final String link = obj.getString(JSONKey.LINK.getKey());
                        final String password = obj.getString(JSONKey.PASSWORD.getKey());

                        if (!TextUtils.isEmpty(link) && !TextUtils.isEmpty(password)) {
                            final List<String> bookDownloadInfo = new ArrayList<String>(2);
                            bookDownloadInfo.add(link);
                            bookDownloadInfo.add(password);

                            result = new Result(0, bookDownloadInfo);
                        }
                    }
                } else {
                    // As in rentBook, a server error comes back as code 1 with the error message
                    // as data.
                    result = new Result(TRANS_STATUS_NO_CREDIT_OR_USER_INACTIVE, obj.getString(JSONKey.ERROR.getKey()));
                }
            }
        } catch (final URISyntaxException use) {
            Log.e(TAG, "DBG - URISyntaxException.", use);
            result = Result.valueOf(5);
        } catch (final JSONException jsone) {
            Log.e(TAG, "DBG - JSONException.", jsone);
            result = Result.valueOf(6);
        } catch (final IOException ioe) {
            Log.e(TAG, "DBG - Problem ocurred when processing rentEbook response.");
            result = Result.valueOf(4);
        } finally {
            requestParams.clear();
        }

        return result;
    }

    /**
     * Rent a magazine associated with the specified identification.
     * @param id the identification of the magazine to rent.
     * @return the result of operation specifying where the user should go to get the magazine.
     If the list is empty where is not any download link available otherwise the list
     has two elements where the first element is the link and the second the password.
     */
    public Result rentMagazine(final int id) {
        Result result = Result.valueOf(1);

        final List<NameValuePair> requestParams = new ArrayList<NameValuePair>();
        requestParams.add(COMMAND_EBOOK_USER);
        // The book service command is paired with the magazine loan action; the id is the
        // magazine's.
        requestParams.add(ACTION_RENT_MAGAZINE);
        requestParams.add(API_VERSION_VALUE);
        requestParams.add(new BasicNameValuePair(ID, String.valueOf(id)));
        requestParams.add(new BasicNameValuePair(TOKEN, mAccount.getToken()));
        requestParams.add(new BasicNameValuePair(DEVICE_ID, DeviceUtil.getDeviveID(mContext)));
        requestParams.add(new BasicNameValuePair(DEVICE, String.valueOf(DEVICE_ANDROID)));
        requestParams.add(new BasicNameValuePair(WEB_CHECK, "false"));

        try {
            final URI uri = URIUtils.createURI(SCHEME_HTTP, DRAROREN_SERVER, DRAROREN_PORT, DRAROREN_PATH, URLEncodedUtils.format(requestParams, HTTP.UTF_8), null);

            final String respJSON = Utils.requestMethodGet(uri);
            // The response carries the download password, so its body is not logged
            VLog.d(TAG, String.format(LOG_JSON_RESPONSE_FORMAT, "rentMagazine", "<hidden>"));

            if(!TextUtils.isEmpty(respJSON)) {
                final JSONObject obj = new JSONObject(respJSON);
                // No else branch: a reply with an error key leaves code 1 and no data, so the
                // server's message is not passed on for magazines.
                if (!obj.has(JSONKey.ERROR.getKey())) {
                    if (obj.has(JSONKey.LINK.getKey()) && obj.has(JSONKey.PASSWORD.getKey())) {
                        final String link = obj.getString(JSONKey.LINK.getKey());
                        final String password = obj.getString(JSONKey.PASSWORD.getKey());

                        if (!TextUtils.isEmpty(link) && !TextUtils.isEmpty(password)) {
                            // The two-element layout matches rentBook: link first, password
                            // second.
                            final List<String> bookDownloadInfo = new ArrayList<String>(2);
                            bookDownloadInfo.add(link);
                            bookDownloadInfo.add(password);

                            result = new Result(0, bookDownloadInfo);
                        }
                    }
                }
            }
        } catch (URISyntaxException use) {
            Log.e(TAG, "DBG - URISyntaxException.", use);
            result = Result.valueOf(5);
        } catch (JSONException jsone) {
            Log.e(TAG, "DBG - JSONException.", jsone);
            result = Result.valueOf(6);
        } catch (IOException ioe) {
            Log.e(TAG, "DBG - Problem ocurred when processing rentEbook response.");
            result = Result.valueOf(4);
        } finally {
            requestParams.clear();
        }

        return result;
    }

    /**
     * Gets the latest version information from server. This is used to
     * clarify with the server that is the latest version of this software.
     * @param platform not sent in the request.
     * @return the result of the operation.
     */
    public Result getLatestVersionFromServer(String platform) {
        // Code 1 stays when the reply is empty, has no result key, or reports result false.
        Result result = Result.valueOf(1);

        final ArrayList<NameValuePair> requestParams = new ArrayList<NameValuePair>();
        requestParams.add(COMMAND_EBOOK_USER);
        requestParams.add(ACTION_CHECK_APP_VERSION);
        // This request carries no API version or token; the platform argument is not used to build
        // it.
        requestParams.add(new BasicNameValuePair(DEVICE, String.valueOf(DEVICE_ANDROID)));

        try {
            VLog.d(TAG, "DBG - Sending a request to server to get the latest app release.");

            final URI uri = URIUtils.createURI(SCHEME_HTTP, DRAROREN_SERVER, DRAROREN_PORT, DRAROREN_PATH, URLEncodedUtils.format(requestParams, HTTP.UTF_8), null);

            final String respJSON = Utils.requestMethodGet(uri);
            VLog.d(TAG, String.format(LOG_JSON_RESPONSE_FORMAT, "getLatestVersionFromServer", respJSON));

            if (!TextUtils.isEmpty(respJSON)) {
                VLog.d(TAG, "DBG - Server Response:" + respJSON);

                final JSONObject obj = new JSONObject(respJSON);
                if (obj.has(JSONKey.RESULT.getKey())) {
                    // getBoolean throws JSONException if the result value is not a boolean, which
                    // gives code 6.
                    final boolean execResult = obj.getBoolean(JSONKey.RESULT.getKey());

                    VLog.d(TAG, "DBG - Criando Bundle.");
                    final Bundle versionInfo = new Bundle();
                    if (execResult) {
                        // Each flag is copied only when the server sent it; Bundle.getBoolean
                        // returns false for a missing key, so an absent flag reads as false for
                        // callers.
                        if (obj.has(JSONKey.NEW_VERSION.getKey())) {
                            versionInfo.putBoolean(NEW_VERSION, obj.getBoolean(JSONKey.NEW_VERSION.getKey()));
                        }

                        if (obj.has(JSONKey.REQUIRED.getKey())) {
                            versionInfo.putBoolean(REQUIRED, obj.getBoolean(JSONKey.REQUIRED.getKey()));
                        }
                        // Code 0 with the Bundle whenever result is true, even if neither flag was
                        // present.
                        result = new Result(0, versionInfo);
                    } else {
                        Log.e(TAG, "Error checking for a new app version.");
                    }
                }
            } else {
                Log.e (TAG, "DBG - Could not get latest software version, the server is not responding.");
            }
        } catch (final URISyntaxException use) {
            Log.e(TAG, "DBG - Problem building the URI to consult app version.", use);
            result = Result.valueOf(5);
        } catch (final JSONException jsone) {
            Log.e(TAG, "DBG - JSONException.", jsone);
            result = Result.valueOf(6);
        } catch (final IOException ioe) {
            Log.e(TAG, "DBG - Problem ocurred when processing getLatestVersionFromServer response.", ioe);
            result = Result.valueOf(4);
        }

        return result;
    }

    /**
     * Gets the recommended books.
     * @return the list of recommended books.
     */
    public Result getRecommendedBooks() {
        Result result = Result.valueOf(1);

        final ArrayList<NameValuePair> requestParams = new ArrayList<NameValuePair>();
        requestParams.add(COMMAND_EBOOK_STORE);
        requestParams.add(ACTION_FILTER);
        requestParams.add(API_VERSION_VALUE);
        // The grouped featured list filter returns recommendations grouped by category, which the
        // recommended-category parser expects.
        requestParams.add(VALUE_GROUPED_FEATURED_LIST);
        // Large screens ask for 240-pixel covers and the rest for 120.
        requestParams.add(getImageSize());

        try {
            final URI uri = URIUtils.createURI(SCHEME_HTTP, DRAROREN_SERVER, DRAROREN_PORT, DRAROREN_PATH, URLEncodedUtils.format(requestParams, HTTP.UTF_8), null);

            final String respJSON = Utils.requestMethodGet(uri);
            VLog.d(TAG, String.format(LOG_JSON_RESPONSE_FORMAT, "getRecommendedBooks", respJSON));

            if (!TextUtils.isEmpty(respJSON)) {
                // Any non-empty reply gives code 0 with whatever the parser returns; the parser
                // throws no checked JSONException, so only URI and I/O failures are caught here.
                result = new Result(0, RecommendedCategoryParser.getRecommendedCategoryListFromJSON(respJSON));
            }
        } catch (final URISyntaxException use) {
            Log.e(TAG, "DBG - URISyntaxException.", use);
            result = Result.valueOf(5);
        } catch (final IOException ioe) {
            Log.e(TAG, "DBG - IOException.", ioe);
            result = Result.valueOf(4);
        } finally {
            requestParams.clear();
        }

        return result;
    }

    /**
     * Searches books on the platform based on the specified type and search criteria.
     * @param searchType is one of the following types (check DrarorenManager):
     *              SEARCH_TYPE_AUTHOR  , SEARCH_TYPE_TITLE , SEARCH_TYPE_CATEGORY,
     * @param searchCriteria is the search description based on the type.
     * @return the list of books.
     */
    public Result searchBooks(final int searchType, final String searchCriteria) {
        Result result = Result.valueOf(1);

        final ArrayList<NameValuePair> requestParams = new ArrayList<NameValuePair>();
        requestParams.add(COMMAND_EBOOK_STORE);
        requestParams.add(ACTION_BOOK_SEARCH);
        requestParams.add(API_VERSION_VALUE);
        // The search type is an index into SEARCH_TYPE_DESCRIPTION: SEARCH_TYPE_TITLE (1) sends
        // type=title. A value outside 0 to 2 throws ArrayIndexOutOfBoundsException here, before
        // the try, so it is not turned into a Result.
        requestParams.add(new BasicNameValuePair(TYPE, SEARCH_TYPE_DESCRIPTION[searchType]));
        requestParams.add(new BasicNameValuePair(VALUE, searchCriteria));
        // Search results always use small covers, whatever the screen size.
        requestParams.add(IMAGE_SIZE_120);

        try {
            VLog.d(TAG, "DBG - Executing the text search.");

            final URI uri = URIUtils.createURI(SCHEME_HTTP, DRAROREN_SERVER, DRAROREN_PORT, DRAROREN_PATH, URLEncodedUtils.format(requestParams, HTTP.UTF_8), null);

            final String respJSON = Utils.requestMethodGet(uri);
            VLog.d(TAG, String.format(LOG_JSON_RESPONSE_FORMAT, "searchBooks", respJSON));

            if (!TextUtils.isEmpty(respJSON)) {
                // Code 0 whenever the reply is non-empty; an empty hit list is still a success.
                result = new Result(0, BookParser.getLibraryBookListFromJSON(respJSON));
            }
        } catch (final URISyntaxException use) {
            Log.e(TAG, "DBG - URISyntaxException.", use);
            result = Result.valueOf(5);
        } catch (final IOException ioe) {
            Log.e(TAG, "DBG - IOException.", ioe);
            result = Result.valueOf(4);
        } finally {
            requestParams.clear();
        }

        return result;
    }

    /**
     * Gets the list of categories.
     * @return the list of categories (Category).
     */
    public Result getCategoriesList() {
        Result result = Result.valueOf(1);

        // Answers from the cache when it already has items or when the network is down; offline
        // with nothing cached this returns code 0 with an empty list.
        synchronized (mCategoriesList) {
            if (mCategoriesList.size() > 0 || !mIsNetworkAvailable) {
                result = new Result(0, mCategoriesList);
                return result;
            }
        }

        final ArrayList<NameValuePair> requestParams = new ArrayList<NameValuePair>();
        requestParams.add(COMMAND_EBOOK_STORE);
        requestParams.add(ACTION_CATEGORIES_LIST);
        requestParams.add(API_VERSION_VALUE);

        try {
            VLog.d(TAG, "DBG - Getting categories list.");

            final URI uri = URIUtils.createURI(SCHEME_HTTP, DRAROREN_SERVER, DRAROREN_PORT, DRAROREN_PATH, URLEncodedUtils.format(requestParams, HTTP.UTF_8), null);

            final String respJSON = Utils.requestMethodGet(uri);
            VLog.d(TAG, String.format(LOG_JSON_RESPONSE_FORMAT, "getCategoriesList", respJSON));

            if (!TextUtils.isEmpty(respJSON)) {
                final List<Category> categories = CategoryParser.getCategoriesListFromJSON(respJSON);
                // A null parser result leaves code 1 and the cache untouched.
                if (categories != null) {
                    synchronized (mCategoriesList) {
                        // Checked again under the lock because another thread may have filled the
                        // cache while this one waited on the network; the list is filled only
                        // once, so items never appear twice.
                        if (mCategoriesList.isEmpty()) {
                            mCategoriesList.addAll(categories);
                        }
                    }
                    // Passes the shared cache list to the Result, not the freshly parsed one, so
                    // every caller sees the same contents.
                    result = new Result(0, mCategoriesList);
                }
            }
        } catch (final URISyntaxException use) {
            Log.e(TAG, "DBG - URISyntaxException.", use);
            result = Result.valueOf(5);
        } catch (final IOException ioe) {
            Log.e(TAG, "DBG - IOException.", ioe);
            result = Result.valueOf(4);
        } finally {
            requestParams.clear();
        }

        return result;
    }

    /**
     * Gets the detailed information about the specified book.
     * @param id of the book.
     * @return detailed information about the specified book.
     */
    public Result getBookDetails(final int id) {
        Result result = Result.valueOf(1);

        final ArrayList<NameValuePair> requestParams = new ArrayList<NameValuePair>();
        requestParams.add(COMMAND_EBOOK_STORE);
        requestParams.add(ACTION_BOOK_DETAILS);
        requestParams.add(API_VERSION_VALUE);
        requestParams.add(new BasicNameValuePair(ID, String.valueOf(id)));
        // The image size follows the screen size, as for the recommended and filtered lists.
        requestParams.add(getImageSize());

        try {
            final URI uri = URIUtils.createURI(SCHEME_HTTP, DRAROREN_SERVER, DRAROREN_PORT, DRAROREN_PATH, URLEncodedUtils.format(requestParams, HTTP.UTF_8), null);

            final String respJSON = Utils.requestMethodGet(uri);
            VLog.d(TAG, String.format(LOG_JSON_RESPONSE_FORMAT, "getBookDetails", respJSON));

            if (!TextUtils.isEmpty(respJSON)) {
                // The reply is parsed here only to look for an error key; BookParser then parses
                // the same string again to build the book.
                final JSONObject obj = new JSONObject(respJSON);
                if (!obj.has(JSONKey.ERROR.getKey())) {
                    result = new Result(0, BookParser.getLibraryBookFromJSON(respJSON));
                } else {
                    // A server error gives code 1 with the message as data, using the same
                    // constant as rentBook.
                    result = new Result(TRANS_STATUS_NO_CREDIT_OR_USER_INACTIVE, obj.getString(JSONKey.ERROR.getKey()));
                }
            }
        } catch (final URISyntaxException use) {
            Log.e(TAG, "DBG - URISyntaxException.", use);
            result = Result.valueOf(5);
        } catch (final JSONException jsone) {
            Log.e(TAG, "DBG - JSONException.", jsone);
            result = Result.valueOf(6);
        } catch (final IOException ioe) {
            Log.e(TAG, "DBG - IOException.", ioe);
            result = Result.valueOf(4);
        } finally {
            requestParams.clear();
        }

        return result;
    }

    /**
     * Sends a request of return to the server.
     * @param token the identification of the user.
     * @param id of the book to return.
     * @return the result of the operation.
     */
    public Result returnRentedBook(final String token, final int id) {
        Result result = Result.valueOf(1);

        final ArrayList<NameValuePair> requestParams = new ArrayList<NameValuePair>();
        requestParams.add(COMMAND_EBOOK_USER);
        requestParams.add(ACTION_RETURN_BOOK);
        requestParams.add(API_VERSION_VALUE);
        requestParams.add(new BasicNameValuePair(ID, String.valueOf(id)));
        // The token comes from the caller rather than from the current account, so a book can be
        // returned under a token other than the logged-in one.
        requestParams.add(new BasicNameValuePair(TOKEN, token));

        try {
            final URI uri = URIUtils.createURI(SCHEME_HTTP, DRAROREN_SERVER, DRAROREN_PORT, DRAROREN_PATH, URLEncodedUtils.format(requestParams, HTTP.UTF_8), null);

            final String respJSON = Utils.requestMethodGet(uri);
            VLog.d(TAG, String.format(LOG_JSON_RESPONSE_FORMAT, "returnRentedBook", respJSON));

            if (!TextUtils.isEmpty(respJSON)) {
                final JSONObject obj = new JSONObject(respJSON);
                // Only an explicit result of true counts as success; false or a missing key leaves
                // code 1.
                if (obj.has(JSONKey.RESULT.getKey()) && obj.getBoolean(JSONKey.RESULT.getKey())){
                    result = Result.valueOf(0);
                }
            }
        } catch (final URISyntaxException use) {
            Log.e(TAG, "DBG - URISyntaxException.", use);
            result = Result.valueOf(5);
        } catch (final JSONException jsone) {
            Log.e(TAG, "DBG - JSONException.", jsone);
            result = Result.valueOf(6);
        } catch (final IOException ioe) {
            Log.e(TAG, "DBG - IOException.", ioe);
            result = Result.valueOf(4);
        } finally {
            requestParams.clear();
        }

        return result;
    }

    /**
     * Registers the specified public key on the server.
     * @param key the public key to register.
     * @return the result of the operation.
     */
    public Result registerPublicKey(final String key) {
        Result result = Result.valueOf(1);

        final ArrayList<NameValuePair> requestParams = new ArrayList<NameValuePair>();
        requestParams.add(COMMAND_EBOOK_USER);
        requestParams.add(ACTION_REGISTER_PUB_KEY);
        requestParams.add(API_VERSION_VALUE);
        // Device ID and user token together tie the key to this handset and this user.
        requestParams.add(new BasicNameValuePair(DEVICE_ID, DeviceUtil.getDeviveID(mContext)));
        requestParams.add(new BasicNameValuePair(TOKEN, mAccount.getToken()));
        requestParams.add(new BasicNameValuePair(KEY, key));

        try {
            // This query is encoded with the "ASCII" charset name instead of UTF-8, as in
            // registerTrialPublicKey.
            final URI uri = URIUtils.createURI(SCHEME_HTTP, DRAROREN_SERVER, DRAROREN_PORT, DRAROREN_PATH, URLEncodedUtils.format(requestParams, "ASCII"), null);

            final String respJSON = Utils.requestMethodGet(uri);
            VLog.d(TAG, String.format(LOG_JSON_RESPONSE_FORMAT, "registerPublicKey", respJSON));

            if (!TextUtils.isEmpty(respJSON)) {
                final JSONObject obj = new JSONObject(respJSON);
                // Success needs result true; anything else leaves code 1.
                if (obj.has(JSONKey.RESULT.getKey()) && obj.getBoolean(JSONKey.RESULT.getKey())) {
                    result = Result.valueOf(0);
                }
            }
        } catch (final URISyntaxException use) {
            Log.e(TAG, "DBG - URISyntaxException.", use);
            result = Result.valueOf(5);
        } catch (final JSONException jsone) {
            Log.e(TAG, "DBG - JSONException.", jsone);
            result = Result.valueOf(6);
        } catch (final IOException ioe) {
            Log.e(TAG, "DBG - IOException.", ioe);
            result = Result.valueOf(4);
        } finally {
            requestParams.clear();
        }

        return result;
    }

    public Result registerTrialPublicKey(final String key) {
        Result result = Result.valueOf(1);

        final ArrayList<NameValuePair> requestParams = new ArrayList<NameValuePair>();
        requestParams.add(COMMAND_EBOOK_USER);
        requestParams.add(API_VERSION_VALUE);
        requestParams.add(ACTION_REGISTER_PUB_KEY);
        requestParams.add(new BasicNameValuePair(DEVICE_ID, DeviceUtil.getDeviveID(mContext)));
        // Uses the anonymous token from resources, so the key is registered for this device
        // without a logged-in user.
        requestParams.add(new BasicNameValuePair(TOKEN, mContext.getResources().getString(R.string.anonymous_user_token)));
        requestParams.add(new BasicNameValuePair(KEY, key));

        try {
            final URI uri = URIUtils.createURI(SCHEME_HTTP, DRAROREN_SERVER, DRAROREN_PORT, DRAROREN_PATH, URLEncodedUtils.format(requestParams, "ASCII"), null);

            final String respJSON = Utils.requestMethodGet(uri);
            // Logs under the registerPublicKey label, so entries from both key methods look the
            // same in the log.
            VLog.d(TAG, String.format(LOG_JSON_RESPONSE_FORMAT, "registerPublicKey", respJSON));

            if (!TextUtils.isEmpty(respJSON)) {
                final JSONObject obj = new JSONObject(respJSON);
                if (obj.has(JSONKey.RESULT.getKey()) && obj.getBoolean(JSONKey.RESULT.getKey())) {
                    result = Result.valueOf(0);
                }
            }
        } catch (final URISyntaxException use) {
            Log.e(TAG, "DBG - URISyntaxException.", use);
            result = Result.valueOf(5);
        } catch (final JSONException jsone) {
            Log.e(TAG, "DBG - JSONException.", jsone);
            result = Result.valueOf(6);
        } catch (final IOException ioe) {
            Log.e(TAG, "DBG - IOException.", ioe);
            result = Result.valueOf(4);
        } finally {
            requestParams.clear();
        }

        return result;
    }

    /**
     * Reset the password associated with the specified login.
     * @param email of the user.
     * @return the result of the operation.
     */
    public Result resetPassword(final String email) {
        Result result = Result.valueOf(1);

        final ArrayList<NameValuePair> requestParams = new ArrayList<NameValuePair>();
        requestParams.add(COMMAND_EBOOK_USER);
        requestParams.add(ACTION_RESET_PASSWORD);
        requestParams.add(API_VERSION_VALUE);
        requestParams.add(new BasicNameValuePair(EMAIL, email));
        requestParams.add(new BasicNameValuePair(DEVICE, String.valueOf(DEVICE_ANDROID)));

        try {
            final URI uri = URIUtils.createURI(SCHEME_HTTP, DRAROREN_SERVER, DRAROREN_PORT, DRAROREN_PATH, URLEncodedUtils.format(requestParams, HTTP.UTF_8), null);

            final String respJSON = Utils.requestMethodGet(uri);
            VLog.d(TAG, String.format(LOG_JSON_RESPONSE_FORMAT, "resetPassword", respJSON));

            if (!TextUtils.isEmpty(respJSON)) {
                final JSONObject obj = new JSONObject(respJSON);

                // Three outcomes: result true gives code 0, error "004" gives code 1 with
                // USER_UNREGISTERED, and any other non-empty reply goes to the last branch.
                if (obj.has(JSONKey.RESULT.getKey()) && obj.getBoolean(JSONKey.RESULT.getKey())) {
                    result = Result.valueOf(0);
                } else if ((obj.has(JSONKey.ERROR.getKey()) && ACCOUNT_ERROR_USER_NOT_REGISTERED.equals(obj.get(JSONKey.ERROR.getKey())))) {
                    VLog.d(TAG, "error: " + obj.get(JSONKey.ERROR.getKey()));
                    result = new Result(1, Account.State.USER_UNREGISTERED);
                } else {
                    // ConnectException is an IOException, so the catch below reports any other
                    // reply as code 4, the same as a network failure.
                    throw new ConnectException();
                }
            }

        } catch (final URISyntaxException use) {
            Log.e(TAG, "DBG - URISyntaxException.", use);
            result = Result.valueOf(5);
        } catch (final JSONException jsone) {
            Log.e(TAG, "DBG - JSONException.", jsone);
            result = Result.valueOf(6);
        } catch (final IOException ioe) {
            Log.e(TAG, "DBG - IOException.", ioe);
            result = Result.valueOf(4);
        } finally {
            requestParams.clear();
        }

        return result;
    }


    /**
     * Verify if the specified email or phone number is registered
     * in the server database.
     * @param target can be <i>CHECK_TYPE_PHONE<i/> or <i>CHECK_TYPE_EMAIL<i/>
     * @param value the phone number or e-mail address.
     * @return the result of the operation.
     */
    public Result checkUser(final int target, final String value) {
        Result result = Result.valueOf(1);

        String type;
        // Maps the public check types to the parameter names PHONE and EMAIL; any other target
        // returns code 1 at once, without a request.
        switch (target) {
            case CHECK_TYPE_PHONE: type = PHONE; break;
            case CHECK_TYPE_EMAIL: type = EMAIL; break;
            default:
                Log.e(TAG, "Unknown check type");
                return result;
        }

        final ArrayList<NameValuePair> requestParams = new ArrayList<NameValuePair>();
        requestParams.add(COMMAND_EBOOK_USER);
        requestParams.add(ACTION_CHECK_USER);
        requestParams.add(API_VERSION_VALUE);
        requestParams.add(new BasicNameValuePair(TYPE, type));
        requestParams.add(new BasicNameValuePair(VALUE, value));
        requestParams.add(new BasicNameValuePair(DEVICE, String.valueOf(DEVICE_ANDROID)));

        try {
            final URI uri = URIUtils.createURI(SCHEME_HTTP, DRAROREN_SERVER, DRAROREN_PORT, DRAROREN_PATH, URLEncodedUtils.format(requestParams, HTTP.UTF_8), null);

            final String respJSON = Utils.requestMethodGet(uri);
            VLog.d(TAG, String.format(LOG_JSON_RESPONSE_FORMAT, "checkUser", respJSON));

            if (!TextUtils.isEmpty(respJSON)) {
                final JSONObject obj = new JSONObject(respJSON);

                // Code 0 only for result true; a false result and an empty reply both leave code
                // 1, so callers cannot tell "not registered" from "no answer" by the code alone.
                if (obj.has(JSONKey.RESULT.getKey()) && obj.getBoolean(JSONKey.RESULT.getKey())) {
                    result = Result.valueOf(0);
                }
            }

        } catch (final URISyntaxException use) {
            Log.e(TAG, "DBG - URISyntaxException.", use);
            result = Result.valueOf(5);
        } catch (final JSONException jsone) {
            Log.e(TAG, "DBG - JSONException.", jsone);
            result = Result.valueOf(6);
        } catch (final IOException ioe) {
            Log.e(TAG, "DBG - IOException.", ioe);
            result = Result.valueOf(4);
        } finally {
            requestParams.clear();
        }

        return result;
    }


    public Result getMyBooksAndMagazinesFromServer() {
        Result result = Result.valueOf(1);

        // The token is read once, so the request and both parsers use the same value even if the
        // account changes during the call.
        final String token = mAccount.getToken();

        // With no token the method returns code 1 without sending a request.
        if (!TextUtils.isEmpty(token)) {
            final ArrayList<NameValuePair> requestParams = new ArrayList<NameValuePair>();
            requestParams.add(COMMAND_EBOOK_USER);
            requestParams.add(ACTION_GET_MY_ITEMS);
            requestParams.add(API_VERSION_VALUE);
            requestParams.add(new BasicNameValuePair(TOKEN, token));
            requestParams.add(getImageSize());

            try {
                final URI uri = URIUtils.createURI(SCHEME_HTTP, DRAROREN_SERVER, DRAROREN_PORT, DRAROREN_PATH, URLEncodedUtils.format(requestParams, HTTP.UTF_8), null);

                final String respJSON = Utils.requestMethodGet(uri);
                VLog.d(TAG, String.format(LOG_JSON_RESPONSE_FORMAT, "getMyBooksAndMagazinesFromServer", respJSON));

                if (!TextUtils.isEmpty(respJSON)) {
                    // The token is passed to the parsers along with the reply, so the items they
                    // build carry their owner's token.
                    final List<LocalBook> listBooks = ItemParser.getMyBookListFromJSON(token, respJSON);
                    final List<LocalMagazine> listMagazines = ItemParser.getMyMagazineListFromJSON(token, respJSON);

                    // The data is a two-slot array: index 0 holds the books and index 1 the
                    // magazines, and either slot may be null.
                    Collection<?>[] collections = new Collection<?>[]{listBooks, listMagazines};
                    result = new Result(0, collections);

                    // This block only logs; the result was already set above.
                    if (listBooks != null) {
                        VLog.d(TAG, "getMyBooksFromServer, result IS NOT NULL");
                        for (LocalBook book: listBooks) {
                            VLog.d(TAG, "getMyBooksFromServer, book id:"+book.getId()+", title:"+book.getTitle());
                        }
                    } else {
                        VLog.d(TAG, "getMyBooksFromServer, result IS NULL");
                    }

                }

            } catch (final URISyntaxException use) {
                Log.e(TAG, "DBG - URISyntaxException.", use);
                result = Result.valueOf(5);
            } catch (final IOException ioe) {
                Log.e(TAG, "DBG - IOException.", ioe);
                result = Result.valueOf(4);
            } finally {
                requestParams.clear();
            }
        }

        return result;
    }


    public Result getBooksFilteredBy(final String value) {
        Result result = Result.valueOf(1);

        final ArrayList<NameValuePair> requestParams = new ArrayList<NameValuePair>();
        requestParams.add(COMMAND_EBOOK_STORE);
        requestParams.add(ACTION_FILTER);
        requestParams.add(API_VERSION_VALUE);
        // The caller's value is sent unchanged as the filter, so it must be one the server knows,
        // such as a featured list value.
        requestParams.add(new BasicNameValuePair(VALUE, value));
        requestParams.add(getImageSize());

        try {
            final URI uri = URIUtils.createURI(SCHEME_HTTP, DRAROREN_SERVER, DRAROREN_PORT, DRAROREN_PATH, URLEncodedUtils.format(requestParams, HTTP.UTF_8), null);

            final String respJSON = Utils.requestMethodGet(uri);
            VLog.d(TAG, String.format(LOG_JSON_RESPONSE_FORMAT, "getBooksFilteredBy", respJSON));

            if (!TextUtils.isEmpty(respJSON)) {
                // As in searchBooks, a non-empty reply gives code 0 even when the parsed list is
                // empty.
                result = new Result(0, BookParser.getLibraryBookListFromJSON(respJSON));
            }
        } catch (final URISyntaxException use) {
            Log.e(TAG, "DBG - URISyntaxException.", use);
            result = Result.valueOf(5);
        } catch (final IOException ioe) {
            Log.e(TAG, "DBG - IOException.", ioe);
            result = Result.valueOf(4);
        } finally {
            requestParams.clear();
        }

        return result;

    }




    /**
     * Synchronized on the manager; true when at least one user_info row matches the token. A null
     * cursor counts as false, and the cursor is closed before returning.
     */
    private synchronized boolean exists(final String token) {
        boolean res = false;
        final ContentResolver cr = mContext.getContentResolver();
        final Cursor cursor = cr.query(BooksProvider.CONTENT_URI_USER_INFO, BooksProvider.SQL_SELECT_ALL_USER_INFO, BooksProvider.SELECT_USER_OWNER, new String[]{token}, null);
        if (cursor != null) {
            res = cursor.moveToFirst();
            cursor.close();
        }
        return res;
    }

    @Override
    public synchronized void update(Observable observable, Object data) {
        // The notification data must be a non-null Boolean: null throws NullPointerException on
        // unboxing, and any other type throws ClassCastException.
        mIsNetworkAvailable = (Boolean)data;
        VLog.d(TAG, "DBG - Notifying the <"+TAG+"> of data availability:"+mIsNetworkAvailable);
    }


    /**
     * The choice is made on every call, so it follows the current screen configuration, not the
     * one seen at init.
     */
    private final BasicNameValuePair getImageSize() {
        BasicNameValuePair nvp;
        if (DeviceUtil.isScreenLarge(mContext)) {
            VLog.d(TAG, "Get large images");
            nvp = IMAGE_SIZE_240;
        } else {
            VLog.d(TAG, "Get small images");
            nvp = IMAGE_SIZE_120;
        }
        return nvp;
    }

    /**
     * Reads in chunks of at most 4096 bytes until read returns -1; a 10,000-byte stream takes at
     * least three reads, such as 4096, 4096 and 1808. An empty stream gives a zero-length array.
     * The stream is left open for the caller to close.
     */
    private static byte[] readFully(final InputStream is) throws IOException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final byte[] buffer = new byte[4096];
        int count;
        while ((count = is.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        return out.toByteArray();
    }

    /**
     * Gets the Magazines List from the Server
     * @return Result, holding result code, error code and result data
     */
    public Result getMagazineStoreList() {
        // Code 1 also stays when an I/O error occurs, because the IOException catch below only
        // prints the stack trace.
        Result result = Result.valueOf(1);

        final ArrayList<NameValuePair> requestParams = new ArrayList<NameValuePair>();
        requestParams.add(COMMAND_MAGAZINE_STORE);
        requestParams.add(ACTION_MAGAZINE_LIST);
        requestParams.add(API_VERSION_VALUE);
        requestParams.add(getImageSize());
        // Marks the request as coming from an Android device, as the account and user calls do.
        requestParams.add(new BasicNameValuePair(DEVICE, String.valueOf(DEVICE_ANDROID)));

        try {

            final URI uri = URIUtils.createURI(SCHEME_HTTP, DRAROREN_SERVER, DRAROREN_PORT, DRAROREN_PATH, URLEncodedUtils.format(requestParams, HTTP.UTF_8), null);
            final String respJson = Utils.requestMethodGet(uri);
            VLog.d(TAG, String.format(LOG_JSON_RESPONSE_FORMAT, "getMagazineStoreList", respJson));

            if (!TextUtils.isEmpty(respJson)) {
                // The magazine parser throws no checked JSONException, so a malformed reply is
                // left to it, and a non-empty reply gives code 0.
                result = new Result(0, MagazineParser.getMagazineStoreList(respJson));
            }

        } catch (final URISyntaxException e) {
            // A URI failure gives code 5 but is not logged.
            result = Result.valueOf(5);
        } catch (final IOException e) {
            // Only the stack trace is printed, so a network failure here returns code 1, not the 4
            // used by the book methods.
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Gets the Magazines Edition List from a specified magazine id
     * @param magazineId magazine identities where the edition list will be list from
     * @return Result, holding result code, error code and result data
     */
    public Result getMagazineEditionList(final int magazineId) {
        Result result = Result.valueOf(1);

        final ArrayList<NameValuePair> requestParams = new ArrayList<NameValuePair>();
        requestParams.add(COMMAND_MAGAZINE_STORE);
        requestParams.add(ACTION_MAGAZINE_EDITIONS_LIST);
        requestParams.add(API_VERSION_VALUE);
        // The magazine is chosen by the magazine_id parameter, not by the generic id used for
        // books.
        requestParams.add(new BasicNameValuePair(MAGAZINE_ID, String.valueOf(magazineId)));
        requestParams.add(getImageSize());
        requestParams.add(new BasicNameValuePair(DEVICE, String.valueOf(DEVICE_ANDROID)));

        try {

            final URI uri = URIUtils.createURI(SCHEME_HTTP, DRAROREN_SERVER, DRAROREN_PORT, DRAROREN_PATH, URLEncodedUtils.format(requestParams, HTTP.UTF_8), null);
            final String respJson = Utils.requestMethodGet(uri);
            // Logs under the getMagazineStoreList label, so edition replies and store replies
            // share one label in the log.
            VLog.d(TAG, String.format(LOG_JSON_RESPONSE_FORMAT, "getMagazineStoreList", respJson));

            if (!TextUtils.isEmpty(respJson)) {
                // Code 0 with the parsed editions for any non-empty reply.
                result = new Result(0, MagazineParser.getMagazineEditionsList(respJson));
            }

        } catch (final URISyntaxException e) {
            result = Result.valueOf(5);
        } catch (final IOException e) {
            // As in getMagazineStoreList, an I/O failure only prints the stack trace and leaves
            // code 1.
            e.printStackTrace();
        }

        return result;
    }

}
