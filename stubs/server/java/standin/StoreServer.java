/*
 * STAND-IN (test code, not part of the app). Replaces the e-book store API server
 * (http://<host>:<port>/oibookstore/?command=..&action=.., see shared SERVER.md) that
 * DrarorenManager, Utils and WebServiceUtil talk to, plus the cover images and the per-loan
 * book/edition files it serves. It works from the data in stubs/server/data (accounts, catalogue,
 * magazines, sample chapters) and keeps its state (registered keys, loans, returns, sign-up codes)
 * in memory, reset on every start.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The store API stand-in. Start it in-process with {@link #start(int)} (tests) or as a program with
 * {@link #main(String[])}.
 * <p>
 * Error codes it answers: "001" wrong login, "003" unknown token, "004" no valid subscription
 * (or the anonymous token asking for a paid item), "010" unknown item or no such loan,
 * "12" weekly rent limit reached, "13" limit of books held reached, "015" phone already
 * registered, "016" phone missing, "017" wrong sign-up code, "020" no public key registered
 * for this token and device, "999" unknown action.
 */
public final class StoreServer {

    /** Date format of good_thru and download_date (DateUtil's format). */
    public static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    /** Default port, the one surefire points the app at. */
    public static final int DEFAULT_PORT = 18090;

    private static final long DAY_MS = 24L * 60 * 60 * 1000;
    private static final long WEEK_MS = 7 * DAY_MS;

    private static final SecureRandom RANDOM = new SecureRandom();

    /** The server started last; the static accessors read its state. */
    private static volatile StoreServer sCurrent;

    private final HttpServer mServer;
    private final String mBaseUrl;
    private final File mDataDir;
    private final File mSmsLog;

    // Data ------------------------------------------------------------------------------------
    private String mAnonymousToken;
    private JSONObject mSignupDefaults;
    private final List<Account> mAccounts = new ArrayList<Account>();
    private final List<JSONObject> mCategories = new ArrayList<JSONObject>();
    private final Map<Integer, JSONObject> mBooks = new LinkedHashMap<Integer, JSONObject>();
    private JSONObject mContents;
    private final Map<Integer, JSONObject> mMagazines = new LinkedHashMap<Integer, JSONObject>();
    /** Edition id to edition data; each edition also carries its magazine_id and magazine_name. */
    private final Map<Integer, JSONObject> mEditions = new LinkedHashMap<Integer, JSONObject>();

    // State -----------------------------------------------------------------------------------
    /** token -> device id -> registered public key. */
    private final Map<String, Map<String, PublicKey>> mKeys = new HashMap<String, Map<String, PublicKey>>();
    private final List<Loan> mLoans = new ArrayList<Loan>();
    private final Map<String, List<Integer>> mReturns = new HashMap<String, List<Integer>>();
    /** phone -> the last code "texted" to it. */
    private final Map<String, String> mSmsCodes = new HashMap<String, String>();

    /**
     * A store account: login data and subscription figures.
     */
    private static final class Account {
        String mEmail;
        String mPasswordMd5;
        String mPhone;
        String mToken;
        boolean mSubscribed;
        long mGoodThru;
        int mRentLimit;
        int mWeeklyLimit;

        boolean isSubscriptionValid() {
            return mSubscribed && mGoodThru > System.currentTimeMillis();
        }
    }

    /**
     * One loan of a book or a magazine edition to a token, with the file made for it.
     */
    private static final class Loan {
        String mId;
        String mToken;
        boolean mEdition;
        int mItemId;
        boolean mFree;
        String mPassword;
        long mCreated;
        boolean mActive;
        String mFileName;
        byte[] mFile;
    }

    private StoreServer(final int port) throws IOException {
        mDataDir = findDataDir();
        mSmsLog = new File(mDataDir.getParentFile(), "sms.log");
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        mBaseUrl = "http://127.0.0.1:" + mServer.getAddress().getPort();
        mServer.setExecutor(HttpUtil.daemonPool("store-standin"));
        mServer.createContext("/", this::handle);
        try {
            loadData();
        } catch (final JSONException | ParseException e) {
            throw new IOException("Bad stand-in data in " + mDataDir, e);
        }
    }

    /**
     * Starts a fresh server (state reset) on 127.0.0.1 at the given port (0 picks a free one).
     */
    public static StoreServer start(final int port) throws IOException {
        final StoreServer server = new StoreServer(port);
        server.mServer.start();
        sCurrent = server;
        return server;
    }

    /** The port the server listens on. */
    public int port() {
        return mServer.getAddress().getPort();
    }

    /** "http://127.0.0.1:port". */
    public String baseUrl() {
        return mBaseUrl;
    }

    /**
     * Runs the stand-in until the process is ended. The port is the first argument, or 18090.
     */
    public static void main(final String[] args) throws IOException {
        final StoreServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        System.out.println("Store stand-in listening on " + server.baseUrl() + "/oibookstore/ (data: "
                + server.mDataDir.getPath() + ", SMS log: " + server.mSmsLog.getPath() + ")");
    }

    // Read-only accessors for tests (state of the server started last) ------------------------

    private static StoreServer current() {
        final StoreServer server = sCurrent;
        if (server == null) {
            throw new IllegalStateException("StoreServer not started");
        }
        return server;
    }

    /** The last sign-up code "texted" to the phone (digits only), or null. */
    public static String lastSmsCode(final String phone) {
        final StoreServer s = current();
        synchronized (s) {
            return s.mSmsCodes.get(digits(phone));
        }
    }

    /** Ids of the books the token holds on loan now (not returned), in loan order. */
    public static List<Integer> loans(final String token) {
        return current().activeItems(token, false);
    }

    /** Ids of the magazine editions the token holds on loan now, in loan order. */
    public static List<Integer> editionLoans(final String token) {
        return current().activeItems(token, true);
    }

    /** Ids of the books the token returned, in return order. */
    public static List<Integer> returns(final String token) {
        final StoreServer s = current();
        synchronized (s) {
            final List<Integer> list = s.mReturns.get(token);
            return list == null ? Collections.<Integer>emptyList() : new ArrayList<Integer>(list);
        }
    }

    /** Whether a public key is registered for the token and device id. */
    public static boolean hasPublicKey(final String token, final String deviceId) {
        final StoreServer s = current();
        synchronized (s) {
            return s.keyFor(token, deviceId) != null;
        }
    }

    private synchronized List<Integer> activeItems(final String token, final boolean edition) {
        final List<Integer> ids = new ArrayList<Integer>();
        for (final Loan loan : mLoans) {
            if (loan.mActive && loan.mEdition == edition && loan.mToken.equals(token)) {
                ids.add(loan.mItemId);
            }
        }
        return ids;
    }

    // Data loading ----------------------------------------------------------------------------

    /**
     * The data folder: the system property standin.data.dir, or stubs/server/data found from the
     * working directory or one of its parents.
     */
    private static File findDataDir() throws IOException {
        final String prop = System.getProperty("standin.data.dir");
        if (prop != null) {
            return new File(prop).getAbsoluteFile();
        }
        File dir = new File("").getAbsoluteFile();
        while (dir != null) {
            final File data = new File(dir, "stubs/server/data");
            if (new File(data, "catalogue.json").isFile()) {
                return data;
            }
            dir = dir.getParentFile();
        }
        throw new IOException("stubs/server/data not found (set -Dstandin.data.dir)");
    }

    private JSONObject readJson(final String name) throws IOException, JSONException {
        return new JSONObject(new String(Files.readAllBytes(new File(mDataDir, name).toPath()),
                StandardCharsets.UTF_8));
    }

    private void loadData() throws IOException, JSONException, ParseException {
        final JSONObject accounts = readJson("accounts.json");
        mAnonymousToken = accounts.getString("anonymous_token");
        mSignupDefaults = accounts.getJSONObject("signup_defaults");

        final JSONObject catalogue = readJson("catalogue.json");
        final JSONArray categories = catalogue.getJSONArray("categories");
        for (int i = 0; i < categories.length(); i++) {
            mCategories.add(categories.getJSONObject(i));
        }
        final JSONArray books = catalogue.getJSONArray("books");
        for (int i = 0; i < books.length(); i++) {
            final JSONObject book = books.getJSONObject(i);
            mBooks.put(book.getInt("id"), book);
        }
        mContents = catalogue.getJSONObject("contents");

        final JSONArray magazines = readJson("magazines.json").getJSONArray("magazines");
        for (int i = 0; i < magazines.length(); i++) {
            final JSONObject magazine = magazines.getJSONObject(i);
            mMagazines.put(magazine.getInt("magazine_id"), magazine);
            final JSONArray editions = magazine.getJSONArray("editions");
            for (int j = 0; j < editions.length(); j++) {
                final JSONObject edition = editions.getJSONObject(j);
                edition.put("magazine_id", magazine.getInt("magazine_id"));
                edition.put("magazine_name", magazine.getString("magazine_name"));
                mEditions.put(edition.getInt("edition_id"), edition);
            }
        }

        final JSONArray list = accounts.getJSONArray("accounts");
        final long now = System.currentTimeMillis();
        for (int i = 0; i < list.length(); i++) {
            final JSONObject a = list.getJSONObject(i);
            final Account account = new Account();
            account.mEmail = a.getString("email");
            account.mPasswordMd5 = a.getString("password_md5");
            account.mPhone = digits(a.getString("phone"));
            account.mToken = a.getString("token");
            account.mSubscribed = a.getBoolean("subscribed");
            final String goodThru = a.optString("good_thru");
            account.mGoodThru = goodThru.isEmpty() ? 0 : newDateFormat().parse(goodThru).getTime();
            account.mRentLimit = a.getInt("rent_limit");
            account.mWeeklyLimit = a.getInt("weekly_limit");
            mAccounts.add(account);

            final JSONArray loans = a.getJSONArray("loans");
            for (int j = 0; j < loans.length(); j++) {
                final JSONObject l = loans.getJSONObject(j);
                try {
                    newBookLoan(account.mToken, l.getInt("book_id"), now - l.getInt("days_ago") * DAY_MS);
                } catch (final GeneralSecurityException e) {
                    throw new IOException(e);
                }
            }
        }
    }

    // HTTP --------------------------------------------------------------------------------------

    private void handle(final HttpExchange exchange) throws IOException {
        try {
            final String path = exchange.getRequestURI().getPath();
            if (path.startsWith("/covers/")) {
                serveCover(exchange, path.substring("/covers/".length()));
            } else if (path.startsWith("/files/")) {
                serveFile(exchange, path.substring("/files/".length()));
            } else if ("/".equals(path) || "/oibookstore".equals(path) || "/oibookstore/".equals(path)) {
                final Map<String, String> params = HttpUtil.readParams(exchange);
                final JSONObject reply;
                synchronized (this) {
                    reply = api(params);
                }
                HttpUtil.sendJson(exchange, 200, reply.toString());
            } else {
                HttpUtil.sendText(exchange, 404, "not found");
            }
        } catch (final Exception e) {
            e.printStackTrace();
            HttpUtil.sendText(exchange, 500, String.valueOf(e));
        } finally {
            exchange.close();
        }
    }

    private void serveCover(final HttpExchange exchange, final String name) throws IOException {
        // <bookId>.png, m<magazineId>.png or e<editionId>.png
        final boolean magazine = name.startsWith("m"), edition = name.startsWith("e");
        final String number = name.replaceFirst("^[me]", "").replaceFirst("\\.png$", "");
        int id;
        try {
            id = Integer.parseInt(number);
        } catch (final NumberFormatException nfe) {
            id = -1;
        }
        final boolean known = magazine ? mMagazines.containsKey(id)
                : edition ? mEditions.containsKey(id) : mBooks.containsKey(id);
        if (!name.endsWith(".png") || !known) {
            HttpUtil.sendText(exchange, 404, "no such cover");
            return;
        }
        // No cover artwork is stored. Each known id gets a plain 60×90 PNG whose colour is derived
        // from the id. ORing in 0x404040 keeps every channel at 0x40 or more, and the same id
        // always gives the same colour.
        final int colour = (id * 0x2f1b3d) & 0xffffff | 0x404040;
        HttpUtil.send(exchange, 200, "image/png", ContentPacker.png(60, 90, colour));
    }

    private void serveFile(final HttpExchange exchange, final String rest) throws IOException {
        // <loanId>/<fileName>
        final int slash = rest.indexOf('/');
        byte[] file = null;
        String type = null;
        if (slash > 0) {
            final String loanId = rest.substring(0, slash), fileName = rest.substring(slash + 1);
            synchronized (this) {
                for (final Loan loan : mLoans) {
                    if (loan.mActive && loan.mId.equals(loanId) && loan.mFileName.equals(fileName)) {
                        file = loan.mFile;
                        type = loan.mEdition ? "application/zip" : "application/epub+zip";
                    }
                }
            }
        }
        if (file == null) {
            HttpUtil.sendText(exchange, 404, "no such loan file");
        } else {
            HttpUtil.send(exchange, 200, type, file);
        }
    }

    // API ---------------------------------------------------------------------------------------

    private JSONObject api(final Map<String, String> p) throws JSONException, GeneralSecurityException, IOException {
        final String action = p.get("action") == null ? "" : p.get("action");
        switch (action) {
            case "login": return login(p);
            case "reset_password": return resetPassword(p);
            case "start_app_signup": return startSignup(p);
            case "finish_app_signup": return finishSignup(p);
            case "check_subscription": return checkSubscription(p);
            case "register_public_key": return registerPublicKey(p);
            case "categories_list": return categoriesList();
            case "search_book": return searchBook(p);
            case "filter": return filter(p);
            case "book_details": return bookDetails(p);
            case "loan_book": return loanBook(p);
            case "return_book": return returnBook(p);
            case "my_items": return myItems(p);
            case "open_book": return open(mBooks.containsKey(intParam(p, "id")));
            case "open_magazine": return open(mEditions.containsKey(intParam(p, "id")));
            case "loan_magazine": return loanMagazine(p);
            case "magazine_list": return magazineList();
            case "editions_list": return editionsList(p);
            default: return error("999");
        }
    }

    private JSONObject login(final Map<String, String> p) throws JSONException {
        final String user = p.get("email") == null ? "" : p.get("email").trim();
        final String password = p.get("password");
        for (final Account a : mAccounts) {
            final boolean sameUser = user.equalsIgnoreCase(a.mEmail)
                    || (!digits(user).isEmpty() && digits(user).equals(a.mPhone));
            if (sameUser && a.mPasswordMd5.equals(password)) {
                return new JSONObject().put("token", a.mToken);
            }
        }
        return error("001");
    }

    private JSONObject resetPassword(final Map<String, String> p) throws JSONException {
        final String email = p.get("email") == null ? "" : p.get("email").trim();
        for (final Account a : mAccounts) {
            if (email.equalsIgnoreCase(a.mEmail)) {
                // Nothing is sent and no password changes. Any address that matches an account,
                // ignoring case, is simply reported as a success, while the real store presumably
                // starts an actual reset.
                return new JSONObject().put("result", true);
            }
        }
        return error("004");
    }

    private JSONObject startSignup(final Map<String, String> p) throws JSONException, IOException {
        final String phone = digits(p.get("phone"));
        if (phone.isEmpty()) {
            return error("016");
        }
        if (accountByPhone(phone) != null) {
            return error("015");
        }
        final int length = 4 + RANDOM.nextInt(3);
        final StringBuilder code = new StringBuilder();
        code.append(1 + RANDOM.nextInt(9));
        while (code.length() < length) {
            code.append(RANDOM.nextInt(10));
        }
        mSmsCodes.put(phone, code.toString());
        final Writer log = new FileWriter(mSmsLog, StandardCharsets.UTF_8, true);
        try {
            log.write(newDateFormat().format(new Date()) + " SMS to " + phone + ": codigo de cadastro "
                    + code + "\n");
        } finally {
            log.close();
        }
        return new JSONObject().put("code", HttpUtil.md5Hex(code.toString()));
    }

    private JSONObject finishSignup(final Map<String, String> p) throws JSONException {
        final String phone = digits(p.get("phone"));
        if (accountByPhone(phone) != null) {
            return error("015");
        }
        final String code = mSmsCodes.get(phone);
        if (code == null || !HttpUtil.md5Hex(code).equals(p.get("password"))) {
            return error("017");
        }
        mSmsCodes.remove(phone);
        final Account account = new Account();
        account.mPhone = phone;
        account.mPasswordMd5 = p.get("password");
        // Accounts made by sign-up exist only in memory and have no e-mail. They can log in only
        // by phone digits with the hashed code as password, and their subscription starts valid
        // for signup_defaults.valid_days.
        account.mToken = "tok-" + Long.toHexString(RANDOM.nextLong());
        account.mSubscribed = true;
        account.mGoodThru = System.currentTimeMillis() + mSignupDefaults.getInt("valid_days") * DAY_MS;
        account.mRentLimit = mSignupDefaults.getInt("rent_limit");
        account.mWeeklyLimit = mSignupDefaults.getInt("weekly_limit");
        mAccounts.add(account);
        return new JSONObject().put("token", account.mToken);
    }

    private JSONObject checkSubscription(final Map<String, String> p) throws JSONException {
        final String token = p.get("token");
        if (mAnonymousToken.equals(token)) {
            return error("004");
        }
        final Account a = accountByToken(token);
        if (a == null) {
            return error("003");
        }
        if (!a.isSubscriptionValid()) {
            return error("004");
        }
        return new JSONObject()
                .put("signature", true)
                .put("phone", a.mPhone)
                .put("number_of_rents", heldPaidLoans(a.mToken))
                .put("rent_limit", a.mRentLimit)
                .put("available_rents", Math.max(0, a.mWeeklyLimit - weekRents(a.mToken)))
                .put("good_thru", newDateFormat().format(new Date(a.mGoodThru)));
    }

    private JSONObject registerPublicKey(final Map<String, String> p) throws JSONException {
        final String token = p.get("token"), deviceId = p.get("device_id"), key = p.get("key");
        if (!mAnonymousToken.equals(token) && accountByToken(token) == null) {
            return error("003").put("result", false);
        }
        if (deviceId == null || deviceId.isEmpty() || key == null || key.isEmpty()) {
            return error("020").put("result", false);
        }
        final PublicKey publicKey;
        try {
            publicKey = ContentPacker.parsePublicKey(key);
        } catch (final GeneralSecurityException | IllegalArgumentException e) {
            return error("020").put("result", false);
        }
        Map<String, PublicKey> devices = mKeys.get(token);
        if (devices == null) {
            devices = new HashMap<String, PublicKey>();
            mKeys.put(token, devices);
        }
        devices.put(deviceId, publicKey);
        return new JSONObject().put("result", true);
    }

    private JSONObject categoriesList() throws JSONException {
        final JSONArray list = new JSONArray();
        for (final JSONObject c : mCategories) {
            list.put(new JSONObject().put("id", c.getString("id")).put("description", c.getString("description")));
        }
        return new JSONObject().put("categories", list);
    }

    private JSONObject searchBook(final Map<String, String> p) throws JSONException {
        final String type = p.get("type") == null ? "" : p.get("type");
        final String value = p.get("value") == null ? "" : p.get("value").trim();
        final String needle = fold(value);
        final JSONArray list = new JSONArray();
        for (final JSONObject book : mBooks.values()) {
            boolean match = false;
            if ("category".equals(type)) {
                match = book.getString("category").equals(value);
            } else if ("title".equals(type)) {
                match = !needle.isEmpty() && fold(book.getString("title")).contains(needle);
            } else if ("author".equals(type)) {
                final JSONArray authors = book.getJSONArray("authors");
                for (int i = 0; i < authors.length(); i++) {
                    match |= !needle.isEmpty() && fold(authors.getString(i)).contains(needle);
                }
            }
            if (match) {
                list.put(bookJson(book));
            }
        }
        return new JSONObject().put("books", list);
    }

    private JSONObject filter(final Map<String, String> p) throws JSONException {
        if ("grouped_featured_list".equals(p.get("value"))) {
            // One group per category that has books.
            final JSONArray items = new JSONArray();
            for (final JSONObject c : mCategories) {
                final JSONArray books = new JSONArray();
                for (final JSONObject book : mBooks.values()) {
                    if (book.getString("category").equals(c.getString("id"))) {
                        books.put(bookJson(book));
                    }
                }
                if (books.length() > 0) {
                    items.put(new JSONObject().put("title", c.getString("description")).put("books", books));
                }
            }
            return new JSONObject().put("items", items);
        } else if ("featured_list".equals(p.get("value"))) {
            final JSONArray books = new JSONArray();
            for (final JSONObject book : mBooks.values()) {
                books.put(bookJson(book));
            }
            return new JSONObject().put("books", books);
        }
        return error("999");
    }

    private JSONObject bookDetails(final Map<String, String> p) throws JSONException {
        final JSONObject book = mBooks.get(intParam(p, "id"));
        if (book == null) {
            return error("010");
        }
        return bookJson(book)
                .put("description", book.getString("description"))
                .put("territory_permission", book.getString("territory_permission"));
    }

    private JSONObject loanBook(final Map<String, String> p) throws JSONException, GeneralSecurityException, IOException {
        final String token = p.get("token");
        final int id = intParam(p, "id");
        final JSONObject book = mBooks.get(id);
        if (book == null) {
            return error("010");
        }
        final boolean anonymous = mAnonymousToken.equals(token);
        final Account account = accountByToken(token);
        if (!anonymous && account == null) {
            return error("003");
        }
        Loan loan = activeLoan(token, false, id);
        if (loan == null && !book.getBoolean("free_of_charge")) {
            // Paid books: subscription, weekly limit and limit of books held.
            if (anonymous || !account.isSubscriptionValid()) {
                return error("004");
            }
            if (weekRents(token) >= account.mWeeklyLimit) {
                return error("12");
            }
            if (heldPaidLoans(token) >= account.mRentLimit) {
                return error("13");
            }
        }
        final PublicKey key = keyFor(token, p.get("device_id"));
        if (key == null) {
            return error("020");
        }
        if (loan == null) {
            loan = newBookLoan(token, id, System.currentTimeMillis());
        }
        return wrapLoan(loan, key);
    }

    private JSONObject loanMagazine(final Map<String, String> p) throws JSONException, GeneralSecurityException, IOException {
        final String token = p.get("token");
        final int id = intParam(p, "id");
        final JSONObject edition = mEditions.get(id);
        if (edition == null) {
            return error("010");
        }
        final Account account = accountByToken(token);
        if (account == null || !account.isSubscriptionValid()) {
            return error(mAnonymousToken.equals(token) || account != null ? "004" : "003");
        }
        final PublicKey key = keyFor(token, p.get("device_id"));
        if (key == null) {
            return error("020");
        }
        Loan loan = activeLoan(token, true, id);
        if (loan == null) {
            loan = new Loan();
            loan.mId = newLoanId();
            loan.mToken = token;
            loan.mEdition = true;
            loan.mItemId = id;
            loan.mPassword = ContentPacker.newPassword();
            loan.mCreated = System.currentTimeMillis();
            loan.mActive = true;
            loan.mFileName = id + ".zip";
            final JSONObject meta = new JSONObject()
                    .put("edition_title", edition.getString("edition_title"))
                    .put("drm_version", edition.getString("drm_version"))
                    .put("edition_number", edition.getInt("edition_number"))
                    .put("magazine_name", edition.getString("magazine_name"))
                    .put("publication_date", edition.getString("publication_date"))
                    .put("magazine_year", edition.getInt("magazine_year"));
            final List<String> pages = new ArrayList<String>();
            final JSONArray pageArray = edition.getJSONArray("pages");
            for (int i = 0; i < pageArray.length(); i++) {
                pages.add(pageArray.getString(i));
            }
            // Edition files are built on demand from the page list in magazines.json, not fetched
            // from a publisher. The file is held in memory and served under /files/ only while its
            // loan is active.
            loan.mFile = ContentPacker.buildEdition(meta, pages, loan.mPassword);
            mLoans.add(loan);
        }
        return wrapLoan(loan, key);
    }

    private JSONObject returnBook(final Map<String, String> p) throws JSONException {
        final String token = p.get("token");
        final int id = intParam(p, "id");
        final Loan loan = activeLoan(token, false, id);
        if (loan == null) {
            return error("010").put("result", false);
        }
        loan.mActive = false;
        List<Integer> list = mReturns.get(token);
        if (list == null) {
            list = new ArrayList<Integer>();
            mReturns.put(token, list);
        }
        list.add(id);
        return new JSONObject().put("result", true);
    }

    private JSONObject myItems(final Map<String, String> p) throws JSONException {
        final String token = p.get("token");
        if (!mAnonymousToken.equals(token) && accountByToken(token) == null) {
            return error("003");
        }
        final JSONArray books = new JSONArray(), editions = new JSONArray();
        final SimpleDateFormat format = newDateFormat();
        for (final Loan loan : mLoans) {
            if (!loan.mActive || !loan.mToken.equals(token)) {
                continue;
            }
            if (loan.mEdition) {
                final JSONObject e = mEditions.get(loan.mItemId);
                editions.put(new JSONObject()
                        .put("magazine_id", loan.mItemId)
                        .put("magazine_name", e.getString("magazine_name"))
                        .put("magazine_year", e.getInt("magazine_year"))
                        .put("edition_title", e.getString("edition_title"))
                        .put("edition_number", e.getInt("edition_number"))
                        .put("cover_image", mBaseUrl + "/covers/e" + loan.mItemId + ".png"));
            } else {
                books.put(bookJson(mBooks.get(loan.mItemId))
                        .put("download_url", link(loan))
                        .put("download_date", format.format(new Date(loan.mCreated))));
            }
        }
        return new JSONObject().put("books", books).put("editions", editions);
    }

    private JSONObject open(final boolean known) throws JSONException {
        if (!known) {
            return error("010").put("result", false);
        }
        return new JSONObject().put("result", true);
    }

    private JSONObject magazineList() throws JSONException {
        final JSONArray list = new JSONArray();
        for (final JSONObject m : mMagazines.values()) {
            String last = "";
            final JSONArray editions = m.getJSONArray("editions");
            for (int i = 0; i < editions.length(); i++) {
                final String date = editions.getJSONObject(i).getString("publication_date");
                if (date.compareTo(last) > 0) {
                    last = date;
                }
            }
            list.put(new JSONObject()
                    .put("magazine_id", m.getInt("magazine_id"))
                    .put("magazine_name", m.getString("magazine_name"))
                    .put("magazine_cover", mBaseUrl + "/covers/m" + m.getInt("magazine_id") + ".png")
                    .put("last_edition_date", last));
        }
        return new JSONObject().put("magazines", list);
    }

    /**
     * Editions of one magazine. The app reads every entry's id from "magazine_id" and rents with
     * it, so that key carries the edition id here (edition_id repeats it, parent_magazine_id names
     * the magazine).
     */
    private JSONObject editionsList(final Map<String, String> p) throws JSONException {
        final JSONObject m = mMagazines.get(intParam(p, "magazine_id"));
        final JSONArray list = new JSONArray();
        if (m != null) {
            final JSONArray editions = m.getJSONArray("editions");
            for (int i = 0; i < editions.length(); i++) {
                final JSONObject e = editions.getJSONObject(i);
                list.put(new JSONObject()
                        .put("magazine_id", e.getInt("edition_id"))
                        .put("edition_id", e.getInt("edition_id"))
                        .put("parent_magazine_id", m.getInt("magazine_id"))
                        .put("edition_title", e.getString("edition_title"))
                        .put("cover_image", mBaseUrl + "/covers/e" + e.getInt("edition_id") + ".png")
                        .put("drm_version", e.getString("drm_version"))
                        .put("edition_number", e.getInt("edition_number"))
                        .put("magazine_name", m.getString("magazine_name"))
                        .put("publication_date", e.getString("publication_date"))
                        .put("magazine_year", e.getInt("magazine_year")));
            }
        }
        return new JSONObject().put("magazines", list);
    }

    // Helpers -----------------------------------------------------------------------------------

    /**
     * The Book object the app parses (BookParser.getBookFromJson).
     */
    private JSONObject bookJson(final JSONObject book) throws JSONException {
        final JSONArray authors = new JSONArray();
        final JSONArray names = book.getJSONArray("authors");
        for (int i = 0; i < names.length(); i++) {
            authors.put(new JSONObject().put("author", names.getString(i)));
        }
        return new JSONObject()
                .put("id", book.getInt("id"))
                .put("title", book.getString("title"))
                .put("authors", authors)
                .put("publisher", book.getString("publisher"))
                .put("isbn", book.getString("isbn"))
                .put("publish_date", book.getString("publish_date"))
                .put("price", book.getString("price"))
                .put("language", book.getString("language"))
                .put("type", book.getString("type"))
                .put("edition_number", book.getInt("edition_number"))
                .put("edition_year", book.getInt("edition_year"))
                .put("reference_pages", book.getInt("reference_pages"))
                .put("collection", book.getString("collection"))
                .put("free_of_charge", book.getBoolean("free_of_charge"))
                .put("cover_image", mBaseUrl + "/covers/" + book.getInt("id") + ".png");
    }

    /**
     * Creates a book loan with its own AES key and EPUB file.
     */
    private Loan newBookLoan(final String token, final int bookId, final long created)
            throws JSONException, GeneralSecurityException, IOException {
        final JSONObject book = mBooks.get(bookId);
        final Loan loan = new Loan();
        loan.mId = newLoanId();
        loan.mToken = token;
        loan.mEdition = false;
        loan.mItemId = bookId;
        loan.mFree = book.getBoolean("free_of_charge");
        loan.mPassword = ContentPacker.newPassword();
        loan.mCreated = created;
        loan.mActive = true;
        loan.mFileName = bookId + ".epub";

        final String content = book.getString("content");
        final JSONArray list = mContents.getJSONArray(content);
        final List<ContentPacker.Chapter> chapters = new ArrayList<ContentPacker.Chapter>();
        for (int i = 0; i < list.length(); i++) {
            final JSONObject c = list.getJSONObject(i);
            final File file = new File(new File(new File(mDataDir, "books"), content), c.getString("file"));
            chapters.add(new ContentPacker.Chapter(c.getString("file"), c.getString("title"),
                    new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)));
        }
        // The EPUB is assembled from the sample chapters in the data folder, so every loan of a
        // book carries the same chapter text. Only the random password that ContentPacker uses for
        // this loan differs.
        loan.mFile = ContentPacker.buildEpub(bookId, book.getString("title"),
                String.join(", ", authorNames(book)), book.getString("language"), chapters, loan.mPassword);
        mLoans.add(loan);
        return loan;
    }

    private static List<String> authorNames(final JSONObject book) throws JSONException {
        final List<String> names = new ArrayList<String>();
        final JSONArray authors = book.getJSONArray("authors");
        for (int i = 0; i < authors.length(); i++) {
            names.add(authors.getString(i));
        }
        return names;
    }

    /**
     * link and password of a loan, each RSA-encrypted with the device key and Base64-encoded.
     */
    private JSONObject wrapLoan(final Loan loan, final PublicKey key) throws JSONException, GeneralSecurityException {
        return new JSONObject()
                .put("link", ContentPacker.wrap(key, link(loan)))
                .put("password", ContentPacker.wrap(key, loan.mPassword));
    }

    private String link(final Loan loan) {
        return mBaseUrl + "/files/" + loan.mId + "/" + loan.mFileName;
    }

    private Loan activeLoan(final String token, final boolean edition, final int itemId) {
        for (final Loan loan : mLoans) {
            if (loan.mActive && loan.mEdition == edition && loan.mItemId == itemId && loan.mToken.equals(token)) {
                return loan;
            }
        }
        return null;
    }

    /** Paid books the token holds now. */
    private int heldPaidLoans(final String token) {
        int count = 0;
        for (final Loan loan : mLoans) {
            if (loan.mActive && !loan.mEdition && !loan.mFree && loan.mToken.equals(token)) {
                count++;
            }
        }
        return count;
    }

    /** Paid books the token rented in the last seven days, returned or not. */
    private int weekRents(final String token) {
        final long since = System.currentTimeMillis() - WEEK_MS;
        int count = 0;
        for (final Loan loan : mLoans) {
            if (!loan.mEdition && !loan.mFree && loan.mCreated > since && loan.mToken.equals(token)) {
                count++;
            }
        }
        return count;
    }

    private PublicKey keyFor(final String token, final String deviceId) {
        final Map<String, PublicKey> devices = mKeys.get(token);
        return devices == null || deviceId == null ? null : devices.get(deviceId);
    }

    private Account accountByToken(final String token) {
        for (final Account a : mAccounts) {
            if (a.mToken.equals(token)) {
                return a;
            }
        }
        return null;
    }

    private Account accountByPhone(final String phone) {
        for (final Account a : mAccounts) {
            if (a.mPhone.equals(phone)) {
                return a;
            }
        }
        return null;
    }

    private static String newLoanId() {
        return Long.toHexString(RANDOM.nextLong() & Long.MAX_VALUE);
    }

    private static JSONObject error(final String code) throws JSONException {
        return new JSONObject().put("error", code);
    }

    private static int intParam(final Map<String, String> p, final String name) {
        try {
            return Integer.parseInt(p.get(name));
        } catch (final NumberFormatException nfe) {
            return -1;
        }
    }

    private static String digits(final String s) {
        return s == null ? "" : s.replaceAll("[^0-9]", "");
    }

    /** Lower case without accents, for searching. */
    private static String fold(final String s) {
        return java.text.Normalizer.normalize(s, java.text.Normalizer.Form.NFD)
                .replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT);
    }

    private static SimpleDateFormat newDateFormat() {
        return new SimpleDateFormat(DATE_FORMAT, Locale.US);
    }
}
