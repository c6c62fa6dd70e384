/*
 * Immutable holder of three tag strings; the constructor maps null to "", so readers never need a
 * null check.
 */
package com.belbedex.ghassanalshorbaji;

/**
 * The tags read from an audio file; an absent tag is "".
 */
public class TrackInfo {
	public final String artist;
	public final String album;
	public final String year;

	public TrackInfo(String artist, String album, String year) {
		this.artist = artist == null ? "" : artist;
		this.album = album == null ? "" : album;
		this.year = year == null ? "" : year;
	}
}
