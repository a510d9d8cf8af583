/*
 * Shows a list of table-of-contents entries, fetched synchronously from the Controller singleton,
 * and returns the chosen one to the calling activity. Tapping an entry puts its position in the
 * result intent under SELECTED_INDEX. Back or the home button return RESULT_OK with no intent, so
 * the caller must treat a missing extra as no selection. Each exit ends with the same fade
 * transition.
 */
package br.com.draroren.oibookstore.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import br.com.draroren.oibookstore.R;
import br.com.draroren.oibookstore.adapters.TableOfContentsListAdapter;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.draroren.corelibrary.util.VLog;

import java.util.List;

public class TableOfContentsActivity extends BaseSherlockActivity implements AdapterView.OnItemClickListener {

    private static final String TAG = "TableOfContentsActivity";

    public static final String SELECTED_INDEX = "selectedIndex";

    private ListView mListView;

    private ActionBar mActionBar;

    private TableOfContentsListAdapter mListAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list_tablecontents);
        this.mListView = (ListView) findViewById(R.id.list_tablecontents);

        // The call is synchronous and runs inside onCreate on the main thread, so the list is
        // loaded once each time the activity is created.
        List<String> toc = Controller.getInstance().getTableOfContentsSync();
        this.mListAdapter = new TableOfContentsListAdapter(getApplicationContext(), toc);
        this.mListView.setAdapter(mListAdapter);
        this.mListView.setOnItemClickListener(this);

        this.mActionBar = getSupportActionBar();
        this.mActionBar.setDisplayHomeAsUpEnabled(true);
        this.mActionBar.setDisplayShowHomeEnabled(true);
        this.mActionBar.setIcon(R.drawable.ic_actionbar);
        this.mActionBar.setTitle(R.string.menu_index);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean processed = false;

        // Only the first press counts; repeats from a held key (repeat count above zero) go to the
        // superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {

            setResult(RESULT_OK, null);
            finish();
            // Called right after finish so closing uses the fade animations instead of the default
            // transition.
            overridePendingTransition(R.anim.screen_fade_in, R.anim.screen_fade_out);
            processed = true;

        } else {
            processed = super.onKeyDown(keyCode, event);
        }

        return processed;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed;
        switch (item.getItemId()) {

            case android.R.id.home:
                setResult(RESULT_OK, null);
                finish();
                overridePendingTransition(R.anim.screen_fade_in, R.anim.screen_fade_out);
                // After finishing, the item is still passed to the superclass, and its return
                // value becomes the result.
                processed = super.onOptionsItemSelected(item);
                break;

            default:
                processed = super.onOptionsItemSelected(item);
                break;
        }

        return processed;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        VLog.d(TAG, "DBG - Calling the list item listener.");
        Intent mResultIntent = new Intent();
        // The position is the zero-based row index in the adapter, so the third entry yields 2;
        // the id argument is not used.
        mResultIntent.putExtra(SELECTED_INDEX, position);
        setResult(RESULT_OK, mResultIntent);

        finish();
        overridePendingTransition(R.anim.screen_fade_in, R.anim.screen_fade_out);
    }
}
