/*
 * Checks, under Robolectric, how the app's background loaders report stream and track details
 * through their callbacks. Stream tests start a local HTTP server that answers only /7.html, run
 * an AudioLoader on a /stream uri of that host, and record every callback in one list. Tag tests
 * register metadata on the shadow MediaMetadataRetriever before running AssetInfoTask or
 * StreamInfoTask. Each task is awaited and then the main looper is drained, so callbacks can be
 * asserted straight after.
 */
package com.dralerio.toplagumalaysia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    private HttpServer server;
    /**
     * Holds results and error strings in arrival order, so tests can assert both the order and the
     * count of callbacks.
     */
    private final List<Object> calls = new ArrayList<>();

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    /** Serves the given text as /7.html and gives a stream uri on that server. */
    private String serve(String page) throws Exception {
        // Port 0 lets the system pick a free port, read back below; backlog 0 means the system
        // default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            // The length sent is the exact byte count of the UTF-8 body, so the client reads it
            // fully.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // Only /7.html is served, so a passing test shows the loader derived that page from this
        // /stream uri's host and port.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
    }

    private void load(String uri) throws Exception {
        AudioLoader loader = new AudioLoader(new AudioLoader.LoadCallback() {
            @Override
            public void onResult(AudioLoadResult result) {
                calls.add(result);
            }

            @Override
            public void onError(String uri, int code) {
                calls.add(uri + " " + code);
            }
        });
        finish(loader.execute(uri));
    }

    private static void finish(AsyncTask<?, ?, ?> task) throws Exception {
        // get() blocks until the background work ends, but onPostExecute is only posted to the
        // main thread; idling the main looper runs it, otherwise calls would still be empty.
        task.get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void statusPageGivesNameAndCounts() throws Exception {
        // The fields map in order to current 12, status 1, peak 30, max 100, unique 9 and bitrate
        // 128; everything after the sixth comma stays the name, comma included.
        load(serve("<html><body>12,1,30,100,9,128,Band - Song, live</body></html>"));

        assertEquals(1, calls.size());
        AudioLoadResult result = (AudioLoadResult) calls.get(0);
        assertEquals("Band - Song, live", result.getStreamName());
        assertEquals(12, result.currentListeners);
        assertEquals(1, result.onlineStatus);
        assertEquals(30, result.peakListeners);
        assertEquals(100, result.maxListeners);
        assertEquals(9, result.uniqueListeners);
        assertEquals(128, result.bitrate);
    }

    @Test
    public void pageInOtherFormatReportsMinusThreeThenEmpty() throws Exception {
        String uri = serve("<html><body>Not a Shoutcast server</body></html>");
        load(uri);

        assertEquals(uri + " -3", calls.get(0));
        // assertSame requires that empty() returns one shared instance.
        assertSame(AudioLoadResult.empty(), calls.get(1));
    }

    @Test
    public void refusedConnectionReportsMinusOneThenEmpty() throws Exception {
        int port;
        // Binding port 0 and closing at once leaves a port nobody listens on, so the connection is
        // refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        String uri = "http://127.0.0.1:" + port + "/stream";
        load(uri);

        assertEquals(uri + " -1", calls.get(0));
        assertSame(AudioLoadResult.empty(), calls.get(1));
    }

    @Test
    public void assetTagsAreRead() throws Exception {
        AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets().openFd("silence.wav");
        // The shadow finds metadata by data source, so this descriptor, offset and length must
        // match what the task passes.
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");

        finish(new AssetInfoTask(calls::add).execute(afd));

        TrackInfo info = (TrackInfo) calls.get(0);
        assertEquals("Band", info.artist);
        assertEquals("Album", info.album);
        assertEquals("1999", info.year);
    }

    @Test
    public void remoteFileTagsAreRead() throws Exception {
        String uri = "http://127.0.0.1:8080/song.mp3";
        ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Singer");
        ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Hits");
        ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_YEAR, "2005");

        finish(new StreamInfoTask(calls::add).execute(uri));

        TrackInfo info = (TrackInfo) calls.get(0);
        assertEquals("Singer", info.artist);
        assertEquals("Hits", info.album);
        assertEquals("2005", info.year);
    }

    @Test
    public void fileWithoutTagsGivesNull() throws Exception {
        // No metadata is registered for this uri, so the single callback carries null.
        finish(new StreamInfoTask(calls::add).execute("http://127.0.0.1:8080/plain.mp3"));

        assertEquals(1, calls.size());
        assertNull(calls.get(0));
    }
}
