/*
 * Lays out content covers in a grid of two or three columns, with each cell's height set to 4/3 of
 * the column width. numberOfCollumns works out the column count and width from the screen width,
 * pushes both to the GridView and sets mHeight. Cell layout parameters and scaled covers read
 * those values; it runs in the constructor and again on every setContent. A cover with no bitmap
 * is fetched through ImageLoader, scaled to the cell size and stored back on the content, so later
 * binds reuse it. Failed or null loads show the fallback drawable, and callbacks check the view's
 * tag so that recycled cells ignore stale results.
 */
package br.com.draroren.oibookstore.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import br.com.draroren.oibookstore.R;
import br.com.draroren.oibookstore.interfaces.Content;
import br.com.draroren.oibookstore.models.book.Book;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.draroren.corelibrary.util.VLog;

import java.util.ArrayList;
import java.util.List;

/** Grid Adapter that shows the Bookshelf in a two/three columns display.
 */
public class ContentGridAdapter extends BaseAdapter {

	private static final String TAG = "ContentGridAdapter"; //$NON-NLS-1$

	private final Context mContext;
	private final ImageLoader mImgLoader;
	private final LayoutInflater mInflater;
	private final List<Content> mContents;
	private final int mContentshelfItem;
	private int mNumCollumns;
	private int mCollumnWidth;
	private final GridView mGridView;
	private final int mWidth;
	private int mHeight;

	private int mFreeIndicatorWidth;
	private int mFreeIndicatorHeight;
	private final Bitmap mCoringa;

	static class ViewHolder {
		ImageView item;
		ProgressBar progress;
		TextView freeBookIndicator;
	}

	public ContentGridAdapter(Context c, GridView gridView, int resId, List<? extends Content> content) {

		mContext = c;

		DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
		// Usable width is the screen width less 40dp. Example: 720 px at density 2 gives 720 - 80
		// = 640.
		mWidth = metrics.widthPixels - (int)(40 * metrics.density);
		// Only a starting value: numberOfCollumns, called below, replaces it with the cell height
		// before anything reads it.
		mHeight = metrics.heightPixels;

		mContentshelfItem = resId;
		mContents = new ArrayList<Content>();

		mGridView = gridView;

		if (content != null) {
			mContents.addAll(content);
		}

		mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mImgLoader = ImageLoader.getInstance();
		numberOfCollumns();

		// mHeight is already the cell height at this point. Example: a width of 640 gives 3
		// columns of 213, so mHeight is 284 and this height is (int) 42.6 = 42. These two values
		// are set only here; later numberOfCollumns calls do not change them.
		mFreeIndicatorHeight = (int) (mHeight * .15);
		mFreeIndicatorWidth = mCollumnWidth;
		
		//show default cover image for error cases.
		mCoringa = BitmapFactory.decodeResource(c.getResources(), R.drawable.coringa);
	}

	/**
	 * Must run before any cells are inflated, since getView sizes each new cell from mCollumnWidth
	 * and mHeight.
	 */
	public void numberOfCollumns(){

		//2 or 3 columns per row.
		mNumCollumns = mWidth/120;
		VLog.d(TAG, "display numCollumns = " + mNumCollumns);

		// Example: a width of 640 gives 640/120 = 5, which is capped to 3; a width of 200 gives 1,
		// which is raised to 2.
		if (mNumCollumns > 3)
			mNumCollumns = 3; 
		else if (mNumCollumns < 2)
			mNumCollumns = 2;

		// Integer division drops the remainder; for example 640/3 = 213, so 1 pixel is left
		// unused.
		mCollumnWidth = (mWidth / mNumCollumns);


		mGridView.setNumColumns(mNumCollumns);
		mGridView.setColumnWidth(mCollumnWidth);
		// For a 213-pixel column: (4 * 213) / 3 = 284.
		mHeight = ((4 * mCollumnWidth) / 3);//to proportional size

	}
	/**
	 * Clears the old items first, so a null or empty list leaves the grid empty. Column sizes are
	 * worked out again before the refresh.
	 */
	public void setContent(List<? extends Content> content) {
		mContents.clear();
		if (content != null && !content.isEmpty()) {
			mContents.addAll(content);
			VLog.d(TAG, "The value My Books adapter IS NOT null, size: " + mContents.size()); //$NON-NLS-1$
		} else {
			VLog.d(TAG, "The value My Books adapter IS null."); //$NON-NLS-1$
		}
		numberOfCollumns();
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mContents.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns null for positions past the end, where the list adapters would throw.
		return (position < mContents.size()) ? mContents.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return (position < mContents.size()) ? mContents.get(position).getId() : 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(mContentshelfItem, null);
			holder = new ViewHolder();
			holder.item = (ImageView) convertView.findViewById(R.id.grid_item_mb);
			// The cell size is set only when a view is inflated. A recycled view keeps the size it
			// was created with, even if numberOfCollumns has changed the values since.
			holder.item.setLayoutParams(new RelativeLayout.LayoutParams(mCollumnWidth, mHeight));

			holder.progress = (ProgressBar) convertView.findViewById(R.id.loading_progress);
			holder.freeBookIndicator = (TextView) convertView.findViewById(R.id.free_book_indicator);
			convertView.setTag(holder);

		} else {
			holder = (ViewHolder) convertView.getTag();
			// Clears the previous content's cover, so a reused cell does not show it while the new
			// one loads.
			holder.item.setImageBitmap(null);
		}
		if (position < mContents.size()) {
			Content content = mContents.get(position);
			final Bitmap cover = content.getCoverImage();

			holder.freeBookIndicator.setVisibility(View.GONE);
			// Only Book instances can be marked free; the size set here stretches the indicator
			// across the full column width.
			if (content instanceof Book && ((Book)content).isFree()) {
				holder.freeBookIndicator.getLayoutParams().width = mFreeIndicatorWidth;
				holder.freeBookIndicator.getLayoutParams().height = mFreeIndicatorHeight;
				holder.freeBookIndicator.setVisibility(View.VISIBLE);
			}

			// This tag is what the callbacks compare with, so they can drop results after the cell
			// has been rebound.
			holder.item.setTag(content);
			if (cover == null) {
				VLog.d(TAG, "Trying to download image: " + content.getCoverImageURL());
				final ProgressBar progress = holder.progress;
				final ImageView image = holder.item;
				progress.setVisibility(View.VISIBLE);

				mImgLoader.loadImage(content.getCoverImageURL(), new ImageLoadingListener() {

					@Override public void onLoadingCancelled(String imageUri, View view) { /* ignore */ }

					@Override public void onLoadingStarted(String imageUri, View view) { /* ignore */ }

					@Override
					public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
						// Comparison by identity: a rebound cell holds a different content object,
						// so this late result is ignored.
						if (image.getTag() != content) {
							return;
						}
						progress.setVisibility(View.GONE);
						setScaledCover(image, mCoringa);
					}

					@Override
					public void onLoadingComplete(String imageUri, View view, Bitmap bm) {
						if (image.getTag() != content) {
							return;
						}
						progress.setVisibility(View.GONE);
						if(bm != null) {
							// Keeping the scaled bitmap on the content means the next bind of this
							// item takes the cached branch and skips the loader.
							content.setCoverImage(setScaledCover(image, bm));
						}else {
							// A completed load with no bitmap is treated like a failure and shows
							// the fallback cover.
							setScaledCover(image, mCoringa);
						}
					}
				});
			} else {
				holder.progress.setVisibility(View.GONE);
				holder.item.setImageBitmap(cover);

				// Cached covers also fade in, so the animation plays on every bind, scrolling
				// included.
				Animation mListAnimation = AnimationUtils.loadAnimation(mContext, R.anim.fade_in_cover);
				holder.item.startAnimation(mListAnimation);
			}
		}
		return convertView;
	}
	
	/**
	 * Scales the bitmap to the current cell size with filtering, shows it with a fade-in and
	 * returns the scaled copy. For 213 columns it makes a 213x284 bitmap, whatever the source
	 * size.
	 */
	private Bitmap setScaledCover(ImageView imageView, Bitmap cover) {
		
		Animation mListAnimation = AnimationUtils.loadAnimation(mContext, R.anim.fade_in_cover);
		Bitmap scaledCover = Bitmap.createScaledBitmap(cover, mCollumnWidth,
				mHeight, true);
		imageView.setImageBitmap(scaledCover);
		imageView.startAnimation(mListAnimation);
		
		return scaledCover;
	}

}
