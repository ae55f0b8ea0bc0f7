/*
 * Runs on the IntentService worker thread, one request at a time. onHandleIntent reads the item,
 * folder and type extras, then picks the public directory with getDirectory and streams the audio
 * into it through open and copy. After that it swaps the media-store row for that path and makes
 * the new row's uri the system default. Any IOException or RuntimeException along the way turns
 * into the single ERROR broadcast, so each handled request gets exactly one answer.
 */
package com.dralerio.toplagumalaysia;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the default ringtone, notification sound or alarm sound: copies its audio (a bundled
 * asset, or a remote file fetched by its url) to the public folder for that type, adds the copy to
 * the media store and sets it as the default. Broadcasts RINGTONE_SET, or ERROR when a step fails.
 */
public class SetRingtoneService extends IntentService {

    static final String AUDIO_ITEM = "com.dralerio.toplagumalaysia.SetRingtoneService.AUDIO_ITEM";
    static final String AUDIO_FOLDER = "com.dralerio.toplagumalaysia.SetRingtoneService.AUDIO_FOLDER";
    static final String RINGTONE_TYPE = "com.dralerio.toplagumalaysia.SetRingtoneService.RINGTONE_TYPE";
    static final String RINGTONE_SET = "com.dralerio.toplagumalaysia.SetRingtoneService.RINGTONE_SET";
    static final String ERROR = "com.dralerio.toplagumalaysia.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A missing item extra leaves item null. The first use of item.uri then throws
        // NullPointerException, which the catch below turns into ERROR.
        AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
        String folder = intent.getStringExtra(AUDIO_FOLDER);
        // A missing type means a ringtone. Any other number also lands in the ringtones folder
        // through getDirectory's default, but all three IS_ flags below are then false.
        int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        String action;
        try {
            File dir = Environment.getExternalStoragePublicDirectory(getDirectory(type));
            // The result of mkdirs is ignored. If the folder can't be made, the FileOutputStream
            // in copy throws FileNotFoundException, an IOException, and the request ends in ERROR.
            dir.mkdirs();
            File file = new File(dir, Uri.parse(item.uri).getLastPathSegment());
            copy(open(item, folder), file);

            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // The MIME type is guessed from the file extension alone. URLConnection gives null for
            // an extension it doesn't know.
            values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(file.getName()));
            values.put(MediaStore.Audio.AudioColumns.ARTIST, item.artist);
            // Only the flag for the requested type is true. A notification request, for example,
            // stores IS_RINGTONE false, IS_NOTIFICATION true and IS_ALARM false.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

            // The public folders are on external storage. A copy set before is already in the store;
            // its row goes so the new one can take the path.
            Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            getContentResolver().delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] { file.getAbsolutePath() });
            Uri uri = getContentResolver().insert(table, values);
            // When the provider gives back no row, that is turned into an IOException so it takes
            // the same ERROR path as a failed copy.
            if (uri == null) {
                throw new IOException("Media store refused " + file);
            }
            // This writes a system setting. A SecurityException thrown here is a RuntimeException,
            // so it also ends in ERROR.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            action = RINGTONE_SET;
        }
        catch (IOException | RuntimeException e) {
            e.printStackTrace();
            action = ERROR;
        }
        // The broadcast is local, so only receivers registered in this process through
        // LocalBroadcastManager get RINGTONE_SET or ERROR.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action));
    }

    /** Assets are resolved against the playlist folder the way the activity opens them. */
    private InputStream open(AudioItem item, String folder) throws IOException {
        // For an asset, the uri is a path inside the assets, prefixed by the folder when one is
        // given. Folder "songs" with uri "silence.wav" opens "songs/silence.wav"; a null or empty
        // folder opens "silence.wav".
        if (item.isAsset()) {
            String path = (folder != null && !"".equals(folder)) ? folder + '/' + item.uri : item.uri;
            return getAssets().open(path);
        }
        // Every other item is opened as a URL. A uri that isn't a valid URL throws
        // MalformedURLException, an IOException.
        return new URL(item.uri).openStream();
    }

    /**
     * Maps a RingtoneManager type to the public folder for its sound. Notification and alarm get
     * their own folders, and every other value, TYPE_RINGTONE included, gets the ringtones folder.
     */
    private static String getDirectory(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return Environment.DIRECTORY_RINGTONES;
        }
    }

    private static void copy(InputStream in, File file) throws IOException {
        // The outer finally closes the input even when the output file can't be opened. The inner
        // finally closes the output even when a read or write fails.
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int count;
                // read returns -1 only at the end of the stream, and it can return fewer bytes
                // than the buffer holds. That is why only the first count bytes are written each
                // time.
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            }
            finally {
                out.close();
            }
        }
        finally {
            in.close();
        }
    }
}
