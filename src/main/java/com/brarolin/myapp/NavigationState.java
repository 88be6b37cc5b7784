/*
 * Two static fields that any code can read and reset directly, with no locking.
 */
package com.brarolin.myapp;

/** Navigation in progress from a dashboard; reset after every launch from it. */
public class NavigationState
{
	public static boolean pending;
	public static int count;
}
