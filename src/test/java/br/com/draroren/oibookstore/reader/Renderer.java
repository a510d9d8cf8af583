package br.com.draroren.oibookstore.reader;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The page renderer's stand-in for the reader tests (Robolectric's WebView lays out nothing and
 * runs no script). It gives the view its frame and scale 1, tells the WebViewClient when a page
 * has loaded, follows a tapped link, and answers the page script's calls (SearchWebView.js)
 * through the HTMLOUT object the app registered. The chapter's text is set in columns one view
 * wide: a glyph as wide as the font size, a line twice as high.
 */
@Implements(WebView.class)
public class Renderer extends ShadowWebView {

    private static final Pattern TOKEN = Pattern.compile("<[^>]*>|[^<]+");
    private static final Pattern ATTR = Pattern.compile("(id|name|href)=\"([^\"]*)\"");

    @RealObject
    private WebView mView;
    private final StringBuilder mText = new StringBuilder();
    private final Map<String, Integer> mAnchors = new HashMap<String, Integer>();
    private final List<Object[]> mLinks = new ArrayList<Object[]>();
    private String mBase;
    private int mWidth = 1, mHeight = 1;
    /** Page (column) shown now. */
    int mPage;

    @ForType(View.class)
    interface ViewFrame {
        @Direct
        boolean setFrame(int left, int top, int right, int bottom);
    }

    @Implementation
    protected boolean setFrame(int left, int top, int right, int bottom) {
        return reflector(ViewFrame.class, mView).setFrame(left, top, right, bottom);
    }

    @Implementation
    protected float getScale() {
        return 1f;
    }

    @Implementation
    protected void loadDataWithBaseURL(String base, String data, String mime, String enc, String history) {
        super.loadDataWithBaseURL(base, data, mime, enc, history);
        mBase = base;
        mWidth = css(data, "column-width: ");
        mHeight = css(data, " height: ");
        mText.setLength(0);
        mAnchors.clear();
        mLinks.clear();
        final Matcher m = TOKEN.matcher(data.substring(data.indexOf("<body")));
        while (m.find()) {
            final String t = m.group();
            if (!t.startsWith("<")) {
                mText.append(t.replaceAll("\\s+", " "));
            } else if (t.startsWith("</a")) {
                mLinks.get(mLinks.size() - 1)[1] = mText.length();
            } else {
                final Matcher a = ATTR.matcher(t);
                while (a.find()) {
                    if (a.group(1).equals("href")) {
                        mLinks.add(new Object[] {mText.length(), mText.length(), a.group(2)});
                    } else {
                        mAnchors.put(a.group(2), mText.length());
                    }
                }
            }
        }
        postMain(() -> getWebViewClient().onPageFinished(mView, base));
    }

    @Implementation
    protected void loadUrl(String url) {
        super.loadUrl(url);
        final Object out = getJavascriptInterface("HTMLOUT");
        for (final String call : url.split(";?javascript:")) {
            if (!call.isEmpty()) {
                postMain(() -> run(out, call));
            }
        }
    }

    /** Fills in the link under the point, as a WebView does, and sends the message. */
    @Implementation
    protected void requestFocusNodeHref(Message msg) {
        msg.getData().putString("url", linkAt(msg.arg1, msg.arg2));
        msg.sendToTarget();
    }

    /** A tap on a link loads it: the client may take the load over. */
    @Implementation(methodName = "onTouchEvent")
    protected boolean touched(MotionEvent event) {
        final String url = linkAt(event.getX(), event.getY());
        if (event.getAction() == MotionEvent.ACTION_UP && url != null) {
            postMain(() -> getWebViewClient().shouldOverrideUrlLoading(mView, url));
        }
        return true;
    }

    /** Point on the shown page where the text's first occurrence starts. */
    float[] pointOf(String text) {
        final int o = mText.indexOf(text) - mPage * perPage();
        return new float[] {(o % cols()) * font() + 1, (o / cols()) * 2 * font() + 1};
    }

    private void run(Object out, String call) {
        final String name = call.substring(0, call.indexOf('('));
        final String[] args = call.substring(name.length() + 1, call.lastIndexOf(')'))
                .split("(?<=')\\s*,\\s*(?=\\d)");
        final String text = args[0].replaceAll("^'|'$", "").replace("\\'", "'").replace("\\\\", "\\");
        switch (name) {
            case "getPageWidth":
                answer(out, "getContentWidth", String.valueOf(pages() * mWidth));
                break;
            case "pageScroll":
                mPage = Integer.parseInt(text) / mWidth;
                answer(out, "showView");
                break;
            case "highlightAndScroll":
                mPage = Integer.parseInt(args[1]) / mWidth;
                answer(out, "showView");
                break;
            case "goToAnchor":
                if (mAnchors.containsKey(text)) {
                    mPage = mAnchors.get(text) / perPage();
                    answer(out, "setCurrentPage", String.valueOf(mPage));
                }
                answer(out, "showView");
                break;
            case "search":
                final StringBuilder points = new StringBuilder();
                final String lower = mText.toString().toLowerCase();
                for (int o = lower.indexOf(text.toLowerCase()); o >= 0; o = lower.indexOf(text.toLowerCase(), o + 1)) {
                    points.append(points.length() > 0 ? ";" : "")
                            .append(o / perPage() * mWidth + (o % cols()) * font());
                }
                answer(out, "getSearchResult", points.toString(), String.valueOf(pages() * mWidth));
                break;
            default: // removeHighlight: nothing to measure
                break;
        }
    }

    private String linkAt(float x, float y) {
        final int o = mPage * perPage() + (int) (y / (2 * font())) * cols() + (int) (x / font());
        for (final Object[] link : mLinks) {
            if (o >= (Integer) link[0] && o < (Integer) link[1]) {
                try {
                    return new URL(new URL(mBase), (String) link[2]).toString();
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            }
        }
        return null;
    }

    private int font() {
        return mView.getSettings().getDefaultFontSize();
    }

    private int cols() {
        return mWidth / font();
    }

    private int perPage() {
        return cols() * (mHeight / (2 * font()));
    }

    private int pages() {
        return Math.max(1, (mText.length() + perPage() - 1) / perPage());
    }

    private static int css(String data, String key) {
        final int at = data.indexOf(key) + key.length();
        return Integer.parseInt(data.substring(at, data.indexOf("px", at)));
    }

    private static void postMain(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    private static void answer(Object out, String method, String... args) {
        for (final Method m : out.getClass().getDeclaredMethods()) {
            if (m.getName().equals(method)) {
                try {
                    m.setAccessible(true);
                    m.invoke(out, (Object[]) args);
                    return;
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            }
        }
    }
}
