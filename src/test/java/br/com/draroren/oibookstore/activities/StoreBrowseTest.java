package br.com.draroren.oibookstore.activities;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import br.com.draroren.oibookstore.AppTestSupport;
import br.com.draroren.oibookstore.R;

@RunWith(RobolectricTestRunner.class)
public class StoreBrowseTest {

    @Test
    public void recommendedRows() throws Exception {
        final Intent home = AppTestSupport.startApp();
        final RecommendedBooksActivity activity = Robolectric.buildActivity(RecommendedBooksActivity.class, home).setup().get();
        final ViewGroup rows = (ViewGroup) activity.findViewById(R.id.library_category_internal_layout);
        AppTestSupport.idleUntil(() -> rows.getChildCount() > 0, 20000);
        assertEquals(3, rows.getChildCount());
        for (int i = 0; i < rows.getChildCount(); i++) {
            ViewGroup row = (ViewGroup) rows.getChildAt(i);
            System.out.println(((TextView) row.findViewById(R.id.category_title)).getText() + " " + ((ViewGroup) row.findViewById(R.id.category_books_list)).getChildCount());
        }
    }
}
