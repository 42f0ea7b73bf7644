/*
 * Checks that a snapshot served by the stub content server, once stored through
 * SnapshotEntryTable, reads back with one item per server object and with the same version, type,
 * size, language and tags. The test first plants the Robolectric application into Autour's static
 * field. It then starts the server, adds the snapshot under uid 100, and reads the items both as
 * one range and one by one by id. The table is closed before the server is stopped.
 */
package com.brisalio.autour.db;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brisalio.autour.Autour;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.ContentServer;

@RunWith(RobolectricTestRunner.class)
public class SnapshotFromServerTest {
    @Test
    public void serverSnapshotParsesBackWithTheSameItems() throws Exception {
        // Platform.getFile resolves the table's file through the app object Autour keeps.
        Field application = Autour.class.getDeclaredField("application");
        // setAccessible lets reflection write the field whatever its declared access; passing null
        // as the target to set works only because the field is static.
        application.setAccessible(true);
        application.set(null, RuntimeEnvironment.getApplication());

        ContentServer server = ContentServer.start(new File("stubs/server/content"), -1, -1, null);
        List<Map<String, Object>> objects = server.objects();
        Snapshot snapshot = new Snapshot();
        snapshot.uid = 100;
        SnapshotEntryTable table = new SnapshotEntryTable(".snapshot_entry_table");
        table.open();
        // addSnapshot fills in the snapshot it is given: the test relies on it setting
        // configuration_id and item_count, and item_count bounds the range read next.
        assertTrue(table.addSnapshot(snapshot, server.snapshot()));
        assertEquals(10, snapshot.configuration_id);

        // The range from 0 to item_count for uid 100 must hold exactly as many items as the server
        // has objects.
        List<SnapshotItem> items = table.getSnapshotItems(100, 0, snapshot.item_count);
        assertEquals(objects.size(), items.size());
        for (Map<String, Object> o : objects) {
            SnapshotItem item = table.getSnapshotItem(100, (Long) o.get("id"));
            assertEquals(o.get("version_id"), item.version_id);
            // Only objects of type "file" carry a type flag, size and language; for any other type
            // the table must hold 0, 0L and the empty string.
            boolean file = "file".equals(o.get("type"));
            assertEquals(file ? SnapshotItem.TYPE_FILE : 0, item.type);
            assertEquals(file ? o.get("size") : 0L, (long) item.content_size);
            assertEquals(file ? o.get("content_language") : "", item.content_language);
            // An empty tag string must map to an empty array: "".split(",") would give a
            // one-element array holding "", which would not match.
            assertArrayEquals(((String) o.get("tags")).isEmpty() ? new String[0] : ((String) o.get("tags")).split(","), item.tags);
        }
        table.close();
        server.stop();
    }
}
