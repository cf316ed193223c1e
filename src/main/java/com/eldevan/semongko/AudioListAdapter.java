/*
 * Rows are drawn from two sources: the playlist, whose current index and playbackState
 * AudioService keeps up to date, and the download cache that AudioCacheService holds under
 * CACHE_FILE. onBindViewHolder and addTrackItems both build on the same helpers, isCurrent,
 * getCacheState and isDownloaded. The cache receiver is registered only while the adapter is
 * attached to a RecyclerView, and each broadcast it gets redraws every row. The row's current
 * position is read when it is tapped or long-pressed, not when it is bound, so the position stays
 * right after rows move.
 */
package com.eldevan.semongko;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist one track a row in the screen's row layout, marking the current track and the
 * state of its playback or download, and redraws when a download's state changes. A tap plays
 * the row; a long press opens its context menu: the screen's items, then the items that apply to
 * the row, each with the row's position as item id.
 */
class AudioListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * The position comes from getAdapterPosition, which is RecyclerView.NO_POSITION (-1) when the
     * row no longer has a place in the data.
     */
    interface ItemClickListener {
        void onItemClick(int position);
    }

    /**
     * The screen's own items are added first, and the adapter's track items are appended after
     * them on the same menu.
     */
    interface ItemContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    // The cache file the screens switch the cache service to; it holds every track's download.
    private static final String CACHE_FILE = "audio_cache.dat";
    /**
     * An ARGB colour whose low alpha lets the row's content show through the highlight.
     */
    private static final int CURRENT_ROW_COLOR = 0x331565C0;

    private final Context context;
    private final ItemClickListener clickListener;
    private final ItemContextMenuListener contextMenuListener;
    private final int rowLayoutRes;
    /**
     * Null reads as an empty list: getItemCount gives 0 and getItem gives null.
     */
    private Playlist playlist;
    // Redraws the rows when the cache service reports that a track's download state changed.
    private final BroadcastReceiver cacheReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The broadcast does not say which track changed, so every row is redrawn.
            notifyDataSetChanged();
        }
    };

    /**
     * The row layout must hold TextViews with the ids track_row_title, track_row_description and
     * track_row_state, because onBindViewHolder casts them.
     */
    AudioListAdapter(Context context, ItemClickListener clickListener, ItemContextMenuListener contextMenuListener,
                     Playlist playlist, int rowLayoutRes) {
        this.context = context;
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    /**
     * Replacing the playlist redraws every row, because the old and new lists are not compared.
     */
    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /** The track of the row, or null when there is no such row. */
    AudioItem getItem(int position) {
        return (playlist != null ? playlist.getItem(position) : null);
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        IntentFilter filter = new IntentFilter(AudioCacheService.ACTION_STATUS_CHANGE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // This pairs with the unregister in onDetachedFromRecyclerView, so the receiver lives only
        // as long as the list shows the adapter.
        LocalBroadcastManager.getInstance(context).registerReceiver(cacheReceiver, filter);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(cacheReceiver);
    }

    @Override
    public int getItemCount() {
        return (playlist != null ? playlist.size() : 0);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // ViewHolder is abstract, so an empty anonymous subclass is enough to hold the row view.
        final RecyclerView.ViewHolder holder =
                new RecyclerView.ViewHolder(LayoutInflater.from(context).inflate(rowLayoutRes, parent, false)) { };
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is read at tap time, so the tap follows the row after inserts or
                // moves.
                clickListener.onItemClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
                int position = holder.getAdapterPosition();
                contextMenuListener.onCreateItemContextMenu(menu, position);
                addTrackItems(menu, position);
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        AudioItem item = getItem(position);
        ((TextView) holder.itemView.findViewById(R.id.track_row_title)).setText(item != null ? item.title : "");
        ((TextView) holder.itemView.findViewById(R.id.track_row_description)).setText(item != null ? item.description : "");
        TextView stateView = holder.itemView.findViewById(R.id.track_row_state);
        // 0 means the row shows no state text; a string resource id is never 0.
        int state = (item != null ? getStateText(item, position) : 0);
        stateView.setVisibility(state != 0 ? View.VISIBLE : View.GONE);
        if (state != 0) {
            stateView.setText(state);
        }
        // The colour is set on every bind, because a recycled view keeps the background of the row
        // it showed before.
        holder.itemView.setBackgroundColor(isCurrent(position) ? CURRENT_ROW_COLOR : Color.TRANSPARENT);
    }

    private void addTrackItems(ContextMenu menu, int position) {
        AudioItem item = getItem(position);
        if (item == null) {
            return;
        }
        CacheItem.CacheState cacheState = getCacheState(item);
        // Both QUEUED and DOWNLOADING count as a download in flight.
        boolean downloading = (cacheState == CacheItem.CacheState.QUEUED || cacheState == CacheItem.CacheState.DOWNLOADING);
        boolean downloaded = isDownloaded(item);
        // Preparing counts as playing, so a track that is still loading offers Pause and Stop
        // rather than Play.
        boolean playing = isCurrent(position) && (playlist.playbackState == AudioService.PlaybackState.Playing
                || playlist.playbackState == AudioService.PlaybackState.Preparing);
        boolean paused = isCurrent(position) && playlist.playbackState == AudioService.PlaybackState.Paused;
        // The group id (11 to 19) picks the action and the item id carries the row's position. For
        // example, a paused current row gets Play (14), Stop (17) and, when its track is not a
        // live stream, Reset position (18).
        if (item.isDownloadable() && !item.source.isLiveStream() && !downloading && !downloaded) {
            menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
            menu.add(12, position, 0, R.string.audio_context_menu_download);
        }
        if (downloading) {
            menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
        }
        if (!playing && playlist.isItemAvailable(position)) {
            menu.add(14, position, 0, R.string.audio_context_menu_play);
        }
        if (playing) {
            menu.add(16, position, 0, R.string.audio_context_menu_pause);
        }
        if (playing || paused) {
            menu.add(17, position, 0, R.string.audio_context_menu_stop);
        }
        if (!item.source.isLiveStream() && playlist.isItemAvailable(position)) {
            menu.add(18, position, 0, R.string.audio_context_menu_reset_position);
        }
        if (downloaded) {
            menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
        }
    }

    private int getStateText(AudioItem item, int position) {
        // Playback state comes before download state. A current track that plays while its
        // download is queued shows "playing".
        if (isCurrent(position) && playlist.playbackState == AudioService.PlaybackState.Playing) {
            return R.string.track_state_playing;
        } else if (isCurrent(position) && playlist.playbackState == AudioService.PlaybackState.Paused) {
            return R.string.track_state_paused;
        } else if (getCacheState(item) == CacheItem.CacheState.QUEUED) {
            return R.string.track_state_queued;
        } else if (getCacheState(item) == CacheItem.CacheState.DOWNLOADING) {
            return R.string.track_state_downloading;
        }
        return (isDownloaded(item) ? R.string.track_state_downloaded : 0);
    }

    private boolean isCurrent(int position) {
        return playlist != null && position == playlist.getCurrentIndex();
    }

    private static CacheItem.CacheState getCacheState(AudioItem item) {
        // When no cache is registered under CACHE_FILE, every track reads as NONE.
        AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILE);
        return (cache != null && cache.containsItem(item.uri) ? cache.getState(item.uri) : CacheItem.CacheState.NONE);
    }

    private static boolean isDownloaded(AudioItem item) {
        AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILE);
        // A track counts as downloaded when its entry is saved or its state is DOWNLOADED. Unlike
        // AudioService.cachedPath, the file on disk is not checked.
        return cache != null && cache.containsItem(item.uri)
                && (cache.getCacheItem(item.uri).saved || cache.getState(item.uri) == CacheItem.CacheState.DOWNLOADED);
    }
}
