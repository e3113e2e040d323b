package com.music.BollywoodSongs2019;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes one file in the background and tells the callback on the main thread whether it worked.
 */
public class DeleteFileTask extends AsyncTask<String, Void, Boolean>
{
	public interface Callback
	{
		void onComplete(boolean deleteSuccessful);
	}

	private final Callback callback;

	public DeleteFileTask(Callback callback)
	{
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths)
	{
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(Boolean deleted)
	{
		callback.onComplete(deleted);
	}
}
