/*
 * Any failure, from a network error to a non-numeric field, returns the shared empty StreamInfo
 * instead of throwing.
 */
package com.music.BollywoodSongs2019;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Looks up a live stream's status on its server's Shoutcast-style page /7.html:
 * "current,status,peak,max,unique,bitrate,title" (the title may hold commas).
 */
public class StreamInfoTask extends TrackInfoTask<String>
{
	public StreamInfoTask(Listener listener)
	{
		super(listener);
	}

	@Override
	protected StreamInfo doInBackground(String... uris)
	{
		try
		{
			HttpURLConnection connection = (HttpURLConnection)new URL(new URL(uris[0]), "/7.html").openConnection();
			connection.setConnectTimeout(5000);
			connection.setReadTimeout(5000);
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			StringBuilder page = new StringBuilder();
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8")))
			{
				for (String line; (line = reader.readLine()) != null; )
					page.append(line);
			}
			finally
			{
				connection.disconnect();
			}

			// A limit of 7 leaves commas inside the title: "5,1,9,100,7,128,A, B" gives the title
			// "A, B".
			String[] fields = page.toString().replaceAll("<[^>]*>", "").trim().split(",", 7);
			int[] numbers = new int[6];
			// Missing fields stay 0, and a page with fewer than seven fields leaves title null.
			for (int i = 0; i < Math.min(fields.length, 6); i++)
				numbers[i] = Integer.parseInt(fields[i].trim());

			StreamInfo info = new StreamInfo();
			info.currentListeners = numbers[0];
			info.streamStatus = numbers[1];
			info.peakListeners = numbers[2];
			info.maxListeners = numbers[3];
			info.uniqueListeners = numbers[4];
			info.bitrate = numbers[5];
			if (fields.length > 6)
				info.title = fields[6].trim();
			return info;
		}
		catch (Exception e)
		{
			return StreamInfo.empty();
		}
	}
}
