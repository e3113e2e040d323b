/*
 * Rows are read straight from the Playlist the adapter holds, with no copy, so the row count and
 * the current mark follow that object; setPlaylist swaps it and redraws every row. A null playlist
 * shows no rows. Both listeners receive the holder's adapter position and are called without a
 * null check, so the constructor needs non-null listeners.
 */
package com.music.BollywoodSongs2019;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks as rows (title, and description when there is one), the current track
 * marked. A tap plays the track through OnTrackClickListener; a long press opens the track's
 * context menu, filled by OnTrackContextMenuListener.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackHolder>
{
	public interface OnTrackClickListener
	{
		void onTrackClicked(int position);
	}

	public interface OnTrackContextMenuListener
	{
		void onCreateTrackContextMenu(ContextMenu contextMenu, int position);
	}

	private final LayoutInflater inflater;
	private final OnTrackClickListener clickListener;
	private final OnTrackContextMenuListener contextMenuListener;
	private Playlist playlist;

	public PlaylistAdapter(Context context, OnTrackClickListener clickListener, OnTrackContextMenuListener contextMenuListener, Playlist playlist)
	{
		inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.contextMenuListener = contextMenuListener;
		this.playlist = playlist;
	}

	public AudioItem getItem(int position)
	{
		return (playlist != null ? playlist.getItem(position) : null);
	}

	public void setPlaylist(Playlist playlist)
	{
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	@Override
	public int getItemCount()
	{
		return (playlist != null ? playlist.size() : 0);
	}

	@Override
	public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		return new TrackHolder(inflater.inflate(R.layout.playlist_item, parent, false));
	}

	@Override
	public void onBindViewHolder(TrackHolder holder, int position)
	{
		// RecyclerView binds only positions below getItemCount, which is 0 for a null playlist, so
		// playlist is non-null here.
		AudioItem item = playlist.getItem(position);
		boolean current = playlist.isCurrentIndex(position);
		holder.title.setText(item.title);
		holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
		holder.description.setText(item.description);
		// GONE rather than INVISIBLE, so a row without a description takes no space for it.
		holder.description.setVisibility(TextUtils.isEmpty(item.description) ? View.GONE : View.VISIBLE);
		holder.itemView.setActivated(current);
	}

	class TrackHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener
	{
		final TextView title, description;

		TrackHolder(View view)
		{
			super(view);
			title = view.findViewById(R.id.title);
			description = view.findViewById(R.id.description);
			view.setOnClickListener(this);
			view.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View view)
		{
			// getAdapterPosition can be RecyclerView.NO_POSITION (-1) while the list is being
			// updated; it is passed on unchecked.
			clickListener.onTrackClicked(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
		{
			contextMenuListener.onCreateTrackContextMenu(menu, getAdapterPosition());
		}
	}
}
