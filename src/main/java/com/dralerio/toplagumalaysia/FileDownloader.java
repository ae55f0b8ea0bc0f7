/*
 * An IntentService queues download requests and runs them one at a time on its worker thread,
 * while onStartCommand, which runs first on the main thread, records cancel requests at once in
 * cancelTimes. onHandleIntent checks that map before connecting and after every buffer read, so a
 * cancel reaches both queued and running downloads. Every outcome goes out through reply(), which
 * copies the request's extras, so receivers can match a broadcast to its request by FROM_URI or
 * TO_PATH.
 */
package com.dralerio.toplagumalaysia;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP(S), one request at a time, and reports DOWNLOADING,
 * PROGRESS, then DOWNLOADED, CANCELLED or ERROR as local broadcasts carrying the request's extras.
 * The file is written as TO_PATH + ".part" and renamed once complete. CANCEL is acted on in
 * onStartCommand on the main thread: it cancels the downloads of its FROM_URI requested up to its
 * TIMESTAMP, the running one and those still queued.
 */
public class FileDownloader extends IntentService {

    private static final String PREFIX = "com.example.toplagumalaysia.FileDownloader.";
    private static final String EXTRA = "com.example.toplagumalaysia.extra.";

    // Cancel times by source URL
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();
    private LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Recorded here because the worker thread is busy with the current download and would only
        // see a queued CANCEL after it ends.
        if (intent != null && (PREFIX + "action.CANCEL").equals(intent.getAction())) {
            String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
            if (fromUri != null) {
                // A CANCEL without TIMESTAMP stamps itself with now, which cancels every request
                // made up to this moment.
                cancelTimes.put(fromUri, intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(String fromUri, long timestamp) {
        Long cancelTime = (fromUri != null) ? cancelTimes.get(fromUri) : null;
        // A cancel stamped 1000 stops requests stamped 900 or 1000 but not one stamped 1100, so a
        // fresh request after a cancel goes ahead. Entries are never removed; the time comparison
        // alone decides.
        return cancelTime != null && timestamp <= cancelTime;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // CANCEL has been handled in onStartCommand
        if (intent == null || (PREFIX + "action.CANCEL").equals(intent.getAction())) return;

        String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
        // Without a TIMESTAMP a request counts as time 0, so any recorded cancel for its URL stops
        // it.
        long timestamp = intent.getLongExtra(EXTRA + "TIMESTAMP", 0);
        if (isCancelled(fromUri, timestamp)) {
            broadcastManager.sendBroadcast(reply(intent, "CANCELLED"));
            return;
        }
        // DOWNLOADING goes out before the connection opens, so it can be followed by ERROR.
        broadcastManager.sendBroadcast(reply(intent, "DOWNLOADING"));

        File file = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
        File partFile = new File(file.getPath() + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) connection.setRequestProperty("Accept", accept);

            int code = connection.getResponseCode();
            String type = connection.getContentType();
            // Keeps only the media type, in lower case: "Audio/MPEG; charset=x" becomes
            // "audio/mpeg", and a missing header gives "".
            type = (type == null) ? "" : type.split(";")[0].trim().toLowerCase(Locale.US);
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            // Only 200 counts as success; any other code, such as 206 or 404, ends as ERROR before
            // the body is read.
            if (code != HttpURLConnection.HTTP_OK) {
                sendError(intent, getString(R.string.download_failed_http, code, fromUri));
                return;
            }
            // Matched exactly against the normalised type, so list entries need to be lower case
            // and without parameters.
            if (unacceptable != null && unacceptable.contains(type)) {
                sendError(intent, getString(R.string.download_refused_type, type, fromUri));
                return;
            }

            // getContentLength gives -1 when the length is unknown, and that -1 is passed on as
            // TOTAL_BYTES.
            long total = connection.getContentLength();
            long bytes = 0, lastProgressTime = 0;
            boolean cancelled = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partFile)) {
                byte[] buffer = new byte[16384];
                int count;
                while ((count = in.read(buffer)) > 0) {
                    // Checked before writing, so the chunk read when the cancel is seen is
                    // dropped.
                    if (isCancelled(fromUri, timestamp)) {
                        cancelled = true;
                        break;
                    }
                    out.write(buffer, 0, count);
                    bytes += count;
                    // At most two progress reports a second
                    long now = System.currentTimeMillis();
                    if (now - lastProgressTime >= 500) {
                        lastProgressTime = now;
                        Intent progress = reply(intent, "PROGRESS");
                        progress.putExtra(EXTRA + "PROGRESS_BYTES", bytes);
                        progress.putExtra(EXTRA + "TOTAL_BYTES", total);
                        broadcastManager.sendBroadcast(progress);
                    }
                }
            }
            if (cancelled) {
                // Because the body is written under the .part name, TO_PATH only ever appears
                // complete; a cancelled body is thrown away.
                partFile.delete();
                broadcastManager.sendBroadcast(reply(intent, "CANCELLED"));
            } else if (partFile.renameTo(file)) {
                broadcastManager.sendBroadcast(reply(intent, "DOWNLOADED"));
            } else {
                partFile.delete();
                sendError(intent, getString(R.string.download_failed, fromUri, file.getPath()));
            }
        } catch (IOException e) {
            // Any connection, read or write failure lands here; the partial file is deleted and
            // the exception text goes into the message.
            partFile.delete();
            sendError(intent, getString(R.string.download_failed, fromUri, e.toString()));
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /** A broadcast of the given name carrying all the extras of the request. */
    private Intent reply(Intent request, String name) {
        // The action is PREFIX + "broadcast." + name. CATEGORY_DEFAULT is added, so a receiver's
        // filter must list it, since every category of an intent has to be in a filter for it to
        // match.
        Intent intent = new Intent(PREFIX + "broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        return intent;
    }

    private void sendError(Intent request, String message) {
        Intent intent = reply(request, "ERROR");
        intent.putExtra(EXTRA + "ERROR_MESSAGE", message);
        broadcastManager.sendBroadcast(intent);
    }
}
