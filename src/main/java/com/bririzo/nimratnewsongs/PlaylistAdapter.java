package com.bririzo.nimratnewsongs;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

// SKELETON: issue 5 fills this in.
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.Holder> {

	interface TrackSelectionListener {
		void onTrackSelected(int position);
	}

	interface ActivityListener {
		void populateContextMenu(ContextMenu menu, int position);
	}

	Playlist playlist;
	private final Context context;

	PlaylistAdapter(Context context, TrackSelectionListener selectionListener, ActivityListener activityListener, Playlist playlist) {
		this.context = context;
		this.playlist = playlist;
	}

	void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	static class Holder extends RecyclerView.ViewHolder {
		Holder(View view) { super(view); }
	}

	@Override
	public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new Holder(new TextView(context));
	}

	@Override
	public void onBindViewHolder(Holder holder, int position) {
		((TextView) holder.itemView).setText(playlist.getItem(position).title);
	}

	@Override
	public int getItemCount() {
		return playlist == null ? 0 : playlist.size();
	}
}
