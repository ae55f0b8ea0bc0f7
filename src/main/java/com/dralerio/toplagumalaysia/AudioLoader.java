/*
 * Looks up a live stream's now-playing data without blocking the main thread. doInBackground
 * fetches the server's 7.html page over HTTP, takes the text between the body tags and splits it
 * into seven comma-separated fields. onPostExecute delivers the outcome to the LoadCallback on the
 * main thread. Every failure sets error and returns the shared empty result, so in each failing
 * case the callback gets onError first and then onResult.
 */
package com.dralerio.toplagumalaysia;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Looks up a live stream on its Shoutcast server's status page, scheme://host:port/7.html. The
 * page body is "current listeners,stream status,peak listeners,max listeners,unique listeners,
 * bitrate,song title".
 */
final class AudioLoader extends TrackInfoTask<String, AudioLoadResult> {

    interface LoadCallback {

        void onResult(AudioLoadResult result);

        void onError(String uri, int code);
    }

    /** The server could not be reached or did not send the page. */
    static final int ERROR_CONNECTION = -1;

    /** The page is not in the 7.html format. */
    static final int ERROR_FORMAT = -3;

    private static final Pattern BODY = Pattern.compile("<body>(.*?)</body>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private final LoadCallback callback;

    private String streamUri;

    private int error;

    AudioLoader(LoadCallback callback) {
        this.callback = callback;
    }

    @Override
    protected AudioLoadResult doInBackground(String... params) {
        streamUri = params[0];
        String page;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(new URL(streamUri), "/7.html").openConnection();
            // A Shoutcast server answers a client that is not a browser with the stream itself.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                page = read(connection.getInputStream());
            }
            finally {
                connection.disconnect();
            }
        }
        catch (IOException e) {
            error = ERROR_CONNECTION;
            return AudioLoadResult.empty();
        }

        // The body match is lazy, case-insensitive and may span lines, so the first body element
        // is the one used.
        Matcher body = BODY.matcher(page);
        if (!body.find()) {
            error = ERROR_FORMAT;
            return AudioLoadResult.empty();
        }
        // The song title is the last field and may itself hold commas.
        String[] fields = body.group(1).split(",", 7);
        // Example: "12,1,40,100,10,128,Song, Part 2" gives six numbers and the title "Song, Part
        // 2"; a body with fewer than six commas is a format error.
        if (fields.length < 7) {
            error = ERROR_FORMAT;
            return AudioLoadResult.empty();
        }
        // A field that is not a number once its spaces are trimmed is a format error, like a
        // missing body.
        try {
            return new AudioLoadResult(fields[6],
                Integer.parseInt(fields[0].trim()),
                Integer.parseInt(fields[1].trim()),
                Integer.parseInt(fields[2].trim()),
                Integer.parseInt(fields[3].trim()),
                Integer.parseInt(fields[4].trim()),
                Integer.parseInt(fields[5].trim()));
        }
        catch (NumberFormatException e) {
            error = ERROR_FORMAT;
            return AudioLoadResult.empty();
        }
    }

    /** On failure the error comes first, then the empty result so the caller's dialog closes. */
    @Override
    protected void onPostExecute(AudioLoadResult result) {
        // error stays 0 on success, so then only onResult is called.
        if (error != 0) {
            callback.onError(streamUri, error);
        }
        callback.onResult(result);
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return out.toString("UTF-8");
        }
        finally {
            in.close();
        }
    }
}
