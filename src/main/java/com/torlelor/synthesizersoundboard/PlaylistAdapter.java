/*
 * Shows one row per track of the current playlist, or none while it is null, and marks the current
 * track bold and activated at bind time. Row taps and long presses pass the row's adapter position
 * to the click listener and to the menu listener that fills the context menu.
 */
package com.torlelor.synthesizersoundboard;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Rows of a playlist: title and description, the current track activated with a bold title. A
 * tap selects the track; a long press opens the context menu the ContextMenuListener builds.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder>
{
    interface ItemClickListener
    {
        void onItemSelected(int position);
    }

    interface ContextMenuListener
    {
        void buildContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    private Playlist playlist;

    PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener, Playlist playlist)
    {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
    }

    void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
        // Rebinds every row; bold and activated are set only at bind, so a change of current index
        // also needs a rebind before it shows.
        notifyDataSetChanged();
    }

    AudioItem getItem(int position)
    {
        return this.playlist == null ? null : this.playlist.getItem(position);
    }

    @Override
    public int getItemCount()
    {
        return this.playlist == null ? 0 : this.playlist.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // Rows are inflated without attaching, because RecyclerView adds them itself.
        return new ViewHolder(this.inflater.inflate(R.layout.audio_list_row, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position)
    {
        AudioItem item = getItem(position);
        // The playlist is non-null here, since a null playlist gives zero rows and no bind.
        boolean current = this.playlist.isCurrentIndex(position);
        holder.title.setText(item.title);
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        holder.description.setText(item.description);
        holder.itemView.setActivated(current);
    }

    class ViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener
    {
        final TextView title;
        final TextView description;

        ViewHolder(View view)
        {
            super(view);
            this.title = view.findViewById(R.id.row_title);
            this.description = view.findViewById(R.id.row_description);
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view)
        {
            // This can be RecyclerView.NO_POSITION (-1) while the row is being removed or a data
            // change awaits layout; the listener receives it unchanged.
            PlaylistAdapter.this.clickListener.onItemSelected(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
        {
            // The same holds here; the listener gets the position of the long-pressed row.
            PlaylistAdapter.this.menuListener.buildContextMenu(menu, getAdapterPosition());
        }
    }
}
