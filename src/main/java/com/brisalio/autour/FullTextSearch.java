package com.brisalio.autour;

import android.text.Html;

import com.brisalio.util.Util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Keyword index read from a file written by FtsGenerator. A node is the position of a word in the
 * sorted word list; words are lower case without accents, as the callers' queries are.
 */
public class FullTextSearch {
	private final List<String> words = new ArrayList<String>();
	private final List<Collection<Long>> ids = new ArrayList<Collection<Long>>();

	public FullTextSearch(Map<String, ? extends Collection<Long>> index) {
		for (Map.Entry<String, ? extends Collection<Long>> entry : new TreeMap<String, Collection<Long>>(index).entrySet()) {
			words.add(entry.getKey());
			ids.add(entry.getValue());
		}
	}

	// exact == false matches every word starting with keyword
	public void getNodesForKeyword(List<Integer> outNodes, String keyword, boolean exact) throws IOException {
		outNodes.clear();
		int node = Collections.binarySearch(words, keyword);
		if (exact) {
			if (node >= 0) {
				outNodes.add(node);
			}
		} else {
			for (node = node < 0 ? -node - 1 : node; node < words.size() && words.get(node).startsWith(keyword); node++) {
				outNodes.add(node);
			}
		}
	}

	public void getResultsForNode(List<Long> outIds, int node) {
		outIds.clear();
		outIds.addAll(ids.get(node));
	}

	/**
	 * Adds id under every word of text, e.g. "Jean-Michel Basquiat" gives "jean-michel", "jean",
	 * "michel" and "basquiat".
	 */
	public static void addText(Map<String, Collection<Long>> wordlist, String text, long id) {
		if (text == null) {
			return;
		}
		for (String word : Util.removeAccents(text).toLowerCase().split("\\s+")) {
			addWord(wordlist, word.replaceAll("^[^\\p{L}\\p{N}]+|[^\\p{L}\\p{N}]+$", ""), id);
			for (String part : word.split("[^\\p{L}\\p{N}]+")) {
				addWord(wordlist, part, id);
			}
		}
	}

	public static void addWord(Map<String, Collection<Long>> wordlist, String word, long id) {
		if (word.length() > 0) {
			Collection<Long> list = wordlist.get(word);
			if (list == null) {
				wordlist.put(word, list = new TreeSet<Long>());
			}
			list.add(id);
		}
	}

	public static String stripHTML(String html) {
		return html == null ? null : Html.fromHtml(html).toString();
	}
}
