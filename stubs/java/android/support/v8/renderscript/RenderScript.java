// Stand-in for the RenderScript support library (native, not served): work is done in plain Java.
package android.support.v8.renderscript;

import android.content.Context;

public class RenderScript {
	public static RenderScript create(Context context) {
		return new RenderScript();
	}

	public void destroy() {
	}
}
