package com.brisalio.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

/**
 * The app-wide bitmap loader.
 */
public class BitmapCache {
	private static final BitmapCache instance = new BitmapCache();

	/**
	 * Implemented by holders of bitmaps. Returns false while the bitmap is still in use, so it must
	 * not be recycled.
	 */
	public interface ICleanup {
		boolean cleanupCachedBitmap(Bitmap bitmap);
	}

	public static BitmapCache get() {
		return instance;
	}

	/**
	 * Decodes the file, without caching, subsampled as far as the view allows. fitInside means
	 * the image is scaled to fit within desiredW x desiredH, so only one side need reach its size;
	 * otherwise (centre crop) both must. A size of 0 decodes at full size.
	 */
	public Bitmap loadUncached(File file, int desiredW, int desiredH, boolean fitInside) {
		BitmapFactory.Options options = GraphicsUtil.bounds(file);
		int sample = GraphicsUtil.sampleAtLeast(options.outWidth, options.outHeight, desiredW, desiredH);
		if (fitInside && desiredW > 0 && desiredH > 0)
			while (options.outWidth / (sample * 2) >= desiredW || options.outHeight / (sample * 2) >= desiredH)
				sample *= 2;
		return GraphicsUtil.decode(file, sample);
	}
}
