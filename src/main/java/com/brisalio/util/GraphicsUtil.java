package com.brisalio.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes image files subsampled by a power of two, so large images are never held at full size
 * when a smaller bitmap will do.
 */
public class GraphicsUtil {

	/**
	 * The box a scaled bitmap must fit in; SCALE_FULL keeps the full size.
	 */
	public enum Scale {
		SCALE_256x256(256),
		SCALE_1024x1024(1024),
		SCALE_FULL(0);

		final int size;

		Scale(int size) {
			this.size = size;
		}
	}

	/**
	 * The file decoded with the smallest subsampling that fits it inside the scale's box, or null
	 * for a null or undecodable file.
	 */
	public static Bitmap getScaledBitmap(Context context, File file, Scale scale) {
		if (file == null)
			return null;
		BitmapFactory.Options options = bounds(file);
		int sample = 1;
		if (scale.size > 0)
			while (options.outWidth / sample > scale.size || options.outHeight / sample > scale.size)
				sample *= 2;
		return decode(file, sample);
	}

	/**
	 * The file decoded with the largest subsampling that keeps it at least minW x minH. A 0
	 * minimum means the full size.
	 */
	public static Bitmap decodeBitmapAtLeast(File file, int minW, int minH) {
		BitmapFactory.Options options = bounds(file);
		return decode(file, sampleAtLeast(options.outWidth, options.outHeight, minW, minH));
	}

	public static Bitmap decodeBitmapAtLeast(Context context, Uri uri, int minW, int minH) {
		try {
			BitmapFactory.Options size = new BitmapFactory.Options();
			size.inJustDecodeBounds = true;
			InputStream in = context.getContentResolver().openInputStream(uri);
			BitmapFactory.decodeStream(in, null, size);
			in.close();

			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = sampleAtLeast(size.outWidth, size.outHeight, minW, minH);
			in = context.getContentResolver().openInputStream(uri);
			Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
			in.close();
			return bitmap;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * The largest power of two that keeps width x height at least minW x minH; 1 when a minimum
	 * is 0.
	 */
	static int sampleAtLeast(int width, int height, int minW, int minH) {
		int sample = 1;
		if (minW > 0 && minH > 0)
			while (width / (sample * 2) >= minW && height / (sample * 2) >= minH)
				sample *= 2;
		return sample;
	}

	static BitmapFactory.Options bounds(File file) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file.getPath(), options);
		return options;
	}

	static Bitmap decode(File file, int sample) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = sample;
		return BitmapFactory.decodeFile(file.getPath(), options);
	}
}
