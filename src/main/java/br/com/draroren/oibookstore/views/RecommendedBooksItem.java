/*
 * One book cover tile. The constructor sizes the cover from the screen width, setBook stores the
 * book, and setImage lays out the cover and the free-book label and loads the cover asynchronously
 * with Universal Image Loader. If loading fails or gives no bitmap, the bundled default cover is
 * shown at the same size. A click passes the book's id and title to a hosting
 * RecommendedBooksActivity, so setBook must come before setImage and before any click.
 */
package br.com.draroren.oibookstore.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import br.com.draroren.oibookstore.R;
import br.com.draroren.oibookstore.activities.RecommendedBooksActivity;
import br.com.draroren.oibookstore.models.book.Book;

import com.googlecode.androidannotations.annotations.EViewGroup;
import com.googlecode.androidannotations.annotations.ViewById;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

@EViewGroup(R.layout.horizontal_list_item)
public class RecommendedBooksItem extends LinearLayout {
	@ViewById(R.id.horizontal_item_mb)
	protected ImageView image;
	@ViewById
	protected TextView freeBookIndicator;
	@ViewById(R.id.loading_progress)
	protected ProgressBar progress;
	
	/**
	 * Shared loader instance used for every asynchronous cover load.
	 */
	private final ImageLoader mImgLoader = ImageLoader.getInstance();
	
	//Context
	private Context mContext;
	
	//Book data.
	private Book mBook;
	
	//Item dimensions.
	private int mCoverWidth;
	private int mCoverHeight;
	private int mFreeIndicatorWidth;
	private int mFreeIndicatorHeight;
	
	//Coringa (default cover).
	private Bitmap mCoringa;
	
	public RecommendedBooksItem(Context context) {
		super(context);
		
		mContext = context;
		
		//Get sizes.
		DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
		// Narrow screens fit three covers per row and wider ones four, after 40dp of margins.
		// Example: 720px wide at density 2 gives (720 - 80) / 4 = 160px; 360px at density 1 gives
		// (360 - 40) / 3 = 106px with integer division.
		if(metrics.widthPixels <= 400) {
			mCoverWidth = (metrics.widthPixels - (int)(40 * metrics.density)) / 3;
		} else {
			mCoverWidth = (metrics.widthPixels - (int)(40 * metrics.density)) / 4;
		}
      
		// Height keeps a 3:4 ratio, so a 160px cover is 213px tall. The free label spans the cover
		// width and 15% of its height: 213 * 0.15 = 31.95, cut to 31px.
		mCoverHeight = mCoverWidth * 4 / 3;
		mFreeIndicatorWidth = mCoverWidth;
		mFreeIndicatorHeight = (int)(mCoverHeight * 0.15);
		
		//Set programmatically the OnClickListener().
		this.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				//Notify the activity of the clicked book.
				if (mContext instanceof RecommendedBooksActivity) {
					
					RecommendedBooksActivity act = (RecommendedBooksActivity) mContext;
					act.onItemClick(mBook.getId(), mBook.getTitle());
					
				}								
			}
		});
	}
	
	public void setBook(Book book){
		mBook = book;
	}
	
	/**
	 * Needs the bound image, freeBookIndicator and progress fields and a set mBook. The label is
	 * hidden first and shown again only for free books, so its state matches the current book.
	 */
	public void setImage(String imageUrl){
		
		//Set the cover dimensions.
		image.getLayoutParams().width = mCoverWidth;
		image.getLayoutParams().height = mCoverHeight;
		//Hides the Free Indicator.
		freeBookIndicator.setVisibility(GONE);
		
		if (mBook.isFree()) {
			//Set the Free Indicator dimensions.
			freeBookIndicator.getLayoutParams().width = mFreeIndicatorWidth;
			freeBookIndicator.getLayoutParams().height = mFreeIndicatorHeight;
			//Shows the Free Indicator.
			freeBookIndicator.setVisibility(VISIBLE);
		}
		
		//Shows the progress bar.
		progress.setVisibility(VISIBLE);
		
		//Load image.
		mImgLoader.loadImage(imageUrl, new ImageLoadingListener() {
			
			@Override
			public void onLoadingStarted(String imageUri, View view) {
				
			}

			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason fail) {
				progress.setVisibility(GONE);
				// The default cover is decoded and scaled once per tile and cached in mCoringa.
				// setScaledCover already shows it on that first pass, so only later failures need
				// the explicit setImageBitmap.
				if(mCoringa == null){
					Bitmap defaultCover = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.coringa);
					mCoringa = setScaledCover(image, defaultCover);						
				}
				else					
					image.setImageBitmap(mCoringa);			
			}

			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap cover) {
				progress.setVisibility(GONE);
				// A completed load with a null bitmap takes the same default-cover path as a
				// failure.
				if(cover != null) {
					image.setImageBitmap(setScaledCover(image, cover));	
				} else {
					if(mCoringa == null){
						Bitmap defaultCover = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.coringa);
						mCoringa = setScaledCover(image, defaultCover);						
					} else					
						image.setImageBitmap(mCoringa);			
				}
			}

			@Override
			public void onLoadingCancelled(String imageUri, View view) {
				
			}
		});
		
	}
	
	/**
	 * Get width and height of the cover in order to resize then to the same size and then set them in a ImageView.
	 * @param view The ImageView that shows the cover.
	 * @param BookCover 
	 * @return Bitmap
	 */
	private Bitmap setScaledCover(ImageView view, Bitmap BookCover){				
		//Fade In Animation
		Animation anim = AnimationUtils.loadAnimation(mContext, R.anim.fade_in_cover);
		
		// Scales only when a dimension differs from the target, so a bitmap already mCoverWidth by
		// mCoverHeight is shown as is. In both branches the fade-in runs, and the bitmap returned
		// is the one displayed, which the failure path caches.
		if((mCoverWidth != BookCover.getWidth()) || (mCoverHeight != BookCover.getHeight())) {
			Bitmap resizedCoverImage = Bitmap.createScaledBitmap(BookCover, mCoverWidth, mCoverHeight, true);
			view.setImageBitmap(resizedCoverImage);//Set picture       				  				
			view.startAnimation(anim);
            BookCover = resizedCoverImage;
		}						
		else{							
			view.setImageBitmap(BookCover);
			view.startAnimation(anim);
		}
	    
	    return BookCover;            
	}
}
