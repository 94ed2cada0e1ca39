/*
 * Shows each playlist track as one text row in a RecyclerView and tells the caller which row was
 * tapped or long-pressed. The adapter reads from the Playlist it holds at bind time, so a list
 * swapped in through setPlaylist replaces every row. Each row is built from playlist_row, whose
 * root must be a TextView. Taps and context-menu requests call the two listeners with the row's
 * adapter position.
 */
package com.ixlelix.lagusaleemiklimoffline;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * A row a track showing its title, the playlist's current track in bold. A tap plays the track;
 * a long press opens its context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackHolder> {

	public interface TrackClickListener {
		void onTrackClick(int position);
	}

	public interface TrackContextListener {
		void populateContextMenu(ContextMenu menu, int position);
	}

	private final LayoutInflater inflater;
	private final TrackClickListener clickListener;
	private final TrackContextListener contextListener;
	/**
	 * May be null, which shows an empty list.
	 */
	Playlist playlist;

	public PlaylistAdapter(Context context, TrackClickListener clickListener, TrackContextListener contextListener, Playlist playlist) {
		inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.contextListener = contextListener;
		this.playlist = playlist;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// Rebinds every row, so both the titles and the bold current-track marker follow the new
		// list.
		notifyDataSetChanged();
	}

	@Override
	public int getItemCount() {
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// The cast fails with a ClassCastException if the layout root is not a TextView.
		return new TrackHolder((TextView) inflater.inflate(R.layout.playlist_row, parent, false));
	}

	@Override
	public void onBindViewHolder(TrackHolder holder, int position) {
		AudioItem item = playlist.getItem(position);
		holder.title.setText(item != null ? item.title : "");
		// Only the row whose index is the playlist's current index is bold; with currentIndex -1
		// none is.
		holder.title.setTypeface(null, playlist.isCurrentIndex(position) ? Typeface.BOLD : Typeface.NORMAL);
	}

	final class TrackHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {

		final TextView title;

		TrackHolder(TextView view) {
			super(view);
			title = view;
			view.setOnClickListener(this);
			view.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View view) {
			// getAdapterPosition can be RecyclerView.NO_POSITION while the list is being changed,
			// and that value reaches the listener unchanged.
			clickListener.onTrackClick(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
			contextListener.populateContextMenu(menu, getAdapterPosition());
		}
	}
}
