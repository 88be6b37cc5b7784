/*
 * A Binder that gives clients a weak handle to the service it was created with.
 */
package com.brarolin.myapp;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** Hands a bound service to its clients without keeping it alive; get() returns null once it is gone. */
public class ServiceBinder<S> extends Binder
{
	/**
	 * This field is final, so it always refers to the constructor's service or, after collection,
	 * to nothing.
	 */
	public final WeakReference<S> serviceRef;

	public ServiceBinder(S service)
	{
		serviceRef = new WeakReference<>(service);
	}
}
