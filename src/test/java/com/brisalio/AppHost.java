package com.brisalio;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

/**
 * The start: Robolectric hosts the app as a phone would. It launches the launcher activity, prints what each screen
 * shows, saves it as target/screen-N.png and reads typed lines: tap <text or id name>, type <text>, back, quit;
 * an empty line shows the screen again.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost
{
	@Test
	public void run() throws Exception
	{
		Phone.serve(new File("stubs/server/content"));
		Phone phone = quiet(Phone.start());
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (int n = 1; ; n++) {
			System.out.print(phone.screen());
			File png = new File("target/screen-" + n + ".png");
			phone.shot(png);
			System.out.println("(" + png + ")\n> ");
			String line = in.readLine();
			if (line == null || line.trim().equals("quit"))
				break;
			line = line.trim();
			boolean done = true;
			if (line.startsWith("tap "))
				done = phone.tap(line.substring(4).trim());
			else if (line.startsWith("type "))
				done = phone.type(line.substring(5));
			else if (line.equals("back"))
				phone.back();
			else if (!line.isEmpty())
				System.out.println("commands: tap <text or id name>, type <text>, back, quit");
			if (!done)
				System.out.println("nothing to do that on");
			quiet(phone);
		}
	}

	/** Runs the app until its screen, but for a playing clock, has not changed for 3 s (at most 60 s), as a user waits for it. */
	private static Phone quiet(Phone phone)
	{
		String last = null;
		for (int still = 0, n = 0; still < 6 && n < 120; n++) {
			String now = phone.settle(500).screen().replaceAll("\\d+:\\d\\d", "");
			still = now.equals(last) ? still + 1 : 0;
			last = now;
		}
		return phone;
	}
}
