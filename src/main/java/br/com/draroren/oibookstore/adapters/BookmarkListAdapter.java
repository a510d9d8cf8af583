package br.com.draroren.oibookstore.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import br.com.draroren.oibookstore.R;
import br.com.draroren.oibookstore.models.Bookmark;

import java.util.ArrayList;
import java.util.List;

/**
 * Bookmark list. Each row shows the bookmark's description. The given list is copied, since the
 * book context keeps changing its own list; null gives an empty adapter.
 */
public final class BookmarkListAdapter extends ArrayAdapter<Bookmark> {

    public BookmarkListAdapter(Context context, List<Bookmark> bookmarks) {
        super(context, R.layout.generic_row_item, R.id.row_item_text, (bookmarks != null) ? new ArrayList<Bookmark>(bookmarks)
                : new ArrayList<Bookmark>());
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final View rowView = super.getView(position, convertView, parent);

        // A bookmark saved without a description gives an empty row text.
        ((TextView) rowView.findViewById(R.id.row_item_text)).setText(getItem(position).getDescription());

        return rowView;
    }
}
