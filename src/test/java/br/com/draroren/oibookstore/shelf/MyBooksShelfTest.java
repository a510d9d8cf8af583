package br.com.draroren.oibookstore.shelf;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import br.com.draroren.oibookstore.AppTestSupport;
import br.com.draroren.oibookstore.R;
import br.com.draroren.oibookstore.activities.MyBooksActivity;
import br.com.draroren.oibookstore.activities.RecommendedBooksActivity;
import br.com.draroren.oibookstore.models.book.LocalBook;

@RunWith(RobolectricTestRunner.class)
public class MyBooksShelfTest {

    @Test
    public void shelf() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        final Intent home = AppTestSupport.startApp();
        final RecommendedBooksActivity store = Robolectric.buildActivity(RecommendedBooksActivity.class, home).setup().get();
        store.findViewById(R.id.btn_my_books).performClick();
        final Intent shelfIntent = AppTestSupport.nextStarted(store, 10000);
        final MyBooksActivity shelf = Robolectric.buildActivity(MyBooksActivity.class, shelfIntent).setup().get();
        AppTestSupport.idleFor(1000);
        System.out.println("EMPTY visible " + (shelf.findViewById(R.id.empty_shelf_message).getVisibility() == View.VISIBLE));

        Shelf.logIn("leitor@example.com", "leitura123");
        Shelf.rent(102);
        Shelf.rent(106);
        Shelf.rent(101);
        Shelf.awaitAvailable(101, 102, 106);
        AppTestSupport.idleFor(1000);
        System.out.println("GRID " + ids(shelf));
        shelf.findViewById(R.id.rbtn_title).performClick();
        System.out.println("TITLE " + ids(shelf));
        shelf.findViewById(R.id.rbtn_author).performClick();
        System.out.println("AUTHOR " + ids(shelf));
        shelf.findViewById(R.id.rbtn_recent).performClick();
        System.out.println("RECENT " + ids(shelf));
        shelf.findViewById(R.id.rbtn_title).performClick();
        shelf.findViewById(R.id.chbx_grid_list_selection).performClick();
        final Intent listIntent = shadowOf(shelf).getNextStartedActivity();
        System.out.println("LIST intent " + listIntent + " " + listIntent.getExtras());
        final MyBooksActivity list = Robolectric.buildActivity(MyBooksActivity.class, listIntent).setup().get();
        AppTestSupport.idleFor(1000);
        System.out.println("LIST " + ids(list) + " " + list.findViewById(R.id.list_my_books));
    }

    private static List<Integer> ids(MyBooksActivity a) throws Exception {
        final List<Integer> ids = new ArrayList<Integer>();
        java.lang.reflect.Field f = MyBooksActivity.class.getDeclaredField("mAdapter");
        f.setAccessible(true);
        android.widget.BaseAdapter ad = (android.widget.BaseAdapter) f.get(a);
        for (int i = 0; i < ad.getCount(); i++) {
            ids.add(((LocalBook) ad.getItem(i)).getId());
        }
        return ids;
    }
}
