/*
 * STAND-IN for the WebView's renderer in the reader tests (Robolectric's WebView lays out nothing
 * and runs no script): the view gets its frame and scale 1, a loaded page is reported to the
 * WebViewClient, a tapped link is followed, and the page script's calls (SearchWebView.js) are
 * answered through the HTMLOUT object the app registered. Text is set in columns one view wide,
 * a glyph as wide as the font size and a line twice as high.
 */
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
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.net.URI;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The WebView's renderer for the reader tests, the view's page measuring and script.
 */
@Implements(WebView.class)
public class Renderer extends ShadowWebView {

    private static final Pattern LINK = Pattern.compile("<a href=\"([^\"]*)\">(.*?)</a>");

    @RealObject
    private WebView mView;
    /** The page's body and its text as laid out. */
    private String mBody = "", mText = "", mBase;
    /** Column width, glyph size, glyphs a line and a page, pages, page shown. */
    private int mWidth, mFont, mCols, mPerPage, mPages, mPage;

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
        mFont = mView.getSettings().getDefaultFontSize();
        mCols = mWidth / mFont;
        mPerPage = mCols * (css(data, " height: ") / (2 * mFont));
        mBody = data.substring(data.indexOf("<body"));
        mText = text(mBody);
        mPages = Math.max(1, (mText.length() + mPerPage - 1) / mPerPage);
        later(() -> getWebViewClient().onPageFinished(mView, base));
    }

    @Implementation
    protected void loadUrl(String url) {
        super.loadUrl(url);
        final Object out = getJavascriptInterface("HTMLOUT");
        for (final String call : url.split(";?javascript:")) {
            if (!call.isEmpty()) {
                later(() -> run(out, call));
            }
        }
    }

    @Implementation
    protected void requestFocusNodeHref(Message msg) {
        msg.getData().putString("url", linkAt(msg.arg1, msg.arg2));
        msg.sendToTarget();
    }

    @Implementation(methodName = "onTouchEvent")
    protected boolean touched(MotionEvent event) {
        final String url = linkAt(event.getX(), event.getY());
        if (event.getAction() == MotionEvent.ACTION_UP && url != null) {
            later(() -> getWebViewClient().shouldOverrideUrlLoading(mView, url));
        }
        return true;
    }

    /** Where the text's first occurrence starts on the page shown. */
    float[] pointOf(String text) {
        final int o = mText.indexOf(text) - mPage * mPerPage;
        return new float[] {(o % mCols) * mFont + 1, (o / mCols) * 2 * mFont + 1};
    }

    private void run(Object out, String call) {
        final String name = call.substring(0, call.indexOf('('));
        final String[] args = call.substring(name.length() + 1, call.lastIndexOf(')')).split("(?<=')\\s*,");
        final String text = args[0].replaceAll("^'|'$", "").replace("\\'", "'").replace("\\\\", "\\");
        if (name.equals("getPageWidth")) {
            answer(out, "getContentWidth", String.valueOf(mPages * mWidth));
        } else if (name.equals("search")) {
            final StringBuilder points = new StringBuilder();
            final String lower = mText.toLowerCase();
            for (int o = lower.indexOf(text.toLowerCase()); o >= 0; o = lower.indexOf(text.toLowerCase(), o + 1)) {
                points.append(points.length() > 0 ? ";" : "").append(o / mPerPage * mWidth + (o % mCols) * mFont);
            }
            answer(out, "getSearchResult", points.toString(), String.valueOf(mPages * mWidth));
        } else if (!name.equals("removeHighlight")) {
            final Matcher anchor = Pattern.compile("<[^>]*(id|name)=\"" + Pattern.quote(text) + "\"").matcher(mBody);
            if (name.equals("goToAnchor") && anchor.find()) {
                mPage = text(mBody.substring(0, anchor.start())).length() / mPerPage;
                answer(out, "setCurrentPage", String.valueOf(mPage));
            } else if (!name.equals("goToAnchor")) { // pageScroll(x), highlightAndScroll(text, x)
                mPage = Integer.parseInt(args[args.length - 1].replaceAll("\\D", "")) / mWidth;
            }
            answer(out, "showView");
        }
    }

    private String linkAt(float x, float y) {
        final int o = mPage * mPerPage + (int) (y / (2 * mFont)) * mCols + (int) (x / mFont);
        final Matcher link = LINK.matcher(mBody);
        while (link.find()) {
            final int start = text(mBody.substring(0, link.start())).length();
            if (o >= start && o < start + text(link.group(2)).length()) {
                return URI.create(mBase).resolve(link.group(1)).toString();
            }
        }
        return null;
    }

    private static String text(String html) {
        return html.replaceAll("<[^>]*>", "").replaceAll("\\s+", " ");
    }

    private static int css(String data, String key) {
        final int at = data.indexOf(key) + key.length();
        return Integer.parseInt(data.substring(at, data.indexOf("px", at)));
    }

    private static void later(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    private static void answer(Object out, String method, String... args) {
        final ClassParameter<?>[] params = new ClassParameter<?>[args.length];
        for (int i = 0; i < args.length; i++) {
            params[i] = ClassParameter.from(String.class, args[i]);
        }
        ReflectionHelpers.callInstanceMethod(out, method, params);
    }
}
