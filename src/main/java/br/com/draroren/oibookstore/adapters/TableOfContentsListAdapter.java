package br.com.draroren.oibookstore.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import br.com.draroren.oibookstore.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Table of contents list: one row per entry label, in the book's order, so a row's position is
 * the entry's index. The given list is copied; null gives an empty adapter.
 */
public final class TableOfContentsListAdapter extends ArrayAdapter<String> {

    private final LayoutInflater mInflater;

    public TableOfContentsListAdapter(Context context, List<String> labels) {
        super(context, R.layout.generic_row_item, (labels != null) ? new ArrayList<String>(labels)
                : new ArrayList<String>());
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        ViewHolder holder;

        if (rowView == null) {
            rowView = mInflater.inflate(R.layout.generic_row_item, parent, false);

            holder = new ViewHolder();
            holder.label = (TextView) rowView.findViewById(R.id.row_item_text);
            rowView.setTag(holder);
        } else {
            holder = (ViewHolder) rowView.getTag();
        }

        holder.label.setText(getItem(position));

        return rowView;
    }

    static class ViewHolder {

        TextView label;
    }
}
