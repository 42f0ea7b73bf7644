/*
 * Writes a value through each of three cache file kinds into a fresh temporary file and checks
 * that reading it back gives an equal value. The three values are an id-to-id map, an
 * id-to-id-list map that includes an empty list, and a plain id list whose order 9, 2, 7 must
 * survive.
 */
package com.brisalio.db;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class IDCacheFileTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Compares with equals on the same file object: maps compare by their entries whatever the map
	 * class, while lists also compare by order.
	 */
	private <V> void assertRoundTrip(CacheFile<V> file, V value) {
		file.write(value);
		assertEquals(value, file.read());
	}

	@Test
	public void cacheFilesRoundTrip() throws Exception {
		Map<Long, Long> ids = new TreeMap<Long, Long>();
		ids.put(5L, 50L);
		ids.put(1L, 10L);
		assertRoundTrip(new IDToIDCacheFile(tmp.newFile()), ids);

		Map<Long, List<Long>> lists = new TreeMap<Long, List<Long>>();
		lists.put(3L, Arrays.asList(30L, 31L));
		// An empty list must come back as an empty list, not be dropped from the map.
		lists.put(4L, Arrays.<Long>asList());
		assertRoundTrip(new IDToIDListCacheFile(tmp.newFile()), lists);

		assertRoundTrip(new IDListCacheFile(tmp.newFile()), Arrays.asList(9L, 2L, 7L));
	}
}
