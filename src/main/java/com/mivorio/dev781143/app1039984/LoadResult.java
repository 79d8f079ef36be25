package com.mivorio.dev781143.app1039984;

/**
 * What the stream task found: the fields of a SHOUTcast server's status line.
 */
public class LoadResult {
    private static final LoadResult EMPTY = new LoadResult(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    /** 1 while the server has a source, else 0. */
    public final int status;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    /** In kbit/s. */
    public final int bitrate;
    private final String streamTitle;

    LoadResult(int currentListeners, int status, int peakListeners, int maxListeners, int uniqueListeners, int bitrate, String streamTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.streamTitle = streamTitle;
    }

    /**
     * The one result that stands for "nothing found"; the screens test for it by identity.
     */
    public static LoadResult empty() {
        return EMPTY;
    }

    /**
     * The song playing on the stream; never null.
     */
    public String getStreamTitle() {
        return streamTitle;
    }
}
