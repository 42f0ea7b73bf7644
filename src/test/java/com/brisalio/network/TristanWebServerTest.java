/*
 * Starts a TristanWebServer on a freshly found port with the asset delegate mounted under assets.
 * It checks that assets are served with their type, that unknown assets and unmounted paths give
 * 404, and that the server restarts once a busy port is freed. The file-delegate test reuses the
 * get helper.
 */
package com.brisalio.network;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.common.io.ByteStreams;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;

@RunWith(RobolectricTestRunner.class)
public class TristanWebServerTest {
    private TristanWebServer server;
    private int port;

    @Before
    public void startServer() throws IOException {
        // The socket is closed at once so the server can bind the port it found.
        ServerSocket free = new ServerSocket(0);
        port = free.getLocalPort();
        free.close();
        // mounted as HomeActivity does
        server = new TristanWebServer(port);
        server.addDelegateWithPathPattern("assets", new AssetRequestServerDelegate(RuntimeEnvironment.getApplication()));
        server.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    static HttpURLConnection get(int port, String path) throws IOException {
        // Opening the connection sends nothing; the request goes out when the caller first reads
        // the response code or the stream.
        return (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
    }

    @Test
    public void servesAnAssetWithItsType() throws IOException {
        // an asset of the framework, which the app's AssetManager also reaches
        String name = "images/android-logo-mask.png";
        HttpURLConnection c = get(port, "/assets/" + name);
        assertEquals(200, c.getResponseCode());
        assertEquals("image/png", c.getContentType());
        // The expected bytes come from the AssetManager for the same name.
        InputStream expected = RuntimeEnvironment.getApplication().getAssets().open(name);
        assertArrayEquals(ByteStreams.toByteArray(expected), ByteStreams.toByteArray(c.getInputStream()));
    }

    @Test
    public void unknownAssetAndUnmountedPathAre404() throws IOException {
        assertEquals(404, get(port, "/assets/no/such.png").getResponseCode());
        // A path outside every mounted pattern also gets a 404.
        assertEquals(404, get(port, "/other/x").getResponseCode());
    }

    @Test
    public void startsServingOnceABusyPortIsFreed() throws IOException {
        // While another socket holds the port, start must return false rather than throw.
        server.stop();
        ServerSocket busy = new ServerSocket(port);
        assertFalse(server.start());
        busy.close();
        // Once the port is freed, the same server object starts and answers; @After then stops it
        // again.
        assertTrue(server.start());
        assertEquals(404, get(port, "/other/x").getResponseCode());
    }
}
