package com.mivorio.dev781143.app1039984;

/**
 * Reads the status of a live stream's server (StreamInfoLoader).
 */
public class StreamInfoTask extends LoadTask<String, StreamInfoLoader> {
    private final StreamInfoLoader.LoadCallback callback;

    /**
     * When the server gives no status line, the callback hears onUrlChanged and then onTrackInfo
     * with LoadResult.empty(), so it is always shown an answer.
     */
    public StreamInfoTask(final StreamInfoLoader.LoadCallback callback) {
        this.callback = new StreamInfoLoader.LoadCallback() {
            @Override
            public void onTrackInfo(LoadResult info) {
                callback.onTrackInfo(info);
            }

            @Override
            public void onUrlChanged(String body, int code) {
                callback.onUrlChanged(body, code);
                callback.onTrackInfo(LoadResult.empty());
            }
        };
    }

    @Override
    protected StreamInfoLoader doInBackground(String... urls) {
        return StreamInfoLoader.load(urls[0]);
    }

    @Override
    protected void onPostExecute(StreamInfoLoader answer) {
        answer.report(callback);
    }
}
