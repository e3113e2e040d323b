package com.music.BollywoodSongs2019;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a Runnable every interval milliseconds on the main thread. The owner starts it by posting
 * task and setting running; the task runs the Runnable and posts itself again while running.
 */
public class Blinker
{
	public final Handler handler = new Handler(Looper.getMainLooper());
	public final Runnable task;
	public int interval = 500;
	public boolean running;

	public Blinker(final Runnable runnable)
	{
		task = new Runnable()
		{
			@Override
			public void run()
			{
				if (running)
				{
					runnable.run();
					handler.postDelayed(this, interval);
				}
			}
		};
	}

	public void stop()
	{
		running = false;
		handler.removeCallbacks(task);
	}
}
