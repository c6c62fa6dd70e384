/*
 * Stages of loading, expanding and saving a playlist, each ending in a success, error or cancelled
 * value.
 */
package com.belbedex.ghassanalshorbaji;

/**
 * Where a playlist manager stands with its current request. The managers persist the name, so
 * the activities read it without binding.
 */
public enum PlaylistStatus {
	UNKNOWN,
	LOADING,
	ERROR_LOADING,
	CANCELLED_LOADING,
	FRESH,
	STALE,
	NOT_FOUND,
	EXPANDING,
	ERROR_EXPANDING,
	CANCELLED_EXPANDING,
	EXPANDED,
	SAVING,
	SAVED,
	ERROR_SAVING
}
