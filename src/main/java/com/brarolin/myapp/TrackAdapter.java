/*
 * Adapts a Playlist to a RecyclerView. Each inflated row gets a RowHolder, which is bound from the
 * playlist's item and current index. The click and context-menu listeners are attached once, when
 * the holder is created, and read the holder's position when the event happens. setPlaylist swaps
 * the data and rebinds every row. The context menu is built in two steps: the menu listener adds
 * its entries, then addCacheEntries appends entries chosen from the cache map, the caching setting
 * and the playback state.
 */
package com.brarolin.myapp;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a playlist, from the given row layout: each track's title and description, and which
 * one is current. A tap plays the row's track; a long press opens its context menu, which the menu
 * listener fills and which offers the cache entries that apply to the track (groups 11 to 19, item
 * id the track index).
 */
public class TrackAdapter extends RecyclerView.Adapter<TrackAdapter.RowHolder>
{
	public interface TrackClickListener
	{
		/** A row tap; negative indexes are no row. */
		void onClick(int index);
	}

	public interface TrackMenuListener
	{
		void onCreateTrackMenu(ContextMenu menu, int index);
	}

	static final class RowHolder extends RecyclerView.ViewHolder
	{
		final TextView title;
		final TextView description;
		/**
		 * Shown only for the current track. Other rows set it INVISIBLE, so it keeps its space and
		 * the row layout does not shift.
		 */
		final View nowPlaying;

		RowHolder(View row)
		{
			super(row);
			title = (TextView) row.findViewById(R.id.row_title);
			description = (TextView) row.findViewById(R.id.row_description);
			nowPlaying = row.findViewById(R.id.row_now_playing);
		}
	}

	private final Context context;
	private final TrackClickListener clickListener;
	private final TrackMenuListener menuListener;
	private final int rowLayoutResId;
	/**
	 * Null means no rows. getItem and getItemCount check for null, and rows are only bound when
	 * the count is above zero.
	 */
	private Playlist playlist;

	public TrackAdapter(Context context, TrackClickListener clickListener, TrackMenuListener menuListener,
			Playlist playlist, int rowLayoutResId)
	{
		this.context = context;
		this.clickListener = clickListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
		this.rowLayoutResId = rowLayoutResId;
	}

	public void setPlaylist(Playlist playlist)
	{
		this.playlist = playlist;
		// Every row is rebound, because both the items and the current index may differ.
		notifyDataSetChanged();
	}

	/** The row's track, or null without one. */
	public AudioItem getItem(int index)
	{
		return playlist != null ? playlist.getItem(index) : null;
	}

	@Override
	public int getItemCount()
	{
		return playlist != null ? playlist.getCount() : 0;
	}

	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		// Because the listeners read getAdapterPosition at event time, a recycled holder reports
		// the row it shows now. While a change is pending, the position is NO_POSITION (-1), which
		// is why a negative index means no row.
		final RowHolder holder = new RowHolder(LayoutInflater.from(context).inflate(rowLayoutResId, parent, false));
		holder.itemView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				clickListener.onClick(holder.getAdapterPosition());
			}
		});
		holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener()
		{
			@Override
			public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
			{
				int index = holder.getAdapterPosition();
				// The menu listener's entries come first, and the cache and playback entries
				// follow them.
				menuListener.onCreateTrackMenu(menu, index);
				addCacheEntries(menu, index);
			}
		});
		return holder;
	}

	@Override
	public void onBindViewHolder(RowHolder holder, int position)
	{
		AudioItem item = playlist.getItem(position);
		holder.title.setText(item.title);
		holder.description.setText(item.description);
		boolean current = playlist.isCurrentIndex(position);
		holder.nowPlaying.setVisibility(current ? View.VISIBLE : View.INVISIBLE);
		// The activated state lets a state-list background highlight the current row.
		holder.itemView.setActivated(current);
	}

	/**
	 * Download, cancel or delete by the track's cache state; play; pause and stop for the current track;
	 * rewind for the current track and for a track whose saved position is past its start.
	 */
	private void addCacheEntries(ContextMenu menu, int index)
	{
		AudioItem item = getItem(index);
		if (item == null)
		{
			return;
		}
		AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
		// Cache entries need a downloadable track, caching turned on and a loaded cache map.
		// Without all three, only the playback entries are added.
		if (item.isDownloadable() && CacheSettings.isCachingEnabled() && cache != null)
		{
			CacheItem.Status status = cache.getStatus(item.url);
			// Exactly one cache choice is offered: cancel while queued or downloading, delete once
			// downloaded, and otherwise download-and-play together with download.
			if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING)
			{
				menu.add(13, index, Menu.NONE, R.string.audio_context_menu_cancel_download);
			}
			else if (cache.isDownloaded(item.url))
			{
				menu.add(19, index, Menu.NONE, R.string.audio_context_menu_delete_download);
			}
			else
			{
				menu.add(11, index, Menu.NONE, R.string.audio_context_menu_download_and_play);
				menu.add(12, index, Menu.NONE, R.string.audio_context_menu_download);
			}
		}
		// A stopped track counts as not current, so it gets play but no pause or stop.
		boolean current = playlist.isCurrentIndex(index) && playlist.state != AudioService.PlaybackState.Stopped;
		// Play is offered unless this track is current and playing. A current, paused track shows
		// play and stop but not pause.
		if (!current || playlist.state != AudioService.PlaybackState.Playing)
		{
			menu.add(14, index, Menu.NONE, R.string.audio_context_menu_play);
		}
		if (current)
		{
			if (playlist.state == AudioService.PlaybackState.Playing)
			{
				menu.add(16, index, Menu.NONE, R.string.audio_context_menu_pause);
			}
			menu.add(17, index, Menu.NONE, R.string.audio_context_menu_stop);
		}
		if (current || (cache != null && cache.getItem(item.url).progress > 0))
		{
			menu.add(18, index, Menu.NONE, R.string.audio_context_menu_rewind);
		}
	}
}
