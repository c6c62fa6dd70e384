/*
 * Binds each item of a Playlist to a row showing its title, a locale-formatted date (or the raw
 * date string), a duration, and a status text. For the current track the status comes from the
 * playlist's playback state; for other tracks it comes from the CacheController's download state.
 * The Playlist and CacheController can be swapped at any time, and each swap redraws every row.
 * Each TrackHolder sends a tap and a long-press context menu, with the row's adapter position, to
 * the listeners given at construction.
 */
package com.belbedex.ghassanalshorbaji;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Date;

/**
 * The rows of a podcast list: each episode's title, date, length, and its play or download
 * state. A tap and a long-press go to the screen's listeners.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackHolder> {

	public interface TrackAdapterSelectListener extends ListCallbacks.ItemClickListener {
	}

	public interface TrackAdapterMenuListener extends ListCallbacks.ContextMenuListener {
	}

	private final Context context;
	private final TrackAdapterSelectListener selectListener;
	private final TrackAdapterMenuListener menuListener;
	/**
	 * Inflated for every row, so the layout must contain the title_text, date_text, time_total and
	 * status_text TextViews that TrackHolder looks up.
	 */
	private final int rowLayout;
	/**
	 * A null playlist makes the list empty: getItemCount gives 0 and getItem gives null.
	 */
	private Playlist playlist;
	/**
	 * While null, rows other than the current track show an empty status.
	 */
	private CacheController cacheController;

	public PlaylistAdapter(Context context, TrackAdapterSelectListener selectListener, TrackAdapterMenuListener menuListener,
			Playlist playlist, CacheController cacheController, int rowLayout) {
		this.context = context;
		this.selectListener = selectListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
		this.cacheController = cacheController;
		this.rowLayout = rowLayout;
	}

	/**
	 * A new playlist invalidates every position, so the whole list is redrawn rather than single
	 * rows.
	 */
	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	public void setCacheController(CacheController cacheController) {
		this.cacheController = cacheController;
		notifyDataSetChanged();
	}

	public AudioItem getItem(int position) {
		return playlist == null ? null : playlist.getItem(position);
	}

	@Override
	public int getItemCount() {
		return playlist == null ? 0 : playlist.size();
	}

	@Override
	public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// The parent is passed so the row's layout params apply, but attachToRoot is false because
		// RecyclerView adds the row itself.
		return new TrackHolder(LayoutInflater.from(parent.getContext()).inflate(rowLayout, parent, false));
	}

	@Override
	public void onBindViewHolder(TrackHolder holder, int position) {
		final AudioItem item = getItem(position);
		holder.title.setText(item.title);
		// If DateParser can't read the string, the raw item.date is shown unchanged instead of a
		// formatted date.
		final Date date = DateParser.parse(item.date);
		holder.date.setText(date != null ? DateUtils.formatDateTime(context, date.getTime(),
				DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL) : item.date);
		// A duration of 0 or less leaves the length blank instead of showing a zero time.
		holder.length.setText(item.duration > 0 ? TimeFormatter.formatSeconds(item.duration) : "");
		holder.state.setText(getState(position, item));
		// The activated state marks the current track's row, so a recycled row must have it reset
		// on every bind.
		holder.itemView.setActivated(playlist.isCurrent(position));
	}

	/**
	 * The current track shows how it plays; any other, where its download stands.
	 */
	private String getState(int position, AudioItem item) {
		// Only Playing, Paused and Preparing give a playback label; any other state of the current
		// track falls through to its download status.
		if (playlist.isCurrent(position)) {
			switch (playlist.playbackState) {
				case Playing:
					return context.getString(R.string.status_playing);
				case Paused:
					return context.getString(R.string.status_paused);
				case Preparing:
					return context.getString(R.string.buffering);
				default:
					break;
			}
		}
		if (cacheController == null) {
			return "";
		}
		// Checked before the stored status, so a cached file always shows as downloaded whatever
		// its status says.
		if (cacheController.isCached(item.url)) {
			return context.getString(R.string.status_downloaded);
		}
		final CacheItem.CacheStatus status = cacheController.getStatus(item.url);
		// Only these four statuses have a visible label; every other status shows nothing.
		switch (status) {
			case QUEUED:
			case DOWNLOADING:
			case CANCELLED:
			case ERROR:
				return status.getLabel(context);
			default:
				return "";
		}
	}

	final class TrackHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
			View.OnCreateContextMenuListener {
		final TextView title;
		final TextView date;
		final TextView length;
		final TextView state;

		TrackHolder(View row) {
			super(row);
			title = (TextView) row.findViewById(R.id.title_text);
			date = (TextView) row.findViewById(R.id.date_text);
			length = (TextView) row.findViewById(R.id.time_total);
			state = (TextView) row.findViewById(R.id.status_text);
			row.setOnClickListener(this);
			row.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View view) {
			// getAdapterPosition can be RecyclerView.NO_POSITION while the row's data is changing,
			// and that value is passed on as is.
			selectListener.onItemClick(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
			menuListener.onContextMenu(menu, getAdapterPosition());
		}
	}
}
