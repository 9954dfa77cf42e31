/*
 * Binds a Playlist to a RecyclerView. getItemCount and onBindViewHolder read the playlist, and
 * setPlaylist swaps it and asks for a full rebind. Each row's click and context-menu listeners are
 * set once in onCreateViewHolder and read the row's adapter position only when they fire, so a
 * recycled row reports where it is now. Both events go straight to the listeners given at
 * construction. The adapter keeps no selection of its own and asks the playlist which track is
 * current.
 */
package com.jalreza.surah.alwaqiah.terbaik.terlengkap;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** Lists a playlist's tracks: a tap selects one, a long press opens its menu, and the current one stands out. */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackHolder> {
    /**
     * Called while a row's context menu is being built; index is the row's adapter position, which
     * is RecyclerView.NO_POSITION (-1) if the row has left the adapter meanwhile.
     */
    public interface ContextMenuListener {
        void addTrackContextMenu(ContextMenu menu, int index);
    }

    public interface ItemClickListener {
        void onItemSelected(int position);
    }

    static final class TrackHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;

        TrackHolder(final View view) {
            super(view);
            title = view.findViewById(R.id.track_item_title);
            description = view.findViewById(R.id.track_item_description);
        }
    }

    private final Context context;
    private final ContextMenuListener contextMenuListener;
    private final ItemClickListener itemClickListener;
    /**
     * May be null: getItem then returns null and getItemCount returns 0, so no row is bound.
     */
    private Playlist playlist;

    public PlaylistAdapter(final Context context, final ContextMenuListener contextMenuListener,
                           final ItemClickListener itemClickListener, final Playlist playlist) {
        this.context = context;
        this.contextMenuListener = contextMenuListener;
        this.itemClickListener = itemClickListener;
        this.playlist = playlist;
    }

    /**
     * A full rebind is needed because the new playlist can differ in length and in its current
     * track.
     */
    public void setPlaylist(final Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    public Object getItem(final int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.getTrackCount() : 0;
    }

    @Override
    public TrackHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        final TrackHolder holder = new TrackHolder(LayoutInflater.from(context).inflate(R.layout.playlist_item, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // The position is read at click time, not captured at creation, because this
                // holder is reused for other rows.
                itemClickListener.onItemSelected(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(final ContextMenu menu, final View view, final ContextMenu.ContextMenuInfo info) {
                contextMenuListener.addTrackContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(final TrackHolder holder, final int position) {
        // getItemCount returns 0 for a null playlist, so binding only runs when a playlist is set.
        final AudioItem item = playlist.getItem(position);
        // A track with an empty title shows its uri instead.
        holder.title.setText(item.title.length() > 0 ? item.title : item.uri);
        holder.description.setText(item.description);
        final boolean current = playlist.isCurrent(position);
        // Both branches set a value, so a recycled holder never keeps the bold of the track it
        // showed before.
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        // Colour 0 is fully transparent, which clears a highlight the recycled row may still
        // carry.
        holder.itemView.setBackgroundColor(current ? ContextCompat.getColor(context, R.color.current_track) : 0);
    }
}
