package com.brisalio.guggenheim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brisalio.Phone;
import com.brisalio.autour.FullTextSearch;
import com.brisalio.db.CacheGenerator;
import com.brisalio.db.FtsGenerator;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SearchTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void typedTextFindsStopsMultimediaArtworksAndArtists() throws Exception
	{
		Phone.serve(new File("stubs/server/content"));
		Phone phone = Phone.home();
		assertTrue(phone.tap("toolbar_button_menu"));
		assertTrue(phone.tap("Search"));
		assertTrue(phone.waitFor("Multimedia", 3000));
		// accents and case don't matter; the multimedia tab shows the stop and the story as cards
		phone.type("CÍRCLE");
		phone.settle(2000);
		assertEquals(Arrays.asList("1", "2", "1"), counts(phone));
		assertFalse(phone.screen().contains("Sorry"));
		assertTrue(phone.tap("Artists"));
		assertTrue(phone.waitFor("A. Painter", 8000));
		// no hits: the tab says so
		phone.type("zzz");
		assertTrue(phone.waitFor("Sorry, no results in Artists", 5000));
		assertEquals(Arrays.asList("", "", ""), counts(phone));
		// clearing the field is an empty search: no message at all
		assertTrue(phone.tap("search_cancel"));
		assertFalse(phone.screen().contains("Sorry"));
		// the term and tab travel in the URI; a tab number out of range falls back to multimedia
		((HomeActivity) phone.activity()).goToUri(Uri.parse("internal://search/?searchTerm=square&searchCategory=7&nav=replace"));
		phone.settle(2000);
		assertTrue(phone.screen().contains("[square]"));
		assertTrue(((ViewGroup) phone.activity().findViewById(R.id.search_tab_bar)).getChildAt(1).findViewById(R.id.search_count).isSelected());
		assertEquals(Arrays.asList("1", "1", ""), counts(phone));
		// a recreate keeps the emptied field in the URI; a term typed after it replaces it on the next one
		assertTrue(phone.tap("search_cancel"));
		NavigationTest.recreate(phone);
		phone.type("circle");
		phone.settle(2000);
		NavigationTest.recreate(phone);
		assertTrue(phone.screen(), phone.waitFor("[circle]", 3000));
	}

	@Test
	public void searchLowercasesTheQueryAndKeepsOnlyIndexesWithMatches() throws Exception
	{
		FullTextSearch titles = index("titles", 7L, "Red Circle");
		FullTextSearch names = index("names", 9L, "A. Painter");
		List<List<Long>> results = new ArrayList<List<Long>>();
		SearchController.doSearch(results, "CIRCLE", Arrays.asList(names, titles));
		assertEquals(Collections.singletonList(Collections.singletonList(7L)), results);
	}

	private FullTextSearch index(String name, long id, String text)
	{
		final FullTextSearch[] opened = new FullTextSearch[1];
		FtsGenerator<Long> gen = new FtsGenerator<Long>(new File(tmp.getRoot(), name + ".fts")) {
			@Override
			public void addItem(Long i) {
				addText(text, i);
			}

			@Override
			protected void onOpen(FullTextSearch f) {
				opened[0] = f;
			}
		};
		CacheGenerator.generate(Collections.singletonList(id).iterator(), gen);
		return opened[0];
	}

	/** The count bubbles of the three tabs, "" where hidden. */
	private static List<String> counts(Phone phone)
	{
		ViewGroup tabs = (ViewGroup) phone.activity().findViewById(R.id.search_tab_bar);
		List<String> counts = new ArrayList<String>();
		for (int i = 0; i < tabs.getChildCount(); i++) {
			TextView count = (TextView) tabs.getChildAt(i).findViewById(R.id.search_count);
			counts.add(count.getVisibility() == View.VISIBLE ? count.getText().toString() : "");
		}
		return counts;
	}
}
