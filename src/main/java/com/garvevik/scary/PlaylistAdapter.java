/*
 * Shows a Playlist in a RecyclerView, one TextView row per item, and marks the current item by
 * setting its row selected. Each RowHolder wires its own view's click and context-menu callbacks
 * when it is created, and forwards them with the row's adapter position to the two listeners given
 * to the constructor. The playlist may be null or be swapped later through setPlaylist; with none,
 * the list is empty.
 */
package com.garvevik.scary;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One row per sound of a playlist, showing its title, the current sound selected. A tap goes to
 * the click listener, and a long press builds the row's context menu through the context menu
 * listener; the host hands the chosen item to the activity's onContextItemSelected.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface OnItemClickListener {
        void onItemClick(int positionInList);
    }

    public interface OnItemContextMenuListener {
        /**
         * The int passed as itemId is the row's adapter position, the same number getItem takes.
         */
        void onCreateItemContextMenu(ContextMenu menu, int itemId);
    }

    private final LayoutInflater inflater;
    private final OnItemClickListener clickListener;
    private final OnItemContextMenuListener contextMenuListener;
    private Playlist playlist;

    public PlaylistAdapter(Context context, OnItemClickListener clickListener,
                           OnItemContextMenuListener contextMenuListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    /**
     * Redraws every row, since a new playlist gives no finer change to report.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    public Object getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override public int getItemCount() {
        // A null playlist gives zero rows, so RecyclerView never calls onBindViewHolder, which
        // reads playlist without a check.
        return playlist != null ? playlist.size() : 0;
    }

    @Override public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The row layout's root must be a TextView, or this cast throws; attachToRoot is false
        // because RecyclerView adds the row itself.
        return new RowHolder((TextView) inflater.inflate(R.layout.playlist_row, parent, false));
    }

    @Override public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.title.setSelected(playlist.isCurrent(position));
    }

    final class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnCreateContextMenuListener {
        final TextView title;

        RowHolder(TextView title) {
            super(title);
            this.title = title;
            title.setOnClickListener(this);
            title.setOnCreateContextMenuListener(this);
        }

        @Override public void onClick(View v) {
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            contextMenuListener.onCreateItemContextMenu(menu, getAdapterPosition());
        }
    }
}
