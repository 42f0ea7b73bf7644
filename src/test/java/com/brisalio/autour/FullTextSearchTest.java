/*
 * Builds a full-text index file from id-to-title pairs and checks which ids come back for whole
 * words, prefixes, accent-free spellings and unknown words. generate runs CacheGenerator over the
 * titles with an FtsGenerator whose onOpen stores the opened index in a field, then returns that
 * field. search asks for the nodes matching a keyword and gathers the result ids of each node. A
 * second generate on the same file with no titles still finds the earlier entry.
 */
package com.brisalio.autour;

import static org.junit.Assert.assertEquals;

import com.brisalio.db.CacheGenerator;
import com.brisalio.db.FtsGenerator;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FullTextSearchTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Written only by onOpen during generate, so it holds the index of the latest generate call.
	 */
	private FullTextSearch opened;

	private FullTextSearch generate(File file, Map<Long, String> titles) {
		FtsGenerator<Map.Entry<Long, String>> titleIndex = new FtsGenerator<Map.Entry<Long, String>>(file) {
			@Override
			public void addItem(Map.Entry<Long, String> title) {
				// Each title goes in as HTML under its map key, which becomes the id returned by
				// searches.
				addHtml(title.getValue(), title.getKey());
			}

			@Override
			protected void onOpen(FullTextSearch f) {
				opened = f;
			}
		};
		CacheGenerator.generate(titles.entrySet().iterator(), titleIndex);
		return opened;
	}

	private static List<Long> search(FullTextSearch fts, String query) throws IOException {
		List<Integer> nodes = new ArrayList<Integer>();
		List<Long> ids = new ArrayList<Long>();
		List<Long> found = new ArrayList<Long>();
		fts.getNodesForKeyword(nodes, query, false);
		for (int node : nodes) {
			// found collects the ids of each matched node in the order getNodesForKeyword listed
			// the nodes.
			fts.getResultsForNode(ids, node);
			found.addAll(ids);
		}
		return found;
	}

	@Test
	public void findsIdsByWordAndPrefixWithoutAccents() throws IOException {
		File file = new File(tmp.getRoot(), "stop_21_1.fts");
		Map<Long, String> titles = new TreeMap<Long, String>();
		titles.put(18L, "<b>Café</b> Nocturne");
		titles.put(12L, "Water Lilies");
		FullTextSearch fts = generate(file, titles);
		// "cafe" finds the title written "Café" inside bold tags, so neither the accent nor the
		// markup blocks the match.
		assertEquals(Collections.singletonList(18L), search(fts, "cafe"));
		// "noct" is only the start of "Nocturne", so prefixes match too.
		assertEquals(Collections.singletonList(18L), search(fts, "noct"));
		assertEquals(Collections.singletonList(12L), search(fts, "lilies"));
		assertEquals(Collections.<Long>emptyList(), search(fts, "garden"));
		// a second start reads the index file instead of regenerating it
		assertEquals(Collections.singletonList(18L), search(generate(file, Collections.<Long, String>emptyMap()), "cafe"));
	}
}
