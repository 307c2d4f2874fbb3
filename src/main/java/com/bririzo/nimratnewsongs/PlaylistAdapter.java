/*
 * Binds playlist rows to a RecyclerView: each holder shows the item title, passes taps to the
 * selection listener with the row's adapter position, and builds a context menu before the
 * activity adds its own entries. setPlaylist swaps the data and rebinds every row; a null playlist
 * shows no rows.
 */
package com.bririzo.nimratnewsongs;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of the audio screen's track list. A tap selects the track and a long press opens its
 * context menu, whose entries carry the track index as item id and the action as group id.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.Holder> {

	interface TrackSelectionListener {
		void onTrackSelected(int position);
	}

	interface ActivityListener {
		void populateContextMenu(ContextMenu menu, int position);
	}

	/**
	 * Replaced through setPlaylist, which also triggers a full rebind.
	 */
	Playlist playlist;
	private final Context context;
	private final TrackSelectionListener selectionListener;
	private final ActivityListener activityListener;

	PlaylistAdapter(Context context, TrackSelectionListener selectionListener, ActivityListener activityListener, Playlist playlist) {
		this.context = context;
		this.selectionListener = selectionListener;
		this.activityListener = activityListener;
		this.playlist = playlist;
	}

	void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// Refreshes every row, as the new list may differ in length and in current index.
		notifyDataSetChanged();
	}

	final class Holder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
		final TextView title;

		Holder(View view) {
			super(view);
			title = view.findViewById(R.id.title);
			view.setOnClickListener(this);
			view.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View view) {
			// getAdapterPosition is NO_POSITION (-1) while the row's layout is pending, and the
			// listener receives that value unchanged.
			selectionListener.onTrackSelected(getAdapterPosition());
		}

		/**
		 * Play for every row; pause, stop and rewind for the current one; the cache entries for an
		 * item that can be downloaded. The screen then adds its own entries.
		 */
		@Override
		public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
			// The position doubles as each entry's item id, so the handler knows which track the
			// menu was opened for.
			int i = getAdapterPosition();
			AudioItem item = playlist.getItem(i);
			menu.add(14, i, 0, R.string.audio_context_menu_play);
			if (playlist.isCurrentIndex(i)) {
				menu.add(16, i, 0, R.string.audio_context_menu_pause);
				menu.add(17, i, 0, R.string.audio_context_menu_stop);
				menu.add(18, i, 0, R.string.audio_context_menu_rewind);
			}
			// Cache entries need a cacheable item that is not a live stream; a null item, from an
			// invalid position, gets none.
			if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
				menu.add(11, i, 0, R.string.audio_context_menu_download_and_play);
				menu.add(12, i, 0, R.string.audio_context_menu_download);
				menu.add(13, i, 0, R.string.audio_context_menu_cancel_download);
				menu.add(19, i, 0, R.string.audio_context_menu_delete_download);
			}
			// Called last, so the screen's entries follow the adapter's.
			activityListener.populateContextMenu(menu, i);
		}
	}

	@Override
	public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
		// attachToRoot is false so that RecyclerView adds the row itself, while parent still
		// supplies the layout params.
		return new Holder(LayoutInflater.from(context).inflate(R.layout.playlist_row, parent, false));
	}

	/**
	 * The current row is selected, and also activated while the player plays it; the state icon's
	 * tint list colours it by those states.
	 */
	@Override
	public void onBindViewHolder(Holder holder, int position) {
		boolean current = playlist.isCurrentIndex(position);
		// getItem returns null for a bad position, so this relies on position being below
		// getItemCount.
		holder.title.setText(playlist.getItem(position).title);
		holder.itemView.setSelected(current);
		// Activated only for the current row while playerState is Playing; when paused or stopped
		// the row is only selected.
		holder.itemView.setActivated(current && playlist.playerState == AudioService.PlayState.Playing);
	}

	@Override
	public int getItemCount() {
		return playlist == null ? 0 : playlist.size();
	}
}
