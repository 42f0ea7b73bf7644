// Stand-in for the RenderScript support library's Allocation: ARGB pixels in a plain array.
package android.support.v8.renderscript;

import android.graphics.Bitmap;

public class Allocation {
	public static final int USAGE_SCRIPT = 1;

	public enum MipmapControl { MIPMAP_NONE, MIPMAP_FULL, MIPMAP_ON_SYNC_TO_TEXTURE }

	final Type type;
	final int[] pixels;

	private Allocation(Type type) {
		this.type = type;
		pixels = new int[type.width * type.height];
	}

	/**
	 * The mips and usage arguments are ignored; the real library applies them to its native
	 * allocation.
	 */
	public static Allocation createFromBitmap(RenderScript rs, Bitmap bitmap, MipmapControl mips, int usage) {
		Allocation allocation = new Allocation(new Type(bitmap.getWidth(), bitmap.getHeight()));
		bitmap.getPixels(allocation.pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
		return allocation;
	}

	public static Allocation createTyped(RenderScript rs, Type type) {
		return new Allocation(type);
	}

	public Type getType() {
		return type;
	}

	public Element getElement() {
		return new Element();
	}

	public void copyTo(Bitmap bitmap) {
		bitmap.setPixels(pixels, 0, type.width, 0, 0, type.width, type.height);
	}
}
