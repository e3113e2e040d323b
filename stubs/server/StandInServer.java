package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Executors;

/**
 * Stand-in for the internet servers the tracks name (music.example.com, radio.example.com): a small
 * HTTP server on loopback that serves the files under a folder for any host, answering also as the
 * HTTP proxy (absolute URLs in the request line). /stream is a live stream that loops songs/track3.mp3
 * until the client goes away; /7.html is its Shoutcast-style status computed from the open listeners.
 */
public class StandInServer
{
	private static final String STREAM_SOURCE = "songs/track3.mp3";
	private static final int MAX_LISTENERS = 32;
	private static final int BITRATE = 128;

	private final File root;
	private final HttpServer http;
	private final List<InetAddress> listeners = new ArrayList<>();
	private int peakListeners;

	private StandInServer(File root) throws IOException
	{
		this.root = root;
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		http.createContext("/", this::handle);
		http.setExecutor(Executors.newCachedThreadPool());
		http.start();
	}

	public static StandInServer start(File wwwRoot) throws IOException
	{
		return new StandInServer(wwwRoot);
	}

	public int port()
	{
		return http.getAddress().getPort();
	}

	private void handle(HttpExchange exchange) throws IOException
	{
		String path = exchange.getRequestURI().getPath();
		File source = new File(root, STREAM_SOURCE);
		if ("/stream".equals(path) && source.isFile())
			stream(exchange, source);
		else if ("/7.html".equals(path))
			send(exchange, "text/html", status(source).getBytes("UTF-8"));
		else
		{
			File file = new File(root, path);
			if (file.isFile())
				send(exchange, contentType(path), Files.readAllBytes(file.toPath()));
			else
			{
				exchange.sendResponseHeaders(404, -1);
				exchange.close();
			}
		}
	}

	private void send(HttpExchange exchange, String contentType, byte[] body) throws IOException
	{
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(200, body.length > 0 ? body.length : -1);
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(body);
		}
	}

	/** Sends the source's bytes in a loop, chunked, as one open listener until the client goes away. */
	private void stream(HttpExchange exchange, File source) throws IOException
	{
		InetAddress address = exchange.getRemoteAddress().getAddress();
		synchronized (listeners)
		{
			listeners.add(address);
			peakListeners = Math.max(peakListeners, listeners.size());
		}
		exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
		exchange.sendResponseHeaders(200, 0);
		byte[] audio = Files.readAllBytes(source.toPath());
		try (OutputStream out = exchange.getResponseBody())
		{
			while (true)
			{
				for (int i = 0; i < audio.length; i += 4096)
				{
					out.write(audio, i, Math.min(4096, audio.length - i));
					out.flush();
					Thread.sleep(50);
				}
			}
		}
		catch (IOException | InterruptedException e)
		{
			// The client went away (or the server stops).
		}
		finally
		{
			synchronized (listeners)
			{
				listeners.remove(address);
			}
			exchange.close();
		}
	}

	/** current,status,peak,max,unique,bitrate,title in a Shoutcast 7.html page. */
	private String status(File source)
	{
		synchronized (listeners)
		{
			String title = source.isFile() ? source.getName().replaceFirst("\\.mp3$", "") : "";
			return "<html><body>" + listeners.size() + "," + (source.isFile() ? 1 : 0) + "," + peakListeners + ","
					+ MAX_LISTENERS + "," + new HashSet<>(listeners).size() + "," + BITRATE + "," + title + "</body></html>";
		}
	}

	private static String contentType(String path)
	{
		if (path.endsWith(".mp3"))
			return "audio/mpeg";
		if (path.endsWith(".m3u"))
			return "audio/x-mpegurl";
		if (path.endsWith(".pls"))
			return "audio/x-scpls";
		if (path.endsWith(".html"))
			return "text/html";
		return "application/octet-stream";
	}
}
