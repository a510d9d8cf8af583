package br.com.draroren.oibookstore.adapters;

import android.content.Context;
import android.view.LayoutInflater;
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

    private final LayoutInflater mInflater;

    public BookmarkListAdapter(Context context, List<Bookmark> bookmarks) {
        super(context, R.layout.generic_row_item, (bookmarks != null) ? new ArrayList<Bookmark>(bookmarks)
                : new ArrayList<Bookmark>());
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        ViewHolder holder;

        if (rowView == null) {
            rowView = mInflater.inflate(R.layout.generic_row_item, parent, false);

            holder = new ViewHolder();
            holder.description = (TextView) rowView.findViewById(R.id.row_item_text);
            rowView.setTag(holder);
        } else {
            holder = (ViewHolder) rowView.getTag();
        }

        // A bookmark saved without a description gives an empty row text.
        holder.description.setText(getItem(position).getDescription());

        return rowView;
    }

    static class ViewHolder {

        TextView description;
    }
}
