package br.com.draroren.oibookstore.reader;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import br.com.draroren.oibookstore.R;
import br.com.draroren.oibookstore.activities.ReaderBookPageActivity;
import br.com.draroren.oibookstore.activities.TableOfContentsActivity;
import br.com.draroren.oibookstore.models.book.BookContext;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Renderer.class)
public class ExploreTest {
    static void st(String tag, Activity r) {
        System.out.println("XX " + tag + " ctx=" + BookContext.getInstance().getCurrentPage() + "/" + BookContext.getInstance().getTotalOfPages() + " cp=" + BookContext.getInstance().getChapterAndPage() + " status=" + ((TextView) r.findViewById(R.id.txtv_current_total)).getText() + " dialog=" + ShadowDialog.getLatestDialog());
    }
    @Test
    public void explore() throws Exception {
        Activity shelf = ReaderApp.rentFreeBook();
        ActivityController<ReaderBookPageActivity> rc = ReaderApp.openFromShelf(shelf);
        ReaderBookPageActivity r = rc.get();
        ReaderApp.settle();
        android.webkit.WebView page = (android.webkit.WebView) r.findViewById(R.id.book_page_layout);
        shadowOf(r).getNextStartedActivity();
        st("open", r);
        ReaderApp.touch(page, 300, 200, 300, 200); ReaderApp.settle(); st("tapR", r);
        ReaderApp.touch(page, 300, 200, 100, 200); ReaderApp.settle(); st("swipeL", r);
        ReaderApp.touch(page, 10, 200, 10, 200); ReaderApp.settle(); st("tapL", r);
        ReaderApp.touch(page, 100, 200, 300, 200); ReaderApp.settle(); st("swipeR", r);
        r.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_VOLUME_UP)); ReaderApp.settle(); st("volUp", r);
        r.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_VOLUME_DOWN)); ReaderApp.settle(); st("volDown", r);
        ReaderApp.touch(page, 160, 200, 160, 200); ReaderApp.settle(); st("mid", r);
        System.out.println("XX controls " + r.findViewById(R.id.controls_bar).isShown() + " seek " + r.findViewById(R.id.seek_page_number).isShown() + " " + ((TextView) r.findViewById(R.id.reading_status)).getText());
        android.widget.SeekBar sb = (android.widget.SeekBar) r.findViewById(R.id.seek_page_number);
        android.widget.SeekBar.OnSeekBarChangeListener l = shadowOf(sb).getOnSeekBarChangeListener();
        l.onStartTrackingTouch(sb); sb.setProgress(100); l.onProgressChanged(sb, 100, true); l.onStopTrackingTouch(sb); ReaderApp.settle(); st("seek", r);
        r.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK)); ReaderApp.settle(); st("back", r);
        float[] p = ((Renderer) org.robolectric.shadow.api.Shadow.extract(page)).pointOf("primeira carta");
        System.out.println("XX link at " + p[0] + "," + p[1]);
        ReaderApp.touch(page, p[0], p[1], p[0], p[1]); ReaderApp.settle(); st("link", r);
        r.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK)); ReaderApp.settle(); st("back", r);
        // bookmark
        r.findViewById(R.id.btn_bookmark).performClick();
        Intent bm = shadowOf(r).getNextStartedActivity();
        System.out.println("XX bm intent " + bm);
        ActivityController<br.com.draroren.oibookstore.activities.BookmarkListActivity> bc = Robolectric.buildActivity(br.com.draroren.oibookstore.activities.BookmarkListActivity.class, bm).setup();
        ReaderApp.settle();
        shadowOf(bc.get()).clickMenuItem(2345);
        android.app.AlertDialog d = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((TextView) d.findViewById(R.id.edtx_bookmark_editor)).setText("Poda");
        d.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        ReaderApp.settle();
        android.widget.ListView bl = (android.widget.ListView) bc.get().findViewById(R.id.lst_bookmarks);
        System.out.println("XX bookmarks " + bl.getAdapter().getCount() + " " + bl.getAdapter().getItem(0));

    }
}
