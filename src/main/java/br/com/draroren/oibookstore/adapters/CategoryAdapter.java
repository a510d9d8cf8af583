/*
 * Shows categories as rows holding one line of text, the category's description. getCount, getItem
 * and getView read mItems, not ArrayAdapter's own storage. setContent swaps mItems for a copy of a
 * new list and asks the view to refresh. Rows keep their TextView in a ViewHolder stored as the
 * row's tag.
 */
package br.com.draroren.oibookstore.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import br.com.draroren.oibookstore.R;
import br.com.draroren.oibookstore.models.Category;

import java.util.ArrayList;
import java.util.List;

public final class CategoryAdapter extends ArrayAdapter<Category> {

	private final Context mContext;
	private List<Category> mItems;

	public CategoryAdapter(Context context, List<Category> Categories) {
		super(context, R.layout.generic_row_item, Categories);
		mContext = context;
		// At first mItems is the caller's own list object, not a copy, so changes the caller makes
		// to it show up at the next redraw.
		mItems = Categories;
	}

	@Override
	public int getCount() {
		// Returns 0 when the adapter was built with a null list.
		return (mItems != null) ? mItems.size() : 0; }

	@Override
	public Category getItem(int position){
		return mItems!= null ? mItems.get(position) : null; }

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;
		ViewHolder holder;


		if (rowView == null) {
			LayoutInflater inflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rowView = inflater.inflate(R.layout.generic_row_item, null);

			holder = new ViewHolder();
			holder.description = (TextView) rowView.findViewById(R.id.row_item_text);
			rowView.setTag(holder);
		}
		else {
			holder = (ViewHolder) rowView.getTag();
		}

		// Out-of-range positions leave the row's previous text in place.
		if (position < mItems.size()) {
			String description = mItems.get(position).getDescription();

			// A null or empty description clears the row's text.
			if (!TextUtils.isEmpty(description)) {
				holder.description.setText(description);
			} else {
				holder.description.setText("");
			}
		}

		return rowView;
	}

	public void setContent(List<Category> theCategories) {
		// A null list is ignored: the current items stay and no refresh is requested. Otherwise a
		// copy is taken, so later changes to the caller's list do not affect the adapter.
		if (theCategories != null) {

			mItems = new ArrayList<Category>(theCategories);
			notifyDataSetChanged();
		}

	}

	static class ViewHolder {

		TextView description;
	}

}
