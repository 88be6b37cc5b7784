/*
 * A plain two-value choice carrying no data, compared by identity.
 */
package com.brarolin.myapp;

/** How remote tracks are played: streamed as they come, or downloaded first. */
public enum PlayerType
{
	STREAM, DOWNLOAD
}
