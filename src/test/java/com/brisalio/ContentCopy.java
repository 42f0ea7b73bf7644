package com.brisalio;

import android.app.Activity;
import android.app.Application.ActivityLifecycleCallbacks;

import com.brisalio.autour.Autour;
import com.brisalio.autour.db.Datastore;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

/** A test's own copy of the replacement server's content, to edit before serving it; the datastore without an app start; and a watch for the app quitting. */
public class ContentCopy
{
	public static File make() throws IOException
	{
		Path src = Paths.get("stubs/server/content"), dst = Files.createTempDirectory("content");
		try (Stream<Path> all = Files.walk(src)) {
			for (Path p : (Iterable<Path>) all::iterator)
				if (!p.equals(src))
					Files.copy(p, dst.resolve(src.relativize(p).toString()));
		}
		return dst.toFile();
	}

	public static void edit(File dir, String name, String from, String to) throws IOException
	{
		Path p = new File(dir, name).toPath();
		String s = new String(Files.readAllBytes(p), StandardCharsets.UTF_8);
		if (!s.contains(from))
			throw new IllegalArgumentException(name + " has no " + from);
		Files.write(p, s.replace(from, to).getBytes(StandardCharsets.UTF_8));
	}

	/** The device's record on the server: Platform.getDeviceID() is "android-id-null" under Robolectric (no ANDROID_ID). */
	public static void deviceTags(File dir, String tags) throws IOException
	{
		Files.write(new File(dir, "devices.json").toPath(), ("{\"android-id-null\": \"" + tags + "\"}").getBytes(StandardCharsets.UTF_8));
	}

	/** The datastore open on the app's files, as Autour leaves it at start (its statics set), for tests that start no activity. */
	public static void startDatastore()
	{
		ReflectionHelpers.setStaticField(Autour.class, "application", RuntimeEnvironment.getApplication());
		ReflectionHelpers.setStaticField(Autour.class, "instance", Robolectric.buildActivity(Autour.class).get());
		Datastore.start();
	}

	/** Becomes true once an Autour sent with QUIT_APP (LoaderMediator's quit) has finished. */
	public static boolean[] watchQuit()
	{
		boolean[] quit = new boolean[1];
		RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks((ActivityLifecycleCallbacks) Proxy.newProxyInstance(ContentCopy.class.getClassLoader(),
				new Class<?>[] { ActivityLifecycleCallbacks.class }, (proxy, method, args) -> {
					if (method.getName().equals("onActivityDestroyed") && Autour.QUIT_APP.equals(((Activity) args[0]).getIntent().getAction()))
						quit[0] = true;
					return null;
				}));
		return quit;
	}
}
