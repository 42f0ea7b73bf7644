/*
 * Checks that items tied to a parcel tag stay hidden from datastore reads until that tag's state
 * is FULLY_DOWNLOADED. Versions for artists 11 and 12 and file 13 are stored, snapshot 100 is
 * built from snapshotData and made active, and the test reads the items back while stepping the
 * tag through PURCHASED and then FULLY_DOWNLOADED.
 */
package com.brisalio.autour.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.brisalio.ContentCopy;

import java.nio.ByteBuffer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ParcelVisibilityTest {
	@Before
	public void setUp() throws Exception {
		ContentCopy.startDatastore();
	}

	@After
	public void tearDown() {
		Datastore.stop();
	}

	// snapshot data: tag 0 "paid" is a parcel tag; artist 11 is free, artist 12
	// and file 13 belong to the parcel
	private static byte[] snapshotData() {
		// The items use 106 bytes; the rest of the 200 stays zero in the returned array and is
		// still accepted, as the assertion at the load shows.
		ByteBuffer b = ByteBuffer.allocate(200);
		b.putLong(5).putLong(6);
		// One tag, its name written as a short length of 4 followed by the bytes of "paid".
		b.put((byte) 1).putShort((short) 4).put("paid".getBytes());
		b.put((byte) 1).put((byte) 0);
		b.putInt(3);
		b.put((byte) 0).putLong(11).putLong(1).putInt(50).put((byte) 0);
		// Artist 12 differs from artist 11 only by an extra byte 1 before its closing 0.
		b.put((byte) 0).putLong(12).putLong(1).putInt(50).put((byte) 1).put((byte) 0);
		// The file item adds that same byte, then an int 3 and the short-prefixed "en", which
		// match the file's size 3 and the content_language asserted below.
		b.put((byte) SnapshotItem.TYPE_FILE).putLong(13).putLong(1).putInt(50).put((byte) 1).put((byte) 0)
				.putInt(3).putShort((short) 2).put("en".getBytes()).put((byte) 0);
		return b.array();
	}

	@Test
	public void parcelItemsShowOnlyOnceTheParcelIsFullyDownloaded() throws Exception {
		Datastore datastore = new Datastore();
		// unknown properties such as "born" are skipped by the mapper
		assertTrue(datastore.put_version(new JSONObject("{\"id\":11,\"version_id\":1,\"type\":\"artistv2\",\"name\":\"a\",\"tags\":\"\",\"full_name\":\"Free\",\"born\":1900}")));
		assertTrue(datastore.put_version(new JSONObject("{\"id\":12,\"version_id\":1,\"type\":\"artistv2\",\"name\":\"b\",\"tags\":\"\",\"full_name\":\"Paid\"}")));
		assertTrue(datastore.put_version(new JSONObject("{\"id\":13,\"version_id\":1,\"type\":\"file\",\"name\":\"c.txt\",\"tags\":\"\",\"content_language\":\"en\",\"size\":3}")));
		datastore.finish();
		Snapshot snapshot = new Snapshot();
		snapshot.uid = 100;
		assertTrue(Datastore.load_snapshot_entries(snapshot, snapshotData()));
		Datastore.put_snapshot(snapshot);
		Datastore.set_active_snapshot(snapshot);

		SnapshotItem file = Datastore.get_snapshot_item(100, 13);
		assertEquals(SnapshotItem.TYPE_FILE, file.type);
		assertEquals("en", file.content_language);
		// The snapshot item carries the paid tag and reads as cached, yet get_file(13) below is
		// still null, so the hiding depends on the tag's state.
		assertTrue(file.hasTag("paid") && file.cached);

		assertEquals("Free", Datastore.getArtistById(11).full_name);
		// Artist 12, in the parcel, is hidden while artist 11 is returned.
		assertNull(Datastore.getVersionById(12, Artist.class));
		assertNull(Datastore.get_file(13));
		// bought but not downloaded yet: still hidden
		Datastore.set_tag_state("paid", Datastore.TagState.PURCHASED);
		assertNull(Datastore.getVersionById(12, Artist.class));
		Datastore.set_tag_state("paid", Datastore.TagState.FULLY_DOWNLOADED);
		// Only FULLY_DOWNLOADED shows both the parcel artist and the parcel file.
		assertEquals("Paid", Datastore.getVersionById(12, Artist.class).full_name);
		assertNotNull(Datastore.get_file(13));
	}
}
