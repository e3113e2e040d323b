package com.music.BollywoodSongs2019;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of one Playlist with a MediaPlayer: asset tracks from the list's asset folder,
 * tracks the audio cache holds from their files, others streamed from their URI. It takes the
 * actions START, PLAY, PAUSE, STOP, PREV and NEXT, advances by the list's modes at a track's end,
 * retries a failing remote track a few times, follows audio focus, keeps resume positions in the
 * audio cache map and reports its state to the screen through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, AudioManager.OnAudioFocusChangeListener
{
	public enum State { Preparing, Playing, Paused, Stopped }

	private static final String ACTION = "com.music.BollywoodSongs2019.audio.action.";
	private static final String EXTRA = "com.music.BollywoodSongs2019.extra.";
	private static final String BROADCAST = "com.music.BollywoodSongs2019.broadcast.";
	private static final String CACHE_FILE = "audio_cache.dat";
	private static final int MAX_RETRIES = 3;

	// The running instance, for the playlist manager's static calls
	private static AudioService instance;

	public int retryCount;

	private Playlist playlist;
	private MediaPlayer player;
	private AudioItem currentItem;
	private State state = State.Stopped;
	private boolean prepared;
	private boolean streaming;
	private boolean autoResume;
	private int playerType;
	// A PLAY for a list not held waits here for onPlaylistLoaded
	private String pendingPlaylistId;
	private int pendingIndex = -1;

	@Override
	public void onCreate()
	{
		super.onCreate();
		instance = this;
	}

	@Override
	public void onDestroy()
	{
		releasePlayer();
		((AudioManager)getSystemService(AUDIO_SERVICE)).abandonAudioFocus(this);
		instance = null;
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return new LocalBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
		switch (intent.getAction())
		{
			case ACTION + "PLAY":
			{
				int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
				String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
				if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id)))
				{
					// The list is loaded first; onPlaylistLoaded plays the index then.
					pendingPlaylistId = playlistId;
					pendingIndex = index;
					PendingIntent loadIntent = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
					if (loadIntent != null)
					{
						try
						{
							loadIntent.send();
						}
						catch (PendingIntent.CanceledException e)
						{
							e.printStackTrace();
						}
					}
				}
				else if (playlist != null)
					play(index != -1 ? index : Math.max(playlist.getCurrentIndex(), 0));
				break;
			}
			case ACTION + "PAUSE":
				pause();
				break;
			case ACTION + "STOP":
				stop();
				break;
			case ACTION + "PREV":
				if (playlist != null)
					play(playlist.previous());
				break;
			case ACTION + "NEXT":
				if (playlist != null)
					play(playlist.next(Playlist.AdvanceReason.MANUAL));
				break;
			default:
				break;
		}
		return START_NOT_STICKY;
	}

	/**
	 * Called by the playlist manager (on its worker thread) with a loaded list. If a PLAY waits for
	 * this list, the running service takes it and plays the wanted track.
	 */
	public static void onPlaylistLoaded(final Playlist p)
	{
		new Handler(Looper.getMainLooper()).post(() ->
		{
			AudioService service = instance;
			if (service != null && service.pendingPlaylistId != null && service.pendingPlaylistId.equals(p.id))
			{
				int index = service.pendingIndex;
				service.pendingPlaylistId = null;
				service.pendingIndex = -1;
				service.setPlaylist(p);
				service.play(index == -1 ? p.getCurrentIndex() : index);
			}
		});
	}

	/**
	 * Called by the playlist manager after an expand. A stopped service holding the same list takes
	 * the new one.
	 */
	public static void onPlaylistExpanded(final Playlist p)
	{
		new Handler(Looper.getMainLooper()).post(() ->
		{
			AudioService service = instance;
			if (service != null && service.playlist != null && service.playlist.isSameAs(p) && service.isStopped())
				service.setPlaylist(p);
		});
	}

	public void setPlaylist(Playlist playlist)
	{
		this.playlist = playlist;
	}

	public Playlist getPlaylist()
	{
		return playlist;
	}

	public void setAutoResume(boolean autoResume)
	{
		this.autoResume = autoResume;
	}

	public String getPlayAction()
	{
		return ACTION + "PLAY";
	}

	public String getPauseAction()
	{
		return ACTION + "PAUSE";
	}

	public String getStopAction()
	{
		return ACTION + "STOP";
	}

	public String getPrevAction()
	{
		return ACTION + "PREV";
	}

	public String getNextAction()
	{
		return ACTION + "NEXT";
	}

	public Playlist.ShuffleMode getShuffleMode()
	{
		return (playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL);
	}

	public Playlist.RepeatMode getRepeatMode()
	{
		return (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF);
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode)
	{
		if (playlist != null)
			playlist.repeatMode = repeatMode;
	}

	public String getNowPlayingText()
	{
		return (currentItem != null && currentItem.title != null ? currentItem.title : "");
	}

	public State getState()
	{
		return state;
	}

	public AudioItem getCurrentItem()
	{
		return currentItem;
	}

	public boolean isPrepared()
	{
		return prepared;
	}

	public int getDuration()
	{
		return (prepared ? player.getDuration() : -1);
	}

	public int getCurrentPosition()
	{
		return (prepared ? player.getCurrentPosition() : -1);
	}

	public boolean isPlaying()
	{
		return state == State.Playing;
	}

	public boolean isPaused()
	{
		return state == State.Paused;
	}

	public boolean isStopped()
	{
		return state == State.Stopped;
	}

	public boolean isStreaming()
	{
		return streaming;
	}

	public void seekTo(int position)
	{
		if (prepared)
		{
			player.seekTo(position);
			broadcast(new Intent(BROADCAST + "POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", position));
		}
	}

	/**
	 * Plays the list's track at index; the paused current track resumes and a playing or preparing
	 * one goes on.
	 */
	private void play(int index)
	{
		AudioItem item = playlist.getItem(index);
		if (item == null)
			return;
		if (state != State.Stopped && AudioItem.isSame(item, currentItem))
		{
			if (state == State.Paused)
				resume();
			return;
		}
		// The track being left keeps where it was left
		if (prepared)
			savePosition(player.getCurrentPosition());
		playlist.setCurrentIndex(index);
		retryCount = 0;
		startTrack(item);
	}

	// A new player for item, prepared asynchronously; onPrepared starts it
	private void startTrack(AudioItem item)
	{
		releasePlayer();
		currentItem = item;
		((AudioManager)getSystemService(AUDIO_SERVICE)).requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		AudioCacheMap map = AudioCacheService.getCache(CACHE_FILE);
		try
		{
			if (item.isAsset())
			{
				AssetFileDescriptor fd = getAssets().openFd(playlist.assetFolder + "/" + item.uri);
				player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				fd.close();
			}
			else if (map != null && map.isCached(item.uri) && new File(map.getFilePath(item.uri)).exists())
				player.setDataSource(map.getFilePath(item.uri));
			else
			{
				streaming = true;
				player.setDataSource(item.uri);
			}
			setState(State.Preparing);
			broadcast(new Intent(BROADCAST + "TRACK_CHANGED"));
			broadcast(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", getNowPlayingText()));
			player.prepareAsync();
		}
		catch (IOException e)
		{
			fail();
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp)
	{
		prepared = true;
		AudioCacheMap map = AudioCacheService.getCache(CACHE_FILE);
		if (map != null && map.hasItem(currentItem.uri) && map.getItem(currentItem.uri).savedPosition > 0)
			mp.seekTo(map.getItem(currentItem.uri).savedPosition);
		mp.start();
		setState(State.Playing);
	}

	@Override
	public void onCompletion(MediaPlayer mp)
	{
		savePosition(0);
		int index = playlist.next(Playlist.AdvanceReason.TRACK_ENDED);
		if (index == -1)
		{
			releasePlayer();
			setState(State.Stopped);
		}
		else
		{
			retryCount = 0;
			startTrack(playlist.getItem(index));
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra)
	{
		fail();
		return true;
	}

	// A remote track is tried again up to MAX_RETRIES times; then the error is reported.
	private void fail()
	{
		releasePlayer();
		if (!currentItem.isAsset() && retryCount < MAX_RETRIES)
		{
			retryCount++;
			startTrack(currentItem);
			return;
		}
		setState(State.Stopped);
		broadcast(new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.error_playing_track, currentItem.title)));
	}

	@Override
	public void onAudioFocusChange(int focusChange)
	{
		if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT && isPlaying())
		{
			pause();
			autoResume = true;
		}
		else if (focusChange == AudioManager.AUDIOFOCUS_LOSS)
		{
			autoResume = false;
			pause();
		}
		else if (focusChange == AudioManager.AUDIOFOCUS_GAIN && autoResume && isPaused())
		{
			autoResume = false;
			resume();
		}
	}

	private void resume()
	{
		((AudioManager)getSystemService(AUDIO_SERVICE)).requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
		player.start();
		setState(State.Playing);
	}

	private void pause()
	{
		if (state == State.Playing)
		{
			player.pause();
			savePosition(player.getCurrentPosition());
			setState(State.Paused);
		}
	}

	private void stop()
	{
		if (prepared)
			savePosition(player.getCurrentPosition());
		releasePlayer();
		((AudioManager)getSystemService(AUDIO_SERVICE)).abandonAudioFocus(this);
		setState(State.Stopped);
	}

	// Keeps the current track's resume position in the audio cache map (live streams have none)
	private void savePosition(int position)
	{
		AudioCacheMap map = AudioCacheService.getCache(CACHE_FILE);
		if (map != null && currentItem != null && !currentItem.type.isLiveStream())
			map.setSavedPosition(currentItem.uri, position);
	}

	private void releasePlayer()
	{
		if (player != null)
		{
			player.release();
			player = null;
		}
		prepared = false;
		streaming = false;
	}

	private void setState(State newState)
	{
		state = newState;
		broadcast(new Intent(BROADCAST + "STATE_CHANGED").putExtra(EXTRA + "STATE", state.name()).putExtra(EXTRA + "PLAYER_TYPE", playerType));
	}

	private void broadcast(Intent intent)
	{
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
