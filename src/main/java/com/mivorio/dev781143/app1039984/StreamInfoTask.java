/*
 * Builds a StreamInfoLoader from the first URL in doInBackground, then, in onPostExecute, has that
 * answer report to the callback given at construction.
 */
package com.mivorio.dev781143.app1039984;

/**
 * Reads the status of a live stream's server (StreamInfoLoader).
 */
public class StreamInfoTask extends LoadTask<String, StreamInfoLoader> {
    private final StreamInfoLoader.LoadCallback callback;

    public StreamInfoTask(StreamInfoLoader.LoadCallback callback) {
        this.callback = callback;
    }

    @Override
    protected StreamInfoLoader doInBackground(String... urls) {
        // Only urls[0] is read; an empty array throws ArrayIndexOutOfBoundsException.
        return StreamInfoLoader.load(urls[0]);
    }

    @Override
    protected void onPostExecute(StreamInfoLoader answer) {
        answer.report(callback);
    }
}
