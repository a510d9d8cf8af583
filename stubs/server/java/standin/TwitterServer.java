/*
 * STAND-IN (test code, not part of the app). Replaces Twitter's OAuth 1.0a endpoints
 * (/oauth/request_token, /oauth/authorize, /oauth/access_token) and the REST call
 * /1.1/statuses/update.json for the real twitter4j-core 3.0.6 used by the app's
 * socialmedia/twitter/TwitterConnector, which is pointed here with the twitter4j.* system
 * properties (restBaseURL http://127.0.0.1:18091/1.1/, oauth.*URL http://127.0.0.1:18091/oauth/...).
 * Signatures are not checked; tokens and verifiers are. State is in memory, reset on every start.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The Twitter stand-in. Start it in-process with {@link #start(int)} (tests) or as a program with
 * {@link #main(String[])}.
 */
public final class TwitterServer {

    /** Default port, the one the twitter4j.* properties name. */
    public static final int DEFAULT_PORT = 18091;

    /** The one user every access token belongs to. */
    private static final long USER_ID = 1;
    private static final String SCREEN_NAME = "leitor";
    private static final String USER_NAME = "Leitor";

    /** Twitter's created_at format. */
    private static final String DATE_FORMAT = "EEE MMM dd HH:mm:ss Z yyyy";

    private static final Pattern OAUTH_PARAM = Pattern.compile("(\\w+)=\"([^\"]*)\"");
    private static final SecureRandom RANDOM = new SecureRandom();

    /** The server started last; the static accessors read its state. */
    private static volatile TwitterServer sCurrent;

    private final HttpServer mServer;
    private final long mUserCreated = System.currentTimeMillis();

    /**
     * A request token: its secret, the callback it was made with and, once authorized, its
     * verifier.
     */
    private static final class RequestToken {
        String mSecret;
        String mCallback;
        String mVerifier;
    }

    private final Map<String, RequestToken> mRequestTokens = new HashMap<String, RequestToken>();
    /** access token -> secret. */
    private final Map<String, String> mAccessTokens = new HashMap<String, String>();
    private final List<String> mStatuses = new ArrayList<String>();

    private TwitterServer(final int port) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        mServer.setExecutor(HttpUtil.daemonPool("twitter-standin"));
        mServer.createContext("/", this::handle);
    }

    /**
     * Starts a fresh server (state reset) on 127.0.0.1 at the given port (0 picks a free one).
     */
    public static TwitterServer start(final int port) throws IOException {
        final TwitterServer server = new TwitterServer(port);
        server.mServer.start();
        sCurrent = server;
        return server;
    }

    /** The port the server listens on. */
    public int port() {
        return mServer.getAddress().getPort();
    }

    /**
     * Runs the stand-in until the process is ended. The port is the first argument, or 18091.
     */
    public static void main(final String[] args) throws IOException {
        final TwitterServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        System.out.println("Twitter stand-in listening on http://127.0.0.1:" + server.port()
                + "/ (oauth/request_token, oauth/authorize, oauth/access_token, 1.1/statuses/update.json)");
    }

    private static TwitterServer current() {
        final TwitterServer server = sCurrent;
        if (server == null) {
            throw new IllegalStateException("TwitterServer not started");
        }
        return server;
    }

    /** The texts posted through statuses/update, in order. */
    public static List<String> statuses() {
        final TwitterServer s = current();
        synchronized (s) {
            return new ArrayList<String>(s.mStatuses);
        }
    }

    /**
     * Plays the user's "Authorize app" click in the browser: authorizes the request token and
     * returns the URL the browser is redirected to (its callback plus oauth_token and
     * oauth_verifier), or null for an unknown token. GET /oauth/authorize answers the same URL.
     */
    public static String authorizeRedirect(final String requestToken) {
        final TwitterServer s = current();
        synchronized (s) {
            return s.authorize(requestToken);
        }
    }

    private String authorize(final String requestToken) {
        final RequestToken token = requestToken == null ? null : mRequestTokens.get(requestToken);
        if (token == null) {
            return null;
        }
        if (token.mVerifier == null) {
            token.mVerifier = randomHex(8);
        }
        return token.mCallback + (token.mCallback.contains("?") ? "&" : "?")
                + "oauth_token=" + encode(requestToken) + "&oauth_verifier=" + encode(token.mVerifier);
    }

    // HTTP --------------------------------------------------------------------------------------

    private void handle(final HttpExchange exchange) throws IOException {
        try {
            final String path = exchange.getRequestURI().getPath();
            final Map<String, String> params = HttpUtil.readParams(exchange);
            final Map<String, String> oauth = oauthParams(exchange);
            // twitter4j sends oauth_callback and oauth_verifier as form parameters, the rest in the
            // Authorization header: both are read.
            for (final Map.Entry<String, String> param : params.entrySet()) {
                if (param.getKey().startsWith("oauth_") && !oauth.containsKey(param.getKey())) {
                    oauth.put(param.getKey(), param.getValue());
                }
            }
            synchronized (this) {
                if ("/oauth/request_token".equals(path)) {
                    requestToken(exchange, oauth);
                } else if ("/oauth/authorize".equals(path) || "/oauth/authenticate".equals(path)) {
                    // Answers the redirect at once, with no sign-in or consent page as Twitter
                    // shows, and /oauth/authenticate behaves the same as /oauth/authorize.
                    final String location = authorize(params.get("oauth_token"));
                    if (location == null) {
                        HttpUtil.sendText(exchange, 401, "Invalid request token.");
                    } else {
                        exchange.getResponseHeaders().set("Location", location);
                        HttpUtil.sendText(exchange, 302, "Redirecting to " + location);
                    }
                } else if ("/oauth/access_token".equals(path)) {
                    accessToken(exchange, oauth);
                } else if ("/1.1/statuses/update.json".equals(path)) {
                    updateStatus(exchange, oauth, params.get("status"));
                } else {
                    HttpUtil.sendJson(exchange, 404, errors(34, "Sorry, that page does not exist"));
                }
            }
        } catch (final Exception e) {
            e.printStackTrace();
            HttpUtil.sendText(exchange, 500, String.valueOf(e));
        } finally {
            exchange.close();
        }
    }

    private void requestToken(final HttpExchange exchange, final Map<String, String> oauth) throws IOException {
        final String callback = oauth.get("oauth_callback");
        if (callback == null || callback.isEmpty() || !"POST".equals(exchange.getRequestMethod())) {
            HttpUtil.sendText(exchange, 401, "Callback URL required.");
            return;
        }
        final RequestToken token = new RequestToken();
        final String key = "rt-" + randomHex(12);
        token.mSecret = randomHex(16);
        token.mCallback = callback;
        mRequestTokens.put(key, token);
        HttpUtil.sendText(exchange, 200, "oauth_token=" + key + "&oauth_token_secret=" + token.mSecret
                + "&oauth_callback_confirmed=true");
    }

    private void accessToken(final HttpExchange exchange, final Map<String, String> oauth) throws IOException {
        final String key = oauth.get("oauth_token");
        final RequestToken token = key == null ? null : mRequestTokens.get(key);
        if (token == null || token.mVerifier == null || !token.mVerifier.equals(oauth.get("oauth_verifier"))) {
            HttpUtil.sendText(exchange, 401, "Invalid request token or verifier.");
            return;
        }
        mRequestTokens.remove(key);
        final String access = USER_ID + "-" + randomHex(16);
        final String secret = randomHex(20);
        mAccessTokens.put(access, secret);
        HttpUtil.sendText(exchange, 200, "oauth_token=" + access + "&oauth_token_secret=" + secret
                + "&user_id=" + USER_ID + "&screen_name=" + SCREEN_NAME);
    }

    private void updateStatus(final HttpExchange exchange, final Map<String, String> oauth, final String text)
            throws IOException, JSONException {
        if (!mAccessTokens.containsKey(oauth.get("oauth_token"))) {
            HttpUtil.sendJson(exchange, 401, errors(89, "Invalid or expired token"));
            return;
        }
        // Only a missing or empty status is refused here: unlike Twitter, which rejects a text
        // over its length limit, any length is accepted.
        if (text == null || text.isEmpty()) {
            HttpUtil.sendJson(exchange, 403, errors(170, "Missing required parameter: status"));
            return;
        }
        if (mStatuses.contains(text)) {
            HttpUtil.sendJson(exchange, 403, errors(187, "Status is a duplicate."));
            return;
        }
        mStatuses.add(text);
        // Ids are small and count up from 100001 per post, unlike Twitter's large time-based ids;
        // because state resets on each start, the first post after every start gets 100001 again.
        final long id = 100000L + mStatuses.size();
        final SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Entities are always empty, unlike Twitter, which fills hashtags, urls and user mentions
        // from the posted text.
        final JSONObject entities = new JSONObject()
                .put("hashtags", new JSONArray())
                .put("symbols", new JSONArray())
                .put("urls", new JSONArray())
                .put("user_mentions", new JSONArray());
        // The user is fixed, with zero followers and friends; created_at is this server's start
        // time rather than an account creation date, and statuses_count counts only posts since
        // this start.
        final JSONObject user = new JSONObject()
                .put("id", USER_ID)
                .put("id_str", String.valueOf(USER_ID))
                .put("name", USER_NAME)
                .put("screen_name", SCREEN_NAME)
                .put("location", "")
                .put("description", "")
                .put("protected", false)
                .put("followers_count", 0)
                .put("friends_count", 0)
                .put("listed_count", 0)
                .put("favourites_count", 0)
                .put("statuses_count", mStatuses.size())
                .put("created_at", format.format(new Date(mUserCreated)))
                .put("lang", "pt")
                .put("verified", false)
                .put("profile_image_url", "http://127.0.0.1:" + port() + "/images/leitor.png");
        final JSONObject status = new JSONObject()
                .put("id", id)
                .put("id_str", String.valueOf(id))
                .put("text", text)
                .put("created_at", format.format(new Date()))
                .put("source", "web")
                .put("truncated", false)
                .put("favorited", false)
                .put("retweeted", false)
                .put("retweet_count", 0)
                .put("favorite_count", 0)
                .put("lang", "pt")
                .put("entities", entities)
                .put("user", user);
        HttpUtil.sendJson(exchange, 200, status.toString());
    }

    // Helpers -----------------------------------------------------------------------------------

    /**
     * The oauth_* parameters of the request's "Authorization: OAuth ..." header, decoded.
     */
    private static Map<String, String> oauthParams(final HttpExchange exchange) {
        final Map<String, String> params = new HashMap<String, String>();
        final String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header != null && header.startsWith("OAuth ")) {
            final Matcher m = OAUTH_PARAM.matcher(header);
            while (m.find()) {
                params.put(m.group(1), HttpUtil.decode(m.group(2)));
            }
        }
        return params;
    }

    private static String errors(final int code, final String message) throws JSONException {
        return new JSONObject().put("errors",
                new JSONArray().put(new JSONObject().put("message", message).put("code", code))).toString();
    }

    private static String randomHex(final int bytes) {
        final StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bytes; i++) {
            sb.append(String.format("%02x", RANDOM.nextInt(256)));
        }
        return sb.toString();
    }

    private static String encode(final String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }
}
