// Stand-in for the RenderScript support library's blur: a plain-Java box blur, run across then down.
package android.support.v8.renderscript;

public class ScriptIntrinsicBlur {
	private Allocation input;
	private int radius = 5;

	public static ScriptIntrinsicBlur create(RenderScript rs, Element element) {
		return new ScriptIntrinsicBlur();
	}

	public void setInput(Allocation input) {
		this.input = input;
	}

	public void setRadius(float radius) {
		this.radius = Math.round(radius);
	}

	public void forEach(Allocation output) {
		int w = input.type.width, h = input.type.height;
		int[] across = new int[w * h];
		blur(input.pixels, across, h, w, w, 1);
		blur(across, output.pixels, w, h, 1, w);
	}

	/** Averages each channel over 2 * radius + 1 pixels of every line, repeating the edge pixels. */
	private void blur(int[] from, int[] to, int lines, int length, int lineStep, int step) {
		int n = 2 * radius + 1;
		for (int line = 0; line < lines; line++)
			for (int i = 0; i < length; i++) {
				int a = 0, r = 0, g = 0, b = 0;
				for (int k = i - radius; k <= i + radius; k++) {
					int p = from[line * lineStep + Math.min(length - 1, Math.max(0, k)) * step];
					a += p >>> 24;
					r += p >> 16 & 0xff;
					g += p >> 8 & 0xff;
					b += p & 0xff;
				}
				to[line * lineStep + i * step] = a / n << 24 | r / n << 16 | g / n << 8 | b / n;
			}
	}
}
