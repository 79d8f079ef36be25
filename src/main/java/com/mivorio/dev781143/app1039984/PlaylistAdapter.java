package com.mivorio.dev781143.app1039984;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The rows of a Playlist in a screen's row layout, whose views have the ids row_title,
 * row_description, row_state (the current track's play state) and row_cache_state. The current
 * track's title is bold.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface ItemClickListener {
        void onItemClick(int itemPosition);
    }

    /**
     * Fills a row's context menu; the adapter then adds the row actions (groups 11 to 19, with
     * the row's position as item id) that fit the row's cache and play state.
     */
    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int itemPosition);
    }

    /** The cache file whose entries the rows show: the one the screens make current. */
    private static final String CACHE_FILE = "audio_cache.dat";

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    private final int rowLayout;
    private Playlist playlist;

    /**
     * @param playlist May be null: no rows until setPlaylist.
     */
    public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener, Playlist playlist, int rowLayout) {
        inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /**
     * @return null without a playlist or for a position outside it.
     */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final RowHolder holder = new RowHolder(inflater.inflate(rowLayout, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int position = holder.getAdapterPosition();
                if (position != RecyclerView.NO_POSITION) {
                    clickListener.onItemClick(position);
                }
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
                int position = holder.getAdapterPosition();
                if (position != RecyclerView.NO_POSITION) {
                    menuListener.onCreateItemContextMenu(menu, position);
                    addRowActions(menu, position);
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        holder.title.setText(item.title);
        holder.title.setTypeface(null, playlist.isCurrentIndex(position) ? Typeface.BOLD : Typeface.NORMAL);
        holder.description.setText(item.description);
        AudioService.PlaybackState state = getPlaybackState(position);
        holder.state.setImageResource(state == AudioService.PlaybackState.Paused ? R.drawable.ic_pause_black_24dp
                : state != AudioService.PlaybackState.Stopped ? R.drawable.ic_play_arrow_black_24dp : 0);
        CacheItem cacheItem = getCacheItem(item.uri);
        int text = 0;
        if (cacheItem.locked) {
            text = R.string.cache_state_downloaded;
        } else if (cacheItem.state == CacheItem.CacheState.QUEUED) {
            text = R.string.cache_state_queued;
        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
            text = R.string.cache_state_downloading;
        } else if (cacheItem.state == CacheItem.CacheState.ERROR) {
            text = R.string.cache_state_error;
        }
        holder.cacheState.setText(text != 0 ? holder.itemView.getContext().getString(text) : "");
    }

    /**
     * 11 download and play, 12 download, 13 cancel download (downloadable files not yet cached);
     * 14 play, 15 resume, 16 pause, 17 stop (by the row's play state); 18 back to start (the
     * current track while playing or paused); 19 delete the cached file.
     */
    private void addRowActions(ContextMenu menu, int position) {
        AudioItem item = getItem(position);
        if (item == null) {
            return;
        }
        CacheItem cacheItem = getCacheItem(item.uri);
        boolean cached = cacheItem.locked;
        AudioService.PlaybackState state = getPlaybackState(position);
        if (item.isDownloadable() && !cached) {
            if (cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
                menu.add(13, position, Menu.NONE, R.string.audio_context_menu_cancel_download);
            } else {
                menu.add(11, position, Menu.NONE, R.string.audio_context_menu_download_and_play);
                menu.add(12, position, Menu.NONE, R.string.audio_context_menu_download);
            }
        }
        if (state == AudioService.PlaybackState.Paused) {
            menu.add(15, position, Menu.NONE, R.string.audio_context_menu_resume);
        } else if (state == AudioService.PlaybackState.Stopped) {
            menu.add(14, position, Menu.NONE, R.string.audio_context_menu_play);
        }
        if (state == AudioService.PlaybackState.Playing) {
            menu.add(16, position, Menu.NONE, R.string.audio_context_menu_pause);
        }
        if (state != AudioService.PlaybackState.Stopped) {
            menu.add(17, position, Menu.NONE, R.string.audio_context_menu_stop);
        }
        if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Paused) {
            menu.add(18, position, Menu.NONE, R.string.audio_context_menu_rewind);
        }
        if (cached) {
            menu.add(19, position, Menu.NONE, R.string.audio_context_menu_delete_cached_file);
        }
    }

    /**
     * The playlist's state for its current track, Stopped for any other.
     */
    private AudioService.PlaybackState getPlaybackState(int position) {
        return playlist.isCurrentIndex(position) ? playlist.playbackState : AudioService.PlaybackState.Stopped;
    }

    /**
     * The row's cache entry, CacheItem.empty() for a track the cache does not know.
     */
    private static CacheItem getCacheItem(String uri) {
        AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILE);
        return cache != null ? cache.getItem(uri) : CacheItem.empty();
    }

    static class RowHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;
        final ImageView state;
        final TextView cacheState;

        RowHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.row_title);
            description = (TextView) view.findViewById(R.id.row_description);
            state = (ImageView) view.findViewById(R.id.row_state);
            cacheState = (TextView) view.findViewById(R.id.row_cache_state);
        }
    }
}
