package com.brisalio;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.TextView;

import org.altbeacon.beacon.service.BeaconService;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import stubserver.ContentServer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** The host's part of a phone: starts the launcher activity, runs the main looper, follows the activities the app starts, finds and taps views. */
public class Phone
{
	private final Application app = RuntimeEnvironment.getApplication();
	private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();

	/** Intents the app handed to other apps since the last command: where the phone would go. */
	private final StringBuilder away = new StringBuilder();

	private static ContentServer server;

	/** Serves a content folder on 127.0.0.1:80 and :443, where the hosts file points the app's server names. */
	public static ContentServer serve(File content) throws Exception
	{
		if (server != null)
			server.stop();
		return server = ContentServer.start(content, 80, 443, new File("target/net"));
	}

	public static Phone start()
	{
		Phone phone = new Phone();
		// Android starts a bound service of the app's own and hands its binder on; Robolectric needs it given.
		ComponentName beacons = new ComponentName(phone.app, BeaconService.class);
		Intent bind = new Intent().setComponent(beacons);
		shadowOf(phone.app).setComponentNameAndServiceForBindService(beacons, Robolectric.buildService(BeaconService.class, bind).create().get().onBind(bind));
		// Robolectric's media player plays what the host describes: every media file lasts a minute.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		phone.launch(phone.app.getPackageManager().getLaunchIntentForPackage(phone.app.getPackageName()));
		return phone;
	}

	/** Starts the launcher, accepts the content download and closes the day's alert: the home screen of a first run. */
	public static Phone home()
	{
		Phone phone = start();
		assertTrue(phone.screen(), phone.waitFor("Download now?", 20000));
		assertTrue(phone.tap("Yes"));
		assertTrue(phone.screen(), phone.waitFor("The cafe closes early today.", 30000));
		assertTrue(phone.tap("Close"));
		return phone;
	}

	/** home(), and the first-run coachmark left with back. */
	public static Phone homePastCoachmark()
	{
		Phone phone = home();
		assertTrue(phone.screen(), phone.waitFor("Welcome to the guide.", 5000));
		phone.back();
		return phone;
	}

	@SuppressWarnings("unchecked")
	private void launch(Intent intent)
	{
		try {
			Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			// an activity that finishes as it starts another is paused, then stopped and destroyed once the new one shows
			ActivityController<? extends Activity> gone = stack.isEmpty() || !stack.peek().get().isFinishing() ? null : stack.pop();
			if (gone != null && gone.get().isResumed())
				gone.pause();
			else if (gone == null && !stack.isEmpty())
				stack.peek().pause().stop();
			stack.push(Robolectric.buildActivity(cls, intent).setup().visible());
			if (gone != null)
				gone.close();
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	public Activity activity()
	{
		return stack.peek().get();
	}

	/** Runs the app for about ms milliseconds: the main looper, the activities it starts and finishes. */
	public Phone settle(long ms)
	{
		long end = System.currentTimeMillis() + ms;
		do {
			ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
			Intent next = shadowOf(app).getNextStartedActivity();
			if (next != null && next.getComponent() != null)
				launch(next);
			else if (next != null)
				away.append("-> ").append(line(next)).append('\n');
			// Android pauses a finished activity, resumes the one below, then stops and destroys it.
			while (stack.size() > 1 && stack.peek().get().isFinishing()) {
				ActivityController<? extends Activity> gone = stack.pop();
				if (gone.get().isResumed())
					gone.pause();
				if (!stack.peek().get().isFinishing()) {
					stack.peek().restart().resume();
					// its window shows again: the views that follow the window's visibility hear of it
					stack.peek().get().getWindow().getDecorView().dispatchWindowVisibilityChanged(View.VISIBLE);
				}
				gone.close();
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				break;
			}
		} while (System.currentTimeMillis() < end);
		return this;
	}

	/** Waits up to ms for a shown text (or the current activity's class name) to contain what. */
	public boolean waitFor(String what, long ms)
	{
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			settle(100);
			if (screen().contains(what) || activity().getClass().getName().contains(what))
				return true;
		}
		return false;
	}

	public List<Dialog> dialogs()
	{
		List<Dialog> shown = new ArrayList<>();
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d.isShowing())
				shown.add(d);
		return shown;
	}

	private List<View> roots()
	{
		List<View> roots = new ArrayList<>();
		roots.add(activity().getWindow().getDecorView());
		for (Dialog d : dialogs())
			roots.add(d.getWindow().getDecorView());
		return roots;
	}

	private static void collect(View v, List<View> out)
	{
		if (v.getVisibility() != View.VISIBLE)
			return;
		out.add(v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				collect(((ViewGroup) v).getChildAt(i), out);
	}

	public List<View> views()
	{
		List<View> out = new ArrayList<>();
		List<View> roots = roots();
		collect(roots.get(roots.size() - 1), out);
		return out;
	}

	/** An intent for another app: its action, data or type and extras, a chooser's intents within. */
	private static String line(Object o)
	{
		if (o instanceof Object[]) {
			List<String> all = new ArrayList<>();
			for (Object e : (Object[]) o)
				all.add(line(e));
			return all.toString();
		}
		if (!(o instanceof Intent))
			return String.valueOf(o);
		Intent i = (Intent) o;
		String action = String.valueOf(i.getAction());
		StringBuilder s = new StringBuilder(action.substring(action.lastIndexOf('.') + 1)).append(i.getData() != null ? " " + i.getData() : i.getType() != null ? " " + i.getType() : "");
		if (i.getExtras() != null)
			for (String key : i.getExtras().keySet())
				s.append(", ").append(key.substring(key.lastIndexOf('.') + 1)).append('=').append(i.getExtras().get(key) instanceof Intent ? "(" + line(i.getExtras().get(key)) + ")" : line(i.getExtras().get(key)));
		return s.toString();
	}

	/** What the screen shows: the activity, then each text, [button], (check box) and web page of the top window, then where the app sent the user. */
	public String screen()
	{
		StringBuilder s = new StringBuilder("== " + activity().getClass().getSimpleName() + (dialogs().isEmpty() ? "" : " + dialog") + "\n");
		for (View v : views()) {
			String id = idName(v);
			if (v instanceof WebView)
				s.append(((WebEngine) Shadow.extract(v)).text());
			else if (v instanceof TextView && ((TextView) v).getText().length() > 0)
				s.append(v.isClickable() || v instanceof android.widget.Button ? "[" + ((TextView) v).getText() + "]" : ((TextView) v).getText()).append('\n');
			else if (v.isClickable() && id != null)
				s.append(v instanceof Checkable ? "(" + id + (((Checkable) v).isChecked() ? " on" : "") + ")" : "[#" + id + "]").append('\n');
		}
		return s.append(away).toString();
	}

	private String idName(View v)
	{
		try {
			return v.getId() > 0 ? v.getResources().getResourceEntryName(v.getId()) : null;
		} catch (RuntimeException e) {
			return null;
		}
	}

	/** Taps the first shown view whose text or id name is what, or a shown page's link of that text, as a finger would. */
	public boolean tap(String what)
	{
		away.setLength(0);
		for (View v : views()) {
			if (v instanceof WebView && ((WebEngine) Shadow.extract(v)).tap(what)) {
				settle(300);
				return true;
			}
			boolean text = v instanceof TextView && ((TextView) v).getText().toString().trim().equalsIgnoreCase(what);
			if (!text && !what.equals(idName(v)))
				continue;
			for (View c = v; c != null; c = c.getParent() instanceof View ? (View) c.getParent() : null) {
				if (c.getParent() instanceof AdapterView) {
					AdapterView<?> list = (AdapterView<?>) c.getParent();
					int position = list.getPositionForView(c);
					list.performItemClick(c, position, list.getItemIdAtPosition(position));
					settle(300);
					return true;
				}
				if (c.isClickable() && c.isEnabled()) {
					c.performClick();
					settle(300);
					return true;
				}
			}
		}
		return false;
	}

	public boolean type(String text)
	{
		away.setLength(0);
		for (View v : views())
			if (v instanceof EditText) {
				((EditText) v).setText(text);
				settle(300);
				return true;
			}
		return false;
	}

	public void back()
	{
		away.setLength(0);
		List<Dialog> shown = dialogs();
		if (!shown.isEmpty())
			shown.get(shown.size() - 1).onBackPressed();
		else
			activity().onBackPressed();
		settle(300);
	}

	/** Draws the screen (activity and dialogs) into a PNG. */
	public void shot(File png) throws Exception
	{
		View decor = activity().getWindow().getDecorView();
		Bitmap bmp = Bitmap.createBitmap(Math.max(decor.getWidth(), 1), Math.max(decor.getHeight(), 1), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bmp);
		// as a phone's frames, the windows draw at the animation clock: two frames before the picture (an ended animation
		// asks for one more) end the finished animations and drop the views removed under them
		Canvas scrap = new Canvas(Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), Bitmap.Config.ARGB_8888));
		for (View root : roots()) {
			ReflectionHelpers.setField(ReflectionHelpers.getField(root, "mAttachInfo"), "mDrawingTime", AnimationUtils.currentAnimationTimeMillis());
			root.draw(scrap);
			root.draw(scrap);
		}
		decor.draw(canvas);
		for (Dialog d : dialogs()) {
			View v = d.getWindow().getDecorView();
			canvas.save();
			canvas.translate((bmp.getWidth() - v.getWidth()) / 2f, (bmp.getHeight() - v.getHeight()) / 2f);
			v.draw(canvas);
			canvas.restore();
		}
		png.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(png)) {
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
