/*
 * Lists search results with title, author, publisher, language, cover and a free-book indicator.
 * Unlike the other adapters, it calls displayImage, so the loader puts the bitmap or a placeholder
 * drawable into the ImageView itself. Its options show the placeholder for empty URIs and
 * failures, cache in memory and downsample by powers of two. The listener only hides the progress
 * bar and starts a fade-in. The constructor copies the given books, and setContent replaces them
 * and requests a refresh.
 */
package br.com.draroren.oibookstore.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import br.com.draroren.oibookstore.R;
import br.com.draroren.oibookstore.models.book.LibraryBook;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;
import java.util.List;

/** Adapter for the search results list.
 */
public final class SearchAdapterList extends BaseAdapter {

    // String for Italic Font Cutting Workaround.
    private static final String ITALIC_FONT_CUTTING_WORKAROUND = "%s "; //$NON-NLS-1$

    private final Context mContext;
    private final ImageLoader mImgLoader;
    private final List<LibraryBook> mBooks;
    /**
     * Built once in the constructor and reused for every displayImage call.
     */
    private final DisplayImageOptions mOptions;

    private final LayoutInflater mInflater;

    static class ViewHolder {
        TextView title;
        TextView author;
        TextView lblPublisher;
        TextView publisher;
        TextView lblLanguage;
        TextView language;
        ImageView cover;
        ProgressBar progress;
        TextView freeBookIndicator;
    }

    public SearchAdapterList(Context context, List<? extends LibraryBook> books) {
        mContext = context;
        mBooks = new ArrayList<LibraryBook>();
        if (books != null) {
            mBooks.addAll(books);
        }
        mImgLoader = ImageLoader.getInstance();
        // IN_SAMPLE_POWER_OF_2 decodes at 1/1, 1/2, 1/4 and so on of full size, and ARGB_8888 uses
        // 4 bytes per pixel. cacheInMemory keeps the decoded bitmap in the loader's memory cache.
        mOptions = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.coringa)
                .showImageOnFail(R.drawable.coringa)
                .cacheInMemory()
                .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                .bitmapConfig(Bitmap.Config.ARGB_8888)
                .build();
        mInflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
	public int getCount() { 
    	return mBooks.size();
    }

    @Override
    public Object getItem(int position) {
    	return (position < mBooks.size()) ? mBooks.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
    	return  (position < mBooks.size()) ? mBooks.get(position).getId() : 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.list_row_layout_search, null, true);
            holder = new ViewHolder();
            holder.title = (TextView) convertView.findViewById(R.id.title);
            holder.author = (TextView) convertView.findViewById(R.id.author);
            holder.lblPublisher = (TextView) convertView.findViewById(R.id.lbl_publisher);
            holder.lblLanguage = (TextView) convertView.findViewById(R.id.lbl_language);
            holder.publisher = (TextView) convertView.findViewById(R.id.publisher);
            holder.language = (TextView) convertView.findViewById(R.id.language);
            holder.cover = (ImageView) convertView.findViewById(R.id.book_cover_img);
            holder.progress = (ProgressBar) convertView.findViewById(R.id.loading_progress);
            holder.freeBookIndicator = (TextView) convertView.findViewById(R.id.free_book_indicator);
            convertView.setTag(holder);
        } else {

            holder = (ViewHolder) convertView.getTag();
            // Clears the previous row's cover before the next displayImage call sets a new one.
            holder.cover.setImageBitmap(null);
        }

        if (position < mBooks.size()) {

            final LibraryBook book = mBooks.get(position);
            // The "%s " format adds a trailing space; for example "Title" becomes "Title ". A null
            // title becomes "null " through String.format.
            holder.title.setText(String.format(ITALIC_FONT_CUTTING_WORKAROUND, book.getTitle()));
            holder.author.setText(String.format(ITALIC_FONT_CUTTING_WORKAROUND, book.getAuthor()));
            // The labels are forced visible on every bind; nothing in this adapter hides them.
            holder.lblPublisher.setVisibility(View.VISIBLE);
            holder.lblLanguage.setVisibility(View.VISIBLE);
            holder.publisher.setText(book.getPublisher());
            holder.language.setText(book.getLanguage());

            final ImageView image = holder.cover;
            final ProgressBar progress = holder.progress;
            // Reset first, because a recycled row may still show the indicator from a free book
            // bound earlier.
            holder.freeBookIndicator.setVisibility(View.GONE);

            if (book.isFree()){
                holder.freeBookIndicator.setVisibility(View.VISIBLE);
            }
            // Shown before every displayImage call; the failure and completion callbacks are what
            // hide it again.
            progress.setVisibility(View.VISIBLE);

                mImgLoader.displayImage(book.getCoverImageURL(), image, mOptions, new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String imageUri, View view) { /* ignore */ }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        // Only the spinner is handled here; the placeholder comes from
                        // showImageOnFail in mOptions.
                        progress.setVisibility(View.GONE);
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap bm) {

                        progress.setVisibility(View.GONE);

                        Animation mListAnimation = AnimationUtils.loadAnimation(mContext, R.anim.fade_in_cover);
                        // view is the view the loader passes in, the one it bound for this
                        // request.
                        view.startAnimation(mListAnimation);
                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) { /* ignore */ }
                });
        }
    	return convertView;
    }

    /**
     * Empties the list and copies in the new results; null leaves it empty. The refresh makes the
     * view rebind every row.
     */
    public void setContent(List<LibraryBook> content) {
        mBooks.clear();
        if (content != null) {
        		mBooks.addAll(content);
        }
        notifyDataSetChanged();
    }
}
