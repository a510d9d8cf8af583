package br.com.draroren.oibookstore.adapters;

import android.content.Context;
import android.widget.ArrayAdapter;

import br.com.draroren.oibookstore.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Table of contents list: one row per entry label, in the book's order, so a row's position is
 * the entry's index. The given list is copied; null gives an empty adapter.
 */
public final class TableOfContentsListAdapter extends ArrayAdapter<String> {

    public TableOfContentsListAdapter(Context context, List<String> labels) {
        super(context, R.layout.generic_row_item, R.id.row_item_text, (labels != null) ? new ArrayList<String>(labels)
                : new ArrayList<String>());
    }
}
