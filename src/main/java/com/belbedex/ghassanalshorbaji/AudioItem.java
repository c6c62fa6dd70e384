/*
 * Parcelable record of one track: text fields, a source url, a duration and a Type that says where
 * the url points. Type.fromKeyword turns a playlist's type keyword into a Type, falling back to
 * UNSUPPORTED. isSameItem and areSame decide identity by url and title, and the parcel writes and
 * reads the fields in one fixed order.
 */
package com.belbedex.ghassanalshorbaji;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The url is the playback source and the key of the download cache.
 */
public class AudioItem implements Parcelable {

	/**
	 * Where a track comes from, named in the podcasts' track_types arrays by its keyword.
	 */
	public enum Type {
		/** An episode file on a server: streamed, or downloaded into the cache. */
		REMOTE("remote"),
		/** A live stream: streamed only, with listener stats from its server. */
		LIVE_STREAM("live"),
		/** A file packed in the app's assets, under the playlist's folder. */
		ASSET("asset"),
		/** A file on the device. */
		LOCAL_FILE("file"),
		/** A keyword this player doesn't know; nothing is started for it. */
		UNSUPPORTED("");

		/** The keyword of an RSS feed entry, which expands into one REMOTE item per episode. */
		public static final String FEED = "feed";

		/**
		 * UNSUPPORTED's empty keyword is skipped, so it is never matched.
		 */
		final String keyword;

		Type(String keyword) {
			this.keyword = keyword;
		}

		public boolean isLiveStream() {
			return this == LIVE_STREAM;
		}

		static Type fromKeyword(String keyword) {
			for (Type type : values()) {
				// The keyword must not be null. It is trimmed and compared ignoring case, so "
				// Remote " gives REMOTE, and an empty keyword gives UNSUPPORTED.
				if (type != UNSUPPORTED && type.keyword.equalsIgnoreCase(keyword.trim())) {
					return type;
				}
			}
			return UNSUPPORTED;
		}
	}

	/**
	 * Its null url makes isSameItem false against every item, but areSame still counts it as equal
	 * to itself by reference.
	 */
	private static final AudioItem EMPTY = new AudioItem(null, null, null, Type.UNSUPPORTED);

	public String title;
	public String description;
	public String url;
	public String album;
	public String artist;
	/** Publication date as the feed gives it (RFC 822), read back with DateParser. */
	public String date;
	/** Length in seconds; 0 when unknown. */
	public int duration;
	/**
	 * Must be non-null to be parcelled, since writeToParcel calls type.name().
	 */
	public Type type;

	public AudioItem(String title, String description, String url, Type type) {
		this.title = title;
		this.description = description;
		this.url = url;
		this.type = type;
	}

	/**
	 * The placeholder for "no item": never the same item as a real one.
	 */
	public static AudioItem empty() {
		return EMPTY;
	}

	public boolean isRemote() {
		// Live streams count as remote too, so both play from their url when not cached.
		return type == Type.REMOTE || type == Type.LIVE_STREAM;
	}

	public boolean isLocalFile() {
		return type == Type.LOCAL_FILE;
	}

	public boolean isAsset() {
		return type == Type.ASSET;
	}

	public boolean isUnsupported() {
		return type == Type.UNSUPPORTED;
	}

	/**
	 * The same track: the same source and title. The placeholder and items without a source match
	 * nothing.
	 */
	public boolean isSameItem(AudioItem other) {
		// No other field takes part, so two items with the same url and both titles null match.
		return other != null && url != null && url.equals(other.url)
				&& (title == null ? other.title == null : title.equals(other.title));
	}

	public static boolean areSame(AudioItem a, AudioItem b) {
		// The same reference, including both null, counts as the same. A null first argument with
		// a non-null second does not.
		return a == b || (a != null && a.isSameItem(b));
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(title);
		out.writeString(description);
		out.writeString(url);
		out.writeString(album);
		out.writeString(artist);
		out.writeString(date);
		out.writeInt(duration);
		// Stored by constant name and read back with valueOf, so the writer and the reader must
		// share the enum's names.
		out.writeString(type.name());
	}

	public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			// Reads must follow the write order exactly. Java evaluates these three arguments left
			// to right, so they receive title, description and url.
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
			item.album = in.readString();
			item.artist = in.readString();
			item.date = in.readString();
			item.duration = in.readInt();
			item.type = Type.valueOf(in.readString());
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
