/*
 * Builds rows from a Playlist that may be null, in which case the list shows no rows. setPlaylist
 * swaps the data and redraws every row. Each holder forwards taps and context-menu creation to the
 * two listeners, passing its position at the moment of the event.
 */
package com.miletia.trumpetsound.trumpetmusic;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One row a track: its title and description, the playlist's current track marked. A tap plays
 * the row; a long press opens the row's context menu, whose choice reaches the activity's
 * onContextItemSelected.
 */
public class TrackListAdapter extends RecyclerView.Adapter<TrackListAdapter.TrackViewHolder> {
    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener itemClickListener;
    private final ContextMenuListener contextMenuListener;
    /**
     * Resolved once in the constructor; rows that are not current get background 0, which is
     * transparent.
     */
    private final int currentColor;
    private Playlist playlist;

    public TrackListAdapter(Context context, ItemClickListener itemClickListener,
                            ContextMenuListener contextMenuListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.currentColor = ContextCompat.getColor(context, R.color.current_track);
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Redraws every row, because the new playlist may differ in size and in its current track.
        notifyDataSetChanged();
    }

    public Object getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        // Zero rows while no playlist is set, so onBindViewHolder is never reached with a null
        // playlist.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself; parent only supplies
        // the layout params.
        return new TrackViewHolder(inflater.inflate(R.layout.track_list_row, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        holder.titleView.setText(item.title);
        holder.descriptionView.setText(item.description);
        // Both the activated state and the background are set on every bind because holders are
        // reused; otherwise a recycled row could keep an earlier row's current-track mark.
        boolean current = playlist.isCurrentIndex(position);
        holder.itemView.setActivated(current);
        holder.itemView.setBackgroundColor(current ? currentColor : 0);
    }

    class TrackViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnCreateContextMenuListener {
        final TextView titleView;
        final TextView descriptionView;

        TrackViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.row_title);
            descriptionView = itemView.findViewById(R.id.row_description);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition reports the row's position now, not at bind time; it is
            // RecyclerView.NO_POSITION (-1) while the row is being removed.
            itemClickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            // Gets the same live position as onClick, so the menu matches the row that was
            // pressed.
            contextMenuListener.onCreateItemContextMenu(menu, getAdapterPosition());
        }
    }
}
