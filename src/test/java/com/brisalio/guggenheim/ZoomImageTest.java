/*
 * Checks that a stop's image opens in a full-screen pan-and-zoom view while the device allows it.
 * It also checks that an image has no tap handler when zoom is turned off or when the image has no
 * zoom version. fingers builds multi-pointer touch events, and pinchOut strings them into a
 * two-finger spread sent straight to the zoom view; dragging and navigation use StopDetailTest's
 * helpers.
 */
package com.brisalio.guggenheim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ViewAnimator;

import com.brisalio.ContentCopy;
import com.brisalio.Phone;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.Device;
import com.brisalio.widget.PanZoomView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ZoomImageTest
{
	/**
	 * All pointers share one y and get ids counting up from 0 in the order of xs, so a finger
	 * keeps its id across events as long as callers keep xs in order. down is the gesture's start
	 * time and t is this event's time.
	 */
	private static MotionEvent fingers(long down, long t, int action, float y, float... xs)
	{
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[xs.length];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xs.length];
		for (int i = 0; i < xs.length; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xs[i];
			coords[i].y = y;
			coords[i].pressure = coords[i].size = 1;
		}
		// Meta state, button state, device id, edge flags, source and flags are all zero, and both
		// precisions are 1.
		return MotionEvent.obtain(down, t, action, xs.length, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	/** Two fingers spread apart from the middle of the view. */
	private static void pinchOut(Phone phone, View v)
	{
		long t = SystemClock.uptimeMillis();
		float cx = v.getWidth() / 2f, y = v.getHeight() / 2f;
		v.dispatchTouchEvent(fingers(t, t, MotionEvent.ACTION_DOWN, y, cx - 20));
		// The index shift marks pointer 1 as the one going down.
		v.dispatchTouchEvent(fingers(t, t + 10, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), y, cx - 20, cx + 20));
		for (int i = 1; i <= 10; i++)
			v.dispatchTouchEvent(fingers(t, t + 10 + i * 20, MotionEvent.ACTION_MOVE, y, cx - 20 - i * 10, cx + 20 + i * 10));
		// Pointer 1 lifts first; then the last finger lifts as a plain ACTION_UP with one pointer.
		// Timestamps rise throughout the gesture.
		v.dispatchTouchEvent(fingers(t, t + 240, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), y, cx - 120, cx + 120));
		v.dispatchTouchEvent(fingers(t, t + 250, MotionEvent.ACTION_UP, y, cx - 120));
		phone.settle(300);
	}

	@Test
	public void tappingAStopImageOpensItFullScreenWithPanAndZoomWhileTheDeviceAllowsIt() throws Exception
	{
		File content = ContentCopy.make();
		// Writes a devices.json with a zoom entry under the key * into the content before the app
		// starts.
		Files.write(new File(content, "devices.json").toPath(), "{\"*\": \"zoom\"}".getBytes());
		Phone phone = StopDetailTest.startApp(content);
		StopDetailTest.goTo(phone, "stop://1201?lang=en&tourId=1101", "1 of 3");
		Activity stop = phone.activity();
		assertTrue(phone.tap("detail_zoomable_image"));
		assertTrue(phone.waitFor("ReorientableHomeActivity", 5000));
		assertTrue(phone.screen().contains("IMAGE"));
		// Waits up to 50 × 100 ms = 5 s for the animator holding zoom_view to show its second
		// child before the view is touched.
		for (int i = 0; i < 50 && ((ViewAnimator) StopDetailTest.find(phone, R.id.zoom_view).getParent()).getDisplayedChild() != 1; i++)
			phone.settle(100);
		PanZoomView zoom = StopDetailTest.find(phone, R.id.zoom_view);
		assertEquals(1, zoom.getChildCount());

		float before = zoom.zoomScale();
		pinchOut(phone, zoom);
		assertTrue(zoom.zoomScale() > before);
		int x = zoom.scrollPointContentX();
		// Dragging from 70% to 30% of the width moves the content left, so the content x under the
		// scroll point grows.
		StopDetailTest.drag(phone, zoom, zoom.getWidth() * 0.7f, zoom.getWidth() * 0.3f);
		assertTrue(zoom.scrollPointContentX() > x);

		phone.back();
		// Back must return to the very stop activity that was left, not to a new instance.
		assertTrue(phone.activity() == stop);

		// the device tag zoom=false takes the zoom away
		Device device = Datastore.get_active_device();
		device.tags = "zoom=false";
		Datastore.set_active_device(device);
		StopDetailTest.goTo(phone, "stop://1201?lang=en&tourId=1101", "1 of 3");
		// The test looks for the click listener on the image's parent, so its absence is checked
		// there.
		assertFalse(((View) StopDetailTest.find(phone, R.id.detail_zoomable_image).getParent()).hasOnClickListeners());
	}

	@Test
	public void anImageWithoutAZoomVersionIsNotTappable()
	{
		// The activity is built but never created; it serves only as the controller's context.
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).get();
		StopDetailController c = new StopDetailController(home);
		View image = new View(home);
		// Id 0 leaves the view without a listener, while a real id such as 2004 gets one.
		c.setZoomClickHandler(image, 0L, "Image");
		assertFalse(image.hasOnClickListeners());
		c.setZoomClickHandler(image, 2004L, "Image");
		assertTrue(image.hasOnClickListeners());
		// makeUri puts the id and the name in the path, with color=0 and reorientable=true as the
		// query.
		assertEquals("zoom://2004/Image?color=0&reorientable=true", ZoomImageController.makeUri(2004L, 0, "Image").toString());
	}
}
