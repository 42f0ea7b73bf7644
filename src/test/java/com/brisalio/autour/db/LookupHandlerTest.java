/*
 * Checks that a stop-code lookup returns a stop only when the active snapshot lists the stored
 * version of it. Version 2 of stop 7 with code "007" is stored first; activateSnapshot then makes
 * active a snapshot whose one entry names uid 7 with version 2, later version 3.
 */
package com.brisalio.autour.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brisalio.ContentCopy;

import java.nio.ByteBuffer;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LookupHandlerTest {
	@Before
	public void setUp() throws Exception {
		ContentCopy.startDatastore();
	}

	@After
	public void tearDown() {
		Datastore.stop();
	}

	// activates a snapshot holding one non-file item
	private static void activateSnapshot(long bundle_id, long uid, long version_id) {
		// 22 bytes of header and 22 of item fill the 44-byte buffer exactly; the header ends with
		// an item count of 1, and the item is type 0, then uid and version as longs.
		ByteBuffer data = ByteBuffer.allocate(16 + 1 + 1 + 4 + 1 + 8 + 8 + 4 + 1);
		data.putLong(1).putLong(1).put((byte) 0).put((byte) 0).putInt(1);
		data.put((byte) 0).putLong(uid).putLong(version_id).putInt(0).put((byte) 0);
		Snapshot snapshot = new Snapshot();
		snapshot.uid = bundle_id;
		assertTrue(Datastore.load_snapshot_entries(snapshot, data.array()));
		Datastore.put_snapshot(snapshot);
		Datastore.set_active_snapshot(snapshot);
	}

	@Test
	public void findsStopByCodeOnlyInActiveSnapshot() throws Exception {
		Datastore datastore = new Datastore();
		assertTrue(datastore.put_version(new JSONObject("{\"id\":7,\"version_id\":2,\"type\":\"stop\",\"name\":\"s\",\"tags\":\"\",\"code\":\"007\"}")));
		datastore.finish();

		activateSnapshot(100, 7, 2);
		// The stored code "007" is found by "7".
		List<Stop> stops = LookupHandler.fetch_field(Datastore.K_LOOKUP_STOP_CODE, "7", Stop.class);
		assertEquals(1, stops.size());
		assertEquals(7, stops.get(0).uid);

		activateSnapshot(101, 7, 3);
		// Snapshot 101 names version 3, which was never stored, so stop 7 drops out of the lookup
		// though version 2 is still stored.
		assertTrue(LookupHandler.fetch_field(Datastore.K_LOOKUP_STOP_CODE, "7", Stop.class).isEmpty());
	}
}
