/*
 * Shows one row per AudioItem with its title and, once the screen holds a cache, a status label
 * taken from the cache_statuses string array by the status's ordinal. Each bind wires the row's
 * tap and long press to the screen's onTrackClick and onTrackLongClick for that row's item.
 * setTracks swaps in a whole new list and redraws every row.
 */
package com.prinemex.youssou;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * The player screens' track list: each track's title and its cache status. A tap and a long press
 * go to the screen.
 */
class TrackAdapter extends RecyclerView.Adapter<TrackAdapter.Holder> {
    /**
     * Supplies the cache, which may still be null, the resources for the labels, and the click
     * handlers.
     */
    private final PlayerScreenActivity screen;
    private List<AudioItem> tracks = new ArrayList<>();

    TrackAdapter(PlayerScreenActivity screen) {
        this.screen = screen;
    }

    /**
     * Keeps the caller's list itself, not a copy; notifyDataSetChanged then rebinds every row.
     */
    void setTracks(List<AudioItem> tracks) {
        this.tracks = tracks;
        notifyDataSetChanged();
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.track_item, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        final AudioItem item = tracks.get(position);
        holder.title.setText(item.title);
        // The status shows once the cache is bound; a READY item still on disk counts as downloaded.
        if (screen.cache != null) {
            CacheItem cacheItem = screen.cache.getCacheItem(item.location);
            CacheItem.Status status = cacheItem.downloaded && cacheItem.status == CacheItem.Status.READY
                    ? CacheItem.Status.DOWNLOADED : cacheItem.status;
            // The array must list its labels in the declaration order of CacheItem.Status, since
            // the status's ordinal is the index into it.
            holder.status.setText(screen.getResources().getStringArray(R.array.cache_statuses)[status.ordinal()]);
        }
        // Listeners are set again on every bind, so a recycled row reports the item it shows now
        // rather than the one it showed before.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                screen.onTrackClick(item);
            }
        });
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // The screen's return value decides whether the long press counts as handled.
                return screen.onTrackLongClick(item);
            }
        });
    }

    @Override
    public int getItemCount() {
        return tracks.size();
    }

    /**
     * Looks up the two text views once per row view, so binds only set their text.
     */
    static class Holder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView status;

        Holder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.track_title);
            status = itemView.findViewById(R.id.track_status);
        }
    }
}
