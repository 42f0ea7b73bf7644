/*
 * Runs the file delegate behind a real TristanWebServer and checks two things. It serves a
 * downloaded file's bytes and type when asked by the file's stored name, and it answers 404 for a
 * name the active snapshot lacks. Each test starts the datastore and then the server; teardown
 * stops them in reverse order.
 */
package com.brisalio.network;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brisalio.ContentCopy;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.FileVersion;
import com.brisalio.autour.db.Snapshot;
import com.brisalio.util.Platform;
import com.google.common.io.ByteStreams;
import com.google.common.io.Files;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.nio.ByteBuffer;

@RunWith(RobolectricTestRunner.class)
public class FileRequestServerDelegateTest {
    private TristanWebServer server;
    private int port;

    @Before
    public void setUp() throws Exception {
        ContentCopy.startDatastore();
        // Binding port 0 and then closing the socket yields a port that was free a moment ago, for
        // the server to take.
        ServerSocket free = new ServerSocket(0);
        port = free.getLocalPort();
        free.close();
        server = new TristanWebServer(port);
        // Requests whose path starts with /file go to this delegate.
        server.addDelegateWithPathPattern("file", new FileRequestServerDelegate());
        server.start();
    }

    @After
    public void tearDown() {
        server.stop();
        Datastore.stop();
    }

    @Test
    public void servesADownloadedFileByNameAnd404ForAnUnknownName() throws Exception {
        // the active snapshot holds file 2001/1, stored under its name with its bytes on disk
        ByteBuffer data = ByteBuffer.allocate(51);
        // The two runs of puts fill exactly the 51 bytes allocated, so array() passes on no unused
        // trailing bytes.
        data.putLong(1).putLong(1).put((byte) 0).put((byte) 0).putInt(1);
        data.put((byte) 1).putLong(2001).putLong(1).putInt(0).put((byte) 0).putInt(3).putShort((short) 0).put((byte) 0);
        Snapshot snapshot = new Snapshot();
        snapshot.uid = 100;
        // The entries must parse before the snapshot is stored and made active, and the file is
        // then looked up through this active snapshot.
        assertTrue(Datastore.load_snapshot_entries(snapshot, data.array()));
        Datastore.put_snapshot(snapshot);
        Datastore.set_active_snapshot(snapshot);
        Datastore datastore = new Datastore();
        assertTrue(datastore.put_version(new JSONObject("{\"id\":2001,\"version_id\":1,\"type\":\"file\",\"name\":\"pages/a b.html\",\"tags\":\"\",\"content\":\"k\"}")));
        // finish completes the datastore's write of the version.
        datastore.finish();
        byte[] bytes = "<p>".getBytes("UTF-8");
        // The bytes go to the path FileVersion.get_path gives for this name, id and version, so
        // the served body can be compared with them.
        Files.write(bytes, Platform.getFile(FileVersion.get_path("pages/a b.html", 2001, 1)));

        // The %20 in the URL has to decode to the space in the stored name.
        HttpURLConnection c = TristanWebServerTest.get(port, "/file/pages/a%20b.html");
        assertEquals(200, c.getResponseCode());
        assertEquals("text/html", c.getContentType());
        assertArrayEquals(bytes, ByteStreams.toByteArray(c.getInputStream()));
        assertEquals(404, TristanWebServerTest.get(port, "/file/pages/none.html").getResponseCode());
    }
}
