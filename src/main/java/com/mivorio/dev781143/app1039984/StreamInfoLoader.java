package com.mivorio.dev781143.app1039984;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One read of the status page (7.html) of a live stream's SHOUTcast server. Its body is one line:
 * current listeners, status, peak listeners, max listeners, unique listeners, bitrate and the
 * song title, comma-separated, e.g. "12,1,40,100,9,128,Artist - Song".
 */
final class StreamInfoLoader {

    /**
     * Receives the answer.
     */
    interface LoadCallback {
        void onTrackInfo(LoadResult info);

        /**
         * The server gave no status line.
         *
         * @param body What it answered instead (the exception's text when it did not answer).
         * @param code NOT_STATUS_LINE, NO_ANSWER or HTTP_ERROR.
         */
        void onNoStatusLine(String body, int code);
    }

    /** The server answered 200 with a page that is not a status line. */
    static final int NOT_STATUS_LINE = -1;
    static final int NO_ANSWER = -2;
    /** The server answered with an HTTP error code. */
    static final int HTTP_ERROR = -3;

    /** The body, stripped of its HTML around it. */
    private static final Pattern BODY = Pattern.compile("(?is)<body[^>]*>(.*?)</body>");
    /** Read at most this much, as a server may answer with the stream itself. */
    private static final int MAX_BODY = 8192;

    private LoadResult info;
    private String body;
    private int code;

    private StreamInfoLoader() {
    }

    /**
     * Reads the status page of the server of the stream at streamUrl, in the calling thread.
     */
    static StreamInfoLoader load(String streamUrl) {
        StreamInfoLoader loader = new StreamInfoLoader();
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(new URL(streamUrl), "/7.html").openConnection();
            // SHOUTcast answers other agents with the stream instead of the page.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                int httpCode = connection.getResponseCode();
                InputStream in = httpCode < 400 ? connection.getInputStream() : connection.getErrorStream();
                loader.body = in != null ? read(in) : "";
                loader.info = httpCode == HttpURLConnection.HTTP_OK ? parse(loader.body) : null;
                loader.code = httpCode != HttpURLConnection.HTTP_OK ? HTTP_ERROR : NOT_STATUS_LINE;
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            loader.body = e.toString();
            loader.code = NO_ANSWER;
        }
        return loader;
    }

    /**
     * Hands the answer to the callback. When the server gave no status line, the callback hears
     * onNoStatusLine and then onTrackInfo with LoadResult.empty(), so it is always shown an answer.
     */
    void report(LoadCallback callback) {
        if (info == null) {
            callback.onNoStatusLine(body, code);
        }
        callback.onTrackInfo(info != null ? info : LoadResult.empty());
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int count;
            while (out.size() < MAX_BODY && (count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            in.close();
        }
    }

    /**
     * @return null when the page holds no status line.
     */
    private static LoadResult parse(String page) {
        Matcher matcher = BODY.matcher(page);
        String line = (matcher.find() ? matcher.group(1) : page).trim();
        // The song title may itself hold commas.
        String[] fields = line.split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        int[] numbers = new int[6];
        try {
            for (int i = 0; i < numbers.length; i++) {
                numbers[i] = Integer.parseInt(fields[i].trim());
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return new LoadResult(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4], numbers[5], fields[6]);
    }
}
