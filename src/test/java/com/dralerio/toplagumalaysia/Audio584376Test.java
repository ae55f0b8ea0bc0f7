/*
 * Drives the real screen from the launcher activity under Robolectric, with real AudioService and
 * AudioCacheService instances bound in setUp. Robolectric runs no service by itself, so after each
 * user action runServices drains every start request. It hands each request to the bound service,
 * to a fresh playlist manager, or by reflection to a helper service, and idles the main looper in
 * between. Small helpers lay out the list, tap rows, click views and pick menu items. The caching
 * tests serve their tracks from an HttpServer on localhost.
 */
package com.dralerio.toplagumalaysia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

/**
 * The screen as a user drives it, from the launcher activity. Robolectric runs no service by
 * itself, so each start request the app makes is handed to the service it names, as Android
 * would, and both services bind to real instances.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio584376Test {

    /**
     * This prefix starts the app's action names, extra keys and preference file names that the
     * tests build.
     */
    static final String NAME = "com.dralerio.toplagumalaysia.";
    /**
     * The tests use this as the uri of row 1 in the bundled playlist, and tappingARowPlaysItsTrack
     * checks it as the current item.
     */
    static final String REMOTE = "http://example.com/audio/track.mp3";

    Application app;
    AudioService audioService;
    AudioCacheService cacheService;
    ActivityController<Audio584376> controller;
    Audio584376 activity;
    /**
     * Holds, in order, the start requests that went to neither bound service nor the playlist
     * manager. Tests read the last entries to see what a menu action asked for.
     */
    final List<Intent> otherServices = new ArrayList<Intent>();
    /**
     * Holds the last dot-separated part of each manager action, such as "LOAD" or "EXPAND".
     */
    final List<String> managerActions = new ArrayList<String>();
    // Robolectric lists a bind among the started services; Android starts nothing for it.
    final List<Intent> bindIntents = new ArrayList<Intent>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Every media player reports a 61000 ms duration. That is why the screen shows "1:01" and
        // the seek bar's maximum is 61000.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(61000, 0));
        // The cache service is bound first: the audio service binds it when created.
        cacheService = Robolectric.buildService(AudioCacheService.class).create().get();
        bind(new Intent(app, AudioCacheService.class), cacheService.onBind(null));
        audioService = Robolectric.buildService(AudioService.class).create().get();
        // The audio service binding is registered for an intent that carries the START action.
        // runServices matches exactly this intent with filterEquals to skip it.
        bind(new Intent(NAME + "audio.action.START", null, app, AudioService.class), audioService.onBind(null));
    }

    /** The broadcast manager outlives a test, so each screen is stopped to let go of it. */
    @After
    public void tearDown() {
        controller.pause().stop().destroy();
    }

    private void bind(Intent intent, IBinder binder) {
        bindIntents.add(intent);
        // Binding with this intent hands the app these instances instead of making new services.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), binder);
    }

    Audio584376 start() {
        // External storage is reported as mounted before the activity is built.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // setup runs the activity through create, start, postCreate, resume and visible.
        // runServices then drains what that startup asked for.
        controller = Robolectric.buildActivity(Audio584376.class).setup();
        activity = controller.get();
        runServices();
        return activity;
    }

    void runServices() {
        // Idling first runs any posted work that still has to issue its start requests.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        // Each request handled here can start more. The idle at the end of every pass runs the
        // resulting callbacks, and the next pass of the loop picks up the new requests.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String service = intent.getComponent().getClassName();
            // filterEquals compares action, data, type, component and categories but not extras.
            // Only the two registered bind intents are skipped; other requests to the same
            // services are still handled.
            if (bindIntents.get(0).filterEquals(intent) || bindIntents.get(1).filterEquals(intent)) {
                continue;
            }
            if (service.equals(AudioService.class.getName())) {
                // The startId is always 1 here. cancelDownloadStopsARunningDownload delivers a
                // second request with startId 2 itself.
                audioService.onStartCommand(intent, 0, 1);
            }
            else if (service.equals(AudioCacheService.class.getName())) {
                cacheService.onStartCommand(intent, 0, 1);
            }
            else if (service.equals(Audio584376_PlaylistManager.class.getName())) {
                // For example, an action ending in ".LOAD" is recorded as "LOAD".
                managerActions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
                // Each request gets a new manager instance, and its onHandleIntent runs on this
                // thread, so it finishes before the next request is taken.
                Robolectric.buildService(Audio584376_PlaylistManager.class).create().get().onHandleIntent(intent);
            }
            else {
                otherServices.add(intent);
                runHelperService(intent);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The cache's helper services, each run on this thread as its worker thread would. */
    void runHelperService(Intent intent) {
        try {
            Class<?> service = Class.forName(intent.getComponent().getClassName());
            // A SetRingtoneService request is recorded in otherServices but never run. The
            // ringtone tests only check the intent that was sent.
            if (service != SetRingtoneService.class) {
                // getDeclaredMethod finds only a method declared on that exact class. A helper
                // that inherits onHandleIntent would throw NoSuchMethodException.
                java.lang.reflect.Method handle = service.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(Robolectric.buildService(service.asSubclass(android.app.Service.class), intent).create().get(), intent);
            }
        }
        catch (Exception e) {
            // Any failure fails the test, including an exception thrown inside the helper, which
            // arrives wrapped in InvocationTargetException.
            throw new AssertionError(e);
        }
    }

    RecyclerView list() {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // Without a measure and layout the RecyclerView makes no view holders, and
        // findViewHolderForAdapterPosition returns null.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        return list;
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    void tapRow(int position) {
        // The row must fit in the 2000-pixel layout. Otherwise no holder exists and this line
        // throws NullPointerException.
        list().findViewHolderForAdapterPosition(position).itemView.performClick();
        runServices();
    }

    void click(int id) {
        activity.findViewById(id).performClick();
        runServices();
    }

    Menu menu() {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    void menuAction(int id) {
        // performIdentifierAction runs the item's action the way a tap would.
        menu().performIdentifierAction(id, 0);
        runServices();
    }

    void contextAction(int group, int position) {
        // The item id is the row and the group picks the action. As the tests use them, group 4
        // shares, group 6 shows track info, groups 1 to 3 set a ringtone, notification or alarm
        // sound, and groups 12 and 13 download and cancel.
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        // This does not drain services. Callers that need the requests handled use
        // selectContextItem or call runServices themselves.
        activity.onContextItemSelected(item);
    }

    void canWriteSettings(int mode) {
        // The WRITE_SETTINGS app-op decides whether the app may write system settings.
        // MODE_ERRORED refuses it and MODE_ALLOWED grants it.
        shadowOf((AppOpsManager) app.getSystemService(android.content.Context.APP_OPS_SERVICE))
            .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), app.getPackageName(), mode);
    }

    void selectContextItem(int group, int position) {
        contextAction(group, position);
        runServices();
    }

    Intent sharedText() {
        // getNextStartedActivity removes the activity it returns, so each share can be checked
        // only once.
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        return share;
    }

    @Test
    public void firstStartExpandsAndSavesTheNextStartLoadsTheSavedPlaylist() {
        start();
        assertEquals("Top Lagu Malaysia", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
        // On the first start there is no saved playlist. The manager loads first and then expands,
        // and the expansion ends in SAVED.
        assertEquals("[LOAD, EXPAND]", managerActions.toString());
        assertEquals(PlaylistStatus.SAVED, Audio584376_PlaylistManager.readStatus(activity));
        // The asset, the remote file, the stream and the M3U playlist's two tracks.
        RecyclerView list = list();
        // The expanded playlist has five tracks.
        assertEquals(5, list.getAdapter().getItemCount());
        TextView row = (TextView) list.findViewHolderForAdapterPosition(4).itemView.findViewById(R.id.row_title);
        assertEquals("Placeholder Track B", row.getText().toString());
        assertEquals("No track", text(R.id.track_title));
        // Requests sent while the screen stops are drained too, so they don't leak into the second
        // start.
        tearDown();
        runServices();

        managerActions.clear();
        start();
        // The saved playlist is fresh, so it is loaded, not expanded, and written back.
        assertEquals("[LOAD, SAVE]", managerActions.toString());
        assertEquals(5, list().getAdapter().getItemCount());

        // A screen stopped before its connection arrives lets the bind go.
        tearDown();
        int unbound = shadowOf(app).getUnboundServiceConnections().size();
        // The activity binds in start and stops before the main looper delivers the connection.
        // Stopping then has to add exactly one unbound connection.
        controller = Robolectric.buildActivity(Audio584376.class).create().start().stop();
        assertEquals(unbound + 1, shadowOf(app).getUnboundServiceConnections().size());
        // The screen is started again so that the @After tearDown has a running activity to stop.
        controller.start().resume();
        runServices();
    }

    @Test
    public void tappingARowPlaysItsTrack() {
        start();
        tapRow(1);
        assertEquals(AudioService.PlaybackState.Playing, audioService.getState());
        assertEquals(REMOTE, audioService.getCurrentItem().uri);
        assertEquals("Remote Track", text(R.id.track_title));
        // 61000 ms is 61 seconds, shown as "1:01".
        assertEquals("1:01", text(R.id.time_total));
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(61000, ((SeekBar) activity.findViewById(R.id.seekbar)).getMax());
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));
    }

    @Test
    public void playPausePreviousAndNextButtons() {
        start();
        click(R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, audioService.getState());
        // Play with no track chosen starts at row 0.
        assertEquals(0, audioService.getPlaylist().currentIndex());
        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, audioService.getState());
        assertTrue(shown(R.id.play));
        // From row 0, next moves to row 1, the remote track. prev goes back to row 0 and plays it.
        click(R.id.next);
        assertEquals("Remote Track", audioService.getTitle());
        click(R.id.prev);
        assertEquals(0, audioService.getPlaylist().currentIndex());
        assertEquals(AudioService.PlaybackState.Playing, audioService.getState());
    }

    @Test
    public void draggingTheSeekBarSeeks() {
        start();
        tapRow(1);
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        // A drag reports fromUser as true. The seek to 30000 ms shows as "0:30".
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        runServices();
        assertEquals(30000, audioService.getPosition());
        assertEquals("0:30", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatButtonsToggleAndAreSaved() {
        start();
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", prefs("PLAYLIST_MODE"));
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        // Each click on repeat moves OFF to ONE_TRACK to ALL_TRACKS and back to OFF. The fourth
        // click is ONE_TRACK again, which the test checks through its icon.
        String[] toasts = {"Repeating the current song", "Repeating all songs", "Repeat is off"};
        String[] modes = {"ONE_TRACK", "ALL_TRACKS", "OFF"};
        for (int i = 0; i < 3; i++) {
            click(R.id.indicator_repeat);
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i], prefs("REPEAT_MODE"));
        }
        click(R.id.indicator_repeat);
        ImageView indicator = (ImageView) activity.findViewById(R.id.indicator_repeat);
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(indicator.getDrawable()).getCreatedFromResId());
    }

    String prefs(String key) {
        // The shuffle and repeat modes are stored in this private preference file.
        return app.getSharedPreferences(NAME + "AudioActivity", 0).getString(key, null);
    }

    @Test
    public void optionsMenuSetsAndChecksTheModes() {
        start();
        menuAction(R.id.repeat_mode_single);
        menuAction(R.id.shuffle_mode_on);
        assertEquals("ONE_TRACK", prefs("REPEAT_MODE"));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audioService.getPlaylist().shuffleMode);
        // onPrepareOptionsMenu sets the check marks from the current modes.
        activity.onPrepareOptionsMenu(menu());
        assertTrue(menu().findItem(R.id.repeat_mode_single).isChecked());
        assertTrue(menu().findItem(R.id.shuffle_mode_on).isChecked());
    }

    @Test
    public void optionsMenuSharesStopsAndGoesToTheCurrentTrack() {
        start();
        tapRow(1);
        menuAction(R.id.share);
        assertEquals("Listening to Remote Track", sharedText().getStringExtra(Intent.EXTRA_TEXT));
        menuAction(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, audioService.getState());
        menuAction(R.id.goto_current_track);
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refreshShowsProgressUntilThePlaylistIsExpanded() {
        start();
        // This calls the menu directly rather than through menuAction, so the expand request is
        // still waiting and the refresh view stays expanded until runServices handles it.
        menu().performIdentifierAction(R.id.refresh, 0);
        assertTrue(menu().findItem(R.id.refresh).isActionViewExpanded());
        runServices();
        assertFalse(menu().findItem(R.id.refresh).isActionViewExpanded());
        assertEquals(PlaylistStatus.SAVED, Audio584376_PlaylistManager.readStatus(activity));
    }

    @Test
    public void trackInfoShowsProgressThenTheFoundTags() throws Exception {
        // ShadowMediaMetadataRetriever keys the tags by data source string. The remote track at
        // row 1 gets an artist and a year but no album.
        ShadowMediaMetadataRetriever.addMetadata(REMOTE, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata(REMOTE, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
        start();
        contextAction(6, 1);
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        // get blocks until the background lookup finishes. Its onPostExecute is posted to the main
        // looper and runs in runServices.
        activity.infoTask.get();
        runServices();
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Remote Track", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Band", ((TextView) info.findViewById(R.id.artist_text)).getText().toString());
        assertEquals("2001", ((TextView) info.findViewById(R.id.year_text)).getText().toString());
        // The album tag is unset, so its row is hidden, and the Shoutcast section is hidden for a
        // file that is not a stream.
        assertEquals(View.GONE, info.findViewById(R.id.album_text).getVisibility());
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_heading).getVisibility());
        assertEquals("A track downloaded from the web.", ((TextView) info.findViewById(R.id.description_text)).getText().toString());

        // Turning the screen keeps the dialog and the status text. Robolectric restores no managed
        // dialog, so the new screen's dialog is made and prepared as Android's restore does.
        String status = text(R.id.track_title);
        // recreate builds a new activity instance, so the field must point at it before views are
        // read.
        activity = controller.recreate().get();
        runServices();
        // Android's restore calls onCreateDialog and then onPrepareDialog with the saved dialog
        // id, so the test calls them in that order with the same id the info dialog used.
        Dialog restored = activity.onCreateDialog(2);
        restored.create();
        activity.onPrepareDialog(2, restored);
        assertEquals("Remote Track", ((TextView) restored.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Band", ((TextView) restored.findViewById(R.id.artist_text)).getText().toString());
        assertEquals(status, text(R.id.track_title));
    }

    @Test
    public void aLookupThatFindsNothingKeepsTheTagsTheTrackHeld() throws Exception {
        ShadowMediaMetadataRetriever.addMetadata(REMOTE, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        start();
        contextAction(6, 1);
        activity.infoTask.get();
        runServices();
        // After reset the second lookup finds no tags and gives null. The share still says
        // "(Band)", so the item kept what the first lookup stored.
        ShadowMediaMetadataRetriever.reset();
        contextAction(6, 1);
        activity.infoTask.get();
        runServices();
        selectContextItem(4, 1);
        assertEquals("Listening to Remote Track (Band)", sharedText().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void contextMenuSharesTheTrackWithItsTags() {
        start();
        selectContextItem(4, 1);
        assertEquals("Listening to Remote Track", sharedText().getStringExtra(Intent.EXTRA_TEXT));
        // A live stream is shared with its address.
        selectContextItem(4, 2);
        // Row 2 is a live stream, shared with its address.
        assertEquals("Listening to Live Radio http://example.com:8000/", sharedText().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void ringtoneAsksForTheSettingsAndStoragePermissionsThenSetsIt() {
        start();
        // With writing refused, the ringtone choice first shows a dialog. button1 is its positive
        // button, which opens the system's write-settings screen.
        canWriteSettings(AppOpsManager.MODE_ERRORED);
        selectContextItem(1, 0);
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        runServices();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

        canWriteSettings(AppOpsManager.MODE_ALLOWED);
        // The screen comes back from settings with writing now allowed. The activity then asks for
        // storage, and that grant result is delivered by hand.
        activity.onActivityResult(50, 0, null);
        assertEquals(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A grant result of 0 is PackageManager.PERMISSION_GRANTED.
        activity.onRequestPermissionsResult(1, new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {0});
        runServices();
        Intent set = otherServices.get(otherServices.size() - 1);
        assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
        // Row 0 is the bundled asset silence.wav.
        assertEquals("silence.wav", ((AudioItem) set.getParcelableExtra(NAME + "SetRingtoneService.AUDIO_ITEM")).uri);
        assertEquals(RingtoneManager.TYPE_RINGTONE, set.getIntExtra(NAME + "SetRingtoneService.RINGTONE_TYPE", -1));
    }

    @Test
    public void notificationAndAlarmSoundsStartTheServiceWithTheirType() {
        start();
        canWriteSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        selectContextItem(2, 0);
        selectContextItem(3, 0);
        // The notification request was sent first, so it is second to last, and the alarm request
        // is last.
        assertEquals(RingtoneManager.TYPE_NOTIFICATION, otherServices.get(otherServices.size() - 2).getIntExtra(NAME + "SetRingtoneService.RINGTONE_TYPE", -1));
        assertEquals(RingtoneManager.TYPE_ALARM, otherServices.get(otherServices.size() - 1).getIntExtra(NAME + "SetRingtoneService.RINGTONE_TYPE", -1));
    }

    @Test
    public void aLiveStreamOrAnInvalidTrackIsNotSetAsASound() {
        start();
        canWriteSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int before = otherServices.size();
        // Row 2 is the stream. Row 99 does not exist, so no track can be found for it.
        selectContextItem(2, 2);
        assertEquals("A live stream can't be set as a sound", ShadowToast.getTextOfLatestToast());
        selectContextItem(2, 99);
        assertEquals("Could not get the selected track", ShadowToast.getTextOfLatestToast());
        // Neither refusal started a service.
        assertEquals(before, otherServices.size());
    }

    @Test
    public void anEmptyPlaylistPlaysNothing() throws Exception {
        // The empty playlist is saved under the file name the manager reads, so the next start
        // loads zero tracks.
        Playlist empty = new Playlist.PlaylistExpander("Audio584376/playlist_1", "Top")
            .addTracks(new String[0], new String[0], new String[0], new String[0]).build();
        new Playlist.PlaylistFile(empty).save(app, "Audio584376_playlist.json");
        start();
        assertEquals(0, list().getAdapter().getItemCount());
        click(R.id.play);
        click(R.id.next);
        click(R.id.prev);
        assertEquals(AudioService.PlaybackState.Stopped, audioService.getState());
        assertEquals("No track", text(R.id.track_title));
    }

    @Test
    public void nowPlayingTextNamesTheTagsThatAreSet() {
        start();
        // The item is changed in place. The share text reads the current tags each time.
        AudioItem item = audioService.getPlaylist().getItem(1);
        item.artist = "Band";
        item.year = "2001";
        selectContextItem(4, 1);
        assertEquals("Listening to Remote Track (Band, 2001)", sharedText().getStringExtra(Intent.EXTRA_TEXT));
        // An empty artist is treated like an unset one, so the album and year are named instead.
        item.artist = "";
        item.album = "Live";
        selectContextItem(4, 1);
        assertEquals("Listening to Remote Track (Live, 2001)", sharedText().getStringExtra(Intent.EXTRA_TEXT));
    }

    // Caching: a saved playlist whose remote file comes from a server on this machine.

    HttpServer server;
    String song;

    void startWithServedTrack() throws Exception {
        // Port 0 lets the system choose a free port, which is read back to build base.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // "/7.html" answers with a single HTML status line. Every other path answers with
            // audio bytes.
            boolean status = exchange.getRequestURI().getPath().equals("/7.html");
            exchange.getResponseHeaders().set("Content-Type", status ? "text/html" : "audio/mpeg");
            // A length of 0 makes the response chunked, so the client reads until the body is
            // closed.
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                if (status) {
                    out.write("<html><body>12,1,30,100,9,128,Station Song</body></html>".getBytes("UTF-8"));
                    return;
                }
                // A path starting with "/slow" sends 200 blocks of 1000 bytes with 20 ms between
                // them, about four seconds, which leaves time to cancel. Every other path sends
                // one 1000-byte block, so a cached copy is 1000 bytes long.
                for (int i = 0; i < (exchange.getRequestURI().getPath().startsWith("/slow") ? 200 : 1); i++) {
                    out.write(new byte[1000]);
                    out.flush();
                    Thread.sleep(exchange.getRequestURI().getPath().startsWith("/slow") ? 20 : 0);
                }
            }
            catch (Exception e) {
                // The download was cancelled.
            }
        });
        // A cached thread pool stops a slow download from holding up other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        song = base + "song.mp3";
        // The rows are 0 song, 1 slow, 2 gone and 3 the server root as a live stream. Each item
        // gets empty extra text.
        Playlist playlist = new Playlist.PlaylistExpander("Audio584376/playlist_1", "Top").addTracks(
            new String[] {song, base + "slow.mp3", base + "gone.mp3", base}, new String[] {"Song", "Slow", "Gone", "Radio"},
            new String[] {"", "", "", ""}, new String[] {"file", "file", "file", "stream"}).build();
        new Playlist.PlaylistFile(playlist).save(app, "Audio584376_playlist.json");
        start();
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    File cachedFile(String url) {
        // The path is built with the cache service's own naming, so the test looks where the
        // service writes.
        return new File(cacheService.getCacheFilePath(cacheService.getFileNameOf(url)));
    }

    /** Long-presses a row and picks the context menu entry with the label, as a user does. */
    void choose(int position, String label) {
        // A long click opens the row's context menu as an AlertDialog list, and entries are found
        // by their visible label.
        list().findViewHolderForAdapterPosition(position).itemView.performLongClick();
        ListView items = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getCount(); i++) {
            if (items.getItemAtPosition(i).toString().equals(label)) {
                items.performItemClick(null, i, i);
                runServices();
                return;
            }
        }
        throw new AssertionError(label + " is not offered");
    }

    @Test
    public void downloadPutsTheTrackInTheCache() throws Exception {
        startWithServedTrack();
        choose(0, "Download");
        assertTrue(cacheService.isFileCached(song));
        assertEquals(1000, cachedFile(song).length());
        assertEquals(CacheItem.Status.DOWNLOADED, cacheService.getCacheItem(song).status);
    }

    @Test
    public void downloadAndPlayPlaysTheTrackOnceDownloaded() throws Exception {
        startWithServedTrack();
        choose(0, "Download and play");
        assertTrue(cachedFile(song).exists());
        assertEquals(AudioService.PlaybackState.Playing, audioService.getState());
        assertEquals(song, audioService.getCurrentItem().uri);
    }

    @Test
    public void aDownloadedTrackPlaysFromTheCacheAndKeepsItsPlace() throws Exception {
        startWithServedTrack();
        choose(0, "Download");
        server.stop(0);
        // Once the server is stopped, a player given the song's url fails. Playing with
        // isStreaming false shows the cached copy was used.
        ShadowMediaPlayer.addException(DataSource.toDataSource(song), new IOException("server gone"));
        tapRow(0);
        assertEquals(AudioService.PlaybackState.Playing, audioService.getState());
        assertFalse(audioService.isStreaming());
        audioService.seekTo(20000);
        // Going to the stream row and back keeps the song's place at 20000. Rewind then resets it
        // near the start.
        tapRow(3);
        tapRow(0);
        assertEquals(20000, audioService.getPosition());
        tapRow(3);
        choose(0, "Rewind");
        tapRow(0);
        assertTrue(audioService.getPosition() < 1000);
    }

    @Test
    public void cancelDownloadStopsARunningDownload() throws Exception {
        startWithServedTrack();
        String slow = audioService.getPlaylist().getItemUri(1);
        // Group 12 requests a download of row 1. The request is run by hand on its own thread
        // instead of through runServices, so the main looper can still be pumped while it
        // downloads.
        contextAction(12, 1);
        shadowOf(Looper.getMainLooper()).idle();
        Intent request = shadowOf(app).getNextStartedService();
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class, request).create().get();
        Thread download = new Thread(() -> downloader.onHandleIntent(request));
        download.start();
        // The status updates are posted to the main looper, so the test idles it while polling for
        // DOWNLOADING.
        while (cacheService.getCacheItem(slow).status != CacheItem.Status.DOWNLOADING) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The cancel request reaches the running downloader, as Android delivers it.
        contextAction(13, 1);
        // The cancel request goes with startId 2 to the same downloader while its onHandleIntent
        // is still running.
        downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        // The download thread is given at most ten seconds to stop after the cancel.
        download.join(10000);
        runServices();
        assertEquals(CacheItem.Status.CANCELLED, cacheService.getCacheItem(slow).status);
        assertFalse(cachedFile(slow).exists());
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        startWithServedTrack();
        choose(0, "Download");
        File file = cachedFile(song);
        choose(0, "Delete downloaded file");
        // The file is removed asynchronously, so the test polls for up to 100 × 20 ms, two
        // seconds.
        for (int i = 0; i < 100 && file.exists(); i++) {
            Thread.sleep(20);
            runServices();
        }
        assertFalse(file.exists());
        assertFalse(cacheService.isFileCached(song));
    }

    @Test
    public void playPauseStopAndRewindFromTheContextMenu() throws Exception {
        startWithServedTrack();
        choose(0, "Play");
        assertEquals(AudioService.PlaybackState.Playing, audioService.getState());
        audioService.seekTo(20000);
        choose(0, "Rewind");
        assertTrue(audioService.getPosition() < 1000);
        choose(0, "Pause");
        assertEquals(AudioService.PlaybackState.Paused, audioService.getState());
        choose(0, "Stop");
        assertEquals(AudioService.PlaybackState.Stopped, audioService.getState());
    }

    @Test
    public void restartRepinsACachedFileAndDropsOneThatVanished() throws Exception {
        startWithServedTrack();
        String gone = audioService.getPlaylist().getItemUri(2);
        choose(0, "Download");
        choose(2, "Download");
        // Now the song's file exists but is marked uncached, and gone is marked cached but its
        // file is deleted.
        cacheService.setItemCached(song, false);
        assertTrue(cachedFile(gone).delete());

        // A restart makes the screen check the cache again. The test polls for up to 250 × 20 ms,
        // five seconds, until both marks are corrected.
        controller.pause().stop().restart();
        for (int i = 0; i < 250 && (cacheService.isFileCached(gone) || !cacheService.isFileCached(song)); i++) {
            Thread.sleep(20);
            runServices();
        }
        assertTrue(cacheService.isFileCached(song));
        assertFalse(cacheService.isFileCached(gone));
    }

    @Test
    public void trackInfoOfALiveStreamShowsItsServerStatus() throws Exception {
        startWithServedTrack();
        // Row 3 is the stream, so its info comes from the server's "/7.html". The fields 12, 1,
        // 30, 100, 9, 128 and "Station Song" come out as current listeners, online, peak, max,
        // unique listeners, bitrate and the song title.
        contextAction(6, 3);
        activity.infoTask.get();
        runServices();
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Radio\n\nStation Song", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Stream is online\nListeners: 12 (9 unique)\nPeak listeners: 30\nMax listeners: 100\nBitrate: 128 kbps",
            ((TextView) info.findViewById(R.id.shoutcast_text)).getText().toString());
        // A stream's info has no artist section.
        assertEquals(View.GONE, info.findViewById(R.id.artist_heading).getVisibility());
    }
}
