/*
 * Supplies the rows of a book list: the constructor copies the given books into a private list,
 * setContent replaces that list and tells the view to refresh, and getView fills a new or recycled
 * row from the book at a position. Each row's widgets are looked up once and kept in a ViewHolder
 * stored as the row's tag, so recycled rows skip the lookups. A book without a cover bitmap gets
 * its cover fetched asynchronously through the shared ImageLoader. The callback changes the row
 * only if the cover view is still tagged with that same book.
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
import br.com.draroren.oibookstore.models.book.Book;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import java.util.ArrayList;
import java.util.List;

public class BookAdapterList extends BaseAdapter {

    private final Context mContext;
    private final ImageLoader mImgLoader;
    /**
     * This adapter's own copy of the books. It is created in the constructor and afterwards only
     * cleared and refilled, so later changes to a caller's list never reach it.
     */
    private final List<Book> mBooks;
    private final LayoutInflater mInflater;

    /**
     * Caches one row's child views so that getView does not repeat the findViewById calls when a
     * row is recycled.
     */
    static class ViewHolder {
        TextView title;
        TextView author;
        ImageView cover;
        TextView freeBookIndicator;
        ProgressBar progress;
    }

    public BookAdapterList(final Context context, final List<? extends Book> books) {
        mContext = context;
        // Copying here means a null argument simply gives an empty list, and getCount then returns
        // 0.
        mBooks = new ArrayList<Book>();
        if (books != null) {
            mBooks.addAll(books);
        }
        mInflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mImgLoader = ImageLoader.getInstance();
    }

    @Override
    public int getCount() {
        return (mBooks != null) ? mBooks.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return (mBooks != null) ? mBooks.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // The id comes from the book itself; a position past the end throws from List.get rather
        // than returning 0.
        return (mBooks != null) ? mBooks.get(position).getId() : 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            // Runs only for a brand-new row; the holder built below is attached as the tag that
            // later recycled calls read back.
            convertView = mInflater.inflate(R.layout.list_row_layout, null, true);
            holder = new ViewHolder();
            holder.cover = (ImageView) convertView.findViewById(R.id.book_cover);
            holder.progress = (ProgressBar) convertView.findViewById(R.id.loading_progress);
            holder.title = (TextView) convertView.findViewById(R.id.title);
            holder.author = (TextView) convertView.findViewById(R.id.author);
            holder.freeBookIndicator = (TextView) convertView.findViewById(R.id.free_book_indicator);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
            // A recycled row still shows the previous book's cover, so it is cleared before the
            // new book's cover is set or loaded.
            holder.cover.setImageBitmap(null);
        }
        if (position < mBooks.size()) {
            final Book book = mBooks.get(position);

            // Reset first, because a recycled row may still have the indicator visible from an
            // earlier free book.
            holder.freeBookIndicator.setVisibility(View.GONE);
            if (book.isFree()) {
                holder.freeBookIndicator.setVisibility(View.VISIBLE);
            }

            // The cover view remembers its book, so a load started for an earlier book is ignored.
            holder.cover.setTag(book);
            // A bitmap already held by the book is shown at once. When it is null, loadImage is
            // called. This adapter does not store the result on the book, so every bind of such a
            // book calls loadImage again.
            final Bitmap cover = book.getCoverImage();
            if (cover == null) {
                final ProgressBar progress = holder.progress;
                final ImageView image = holder.cover;

                progress.setVisibility(View.VISIBLE);
                // loadImage is not given the ImageView, so the listener below must put the bitmap
                // into the view itself.
                mImgLoader.loadImage(book.getCoverImageURL(), new ImageLoadingListener() {

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) { /* ignore */ }

                    @Override public void onLoadingStarted(String imageUri, View view) { /* ignore */ }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        // Identity check: if the row was rebound to another book while this load
                        // ran, the tag no longer matches. The result is then dropped, and the
                        // newer bind keeps control of the progress bar.
                        if (image.getTag() != book) {
                            return;
                        }
                        progress.setVisibility(View.GONE);
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap bm) {
                        if (image.getTag() != book) {
                            return;
                        }
                        progress.setVisibility(View.GONE);
                        image.setImageBitmap(bm);

                        // The fade-in runs only for covers that arrive through the loader, not for
                        // bitmaps the book already held.
                        Animation mListAnimation = AnimationUtils.loadAnimation(mContext, R.anim.fade_in_cover);
                        image.startAnimation(mListAnimation);

                    }
                });
            } else {
                // Hidden explicitly, because a recycled row may still be showing the spinner from
                // a load it started for an earlier book.
                holder.progress.setVisibility(View.GONE);
                holder.cover.setImageBitmap(cover);
            }

            holder.title.setText(book.getTitle());
            holder.author.setText(book.getAuthor());
        }
        return convertView;
    }

    /**
     * Empties the list and copies in the new books; null leaves the list empty.
     * notifyDataSetChanged makes the attached view call getView again.
     */
    public void setContent(List<? extends Book> content) {
        mBooks.clear();
        if (content != null) {
            mBooks.addAll(content);
        }
        notifyDataSetChanged();
    }
}
