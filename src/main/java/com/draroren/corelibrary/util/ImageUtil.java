package com.draroren.corelibrary.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.text.TextUtils;
import android.util.Base64InputStream;
import android.util.Log;

import com.draroren.corelibrary.billing.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidParameterException;

/**
 * This class contains all the utility methods necessary to handle images.
 * 
 */
public class ImageUtil {
	private static final String TAG = "ImageUtil";
	private static final String ERROR_INVALID_BITMAP = "The bitmap is null.";
	private static final String ERROR_INVALID_BYTE_ARRAY = "The byte array is null or empty.";
	/**
	 * Bounds both sides of images from loadBitmap(String), not only the width.
	 */
	private static final int MAX_PICTURE_WIDTH = 1024;

	/**
	 * The method return the content of the encoded bitmap.
	 * 
	 * @param image
	 *            represents the bitmap to be encoded.
	 * @return the base64 string
	 */
	public static final String getAsBase64(Bitmap image) throws FileNotFoundException {
		String imgAsBase64 = null;
		if (image == null) {
			throw new InvalidParameterException(ERROR_INVALID_BITMAP);
		} else {
			VLog.d(TAG, "Transforming to Image to Base64");
			// Encodes the PNG bytes of the bitmap; a null bitmap throws the unchecked
			// InvalidParameterException.
			imgAsBase64 = Base64.encode(getBitmapAsByteArray(image));
			VLog.d(TAG, "Base64 size: " + imgAsBase64.length());
		}
		return imgAsBase64;
	}

	/**
	 * The method return the content of the encoded ByteArray.
	 * 
	 * @param imageByteArray
	 *            represents the ByteArray to be encoded.
	 * @return the base64 string
	 */
	public static final String getAsBase64(byte[] imageByteArray) throws FileNotFoundException {
		String imgAsBase64 = null;
		if (imageByteArray == null) {
			throw new InvalidParameterException();
		} else {
			VLog.d(TAG, "Transforming to Image to Base64");
			imgAsBase64 = Base64.encode(imageByteArray);
			VLog.d(TAG, "Base64 size: " + imgAsBase64.length());
		}
		return imgAsBase64;
	}

	/**
	 * The method return the content of the encoded image.
	 * 
	 * @param imageFilePath
	 *            represents the image absolute path.
	 * @return the base64 string
	 * @throws FileNotFoundException
	 *             if the given file path is not found.
	 */
	public static final String getAsBase64(String imageFilePath) throws FileNotFoundException {
		StringBuilder imgAsBase64 = new StringBuilder();
		// An empty path throws the unchecked InvalidParameterException; a missing file throws
		// FileNotFoundException.
		if (TextUtils.isEmpty(imageFilePath)) {
			throw new InvalidParameterException();
		} else {
			File img = new File(imageFilePath);
			if (img.exists()) {
				InputStream is = new FileInputStream(img);
				// URL_SAFE uses '-' and '_' instead of '+' and '/', and since NO_WRAP is not set
				// the output contains line breaks.
				Base64InputStream encoder = new Base64InputStream(is, android.util.Base64.URL_SAFE, true);
				byte[] reader = new byte[1024];
				int bytesRead = 0;
				try {
					// A read error returns the part encoded so far.
					while ((bytesRead = encoder.read(reader, 0, reader.length)) > 0) {
						// Base64 output is plain ASCII
						imgAsBase64.append(new String(reader, 0, bytesRead));
					}
				} catch (IOException e) {
					Log.e(TAG, "DBG - Error parsing image to Base64.");
				} finally {
					try {
						is.close();
					} catch (IOException e) {
						Log.e(TAG, "DBG - Error parsing image to Base64.");
					}
					if (encoder != null) {
						try {
							encoder.close();
						} catch (IOException e) {
							Log.e(TAG, "DBG - Error parsing image to encoder.");
						}
					}
				}
			} else {
				throw new FileNotFoundException();
			}
		}
		return imgAsBase64.toString();
	}

	/**
	 * Load a given bitmap at a given path. This method will anchor itself at the size of the image
	 * itself, not the desired height and width.
	 * 
	 * @param imageFilePath
	 *            String value that represents the absolute path of an image.
	 * @param width
	 *            is the desired width of the image.
	 * @param heigth
	 *            is the desired height of the image.
	 * @return the bitmap in the given path.
	 * @throws FileNotFoundException
	 *             if the given file path is not found.
	 */
	public static final Bitmap loadBitmap(String imageFilePath, int width, int heigth) throws FileNotFoundException {
		File img = new File(imageFilePath);
		Bitmap b = null;
		if (img.exists()) {
			// Get the dimensions of the bitmap
			int width_tmp = 0, height_tmp = 0;
			BitmapFactory.Options bmOptions = new BitmapFactory.Options();
			bmOptions.inJustDecodeBounds = true;
			// With inJustDecodeBounds set, this decode only fills outWidth and outHeight without
			// allocating pixels.
			BitmapFactory.decodeFile(imageFilePath, bmOptions);
			// width_tmp, height_tmp are only assigned for debugging purposes.
			width_tmp = bmOptions.outWidth;
			height_tmp = bmOptions.outHeight;

			bmOptions.inJustDecodeBounds = false;
			VLog.d(TAG, "Original image size w:" + width_tmp + " h:" + height_tmp);

			if (isImageInLandscape(imageFilePath)) {
				// For EXIF rotations of 90 or 270 the stored width and height are swapped before
				// comparing, so the requested size applies to the image as it will be displayed.
				bmOptions.inSampleSize = calculateInSampleSize(bmOptions.outHeight, bmOptions.outWidth, width, heigth);
			} else {
				bmOptions.inSampleSize = calculateInSampleSize(bmOptions.outWidth, bmOptions.outHeight, width, heigth);
			}

			VLog.d(TAG, "inSampleSize:" + bmOptions.inSampleSize);

			Matrix mtx = new Matrix();
			getRotationMatrix(imageFilePath, mtx);
			// This decode overwrites outWidth and outHeight with the sampled size, which
			// createBitmap below relies on; the full size from the first pass would exceed the
			// decoded bitmap and createBitmap would throw.
			Bitmap temp = BitmapFactory.decodeFile(imageFilePath, bmOptions);
			b = Bitmap.createBitmap(temp, 0, 0, bmOptions.outWidth, bmOptions.outHeight, mtx, true);
		} else {
			throw new FileNotFoundException(imageFilePath);
		}
		return b;
	}

	/**
	 * Load a given bitmap at a given path. This method will anchor itself at the size of the image
	 * itself, not the desired height and width.
	 * 
	 * @param imageFilePath
	 *            String value that represents the absolute path of an image.
	 * @return the bitmap in the given path.
	 * @throws FileNotFoundException
	 *             is thrown when the given file path is not found.
	 */
	public static final Bitmap loadBitmap(String imageFilePath) throws FileNotFoundException {
		File img = new File(imageFilePath);
		Bitmap b = null;
		if (img.exists()) {
			// Get the dimensions of the bitmap
			int width_tmp = 0, height_tmp = 0;
			BitmapFactory.Options bmOptions = new BitmapFactory.Options();
			bmOptions.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(imageFilePath, bmOptions);
			// width_tmp, height_tmp are only assigned for debugging purposes.
			width_tmp = bmOptions.outWidth;
			height_tmp = bmOptions.outHeight;

			bmOptions.inJustDecodeBounds = false;
			VLog.d(TAG, "Original image size w:" + width_tmp + " h:" + height_tmp);

			if (isImageInLandscape(imageFilePath)) {
				// A requested height of 1 makes the height ratio the larger one, so the width
				// ratio decides unless the image is extremely wide: a 3000 pixel side gives
				// round(3000 / 1024) = 3.
				bmOptions.inSampleSize = calculateInSampleSize(bmOptions.outHeight, bmOptions.outWidth, MAX_PICTURE_WIDTH, 1);
			} else {
				bmOptions.inSampleSize = calculateInSampleSize(bmOptions.outWidth, bmOptions.outHeight, MAX_PICTURE_WIDTH, 1);
			}

			VLog.d(TAG, "inSampleSize:" + bmOptions.inSampleSize);
			Bitmap temp = BitmapFactory.decodeFile(imageFilePath, bmOptions);
			Matrix mtx = new Matrix();
			// Scaling uses the already sampled size and is added before the rotation; since both
			// sides end within the bound, a quarter turn keeps them within it too.
			getScalingMatrix(bmOptions, mtx, MAX_PICTURE_WIDTH);
			getRotationMatrix(imageFilePath, mtx);
			b = Bitmap.createBitmap(temp, 0, 0, bmOptions.outWidth, bmOptions.outHeight, mtx, true);
		} else {
			throw new FileNotFoundException(imageFilePath);
		}
		return b;
	}

	/**
	 * The method is to set the scaling of the pictures. The factor is defaulted to the
	 * picture's width and height, proportionally.
	 * 
	 * @param bmOptions
	 *            is the bitmap factory object.
	 * @param mtx
	 *            is the matrix to be set the scaling.
	 * @param maxSize
	 *            is the maximum size in pixels.
	 */
	private static void getScalingMatrix(BitmapFactory.Options bmOptions, Matrix mtx, int maxSize) {
		// Only shrinks. Taking the smaller factor keeps both sides within maxSize: 2000x1500 with
		// 1024 gives min(0.683, 0.512) = 0.512, about 1024x768.
		if (bmOptions.outHeight > maxSize || bmOptions.outWidth > maxSize) {
			float scaling_factor = Math.min(((float) maxSize / bmOptions.outHeight),
					((float) maxSize / bmOptions.outWidth));
			VLog.d(TAG, "Scaling factor:" + scaling_factor);
			mtx.postScale(scaling_factor, scaling_factor);
		}
	}

	/**
	 * Return a bitmap as a byte array.
	 * 
	 * @param bitmap
	 *            represents the bitmap to be returned as a byte array.
	 * @return a byte array of a bitmap.
	 */
	public static final byte[] getBitmapAsByteArray(Bitmap bitmap) {
		if (bitmap == null) {
			throw new InvalidParameterException(ERROR_INVALID_BITMAP);
		}
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// PNG is a lossless format, the quality value is ignored
		bitmap.compress(Bitmap.CompressFormat.PNG, 0, bos);
		return bos.toByteArray();
	}

	/**
	 * Return a bitmap from a byte array.
	 * 
	 * @param byteArray
	 *            represents the byte array to be converted into a bitmap.
	 * @return the Bitmap of a byte array.
	 */
	public static final Bitmap getByteArrayAsBitmap(byte[] byteArray) {
		if ((byteArray == null) || (byteArray.length == 0)) {
			throw new InvalidParameterException(ERROR_INVALID_BYTE_ARRAY);
		}
		return BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
	}

	/**
	 * Compress the given bitmap.
	 * 
	 * @param bmp
	 *            represents the bitmap to be compressed.
	 * @param format
	 *            represents the image format to compress the image.
	 * @param quality
	 *            not used; a fixed quality of 30 is applied.
	 * @return a byte array of a compressed bitmap.
	 */
	public static final byte[] compress(Bitmap bmp, Bitmap.CompressFormat format, int quality) {
		if (bmp == null) {
			throw new InvalidParameterException(ERROR_INVALID_BITMAP);
		}
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		bmp.compress(format, 30, bos);
		return bos.toByteArray();
	}

	/**
	 * Calculate an inSampleSize for use in a {@link BitmapFactory.Options} object when decoding
	 * bitmaps using the decode* methods from {@link BitmapFactory}. This implementation calculates
	 * the closest inSampleSize that will result in the final decoded bitmap having a width and
	 * height equal to or larger than the requested width and height. This implementation does not
	 * ensure a power of 2 is returned for inSampleSize which can be faster when decoding but
	 * results in a larger bitmap which isn't as useful for caching purposes.
	 * 
	 * @param originalWidth
	 *            The width of the original image.
	 * @param originalHeight
	 *            The height of the original image.
	 * @param reqWidth
	 *            The requested width.
	 * @param reqHeight
	 *            The requested height.
	 * @return The value to be used for inSampleSize
	 */
	public static final int calculateInSampleSize(final int originalWidth, final int originalHeight, final int reqWidth,
			final int reqHeight) {
		int inSampleSize = 1;

		// Calculate ratios of height and width to requested height and
		// width
		if (originalHeight > reqHeight || originalWidth > reqWidth) {

			// Choose the smallest ratio as inSampleSize value
			final int heightRatio = Math.round((float) originalHeight / (float) reqHeight);
			final int widthRatio = Math.round((float) originalWidth / (float) reqWidth);

			// The smaller ratio is used, so the side that needs less reduction decides: 4000x3000
			// for 1000x1000 gives ratios 4 and 3, so 3. Images within the request keep 1, and
			// rounding can also give 1, as for 1400 against 1024.
			if (heightRatio < widthRatio) {
				inSampleSize = heightRatio;
			} else {
				inSampleSize = widthRatio;
			}
		}
		return inSampleSize;
	}

	/**
	 * Gets the rotation attributes of an image to rotate it before displaying, so that it is
	 * displayed in the correct orientation. This is useful with pictures taken by the camera.
	 * 
	 * @param picPath
	 *            String that represents the image absolute path.
	 * @param mtx
	 *            The matrix object that this method will be applying the rotation.
	 */
	public static final void getRotationMatrix(String picPath, Matrix mtx) {
		int rotation = getImageRotation(picPath);
		// Zero leaves the matrix unchanged; postRotate appends to any scale already set.
		if (rotation > 0) {
			mtx.postRotate(rotation);
		}
	}

	/**
	 * When the picture is taken through the device's camera, the get the width and height the
	 * method always assume the photo is taken in portrait mode. But when the user take a photo of
	 * his computer screen, for instance, the orientation metadata continues to set portrait mode,
	 * even though the photo is itself landscape. Device's rotation is not taken into consideration.
	 * 
	 * @param totalWidth
	 *            int value of the total width.
	 * @param totalHeight
	 *            int value of the total height.
	 * @param maxWidth
	 *            int value of the maximum width.
	 * @return the scale values for relate the photo and the device's screen.
	 */
	// IMPORTANT: Not possible to have a function that treats a photo that is
	// taken in landscape (normal) mode, and display it in portrait mode, unless
	// the photo is resized or the the image is cutted.
	public static Rect scaleDimension(final int totalWidth, final int totalHeight, final int maxWidth) {
		int newWidth = totalWidth;
		int newHeight = totalHeight;
		if (totalWidth > maxWidth) {
			float ratio = ((float) totalHeight / (float) totalWidth);
			newWidth = maxWidth;
			// Only a width above maxWidth shrinks the image, with the height truncated: 2000x1500
			// with 1000 gives 1000x750.
			newHeight = (int) (newWidth * ratio);
		}

		return new Rect(0, 0, newWidth, newHeight);
	}

	/**
	 * Gets a bitmap and scales it so that its bigger side gets the given size, keeping the aspect
	 * ratio.
	 * 
	 * @param bitmap
	 *            is the bitmap to be scaled.
	 * @param width
	 *            is the desired size of the bigger side.
	 * @return the scaled bitmap.
	 */
	public static Bitmap scaleBitmap(Bitmap bitmap, int width) {
		int maxValue, newWidth, newHeight;
		float scale;
		int height = bitmap.getHeight();
		int bitmapWidth = bitmap.getWidth();
		if (height > bitmapWidth) {
			maxValue = height;
		} else if (height < bitmapWidth) {
			maxValue = bitmapWidth;
		} else {
			maxValue = bitmapWidth;
		}

		// The larger side is scaled to width, which also enlarges smaller bitmaps: 400x100 to 50
		// gives scale 0.125 and 50x12.
		scale = ((float) width / maxValue);
		newWidth = (int) (bitmapWidth * scale);
		newHeight = (int) (height * scale);

		// createScaledBitmap rejects zero sizes, so each side is kept at least 1 pixel.
		newWidth = newWidth <= 0 ? 1 : newWidth;
		newHeight = newHeight <= 0 ? 1 : newHeight;

		Bitmap result = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
		return result;
	}

	public static boolean isImageInLandscape(String imagePath) {
		boolean isImageLandscape = false;
		int rotation = getImageRotation(imagePath);
		// TODO: REFACTOR MAGIC NUMBERS
		if (rotation == 90 || rotation == 270) {
			isImageLandscape = true;
		}

		return isImageLandscape;
	}

	// Translates the EXIF orientation tag into degrees of rotation.
	public static int getImageRotation(String imagePath) {
		// Flipped or transposed orientations and any exception, such as a missing file or
		// unreadable metadata, give 0.
		int rotation = 0;
		try {
			File imageFile = new File(imagePath);
			ExifInterface exif = new ExifInterface(imageFile.getAbsolutePath());
			int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				rotation = 90;
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				rotation = 180;
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				rotation = 270;
				break;
			case ExifInterface.ORIENTATION_NORMAL:
				rotation = 0;
				break;
			default:
				break;
			}

			VLog.d(TAG, "Exif orientation: " + orientation);
		} catch (Exception e) {
			e.printStackTrace();
		}

		VLog.d(TAG, "The value of rotation is: [" + rotation + "]");
		return rotation;
	}
}
