/*
 * Binds a Playlist to RecyclerView rows. The adapter keeps the current playlist, which setPlaylist
 * swaps before a full redraw. For each row it asks the playlist for the item and for whether that
 * row is the current track. Listeners are attached once per created holder and look up the
 * holder's position only when the tap or long press happens, so they stay correct after rows move
 * or holders are reused.
 */
package com.dranelix.LaguSelenaGomezMP3Offline;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Rows of a playlist: title, description and, on the current track, its playback state. A tap
 * reports the row's position; a long press opens the row's context menu, which the context menu
 * listener fills.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    interface OnItemClickListener {
        void onPlaylistItemClick(int position);
    }

    interface OnContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;
        final TextView state;

        ViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.item_title);
            description = itemView.findViewById(R.id.item_description);
            state = itemView.findViewById(R.id.item_state);
        }
    }

    private final Context context;
    private final OnItemClickListener clickListener;
    private final OnContextMenuListener contextMenuListener;
    /**
     * May be null; the list is then empty and getItem gives null.
     */
    private Playlist playlist;

    PlaylistAdapter(Context context, OnItemClickListener clickListener,
        OnContextMenuListener contextMenuListener, Playlist playlist) {
        this.context = context;
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Redraws every row, because nothing is known about how the old and new playlists differ.
        notifyDataSetChanged();
    }

    AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.playlist_item, parent, false);
        final ViewHolder holder = new ViewHolder(view);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at tap time rather than captured at creation, since one
                // holder serves many positions over time; while the row is being removed
                // getAdapterPosition gives RecyclerView.NO_POSITION (-1), and that value is passed
                // on as is.
                clickListener.onPlaylistItemClick(holder.getAdapterPosition());
            }
        });
        view.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                // Uses the same tap-time position lookup as the click, for the same reason; the
                // listener adds the entries to menu.
                contextMenuListener.onCreateItemContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // getItemCount is 0 without a playlist, so binding only happens when there is one; the
        // null checks cover a playlist that gives no item for the position.
        AudioItem item = getItem(position);
        holder.title.setText(item != null ? item.title : "");
        String description = item != null ? item.description : null;
        holder.description.setText(description);
        // A missing or empty description is set to GONE, so the row takes no blank space for it.
        holder.description.setVisibility(description != null && description.length() > 0 ? View.VISIBLE : View.GONE);
        // Only the current track's row shows a state; every other row hides it, which also clears
        // a state left behind on a reused holder.
        if (playlist.isTrackAt(position)) {
            holder.state.setText(stateText(playlist.playbackState));
            holder.state.setVisibility(View.VISIBLE);
        } else {
            holder.state.setVisibility(View.GONE);
        }
    }

    /**
     * Preparing, Playing and Paused each have their own text; every other state reads as stopped.
     */
    private int stateText(AudioService.PlaybackState state) {
        switch (state) {
            case Preparing:
                return R.string.state_preparing;
            case Playing:
                return R.string.state_playing;
            case Paused:
                return R.string.state_paused;
            default:
                return R.string.state_stopped;
        }
    }
}
