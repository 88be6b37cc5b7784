/*
 * States a playlist manager moves through while it loads, expands and saves, each with
 * in-progress, done, error and cancelled outcomes.
 */
package com.brarolin.myapp;

/** What a playlist manager is doing or last did; stored by name. */
public enum PlaylistStatus
{
	UNKNOWN,
	LOADING,
	FRESH,
	STALE,
	NOT_FOUND,
	ERROR_LOADING,
	CANCELLED_LOADING,
	EXPANDING,
	EXPANDED,
	ERROR_EXPANDING,
	CANCELLED_EXPANDING,
	SAVING,
	SAVED,
	ERROR_SAVING
}
