/*
 * Each start command either records a cancel time for a URI or queues a download on one worker
 * thread, and then queues stopSelf(startId) behind it. The main thread writes the cancels map
 * while the worker reads and removes entries, so the map is concurrent. download checks for a
 * cancel before connecting and again before every read. It reports each outcome through local
 * broadcasts built by result().
 */
package com.music.BollywoodSongs2019;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request after another on a worker thread, through
 * a temporary file renamed when complete. Broadcasts DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED
 * and ERROR, each carrying the request's extras. Action CANCEL drops the URI's downloads asked for
 * up to its TIMESTAMP, queued or running.
 */
public class FileDownloader extends Service
{
	private static final String EXTRA = "com.music.BollywoodSongs2019.extra.";
	/**
	 * One thread runs requests in arrival order, and each stopSelf task runs only after the
	 * request queued before it.
	 */
	private final ExecutorService worker = Executors.newSingleThreadExecutor();
	// URI -> time of its latest CANCEL
	private final Map<String, Long> cancels = new ConcurrentHashMap<>();

	@Override
	public int onStartCommand(final Intent intent, int flags, final int startId)
	{
		// A later CANCEL for the same URI replaces the earlier time; a missing TIMESTAMP stores 0.
		if ("com.music.BollywoodSongs2019.FileDownloader.action.CANCEL".equals(intent.getAction()))
			cancels.put(intent.getStringExtra(EXTRA + "FROM_URI"), intent.getLongExtra(EXTRA + "TIMESTAMP", 0));
		else
			worker.execute(new Runnable()
			{
				@Override
				public void run()
				{
					download(intent);
				}
			});
		// stopSelf(startId) stops the service only when startId is the latest start, so queuing it
		// here keeps the service alive until the newest request's work has run.
		worker.execute(new Runnable()
		{
			@Override
			public void run()
			{
				stopSelf(startId);
			}
		});
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy()
	{
		worker.shutdown();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	// true (once) when a CANCEL for uri came at or after the request's time
	private boolean cancelled(String uri, long requestTime)
	{
		Long cancelTime = cancels.get(uri);
		// Example: a request at 100 with a cancel at 150 is dropped and the entry removed; a
		// request at 200 downloads and leaves the entry in place.
		if (cancelTime == null || requestTime > cancelTime)
			return false;
		cancels.remove(uri);
		return true;
	}

	private void send(Intent broadcast)
	{
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}

	private Intent result(String what, Intent request)
	{
		return new Intent("com.music.BollywoodSongs2019.FileDownloader.broadcast." + what).addCategory(Intent.CATEGORY_DEFAULT).putExtras(request);
	}

	private void download(Intent request)
	{
		String from = request.getStringExtra(EXTRA + "FROM_URI");
		String to = request.getStringExtra(EXTRA + "TO_PATH");
		long requestTime = request.getLongExtra(EXTRA + "TIMESTAMP", 0);
		if (cancelled(from, requestTime))
		{
			send(result("CANCELLED", request));
			return;
		}
		// Bytes go to TO_PATH plus .part and are renamed only when the transfer ends, so TO_PATH
		// never holds a partial file.
		File part = new File(to + ".part");
		HttpURLConnection connection = null;
		try
		{
			connection = (HttpURLConnection) new URL(from).openConnection();
			String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
			if (accept != null)
				connection.setRequestProperty("Accept", accept);
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
				throw new IOException(from + ": " + connection.getResponseCode() + " " + connection.getResponseMessage());
			String type = connection.getContentType();
			ArrayList<String> refused = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
			// Parameters are cut and case lowered, so "Audio/MPEG; charset=x" is checked as
			// "audio/mpeg"; entries in the refused list must be lowercase to match.
			if (type != null && refused != null && refused.contains(type.split(";")[0].trim().toLowerCase()))
				throw new IOException(from + ": unacceptable content type " + type);
			// This is -1 when the server gives no length; then done never equals total, and
			// progress comes only at 64 KiB steps.
			long total = connection.getContentLengthLong();
			send(result("DOWNLOADING", request));
			boolean stopped = false;
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part))
			{
				byte[] buffer = new byte[8192];
				long done = 0, reported = 0;
				int n;
				// stopped records whether a cancel ended the loop; a cancel takes effect within
				// one 8192-byte read.
				while (!(stopped = cancelled(from, requestTime)) && (n = in.read(buffer)) != -1)
				{
					out.write(buffer, 0, n);
					done += n;
					// progress every 64 KiB and at the end
					if (done - reported >= 65536 || done == total)
					{
						reported = done;
						send(result("PROGRESS", request).putExtra(EXTRA + "PROGRESS_BYTES", done).putExtra(EXTRA + "TOTAL_BYTES", total));
					}
				}
			}
			if (stopped)
			{
				part.delete();
				send(result("CANCELLED", request));
			}
			else if (part.renameTo(new File(to)))
				send(result("DOWNLOADED", request));
			else
				throw new IOException("Unable to write " + to);
		}
		catch (IOException e)
		{
			// MalformedURLException is an IOException too, so a bad FROM_URI also ends here as
			// ERROR.
			part.delete();
			send(result("ERROR", request).putExtra(EXTRA + "ERROR_MESSAGE", e.getMessage()));
		}
		finally
		{
			if (connection != null)
				connection.disconnect();
		}
	}
}
