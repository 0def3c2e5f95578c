/*
 * Rows are inflated from the layout id the caller passes in. Each holder registers itself as its
 * row's click and context-menu listener and forwards to the adapter's two listeners with its
 * current adapter position. The playlist may be null, which gives an empty list. setPlaylist swaps
 * the playlist and redraws every row.
 */
package com.elvezo.inc.persela;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each with title and description, the current track marked.
 * A tap goes to the click listener; a long press opens the track menu the menu listener builds,
 * whose choice reaches the activity's onContextItemSelected.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackHolder> {

	public interface TrackClickListener {
		void onTrackClick(int position);
	}

	public interface TrackMenuListener {
		void onCreateTrackMenu(ContextMenu menu, int position);
	}

	final class TrackHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
			View.OnCreateContextMenuListener {

		final TextView title;
		final TextView description;

		TrackHolder(final View row) {
			super(row);
			title = (TextView) row.findViewById(R.id.title);
			description = (TextView) row.findViewById(R.id.description);
			row.setOnClickListener(this);
			row.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(final View view) {
			// getAdapterPosition gives RecyclerView.NO_POSITION (-1) while the row is being
			// removed or is not yet laid out, and the listener receives that value as it is.
			clickListener.onTrackClick(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(final ContextMenu menu, final View view, final ContextMenu.ContextMenuInfo info) {
			menuListener.onCreateTrackMenu(menu, getAdapterPosition());
		}
	}

	private final LayoutInflater inflater;
	private final TrackClickListener clickListener;
	private final TrackMenuListener menuListener;
	private final int rowLayout;
	/**
	 * May be null; getItem and getItemCount check for that.
	 */
	private Playlist playlist;

	public PlaylistAdapter(final Context context, final TrackClickListener clickListener,
			final TrackMenuListener menuListener, final Playlist playlist, final int rowLayout) {
		this.inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
		this.rowLayout = rowLayout;
	}

	public AudioItem getItem(final int position) {
		return playlist != null ? playlist.getItem(position) : null;
	}

	public void setPlaylist(final Playlist playlist) {
		this.playlist = playlist;
		// Rebinds every row, since a new playlist gives no per-item changes to report.
		notifyDataSetChanged();
	}

	@Override
	public int getItemCount() {
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public TrackHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
		return new TrackHolder(inflater.inflate(rowLayout, parent, false));
	}

	@Override
	public void onBindViewHolder(final TrackHolder holder, final int position) {
		// Needs no null check: RecyclerView binds only positions below getItemCount, which is 0
		// when the playlist is null.
		AudioItem item = playlist.getItem(position);
		holder.title.setText(item.title);
		holder.description.setText(item.description);
		// The activated state lets the row's drawables mark the current track. It is set only on
		// bind, so a new current index shows once the rows are rebound.
		holder.itemView.setActivated(playlist.isCurrent(position));
	}
}
