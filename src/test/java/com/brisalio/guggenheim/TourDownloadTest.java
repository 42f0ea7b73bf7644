/*
 * Tests downloading and deleting a tour's audio and the tour button that shows it. The first test
 * switches the exhibition popup to Spanish, declines then accepts the download prompt, polls the
 * button's displayed state until the file is on disk, opens the stop list, and deletes the
 * download through a button in delete mode. The second test feeds the button a fake download set
 * to check the size text, the progress bar and the remaining amount. The state helper reads the
 * displayed child of the first tour button on screen.
 */
package com.brisalio.guggenheim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.brisalio.Phone;
import com.brisalio.autour.db.Datastore;
import com.brisalio.guggenheim.db.TourDownloader;
import com.brisalio.guggenheim.ui.TourDownloadButton;
import com.brisalio.network.DownloadSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class TourDownloadTest
{
	@Test
	public void spanishGuideAsksDownloadsOpensAndIsDeleted() throws Exception
	{
		// The player is told every clip lasts 3000 ms, since Robolectric's cannot read the length
		// from the file.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
		Phone.serve(new File("stubs/server/content"));
		Phone phone = Phone.homePastCoachmark();
		assertTrue(phone.tap("exhibition_poster_image"));
		assertTrue(phone.waitFor("Rotunda tour", 3000));
		// the start loads only the English audio: the Spanish guide needs its own download
		assertTrue(phone.tap("English"));
		assertTrue(phone.tap("Español"));
		assertTrue(phone.waitFor("Recorrido de la rotonda", 3000));
		File audio = Datastore.getFile(2021L);
		assertFalse(audio.exists());
		// State 2 means the Spanish guide still has to be downloaded.
		assertEquals(2, state(phone));

		assertTrue(phone.tap("Recorrido de la rotonda"));
		assertTrue(phone.screen(), phone.screen().contains("Esta guía requiere una descarga de 1Kb. ¿Desea continuar?"));
		// declining downloads nothing
		phone.tap("No");
		assertFalse(audio.exists());
		assertEquals(2, state(phone));
		phone.tap("Recorrido de la rotonda");
		assertTrue(phone.tap("Sí"));
		// Polls up to 50 times at 100 ms, about five seconds, for the downloaded state.
		for (int i = 0; i < 50 && state(phone) != 1; i++)
			phone.settle(100);
		assertEquals(1, state(phone));
		assertTrue(audio.exists());

		// a downloaded guide opens its stop list
		HomeActivity home = (HomeActivity) phone.activity();
		assertTrue(phone.tap("Recorrido de la rotonda"));
		phone.settle(500);
		// Opening a downloaded guide carries its tour, language, colour and navigation settings in
		// the content URI of the new screen.
		assertEquals(Uri.parse("tour://1101?lang=es&color=-3394765&past=false&nav=replace"), phone.activity().getIntent().getParcelableExtra(HomeActivity.EXTRA_CONTENT_URI));
		phone.back();
		assertEquals(home, phone.activity());

		// delete mode (as the settings' downloads offer it) removes the guide's files
		TourDownloadButton delete = new TourDownloadButton(home);
		delete.setDeleteIfDownloaded(true);
		delete.setTour(Datastore.getTour(1101), "es");
		// In delete mode activation returns null and asks for confirmation instead of opening the
		// tour.
		assertNull(delete.activate(home));
		assertTrue(phone.screen().contains("Delete this download?"));
		phone.tap("OK");
		for (int i = 0; i < 50 && state(phone) != 2; i++)
			phone.settle(100);
		assertFalse(audio.exists());
		assertEquals(2, state(phone));
	}

	/** The displayed child of the popup's tour button: 0 waiting, 1 downloaded, 2 to download, 3 downloading. */
	private static int state(Phone phone)
	{
		// Gives -1 when no tour button is shown, which none of the asserted states equals.
		for (View v : phone.views())
			if (v instanceof TourDownloadButton)
				return ((ViewAnimator) v.findViewById(R.id.animator)).getDisplayedChild();
		return -1;
	}

	@Test
	public void buttonShowsSizeThenProgressAndRemainder()
	{
		TourDownloadButton button = new TourDownloadButton(RuntimeEnvironment.getApplication());
		// An array holds the progress so the anonymous download set can read changes made later in
		// the test.
		final long[] progress = {0};
		final DownloadSet set = new DownloadSet(1) {
			@Override public long getDownloadSize() { return 5000000; }
			@Override public long getDownloadProgress() { return progress[0]; }
			// Zero progress reports an incomplete download, any progress a running one.
			@Override public Status getDownloadState() { return progress[0] == 0 ? Status.INCOMPLETE : Status.DOWNLOADING; }
		};
		TourDownloader downloader = new TourDownloader() {
			@Override public DownloadSet getDownloadSet(long tour_id, String language) { return set; }
		};
		ViewAnimator animator = (ViewAnimator) button.findViewById(R.id.animator);
		button.onTourDownloadStateUpdated(downloader);
		assertEquals(2, animator.getDisplayedChild());
		// sizes are truncated: 5,000,000 bytes are 4882 KB, shown as 4MB
		assertEquals("4MB", ((TextView) button.findViewById(R.id.download_size)).getText().toString());
		assertEquals(View.INVISIBLE, button.findViewById(R.id.progress).getVisibility());

		progress[0] = 4000000;
		button.onTourDownloadStateUpdated(downloader);
		assertEquals(3, animator.getDisplayedChild());
		ProgressBar bar = (ProgressBar) button.findViewById(R.id.progress);
		assertEquals(View.VISIBLE, bar.getVisibility());
		// 4,000,000 of 5,000,000 bytes is 0.8 of the bar, whatever its maximum.
		assertEquals(0.8, (double) bar.getProgress() / bar.getMax(), 0.001);
		// The remaining 1,000,000 bytes are 976.56 KB, truncated to 976KB and kept in KB because
		// they are under 1024.
		assertEquals("976KB", ((TextView) button.findViewById(R.id.download_remaining)).getText().toString());
	}
}
