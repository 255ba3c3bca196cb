/*
 * Feeds a RecyclerView from a Playlist that may be null, in which case the list is empty. Each row
 * is inflated from the layout given at construction and shows the track title. The playlist's
 * current track is drawn bold on the row_current colour. setPlaylist swaps the source and redraws
 * every row. Each RowHolder passes taps and context-menu creation to the two listeners, together
 * with its row's adapter position.
 */
package com.velrira.djhouseremixoffline;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows one row per track with its title; the playlist's current track is highlighted. A tap and
 * a long press are handed to the screen.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    interface ItemClickListener {
        void onTrackClick(int index);
    }

    interface ContextMenuListener {
        void onTrackContextMenu(ContextMenu menu, int index);
    }

    private final Context context;
    private final ItemClickListener clickListener;
    private final ContextMenuListener contextMenuListener;
    private final int rowLayout;
    private Playlist playlist;

    PlaylistAdapter(Context context, ItemClickListener clickListener,
                    ContextMenuListener contextMenuListener, Playlist playlist, int rowLayout) {
        this.context = context;
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    Object getItem(int index) {
        return playlist != null ? playlist.getItem(index) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        // No null check is needed here: getItemCount gives 0 while the playlist is null, so no row
        // is bound then.
        AudioItem item = playlist.getItem(position);
        boolean current = playlist.isCurrentIndex(position);
        holder.title.setText(item != null ? item.title : "");
        // Both branches set the typeface and background because rows are recycled. A row that once
        // showed the current track would otherwise keep the bold text and the colour.
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        // Colour 0 is fully transparent, which removes the highlight.
        holder.itemView.setBackgroundColor(current ? ContextCompat.getColor(context, R.color.row_current) : 0);
    }

    class RowHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;

        RowHolder(View view) {
            super(view);
            title = view.findViewById(R.id.row_title);
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition is RecyclerView.NO_POSITION (-1) while the row's adapter position
            // is not known. That value is passed on unchanged.
            clickListener.onTrackClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            contextMenuListener.onTrackContextMenu(menu, getAdapterPosition());
        }
    }
}
