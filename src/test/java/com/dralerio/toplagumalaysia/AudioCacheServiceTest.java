/*
 * These tests drive AudioCacheService under Robolectric, either by start intents or by calling its
 * methods, and check its local broadcasts, cache items and files. A local HttpServer serves audio,
 * an HTML page or a slow stream, and records the Accept header. Robolectric never runs the helper
 * services the cache starts, so runServices takes each started intent and calls onHandleIntent on
 * the test thread. setUp registers the broadcast receiver before it creates the service, so no
 * early broadcast is lost, and tearDown destroys the service before it unregisters the receiver.
 */
package com.dralerio.toplagumalaysia;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

/** The cache service driven through its intents and binder methods, against a local HTTP server. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Two prefixes are in use. Broadcasts, SAVE_CACHE, LOAD_CACHE and the FILE and FILENAME extras
     * use E, while DOWNLOAD, DELETE and FROM_URI use D, so an action with the wrong prefix would
     * not match.
     */
    private static final String E = "com.example.toplagumalaysia.", D = "com.dralerio.toplagumalaysia.";

    private final Context app = RuntimeEnvironment.getApplication();
    private final List<String> broadcasts = new ArrayList<>();
    private final List<String> messages = new ArrayList<>();
    /**
     * It keeps only the last dot-separated part of each action, so that ".broadcast.DOWNLOADED" is
     * stored as "DOWNLOADED". messages holds the FILE extra at the same index, or null when the
     * intent has none.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            broadcasts.add(action.substring(action.lastIndexOf('.') + 1));
            messages.add(intent.getStringExtra(E + "extra.FILE"));
        }
    };
    private HttpServer server;
    private String base;
    /**
     * It is written on a server pool thread and read by the test thread.
     */
    private volatile String accept;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        // "/x.html" answers text/html; "/slow..." trickles 100 bytes every 20 ms for up to 4 s
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Every path first gets 1000 zero bytes. A "/slow" path then gets 200 more chunks of 100
        // bytes, so 1000 + 20000 = 21000 bytes arrive over about 4 s, which is long enough to
        // cancel partway through.
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            accept = exchange.getRequestHeaders().getFirst("Accept");
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html" : "audio/mpeg");
            // A length of 0 means a chunked response, so the client doesn't know the size in
            // advance.
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[1000]);
                for (int i = 0; path.startsWith("/slow") && i < 200; i++) {
                    out.write(new byte[100]);
                    out.flush();
                    Thread.sleep(20);
                }
            } catch (Exception e) {
                // the client went away
            }
        });
        // A pooled executor keeps one slow response from holding up other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        // The server was bound to port 0, so the real port has to be read back from the bound
        // address.
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "DELETED", "LOADED", "SAVED"})
            filter.addAction(E + "AudioCache.broadcast." + name);
        // A filter must contain every category that an intent carries, so DEFAULT lets broadcasts
        // that include it still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        startService();
    }

    @After
    public void tearDown() {
        // The service is destroyed while the receiver is still registered, so any broadcast sent
        // from onDestroy still gets recorded.
        controller.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        server.stop(0);
    }

    private void startService() {
        // The service is only created and never started; the tests deliver start requests
        // themselves through send.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
    }

    private static void idle() {
        // This runs the tasks queued on the main looper, which is where local broadcasts and the
        // service's posted work are delivered.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds (background work such as FileDeleteTask). */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // It polls at most 250 times at 20 ms, about 5 s, and idles each time. The final assert
        // makes a timeout fail the test instead of hanging it.
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private static Intent nextStarted() {
        // Each call removes one recorded start, so the same intent is never returned twice; null
        // means none are left.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    }

    /** Makes the helper service an intent is for; start requests go through onStartCommand. */
    private static Service create(Intent intent, boolean start) throws Exception {
        // The helper's class comes from the intent's component name, and the intent is passed to
        // the controller.
        ServiceController<? extends Service> helper = Robolectric.buildService(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class), intent).create();
        // With start set, onStartCommand runs with flags 0 and start id 1.
        if (start) helper.startCommand(0, 1);
        return helper.get();
    }

    /** Runs every started helper service request, and those their replies start, on this thread. */
    private void runServices() throws Exception {
        idle();
        // The looper is idled after each helper runs, so replies that start more helpers are found
        // in the same loop. The loop ends when no started intent is left.
        for (Intent intent; (intent = nextStarted()) != null; idle()) {
            Service helper = create(intent, false);
            // getDeclaredMethod finds onHandleIntent only when the helper's own class declares it.
            // setAccessible allows the call even if the method is not public.
            java.lang.reflect.Method handle = helper.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
            handle.setAccessible(true);
            handle.invoke(helper, intent);
        }
    }

    private void send(String action, String extra, String value) {
        Intent intent = new Intent(action);
        if (extra != null) intent.putExtra(extra, value);
        // This calls onStartCommand directly instead of startService, so only the intents the
        // service starts itself appear in the started-service queue.
        service.onStartCommand(intent, 0, 1);
    }

    private String download(String name) throws Exception {
        String url = base + name;
        send(D + "AudioCache.action.DOWNLOAD", D + "extra.FROM_URI", url);
        runServices();
        return url;
    }

    @Test
    public void downloadPutsTheFileInTheCacheFolder() throws Exception {
        String url = download("song.mp3");

        assertEquals(List.of("DOWNLOADING", "DOWNLOADED"), broadcasts);
        assertEquals("audio/*", accept);
        File file = new File(service.getFilePath(url));
        // 1000 bytes is the whole body of a non-slow path.
        assertEquals(1000, file.length());
        assertEquals(service.getCachePath(), file.getParent());
        assertTrue(service.isFileCached(url));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getCacheItem(url).status);
        // The service leaves the foreground once no download is left pending.
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void secondDownloadOfACachedFileIsAlreadyInCache() throws Exception {
        download("song.mp3");
        broadcasts.clear();
        download("song.mp3");

        assertEquals(List.of("ALREADY_IN_CACHE"), broadcasts);
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void htmlAnswerAndRefusedConnectionGiveError() throws Exception {
        String page = download("page.html");
        int port;
        // This binds a free port and closes it again, so a connection to that port is expected to
        // be refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        String refused = "http://127.0.0.1:" + port + "/song.mp3";
        send(D + "AudioCache.action.DOWNLOAD", D + "extra.FROM_URI", refused);
        runServices();

        assertEquals(List.of("DOWNLOADING", "ERROR", "DOWNLOADING", "ERROR"), broadcasts);
        // Index 1 and index 3 hold the FILE extras of the two ERROR broadcasts.
        assertTrue(messages.get(1).contains("text/html"));
        assertTrue(messages.get(3).contains(refused));
        assertEquals(CacheItem.Status.ERROR, service.getCacheItem(page).status);
        // Neither failed download leaves a file in the cache folder.
        assertEquals(0, new File(service.getCachePath()).list().length);
    }

    @Test
    public void cancelDownloadStopsARunningDownload() throws Exception {
        String url = base + "slow.mp3";
        service.startDownload(url);
        Intent request = nextStarted();
        FileDownloader downloader = (FileDownloader) create(request, false);
        // The slow body takes about 4 s, so the downloader runs on its own thread while the test
        // keeps control.
        Thread thread = new Thread(() -> downloader.onHandleIntent(request));
        thread.start();
        waitFor(() -> service.getCacheItem(url).status == CacheItem.Status.DOWNLOADING);

        service.cancelDownload(url);
        // cancelDownload starts a second request for the downloader. It is delivered through
        // onStartCommand with start id 2 while onHandleIntent is still running.
        downloader.onStartCommand(nextStarted(), 0, 2);
        // The 5 s bound is longer than the roughly 4 s the slow stream takes.
        thread.join(5000);
        idle();

        assertEquals(CacheItem.Status.CANCELLED, service.getCacheItem(url).status);
        assertEquals(0, new File(service.getCachePath()).list().length);
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void deleteRemovesTheFile() throws Exception {
        String url = download("song.mp3");
        File file = new File(service.getFilePath(url));

        send(D + "AudioCache.action.DELETE", D + "extra.FROM_URI", url);
        // The file is deleted in the background, so the DELETED broadcast has to be waited for.
        waitFor(() -> broadcasts.contains("DELETED"));

        assertFalse(file.exists());
        assertFalse(service.isFileCached(url));

        // The service is destroyed before the file is gone: the deletion is still reported.
        file = new File(service.getFilePath(download("other.mp3")));
        broadcasts.clear();
        service.deleteCache(base + "other.mp3");
        controller.destroy();
        startService();
        // The receiver stays registered across the restart, so it records a DELETED broadcast sent
        // after the first service is gone.
        waitFor(() -> broadcasts.contains("DELETED"));
        assertFalse(file.exists());
    }

    @Test
    public void savedCacheIsKeptAcrossSwitchesAndLoadedAgain() throws Exception {
        service.setCurrentCache("a.dat");
        runServices();
        service.setItemSizeAndStatus("u", 5, CacheItem.Status.DOWNLOADED);
        // The SAVE_CACHE action uses the E prefix, unlike DOWNLOAD.
        send(E + "AudioCache.action.SAVE_CACHE", null, null);
        runServices();
        assertTrue(broadcasts.contains("SAVED"));

        service.setCurrentCache("b.dat");
        runServices();
        // Switching to b.dat hides a.dat's items, and switching back brings them back.
        assertFalse(service.hasCacheItem("u"));
        service.setCurrentCache("a.dat");
        runServices();
        assertTrue(service.hasCacheItem("u"));

        // A new service with nothing registered reads the file back
        controller.destroy();
        // This runs any helper that the destroy started before the new service is created.
        runServices();
        AudioCacheService.registerCache("a.dat", null);
        startService();
        send(E + "AudioCache.action.LOAD_CACHE", E + "extra.FILENAME", "a.dat");
        runServices();
        service.setCurrentCache("a.dat");
        // The size 5 was set before the save, so it could only have come back from the file.
        assertEquals(5, service.getCacheItem("u").size);
    }

    @Test
    public void mergeAndDeleteMergesASavedFileAndDeletesIt() throws Exception {
        // The map holds up to ten entries and has no delete listener.
        AudioCacheMap saved = new AudioCacheMap(10, null);
        saved.setCached("u", true);
        AudioCacheSaver.write(app, "m.dat", saved);
        service.setCurrentCache("cur.dat");
        runServices();

        service.mergeAndDelete("m.dat");
        runServices();

        assertTrue(service.isFileCached("u"));
        waitFor(() -> !app.getFileStreamPath("m.dat").exists());
        // m.dat no longer exists, so a second merge starts no helper.
        service.mergeAndDelete("m.dat");
        assertNull(nextStarted());
    }

    @Test
    public void downloadForACacheNoLongerCurrentIsRecordedInItsFile() throws Exception {
        service.setCurrentCache("c.dat");
        runServices();
        String url = base + "song.mp3";
        service.startDownload(url);
        // The cache is switched before the download helper runs, so the download finishes for
        // c.dat after it is no longer current.
        service.setCurrentCache("d.dat");
        runServices();

        assertTrue(broadcasts.contains("DOWNLOADED"));
        assertFalse(service.hasCacheItem(url));
        assertTrue(AudioCacheLoader.read(app, "c.dat").isCached(url));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void fullMapDropsTheOldestEntryAndItsFile() throws Exception {
        List<String> deleted = new ArrayList<>();
        // With room for two entries, adding a third one evicts the oldest. The listener records
        // each evicted key and whether deleting its file succeeded.
        AudioCacheMap map = new AudioCacheMap(2, (key, path, succeeded) -> deleted.add(key + " " + succeeded));
        File file = new File(map.getCachePath(), map.makeFileName("a"));
        file.getParentFile().mkdirs();
        file.createNewFile();
        map.setFileName("a", file.getName());
        map.setStatus("b", CacheItem.Status.QUEUED);
        // Adding c evicts a, the oldest entry, and deletes its file, so the listener records "a
        // true".
        map.setStatus("c", CacheItem.Status.QUEUED);

        assertEquals(List.of("a true"), deleted);
        assertFalse(file.exists());
        assertFalse(map.hasItem("a"));
        assertTrue(map.hasItem("b"));
    }

    @Test
    public void foregroundLastsUntilEveryPendingDownloadEnds() throws Exception {
        service.startDownload(base + "one.mp3");
        // The repeat request for one.mp3 starts no second helper, so there are two intents and
        // then null.
        service.startDownload(base + "one.mp3");
        service.startDownload(base + "two.mp3");
        Intent one = nextStarted(), two = nextStarted();
        assertNull(nextStarted());

        ((FileDownloader) create(one, false)).onHandleIntent(one);
        idle();
        // two.mp3 is still pending, so the service stays in the foreground.
        assertFalse(shadowOf(service).isForegroundStopped());
        ((FileDownloader) create(two, false)).onHandleIntent(two);
        idle();
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void cachedFileThatDisappearedIsDownloadedAgain() throws Exception {
        String url = download("song.mp3");
        // The file is removed, but the cache item is left in place.
        new File(service.getFilePath(url)).delete();
        broadcasts.clear();

        // Because the file is missing, this second request downloads again and does not report
        // ALREADY_IN_CACHE.
        download("song.mp3");

        assertEquals(List.of("DOWNLOADING", "DOWNLOADED"), broadcasts);
        assertTrue(new File(service.getFilePath(url)).exists());
    }

    @Test
    public void saverAndUpdaterStartInTheForeground() throws Exception {
        // With start set, each helper gets a start command, after which both must have a
        // foreground notification.
        Service saver = create(new Intent(app, AudioCacheSaver.class), true);
        Service updater = create(new Intent(app, AudioCacheUpdater.class), true);

        assertNotNull(shadowOf(saver).getLastForegroundNotification());
        assertNotNull(shadowOf(updater).getLastForegroundNotification());
    }
}
