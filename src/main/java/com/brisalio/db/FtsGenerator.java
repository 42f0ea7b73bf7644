/*
 * Builds and loads a FullTextSearch index kept as a cache file. open() reads a stored word map and
 * hands it to onOpen as an index. When no map can be read, open() returns false, leaving wordlist
 * to be filled through addText, addHtml and addId before endWrite(). endWrite() then writes that
 * map and passes an index built from it to onOpen.
 */
package com.brisalio.db;

import com.brisalio.autour.FullTextSearch;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Builds one search index file, read back by FullTextSearch. The file holds the word count, then
 * per word the word and its ids.
 */
public abstract class FtsGenerator<T> extends CacheGenerator<T> {
	private CacheFile<Map<String, Collection<Long>>> file;
	/**
	 * A TreeMap, so words are written in sorted order.
	 */
	protected Map<String, Collection<Long>> wordlist = new TreeMap<>();

	public FtsGenerator(File path) {
		file = new CacheFile<Map<String, Collection<Long>>>(path) {
			@Override
			protected void doWrite(DataOutputStream dsOut, Map<String, Collection<Long>> value) throws Exception {
				dsOut.writeInt(value.size());
				for (Map.Entry<String, Collection<Long>> entry : value.entrySet()) {
					dsOut.writeUTF(entry.getKey());
					// The id count comes before the ids so that doRead knows how many longs
					// follow: "jean" with ids 4 and 9 writes the word, 2, 4, 9.
					dsOut.writeInt(entry.getValue().size());
					for (long id : entry.getValue()) {
						dsOut.writeLong(id);
					}
				}
			}

			@Override
			protected Map<String, Collection<Long>> doRead(DataInputStream dsIn) throws Exception {
				Map<String, Collection<Long>> value = emptyValue();
				for (int count = dsIn.readInt(); count > 0; count--) {
					String word = dsIn.readUTF();
					int n = dsIn.readInt();
					// The ids are kept in file order; ids written from addWord's TreeSet come back
					// ascending.
					List<Long> ids = new ArrayList<>(n);
					for (int i = 0; i < n; i++) {
						ids.add(dsIn.readLong());
					}
					value.put(word, ids);
				}
				return value;
			}

			@Override
			public Map<String, Collection<Long>> emptyValue() {
				return new TreeMap<>();
			}
		};
	}

	@Override
	public boolean open() {
		Map<String, Collection<Long>> index = file.read();
		if (index != null) {
			onOpen(new FullTextSearch(index));
			return true;
		}
		// onOpen is not called here; it runs only once endWrite() has a built index.
		return false;
	}

	@Override
	public void endWrite() {
		file.write(wordlist);
		onOpen(new FullTextSearch(wordlist));
	}

	protected void addText(String text, long id) {
		FullTextSearch.addText(wordlist, text, id);
	}

	protected void addHtml(String html, long id) {
		addText(FullTextSearch.stripHTML(html), id);
	}

	// the whole key as one word, e.g. a stop code
	protected void addId(String key, long id) {
		// Only lower-cased: unlike addText, the key is neither split nor stripped of accents.
		FullTextSearch.addWord(wordlist, key.toLowerCase(), id);
	}

	protected abstract void onOpen(FullTextSearch f);
}
