/*
 * Schedules a Runnable that reposts itself on the main looper. start posts the first beat. Each
 * beat runs the task, then posts itself again 500 ms later. stop clears the flag and removes any
 * pending beat.
 */
package com.brarolin.myapp;

import android.os.Handler;
import android.os.Looper;

/** Runs a task on the main thread on a steady beat while started, as for a blinking label. */
public class Blinker
{
	private static final int BEAT_MS = 500;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable tick;
	private boolean running;
	private final Runnable beat = new Runnable()
	{
		@Override
		public void run()
		{
			tick.run();
			handler.postDelayed(this, BEAT_MS);
		}
	};

	public Blinker(Runnable tick)
	{
		this.tick = tick;
	}

	public void start()
	{
		// Repeated starts are ignored, so only one beat chain is ever queued.
		if (!running)
		{
			running = true;
			handler.postDelayed(beat, BEAT_MS);
		}
	}

	public void stop()
	{
		running = false;
		handler.removeCallbacks(beat);
	}
}
