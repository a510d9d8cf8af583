/*
 * Shows an EPUB book in an Android WebView one spine chapter at a time, where CSS columns one
 * viewport wide split each chapter into pages. open unzips the book into an internal "dec" folder,
 * parses its package file and copies a search script beside it. setConfiguration then sizes the
 * viewport, builds the chapter list and wires two WebViews. Each navigation posts a chapter load
 * to the UI handler; the page script answers through JavaScriptCallback, a one-time runnable
 * scrolls and puts a token in mPageInfo, and the caller blocks until that token arrives, so
 * navigation must not run on the handler's thread. A hidden WebView walks every chapter in turn,
 * guarded by the mTimer run stamp, to give each chapter its first book page, and observers receive
 * a five-int array after each move.
 */
package br.com.draroren.oibookstore.models.content.epub;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import br.com.draroren.oibookstore.interfaces.EpubPresenterCallback;
import br.com.draroren.oibookstore.interfaces.ExecutionController;
import br.com.draroren.oibookstore.interfaces.PresenterCallback;
import br.com.draroren.oibookstore.models.book.BookConfigContext;
import br.com.draroren.oibookstore.models.content.ContentAbstract;

import com.draroren.corelibrary.util.FileUtil;
import com.draroren.corelibrary.util.VLog;
import com.draroren.corelibrary.util.ZipUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Observer;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Uses the Observable behaviour of ContentAbstract (setChanged, notifyObservers, countObservers)
 * to publish page positions.
 */
public final class EpubContent extends ContentAbstract {

  private static final String TAG = "EpubContent";

  private static final String CHARSET_ENCODING = "UTF8";

  private static final String MIME_TYPE = "application/xhtml+xml";

  /**
   * Fixes the scale at 1.0 and turns off user zoom; both WebView clients only run their scripts
   * once the view's scale is 1.
   */
  private static final String META_RULE_VIEWPORT = "<meta name=\"viewport\" content=\"initial-scale=1.0,target-densitydpi=device-dpi,user-scalable=no\" />";

  /**
   * Format arguments are background and text colour as hex without '#', html height, column width
   * and image max height; '%%' yields a literal percent. With one column per viewport width,
   * content width divided by viewport width gives the page count, e.g. 2400px / 480px = 5 pages.
   */
  private static final String READER_CSS = "<style type=\"text/css\"> * { background-color: #%s !important; color: #%s !important; }  html { padding:0px; height: %dpx; -webkit-column-gap: 0px; -webkit-column-width: %dpx; -webkit-user-select: none;}  body { -webkit-text-size-adjust: auto; -webkit-tap-highlight-color:rgba(0,0,0,0); margin: 5px !important;}  p { text-align: justify; }  img { max-width: 100%%; max-height: %dpx; }  .highlight { background-color: yellow !important; color: #000000 !important; } </style>";

  private static final String JS_FILE = "<script type=\"text/javascript\" src=\"%s\" ></script>";

  /**
   * Prefix that turns a script into a javascript: URL so WebView.loadUrl runs it in the current
   * page.
   */
  private static final String JAVASCRIPT_INVOCATION_TEMPLATE = "javascript:%s";

  /**
   * Takes the search text and a horizontal offset in pixels, which is current page times viewport
   * width.
   */
  private static final String HIGHLIGHT_AND_SCROLL = "highlightAndScroll('%s',%d)";

  private static final String SEARCH_FOR_TEXT = "search('%s')";

  private static final String HIGHLIGHT_REMOVE = "removeHighlight()";

  private static final String SCROLL_TO_PAGE = "pageScroll(%d)";

  private static final String GO_TO_ANCHOR = "goToAnchor('%s')";

  /**
   * Script run after each chapter load; its reply is expected through the HTMLOUT interface before
   * the load's post-run step fires.
   */
  private static final String GET_SCROLL_WIDHT = "getPageWidth()";

  /**
   * Name under which each load's JavaScriptCallback is exposed to the page's scripts.
   */
  private static final String JAVASCRIPT_INTERFACE_NAME = "HTMLOUT";

  private Context mContext;

  private Handler mHandlerUI;

  private EpubPresenterCallback mPresenterCb;

  /**
   * Folder holding the unzipped book; its files are deleted at every open.
   */
  private File mRootDir = null;

  /**
   * Chapter shown in the content view; scrolling, notifications and getCurrentPageNumber read its
   * current page.
   */
  private Chapter mCurrentChapter;

  /**
   * Page width in pixels, set by setConfiguration(0, ...); every pixel-to-page conversion divides
   * or multiplies by it.
   */
  private int mViewportWidth;

  private int mViewportHeight;

  private final EpubXMLParser mParser;

  private List<Chapter> mChapters;

  private String mPasswd;

  private final ExecutorService mExecutor;

  /**
   * Latest page-counting task, kept so calculateNumberOfPages can resubmit it when a newer refresh
   * replaces a running one.
   */
  private volatile FutureTask<Void> mAuxiliarThread;

  /**
   * Capacity-one handoff: each navigation or search finish adds one token and getPageInfo takes
   * one; add on the full queue throws IllegalStateException, so one token must be taken before the
   * next is added.
   */
  private final LinkedBlockingQueue<Boolean> mPageInfo;

  /**
   * Search hits as chapter index plus page fraction, e.g. 2.6; sorted when a search ends and
   * indexed by action 7.
   */
  private final ArrayList<Double> mSearchResult;

  private final WebViewCallback mContentCB;

  private final BackgroundCallback mBackgroundCB;

  /**
   * Non-null while search highlights are showing; removeHighlight resets it to null.
   */
  private String mSeachText;

  private double mLastPageViewed;

  private File mJSPath;

  /**
   * Cached TOC descriptions, built on the first getTOC and cleared by close.
   */
  private ArrayList<String> mTOCItemDescription;

  private final BookConfigContext mBookConfigContext;

  /**
   * True only from the end of a page count until the next refresh; until then book page numbers
   * are sent as -1.
   */
  private volatile boolean mIsBookPageInfoAvailable;

  /**
   * Start time of the running page count, used as its run id; 0 means no count is running or it
   * was stopped.
   */
  private volatile long mTimer;

  public EpubContent() {
    mParser = EpubXMLParser.getInstance();
    mTimer = 0;
    // Pool sized to the processor count; only the page-counting task is submitted to it.
    mExecutor = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());
    mPageInfo = new LinkedBlockingQueue<Boolean>(1);
    mSearchResult = new ArrayList<Double>();
    mContentCB = new WebViewCallback();
    mBackgroundCB = new BackgroundCallback();
    mBookConfigContext = BookConfigContext.getInstance();
    mIsBookPageInfoAvailable = false;
  }

  /**
   * Returns parseError of 0 on success, 2 when the folder can't be created or the zip fails to
   * unpack, and 4 when the content file can't be parsed; a failed script copy is only logged and
   * still yields 0.
   */
  @Override
  public int open(Context ctx, File bookFile, String aPasswd) {
    int result = 0;
    mContext = ctx;
    mPasswd = aPasswd;
    mRootDir = FileUtil.createDir(String.format("%s/dec", FileUtil.getInternalMediaAppPath(ctx)));
    // Clears files left by the previously opened book before unpacking this one.
    FileUtil.deleteFilesFromDirectory(mRootDir);

    if ((mRootDir != null) && ZipUtil.decompress(bookFile, mRootDir)) {
      // The parser locates the package content file inside the unpacked tree; parseContentFile
      // then fills the spine, manifest and TOC read later.
      File oebpsContent = mParser.getContent(mRootDir.getAbsolutePath());

      if (!mParser.parseContentFile(oebpsContent))
        result = 4;
      else {
        // copy script to java script file
        try {
          InputStream is = ctx.getAssets().open("SearchWebView.js");
          if (is == null) {
            Log.e(TAG, "DBG - Java script file could not be found.");
          } else {
            // copy file to the book directory so webview can use it
            mJSPath = new File(mRootDir, "SearchWebView.js");
            // The script has to sit in the book folder because the header references it by
            // absolute path and chapters load with that folder as base URL.
            VLog.d(TAG, "Copy made at:" + FileUtil.saveFileToExternalMedia(mJSPath, is));
          }
        } catch (IOException ioe) {
          Log.e(TAG, "DBG - Error copying javascript.", ioe);
        }
      }
    } else
      result = 2;

    return parseError(result);
  }

  @Override
  public void close() {
    VLog.d(TAG, "Closing book");
    mParser.reset();
    if (mChapters != null)
      mChapters.clear();
    if (mTOCItemDescription != null)
      mTOCItemDescription.clear();
  }

  @Override
  public void getContent(int aAction, double... custom) {

    if (mPresenterCb == null) {
      Log.e(TAG, "DBG - Wrong callback being passed to epub content.");
      return;
    } else if (!TextUtils.isEmpty(mSeachText) && aAction != 7) {
      // user did search, but clicked somewhere also, remove the highlight
      removeHighlight();
    }

    VLog.d(TAG, "ACTION: " + aAction);
    switch (aAction) {
      case 1:
        // Stays in the chapter while it has more pages; otherwise loads the next chapter, and on
        // the book's last page nothing happens.
        if (mCurrentChapter.hasNext()) {
          mCurrentChapter.goToNextPage();
          scrollToPage(mPresenterCb.getContentView());
        } else
          goToNextChapter(mPresenterCb.getContentView());
        break;
      case -1:
        if (mCurrentChapter.hasPrevious()) {
          mCurrentChapter.goToPreviousPage();
          scrollToPage(mPresenterCb.getContentView());
        } else
          goToPreviousChapter(mPresenterCb.getContentView());
        break;
      case 5:
        VLog.d(TAG, "Selecting the TOC item.");
        goToPage(mPresenterCb.getContentView(), mParser.getTOC().get((int) custom[0]).getSource());
        break;
      case 3:
        Chapter chap = mChapters.get((int) custom[0]);
        chap.getChapterFile();
        break;
      case 2:
        goToPage(mPresenterCb.getContentView(), (int) custom[0]);
        break;
      case 0:
      case 4:
        // A position 3.25 means chapter index 3, 25% through its pages.
        goToPage(mPresenterCb.getContentView(), custom[0], false);
        break;
      case 6:
        // Rebuilds the current position from chapter index plus the chapter's percentage, reloads
        // it, then restarts the book-wide page count.
        goToPage(mPresenterCb.getContentView(), mCurrentChapter.getIndex() + mCurrentChapter.getChapterPageInPercent(), false);
        // call refresh book page after user go to page
        refreshBookPageCounting(mPresenterCb.getPageCalculeView());
        break;
      case 7:
        int searchItem = (int) custom[0];
        // An index outside the hit list clears the highlights instead of moving.
        if (searchItem >= 0 && searchItem < mSearchResult.size()) {
          mLastPageViewed = mSearchResult.get(searchItem);
          VLog.d(TAG, "Next result index: " + searchItem + " page info: " + mLastPageViewed);
          goToPage(mPresenterCb.getContentView(), mLastPageViewed, true);
        } else
          removeHighlight();
        break;
      case 8:
        goToPage(mPresenterCb.getContentView(), custom[0], false);
        break;
    }
  }

  private void removeHighlight() {
    // remove the highlights
    mHandlerUI.post(new Runnable() {

      @Override
      public void run() {
        mPresenterCb.getContentView().loadUrl(getInvocationString(HIGHLIGHT_REMOVE));
      }
    });
    // reset the searchText
    mSeachText = null;
  }

  private void notifyPageChange() {
    // Array sent to observers: book page, last book page (the book total), chapter page, chapter
    // page count, chapter index.
    int[] navInfo = new int[5];
    if (mIsBookPageInfoAvailable) {
      navInfo[0] = mCurrentChapter.getCurrentBookPage();
      navInfo[1] = mChapters.get(mChapters.size() - 1).getLastBookPage();
    } else {
      navInfo[0] = -1;
      navInfo[1] = -1;
    }
    navInfo[2] = mCurrentChapter.getCurrentPage();
    navInfo[3] = mCurrentChapter.getTotalOfPages();
    navInfo[4] = mCurrentChapter.getIndex();

    sendNotification(navInfo);
  }

  private Chapter getChapterContainingPage(int pageNumber) {
    // Returns the first chapter whose book-page range includes the number, or null when none does,
    // e.g. before pages are counted.
    Chapter result = null;

    for (Chapter chap : mChapters)
      if (chap.hasBookPage(pageNumber)) {
        result = chap;
        break;
      }
    return result;
  }

  /**
   * Follows a link such as "chap2.xhtml#sec1": the first chapter whose file path contains the URI
   * path becomes current, then the page jumps to the fragment or shows the first page. An empty
   * URI or no match loads nothing and does not wait.
   */
  private void goToPage(WebView view, final String uri) {
    try {
      VLog.d(TAG, "Trying to go to the following URI: " + uri);
      if (!TextUtils.isEmpty(uri)) {
        final URI chapInfo = new URI(uri);
        final String fragment = chapInfo.getFragment();

        // look for the chapter whose file matches the URI path
        for (Chapter chapter : mChapters) {
          // Substring match lets a relative path like "/OEBPS/chap2.xhtml" match the chapter's
          // absolute path under the book folder.
          if (chapter.getChapterFile().getAbsolutePath().contains(chapInfo.getPath())) {
            VLog.d(TAG, "Found chapter, lets load the fragment.");
            mCurrentChapter = chapter;
            mCurrentChapter.goToFirstPage();
            final Runnable postExec = new Runnable() {

              @Override
              public void run() {
                if (view != null) {
                  if (!TextUtils.isEmpty(fragment)) {
                    VLog.d(TAG, "Loading anchor: [" + fragment + "]");
                    goToAnchor(view, fragment);
                  } else {
                    VLog.d(TAG, "Loading chapter: [" + mCurrentChapter.getId() + "]");
                    scrollToPage(view);
                  }

                  VLog.d(TAG, "Adding page info.");
                  mPageInfo.add(true);
                }
              }
            };
            // Set before the load so WebViewCallback runs the width script once the page has
            // finished.
            mContentCB.setJSFunction(getInvocationString(GET_SCROLL_WIDHT));
            VLog.d(TAG, "Calling load chapter.");
            loadChapter(mCurrentChapter, view, new JavaScriptCallback(mCurrentChapter, postExec));
            // wait for the page to load
            getPageInfo();
            break;
          }
        }
      }
    } catch (URISyntaxException use) {
      Log.e(TAG, "DBG - Error loading URI.", use);
    }
  }

  /**
   * Splits the position with BigDecimal into integer chapter index and fraction, e.g. 4.375 gives
   * chapter 4 at 0.375. For a highlight inside the current chapter it only scrolls, with no reload
   * and no wait.
   */
  private void goToPage(WebView view, final double pageInfo, final boolean highlight) {
    // getting the book page
    final BigDecimal[] pgInfo = new BigDecimal(pageInfo).divideAndRemainder(BigDecimal.ONE);
    final int chapIndex = pgInfo[0].intValue();
    final double pageInPercent = pgInfo[1].doubleValue();

    if ((mCurrentChapter != null) && (mCurrentChapter.getIndex() == chapIndex) && highlight) {
      VLog.d(TAG, "We are in the same chapter so scroll and highlight.");
      mCurrentChapter.setCurrentPage(pageInPercent);
      scrollToPage(mPresenterCb.getContentView());
    } else {
      VLog.d(TAG, "Going to chapter: " + chapIndex + " and scrolling the following percentage: " + pageInPercent);
      Chapter chap = mChapters.get(chapIndex);

      if (chap != null) {
        mCurrentChapter = chap;
        Runnable postExec = new Runnable() {

          @Override
          public void run() {
            if (view != null) {
              // Runs after getContentWidth has set the chapter's total of pages, so the fraction
              // is applied to the fresh count.
              mCurrentChapter.setCurrentPage(pageInPercent);
              // After a page turn the searched text is reset, so a later hit is only scrolled to.
              if (highlight && mSeachText != null)
                highlightAndScroll(view, mSeachText);
              else {
                VLog.d(TAG, "We are going to scroll to page: " + mCurrentChapter.getCurrentPage());
                scrollToPage(view);
              }

              VLog.d(TAG, "Adding page info.");
              mPageInfo.add(true);
            }
          }
        };
        mContentCB.setJSFunction(getInvocationString(GET_SCROLL_WIDHT));
        loadChapter(mCurrentChapter, view, new JavaScriptCallback(mCurrentChapter, postExec));
        // wait for the page to load
        getPageInfo();
      } else
        Log.e(TAG, "DBG - The page you are trying to go is greater than book size.");
    }

  }

  private void goToPage(WebView view, final int pageNumber) {
    // Searching for which chapter has this page
    Chapter chap = getChapterContainingPage(pageNumber);

    if (chap != null) {
      // setting the new chapter
      mCurrentChapter = chap;
      // providing the new page for this chapter
      mCurrentChapter.setBookPageAsChapterPage(pageNumber);
      final Runnable postExec = new Runnable() {

        @Override
        public void run() {
          if (view != null) {
            scrollToPage(view);
            VLog.d(TAG, "Adding page info.");
            mPageInfo.add(true);
          }
        }
      };
      mContentCB.setJSFunction(getInvocationString(GET_SCROLL_WIDHT));
      loadChapter(mCurrentChapter, view, new JavaScriptCallback(mCurrentChapter, postExec));
      // wait for the page to load
      getPageInfo();
    } else
      Log.e(TAG, "DBG - Chapter not found.");
  }

  /**
   * Returns false at the last chapter without loading or waiting; the first page is set after the
   * load completes.
   */
  private boolean goToNextChapter(WebView view) {
    boolean result = false;
    int index = mCurrentChapter.getIndex() + 1;

    if (index < mChapters.size()) {
      mCurrentChapter = mChapters.get(index);

      final Runnable postExec = new Runnable() {

        @Override
        public void run() {
          if (view != null) {
            mCurrentChapter.goToFirstPage();
            scrollToPage(view);
            VLog.d(TAG, "Adding page info.");
            mPageInfo.add(true);
          }
        }
      };
      mContentCB.setJSFunction(getInvocationString(GET_SCROLL_WIDHT));
      loadChapter(mCurrentChapter, view, new JavaScriptCallback(mCurrentChapter, postExec));

      // Wait until the web view is loaded
      getPageInfo();
      result = true;
    }
    return result;
  }

  /**
   * Lands on the last page, which needs the chapter's total of pages, so goToLastPage runs in the
   * post-run step after the width arrives.
   */
  private boolean goToPreviousChapter(WebView view) {
    boolean result = false;
    int index = mCurrentChapter.getIndex() - 1;

    if (index >= 0) {
      mCurrentChapter = mChapters.get(index);

      final Runnable postExec = new Runnable() {

        @Override
        public void run() {
          if (view != null) {
            mCurrentChapter.goToLastPage();
            scrollToPage(view);
            VLog.d(TAG, "Adding page info.");
            mPageInfo.add(true);
          }
        }
      };
      mContentCB.setJSFunction(getInvocationString(GET_SCROLL_WIDHT));
      loadChapter(mCurrentChapter, view, new JavaScriptCallback(mCurrentChapter, postExec));

      // Wait until the web view is loaded
      getPageInfo();
      result = true;
    }
    return result;
  }

  /**
   * Offset is current page times viewport width, e.g. page 3 at 480px scrolls to 1440px; observers
   * are notified right after posting, before the script runs.
   */
  private void highlightAndScroll(final WebView view, final String textToSearch) {
    mHandlerUI.post(new Runnable() {

      @Override
      public void run() {
        view.loadUrl(getInvocationString(String.format(HIGHLIGHT_AND_SCROLL, escapeJsString(textToSearch), mCurrentChapter.getCurrentPage() * mViewportWidth)));
      }
    });
    // notify the user
    notifyPageChange();
  }

  /**
   * Same offset rule as highlightAndScroll; e.g. page 0 scrolls to 0px.
   */
  private void scrollToPage(final WebView view) {
    mHandlerUI.post(new Runnable() {

      @Override
      public void run() {
        view.loadUrl(getInvocationString(String.format(SCROLL_TO_PAGE, mCurrentChapter.getCurrentPage() * mViewportWidth)));
      }
    });
    // notify the user
    notifyPageChange();
  }

  private void goToAnchor(final WebView view, final String anchor) {
    mHandlerUI.post(new Runnable() {

      @Override
      public void run() {
        VLog.d(TAG, "Executing going to anchor.");
        view.loadUrl(getInvocationString(String.format(GO_TO_ANCHOR, escapeJsString(anchor))));
      }
    });
    // the user is notified once the page script reports the anchor's page (setCurrentPage)
  }

  /**
   * Posts the load to the UI thread. The callback is registered under HTMLOUT before loading so
   * the new page's scripts reach this chapter's callback; the view stays hidden until showView,
   * and the chapter's folder is the base URL so relative images, styles and the script resolve.
   */
  private synchronized void loadChapter(final Chapter chap, final WebView view, final JavaScriptCallback jsCb) {
    // getting the container file
    VLog.d(TAG, "inside loadChapter.");
    if (chap != null) {
      final File chapterFile = chap.getChapterFile();
      mHandlerUI.post(new Runnable() {

        @Override
        public void run() {
          try {
            VLog.d(TAG, "Loading following container: [" + chap.getId() + "]");
            // The chapter builds its page source from its file and header, given the book
            // password.
            String src = chap.getContent(mPasswd);
            // connecting the javascript methods
            view.addJavascriptInterface(jsCb, JAVASCRIPT_INTERFACE_NAME);
            view.setVisibility(View.INVISIBLE);
            view.loadDataWithBaseURL(chapterFile.getParentFile().toURL().toString(), 
                src, MIME_TYPE, CHARSET_ENCODING, null);
            VLog.d(TAG, "Load done!!!");
          } catch (MalformedURLException mue) {
            Log.e(TAG, "DBG - Exception: < loadContent >", mue);
          }
        }
      });
    } else
      Log.e(TAG, "DBG - The chapter you are trying to load is null.");
  }

  @Override
  public List<String> getTOC() {
    if (mTOCItemDescription == null) {
      List<TableOfContentItem> listTOC = mParser.getTOC();
      mTOCItemDescription = new ArrayList<String>(listTOC.size());

      if (listTOC.size() > 0) {
        for (TableOfContentItem tocItem : listTOC) {
          mTOCItemDescription.add(tocItem.getDescription());
          VLog.d(TAG, "Adding TOC item: [" + tocItem.getDescription() + "]");
        }
      }
    }
    return mTOCItemDescription;
  }

  @Override
  public int searchContent(final String search, final ExecutionController controller) {
    VLog.d(TAG, "Searching content...");

    mSeachText = search;
    mSearchResult.clear();
    final List<Chapter> searchChapters = searchChapters(search);
    search(searchChapters, mPresenterCb.getContentView(), mSeachText, 0, controller);

    // waiting for searching to finish
    getPageInfo();

    return mSearchResult.size();
  }

  @Override
  public void setConfiguration(int what, int... cfg) {
    VLog.d(TAG, "Configuration being called.");

    switch (what) {
      case 0:
        mViewportWidth = cfg[0];
        mViewportHeight = cfg[1];
        loadChapters(getHeader());
        break;
      case 9:
        // stop the page counting
        stopCountingPages();
        break;
    }
  }

  @Override
  public void setConfiguration(PresenterCallback cb, Handler handler) {
    if (cb != null) {
      mPresenterCb = (EpubPresenterCallback) cb;
      mHandlerUI = handler;
      mContentCB.setHandler(handler);
      mBackgroundCB.setHandler(handler);
      mPresenterCb.getContentView().setWebViewClient(mContentCB);
      mPresenterCb.getPageCalculeView().setWebViewClient(mBackgroundCB);
      refreshBookPageCounting(mPresenterCb.getPageCalculeView());
    } else
      Log.e(TAG, "Trying to set an invalid presenter.");
  }

  /**
   * Makes one Chapter per spine id in spine order; the index grows only when a chapter is added,
   * so each index equals its list position. Manifest paths are URL-decoded, e.g. "chap%201.xhtml"
   * becomes "chap 1.xhtml".
   */
  private void loadChapters(String header) {
    final List<String> spine = mParser.getSpine();
    final Map<String, String> manifest = mParser.getManifest();
    int chapIndex = 0;
    if (mChapters == null)
      mChapters = new ArrayList<Chapter>(spine.size());
    else
      mChapters.clear();

    for (String id : spine) {
      try {
        String chapter = URLDecoder.decode(manifest.get(id), "UTF-8");
        mChapters.add(new Chapter(chapIndex++, id, chapter, header));
      } catch (UnsupportedEncodingException uee) {
        Log.e(TAG, "DBG - Could not get chapter file path", uee);
      }
    }
  }

  /**
   * Header passed to every Chapter: viewport meta, theme CSS and the search script. For 480x800 it
   * sets html height 800px, columns 480px and image max height 795px.
   */
  private String getHeader() {
    VLog.d(TAG, String.format("* { background-color: #%s !important; color: #%s !important } ",
        mBookConfigContext.getTheme().getBackgroundColorString(mContext), mBookConfigContext.getTheme().getTextColorString(mContext)));
    StringBuffer header = new StringBuffer();
    header.append(META_RULE_VIEWPORT).append(String.format(READER_CSS, mBookConfigContext.getTheme().getBackgroundColorString(mContext),
        mBookConfigContext.getTheme().getTextColorString(mContext), mViewportHeight, mViewportWidth, mViewportHeight - 5)).append(
        String.format(JS_FILE, mJSPath.getAbsolutePath()));
    return header.toString();
  }

  private String getInvocationString(String content) {
    return String.format(JAVASCRIPT_INVOCATION_TEMPLATE, content);
  }

  // escapes text placed inside a single quoted javascript string
  private static String escapeJsString(String text) {
    if (text == null)
      return null;
    return text.replace("\\", "\\\\").replace("'", "\\'");
  }

  private void getPageInfo() {
    // Interruption is only logged; the caller continues without a token.
    try {
      VLog.d(TAG, "Waiting page info.");
      mPageInfo.take();
      VLog.d(TAG, "Returning page info.");
    } catch (InterruptedException ie) {
      Log.e(TAG, "DBG - Error getting page info.", ie);
    }
  }

  /**
   * Walks chapters by recursion through each load's post-run step: when a chapter's page reports
   * hits, the next chapter loads. The controller flag is checked at every step; when it turns
   * false, hits and highlights are cleared and the waiter released.
   */
  private void search(final List<Chapter> chapters, final WebView view, final String textToSearch, final int index, final ExecutionController controller) {

    if ((controller != null) && controller.getExecutionFlag()) {
      VLog.d(TAG, "Running search at chapter " + index);

      if ((index >= 0) && (index < chapters.size())) {
        VLog.d(TAG, "This chapter contains the searched word.");
        Runnable postExec = new Runnable() {

          @Override
          public void run() {
            search(chapters, view, textToSearch, index + 1, controller);
          }
        };
        // Replaces the width script, so this load's page answers through getSearchResult.
        mContentCB.setJSFunction(getInvocationString(String.format(SEARCH_FOR_TEXT, escapeJsString(textToSearch))));
        VLog.d(TAG, "Loading chapter: [" + index + "]");
        loadChapter(chapters.get(index), view, new JavaScriptCallback(chapters.get(index), postExec));
      } else {
        // we are finished
        if (!mSearchResult.isEmpty()) {
          // sort the search result, allow us to go back and forward
          Collections.sort(mSearchResult);
          // set the current chapter to the one of the last result
          int chapterIndex = mSearchResult.get(mSearchResult.size() - 1).intValue();
          VLog.d(TAG, "Last chapter loaded at presentation container is: " + chapterIndex);
          // A last hit of 2.6 makes chapter 2 current, matching the chapter left in the content
          // view.
          mCurrentChapter = mChapters.get(chapterIndex);
        }
        mPageInfo.add(true);
      }
    } else {
      VLog.d(TAG, "Stopping search execution.");
      removeHighlight();
      mSearchResult.clear();
      mPageInfo.add(true);
    }
  }

  private List<Chapter> searchChapters(final String textToSearch) {
    // The Chapter.contains prefilter avoids loading chapters that cannot hold hits.
    ArrayList<Chapter> searchChapters = new ArrayList<Chapter>();
    for (Chapter chapter : mChapters) {
      if (chapter.contains(textToSearch))
        searchChapters.add(chapter);
    }
    VLog.d(TAG, "The chapters " + searchChapters + " contains the searched word: [" + textToSearch + "]");
    VLog.d(TAG, "Finish search, total of contains word " + searchChapters.size() + " / " + mChapters.size());

    return searchChapters;
  }

  @Override
  public synchronized void deleteObserver(final Observer observer) {
    super.deleteObserver(observer);
    if (super.countObservers() == 0)
      stopCountingPages();
  }

  /**
   * Each refresh makes a new task. If a count is running (mTimer non-zero) it only restamps
   * mTimer; the running chain sees the mismatch at its next step and submits this newest task, so
   * at most one chain works on the hidden view.
   */
  private void refreshBookPageCounting(final WebView view) {
    // invalidating book info
    mIsBookPageInfoAvailable = false;
    VLog.d(TAG, "Starting new thread to calculate the total of pages.");
    mAuxiliarThread = new FutureTask<Void>(new Callable<Void>() {
      @Override
      public Void call() throws Exception {
        VLog.d(TAG, "Starting the calcule of pages....");
        // The task's start time becomes its run id, checked by every step of the chain.
        mTimer = System.currentTimeMillis();
        calculateNumberOfPages(mTimer, view, 0, 0);
        return null;
      }
    });
    // in case the task is already running
    if (mTimer != 0) {
      VLog.d(TAG, "Lets do a lazy calcule of pages.");
      mTimer = System.currentTimeMillis();
    }
    // if not then lets calculate the number of pages
    else {
      VLog.d(TAG, "Adding calcule future task to executor.");
      mExecutor.execute(mAuxiliarThread);
    }
  }

  private void sendNotification(Object obj) {
    // mark object modifed
    setChanged();
    // sends the new page information
    notifyObservers(obj);
  }

  private synchronized void calculateNumberOfPages(final long id, final WebView view, final int index, final int totalOfPages) {
    // A stale id with mTimer above 0 means a newer refresh came in, so the stored task is
    // resubmitted; with mTimer 0 counting was stopped and the chain just ends.
    if (id != mTimer) {
      if (mTimer > 0) {
        // current task is being replaced lets add it to queue
        VLog.d(TAG, "Adding calcule future task to executor.");
        mExecutor.execute(mAuxiliarThread);
      }
    } else {
      VLog.d(TAG, "Receiving calculate request " + index);
      if (index < mChapters.size()) {
        // parsing a chapter from this index
        final Chapter chap = mChapters.get(index);
        // Each chapter starts at the running total, e.g. chapters of 3, 5 and 2 pages start at 0,
        // 3 and 8 for 10 pages in all.
        chap.setStartPage(totalOfPages);
        final Runnable calcNextChapter = new Runnable() {

          @Override
          public void run() {
            calculateNumberOfPages(id, view, index + 1, totalOfPages + chap.getTotalOfPages());
          }
        };
        VLog.d(TAG, "Calculating the chapter number: " + index);
        loadChapter(chap, view, new JavaScriptCallback(chap, calcNextChapter));
      } else {
        // Elapsed time is computed only for the log; mTimer is then reset to mark no count
        // running.
        mTimer = System.currentTimeMillis() - mTimer;
        VLog.d(TAG, "Processing time: [" + mTimer + "]");
        mTimer = 0;
        // mark that the calcule is over
        mIsBookPageInfoAvailable = true;

        notifyPageChange();
      }
    }
  }

  private void stopCountingPages() {
    mTimer = 0;
  }

  public int getCurrentPageNumber() {
    // Returns 0 when no chapter is current, otherwise the book page of the current chapter's page.
    int result = 0;

    if (mCurrentChapter != null)
      result = mCurrentChapter.getCurrentBookPage();
    return result;
  }

  public boolean isBookPagesInfoAvailable() {
    return mIsBookPageInfoAvailable;
  }

  /**
   * One instance per load, bound to one chapter and a one-time post-run step; the page script
   * calls its methods on the WebView's script thread.
   */
  private class JavaScriptCallback {

    private final Chapter chapter;

    private Runnable postExecution;

    public JavaScriptCallback(final Chapter chap, final Runnable postExec) {
      chapter = chap;
      postExecution = postExec;
    }

    /**
     * Callback used by the javascript.
     **/
    @JavascriptInterface
    public void getSearchResult(String result, String width) {
      // Result holds semicolon-separated pixel offsets and width the content width. At 480px with
      // width 2400 and offsets "500;1500", integer division gives pages 1 and 3 of 5, so chapter 2
      // yields 2.2 and 2.6; a second hit on one page is dropped. The post-run step runs even with
      // no hits, so the search moves on.
      VLog.d(TAG, "JS search width:" + width + " result:" + result);
      if (!TextUtils.isEmpty(result)) {
        String[] points = result.split(";");
        VLog.d(TAG, "There were found " + points.length + " references.");
        for (int i = 0; i < points.length; i++) {
          int pageNumber = Integer.parseInt(points[i]) / mViewportWidth;
          int totalOfPages = Integer.parseInt(width) / mViewportWidth;
          chapter.setTotalOfPages(totalOfPages);
          // creating an index composed of chapten and page number
          double page = chapter.getIndex() + (double) pageNumber / totalOfPages;
          if (!mSearchResult.contains(page))
            mSearchResult.add(page);
        }
      }
      executePostRunnable();
    }

    /**
     * Callback used by the javascript.
     **/
    @JavascriptInterface
    public void getContentWidth(String value) {
      VLog.d(TAG, "Getting chapter: [" + chapter.getIndex() + ". " + chapter.getId() + "] content width: [" + value + "]");
      // Content width over viewport width, e.g. 2400 / 480 = 5 pages.
      chapter.setTotalOfPages(Integer.parseInt(value) / mViewportWidth);
      executePostRunnable();
    }

    /**
     * Callback used by the javascript.
     **/
    @JavascriptInterface
    public void setCurrentPage(String value) {
      // The page script reports where it landed, e.g. after an anchor jump, and observers get the
      // new position.
      chapter.setCurrentPage(Integer.valueOf(value));
      notifyPageChange();
    }

    /**
     * Runs the post operation once.
     **/
    @JavascriptInterface
    private void executePostRunnable() {
      // Cleared after the run so repeated reports from the same page neither rerun navigation nor
      // add a second token.
      if (postExecution != null) {
        postExecution.run();
        postExecution = null;
      }
    }

    @JavascriptInterface
    public void showView() {
      // Undoes the hiding done by loadChapter; it always acts on the content view, whichever
      // view's script calls it.
      mHandlerUI.post(new Runnable() {

        @Override
        public void run() {
          if (mPresenterCb.getContentView().getVisibility() == View.INVISIBLE)
            mPresenterCb.getContentView().setVisibility(View.VISIBLE);
        }
      });
    }
  };

  /**
   * Client of the content view: runs the pending script once a page has finished at scale 1, from
   * onPageFinished or from a later scale change back to 1.
   */
  private class WebViewCallback extends WebViewClient {
    private Handler handler;

    /**
     * Pending script, set before each load and cleared after it runs so it runs once per load.
     */
    private volatile String jsFunction;

    /**
     * Set on page finish so one following scale change can still trigger the pending script.
     */
    private volatile boolean hasFinish = false;

    public void setHandler(Handler hdl) {
      handler = hdl;
    }

    /**
     * Saves the js function to be called on page finished.
     **/
    public void setJSFunction(String jsFunc) {
      jsFunction = jsFunc;
    }

    @Override
    public void onLoadResource(WebView view, String url) {
      super.onLoadResource(view, url);
      VLog.d(TAG, "< WebViewCallback > Loading resource: " + url);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, final String url) {
      VLog.d(TAG, "< WebViewCallback > Trying to load url: " + url);

      try {
        URL eUrl = new URL(url);

        if (eUrl.getProtocol().equals("file")) {
          // lets load
          VLog.d(TAG, "Trying to load anchor.");
          new Thread(new Runnable() {

            @Override
            public void run() {
              goToPage(mPresenterCb.getContentView(), url);
            }
          }).start();
        }
      } catch (MalformedURLException mue) {
        Log.e(TAG, "DBG - Erro trying to load URL: " + url, mue);
      }

      return true;
    }

    @Override
    public synchronized void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
      super.onReceivedError(view, errorCode, description, failingUrl);
      Log.e(TAG, "DBG - < WebViewCallback > ErrorCode: " + errorCode + " Description: " + description + " Url:" + failingUrl);
    }

    @Override
    public void onScaleChanged(WebView view, float oldScale, float newScale) {
      super.onScaleChanged(view, oldScale, newScale);
      VLog.d(TAG, "< WebViewCallback > onScaleChanged, old: " + oldScale + " new: " + newScale + " View: "
          + ((view.getId() == mPresenterCb.getContentView().getId()) ? "Presentation" : "Background"));

      // Covers a page that finished at another scale: the script waits for the scale to return to
      // 1.
      if (hasFinish) {
        hasFinish = false;
        if ((view.getScale() == 1) && !TextUtils.isEmpty(jsFunction)) {
          handler.post(new Runnable() {

            @Override
            public void run() {
              VLog.d(TAG, "Running page finished runnable. The value of jsFunction: " + jsFunction);
              view.loadUrl(jsFunction);
              jsFunction = null;
            }
          });
        }
      } else {
        VLog.d(TAG, "There is no JS script to be called.");
      }
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
      super.onPageStarted(view, url, favicon);
      VLog.d(TAG, "< WebViewCallback > onPageStarted, url: " + url);
    }

    @Override
    public synchronized void onPageFinished(WebView view, String url) {
      super.onPageFinished(view, url);
      hasFinish = true;
      VLog.d(TAG, "< WebViewCallback > onPageFinished, url: " + url + " Scale: " + view.getScale()
          + " View: " + ((view.getId() == mPresenterCb.getContentView().getId()) ? "Presentation" : "Background"));
      if (view.getScale() == 1) {
        // if we have an anchor to be added
        int anchorIndex = url.indexOf('#');
        // A fragment in the URL adds a goToAnchor call, joined after any pending script with ';'.
        if (anchorIndex >= 0) {
          VLog.d(TAG, "There is an anchor to be loaded.");
          if (TextUtils.isEmpty(jsFunction))
            jsFunction = getInvocationString(String.format(GO_TO_ANCHOR, escapeJsString(url.substring(anchorIndex + 1))));
          else
            jsFunction += ";" + getInvocationString(String.format(GO_TO_ANCHOR, escapeJsString(url.substring(anchorIndex + 1))));
        }

        if (TextUtils.isEmpty(jsFunction)) {
          VLog.d(TAG, "There is no JS script to be called.");
        } else {
          // The 50ms delay gives the page time before the script runs.
          handler.postDelayed(new Runnable() {

            @Override
            public void run() {
              VLog.d(TAG, "Running page finished runnable. The value of jsFunction: " + jsFunction);
              view.loadUrl(jsFunction);
              jsFunction = null;
            }
          }, 50);
        }
      }
    }
  }

  /**
   * Client of the hidden page-counting view: after each load at scale 1 it runs the width script,
   * whose reply advances calculateNumberOfPages to the next chapter.
   */
  private class BackgroundCallback extends WebViewClient {
    private Handler handler;

    private volatile boolean hasFinish = false;

    public void setHandler(Handler hdl) {
      handler = hdl;
    }

    @Override
    public void onLoadResource(WebView view, String url) {
      super.onLoadResource(view, url);
      VLog.d(TAG, "< BackgroundCallback > Loading resource: " + url);
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
      super.onReceivedError(view, errorCode, description, failingUrl);
      Log.e(TAG, "DBG - < BackgroundCallback > ErrorCode: " + errorCode + " Description: " + description + " Url:" + failingUrl);
    }

    @Override
    public void onScaleChanged(WebView view, float oldScale, float newScale) {
      super.onScaleChanged(view, oldScale, newScale);
      VLog.d(TAG, "< BackgroundCallback > onScaleChanged, old: " + oldScale + " new: " + newScale);

      // Same scale-1 wait as in WebViewCallback, but with no pending script; it always asks for
      // the page width.
      if (hasFinish) {
        hasFinish = false;
        if (view.getScale() == 1) {
          handler.post(new Runnable() {

            @Override
            public void run() {
              view.loadUrl(getInvocationString(GET_SCROLL_WIDHT));
            }
          });
        }
      }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
      super.onPageFinished(view, url);
      hasFinish = true;
      VLog.d(TAG, "< BackgroundCallback > onPageFinished, url: " + url + " Scale: " + view.getScale());
      if (view.getScale() == 1) {
        handler.post(new Runnable() {

          @Override
          public void run() {
            view.loadUrl(getInvocationString(GET_SCROLL_WIDHT));
          }
        });
      }
    }
  }
}
