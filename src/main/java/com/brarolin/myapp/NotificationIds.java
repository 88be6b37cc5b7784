/*
 * AtomicInteger hands each caller a distinct value from 1000 up, even across threads, within one
 * process.
 */
package com.brarolin.myapp;

import java.util.concurrent.atomic.AtomicInteger;

/** Hands out ids for notifications and request codes for pending intents, a new one each call. */
public class NotificationIds
{
	private static final AtomicInteger next = new AtomicInteger(1000);

	public static int nextId()
	{
		return next.getAndIncrement();
	}
}
