/*
 * Adapts a Playlist to a RecyclerView. Each row is inflated from the given layout, and its root
 * shows the track's title. The title is bold when the playlist reports that position as current.
 * Clicks and context-menu requests on a row go to the two listeners, with the row's adapter
 * position read at the moment of the event. setPlaylist swaps the data and redraws every row. A
 * null playlist gives zero rows.
 */
package com.miritix.michaelbolton;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each, with the current track in bold.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackHolder> {

    /**
     * The position comes from holder.getAdapterPosition(). RecyclerView reports NO_POSITION (-1)
     * while a row has no place in the data.
     */
    public interface PlaylistItemListener {
        void onPlaylistItemClicked(int position);
    }

    public interface PlaylistContextListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    static class TrackHolder extends RecyclerView.ViewHolder {
        TrackHolder(View itemView) {
            super(itemView);
        }
    }

    private final LayoutInflater inflater;
    private final PlaylistItemListener itemListener;
    private final PlaylistContextListener contextListener;
    private final int rowLayoutId;
    /**
     * Not final because setPlaylist replaces it. It may be null, in which case getItem returns
     * null and getItemCount returns 0.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, PlaylistItemListener itemListener,
            PlaylistContextListener contextListener, Playlist playlist, int rowLayoutId) {
        this.inflater = LayoutInflater.from(context);
        this.itemListener = itemListener;
        this.contextListener = contextListener;
        this.playlist = playlist;
        this.rowLayoutId = rowLayoutId;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Every row is redrawn because the adapter cannot tell which positions differ between the
        // old and new playlist.
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself. Listeners are set once
        // per holder here rather than on each bind, since they look up the position only when the
        // event fires.
        final TrackHolder holder = new TrackHolder(inflater.inflate(rowLayoutId, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                itemListener.onPlaylistItemClicked(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo info) {
                contextListener.onCreateItemContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(TrackHolder holder, int position) {
        AudioItem item = getItem(position);
        // The row layout's root must be a TextView, or this cast throws ClassCastException.
        TextView title = (TextView) holder.itemView;
        title.setText(item != null ? item.title : "");
        // Rows are bound only for positions below getItemCount, which is 0 without a playlist, so
        // playlist is non-null here.
        title.setTypeface(null, playlist.isCurrentIndex(position) ? Typeface.BOLD : Typeface.NORMAL);
    }
}
