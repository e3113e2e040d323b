/*
 * Shows a playlist of audio tracks with play controls, backed by a bound playback service and a
 * bound download cache service. The list is built straight from resource arrays, or requested from
 * the playlist manager service, whose load, expand and error broadcasts replace the list and sync
 * it with the playback service. Broadcasts from the playback service drive the seek bar, time
 * labels, title and play/pause buttons, but only while that service is playing this screen's list.
 * Each track's context menu uses the group id as the action and the item id as the track index,
 * and onContextItemSelected dispatches on the same numbers. Shuffle and repeat modes are kept in
 * shared preferences, and both services are bound in onStart and unbound in onStop.
 */
package com.music.BollywoodSongs2019;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The activity is its own click listener for the control buttons and its own listener for the
 * adapter's row taps and context menus, so all three callbacks reach the same fields.
 */
public class Audio622327 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextMenuListener
{
	private static boolean firstStart = true;
	/**
	 * Static, so one helper is shared by every instance of this activity; isParentReachable asks
	 * it whether the parent screen can be reached.
	 */
	private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

	/**
	 * When true, the first track (index 0) is played once the list and the service are both ready;
	 * it is cleared whenever an auto-play is consumed.
	 */
	private boolean pendingAutoPlay;
	private boolean retainingInstance;

	protected RecyclerView playlistView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Holds the refresh action only when the menu has been created and a refresh action is needed;
	 * it is null otherwise, and showRefreshAction then defers the request.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records a refresh progress request made before the options menu existed, so
	 * onCreateOptionsMenu can replay it; it is also saved across recreation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether the refresh menu item is kept; it is true only for lists that can be
	 * expanded.
	 */
	private boolean refreshActionNeeded;
	/**
	 * Set from Playlist.isExpandable; onStop saves the list to a file and onRestart refreshes ads
	 * only when it is true.
	 */
	private boolean playlistExpandable;

	/**
	 * Mirrors the last text passed to setTrackTitle, even when the title view is missing; several
	 * branches compare it with the no_track string before overwriting it.
	 */
	private String statusText;

	/**
	 * True while the track info dialog (id 2) is open; it is saved in the instance state so the
	 * dialog content can be rebuilt after recreation.
	 */
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	private View trackInfoView;
	int trackInfoScrollY;
	/**
	 * Holds the uri of the last live stream whose info was shown; isNewTrackInfo compares against
	 * it so the same stream is not fetched twice in a row.
	 */
	volatile String lastTrackInfoHtml;
	/**
	 * The running info fetch, if any; the progress dialog's cancel listener and onDestroy cancel
	 * it, and showTrackInfo clears it when results arrive.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * The track whose info is being fetched; the progress dialog (id 3) reads it in
	 * onPrepareDialog, and it is saved as a parcelable so a fetch in progress survives recreation.
	 */
	AudioItem pendingTrackItem;

	/**
	 * The list shown on screen; manager broadcasts replace it, and onServiceConnected swaps in the
	 * service's own object when both describe the same list.
	 */
	private Playlist playlist;

	private CacheSyncTask cacheSyncTask;

	/**
	 * Stays -1 until onCreate reads the display rotation.
	 */
	private int displayRotation = -1;

	/**
	 * Adapter callback for a row tap; a negative position such as RecyclerView.NO_POSITION (-1) is
	 * ignored.
	 */
	@Override
	public final void onTrackClicked(int position)
	{
		if (position >= 0)
		{
			playTrack(position);

			String eventName = getEventName();
			String eventLabel = getActivityTitleForAnalytics();
		}
	}

	private static String getEventName()
	{
		return "audio_event";
	}

	/**
	 * Builds the per-track context menu: the group id names the action and the item id is the
	 * track index, matching the cases in onContextItemSelected. For example, a downloadable,
	 * uncached, non-stream track that is not current gets info, ringtone (with telephony),
	 * notification, alarm, share, download-and-play, download and play.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu contextMenu, int id)
	{
		// Nothing is added for an index outside the list, so the menu stays empty.
		if (playlist != null && playlist.isValidIndex(id))
		{
			AudioItem item = playlist.getItem(id);
			if (item != null)
			{
				contextMenu.setHeaderTitle(item.title);
				contextMenu.add(6, id, 0, R.string.audio_context_menu_track_info);
			}
			else
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);

			// The ringtone entry also needs a phone radio; hasTelephony is false only when the
			// phone type is PHONE_TYPE_NONE.
			if (ringtoneEnabled && hasTelephony())
				contextMenu.add(1, id, 0, R.string.audio_context_menu_ringtone);

			if (notificationEnabled)
				contextMenu.add(2, id, 0, R.string.audio_context_menu_notification_sound);

			if (alarmEnabled)
				contextMenu.add(3, id, 0, R.string.audio_context_menu_alarm_sound);

			if (shareEnabled)
				contextMenu.add(4, id, 0, R.string.audio_context_menu_share);

			String uri = playlist.getItemUri(id);
			// CacheItem.empty() stands in while the cache service is unbound, so the state and
			// savedPosition reads below still have an object to read.
			CacheItem cacheItem = (audioCacheService != null ? audioCacheService.getItem(uri) : CacheItem.empty());
			boolean cached = audioCacheService != null && audioCacheService.isCached(uri);
			boolean loading = cacheItem.state == CacheItem.State.QUEUED || cacheItem.state == CacheItem.State.DOWNLOADING;
			// A track counts as current only when the service is playing this same list and that
			// index is the list's current one; this also ensures audioService is non-null for the
			// checks further down.
			boolean current = isPlayingCurrentPlaylist() && playlist.isCurrentIndex(id);
			// Download entries appear only for a downloadable, non-live track that is neither
			// cached nor already queued or downloading, so a track never offers download and
			// cancel at the same time.
			if (item != null && item.isDownloadable() && !item.type.isLiveStream() && !cached && !loading)
			{
				contextMenu.add(11, id, 0, R.string.audio_context_menu_download_and_play);
				contextMenu.add(12, id, 0, R.string.audio_context_menu_download);
			}
			if (loading)
				contextMenu.add(13, id, 0, R.string.audio_context_menu_cancel_download);
			if (cached)
				contextMenu.add(19, id, 0, R.string.audio_context_menu_delete_download);
			contextMenu.add(14, id, 0, R.string.audio_context_menu_play);
			if (current && audioService.isPaused())
				contextMenu.add(15, id, 0, R.string.audio_context_menu_resume);
			if (current && audioService.isPlaying())
				contextMenu.add(16, id, 0, R.string.audio_context_menu_pause);
			if (current && (audioService.isPlaying() || audioService.isPaused()))
				contextMenu.add(17, id, 0, R.string.audio_context_menu_stop);
			// Rewind is offered for the current track, or for any track with a saved position
			// above zero.
			if (current || cacheItem.savedPosition > 0)
				contextMenu.add(18, id, 0, R.string.audio_context_menu_rewind);
		}
	}

	/**
	 * Sets a system sound once storage write permission is held; type 1, 2 or 3 means ringtone,
	 * notification or alarm. The type and track index are kept in fields so they survive the
	 * asynchronous permission prompt, and both return to -1 once the request is finished or
	 * dropped.
	 */
	private void setSoundWithPermission(int type, int id)
	{
		permissionRequestCode = type;
		permissionItemIndex = id;
		// With the permission already granted the sound is set at once and nothing is pending
		// afterwards.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
		{
			switch (type)
			{
				case 1: setItemAsSound(id, RingtoneManager.TYPE_RINGTONE); break;
				case 2: setItemAsSound(id, RingtoneManager.TYPE_NOTIFICATION); break;
				case 3:	setItemAsSound(id, RingtoneManager.TYPE_ALARM); break;
			}
			permissionRequestCode = -1;
			permissionItemIndex = -1;
			return;
		}
		// When the platform says a rationale is due, a confirm dialog explains first; OK requests
		// the permission with the stored type as the request code, so onRequestPermissionsResult
		// cases 1 to 3 match it.
		if (android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
		{
			String message = getString(R.string.file_save_permission_request);
			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					switch (which)
					{
						case DialogInterface.BUTTON_POSITIVE:
							android.support.v4.app.ActivityCompat.requestPermissions(Audio622327.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							// Cancel, or any other button, drops the pending request.
							permissionRequestCode = -1;
							permissionItemIndex = -1;
							break;
					}
				}
			};
			DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
			{
				public void onCancel(DialogInterface dialog)
				{
					permissionRequestCode = -1;
					permissionItemIndex = -1;
				}
			};
			showConfirmDialog(message, listener, cancelListener);
		}
		else
			android.support.v4.app.ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
	}

	/**
	 * Used when system settings cannot be written: after confirmation it opens the system
	 * write-settings screen for this app's package with request code 50. onActivityResult case 50
	 * then resumes through setSoundWithPermission, using the type and index stored here.
	 */
	private void requestWriteSettingsThenSound(int type, int id)
	{
		permissionRequestCode = type;
		permissionItemIndex = id;
		String message = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.music.BollywoodSongs2019"));
						startActivityForResult(intent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						permissionRequestCode = -1;
						permissionItemIndex = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
		{
			public void onCancel(DialogInterface dialog)
			{
				permissionRequestCode = -1;
				permissionItemIndex = -1;
			}
		};
		showConfirmDialog(message, listener, cancelListener);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio622327_activity_title);
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * True only for a non-null uri that differs from the last one shown; the same stream opened
	 * twice in a row skips the network fetch.
	 */
	private boolean isNewTrackInfo(String uri)
	{
		return (uri != null && !uri.equals(lastTrackInfoHtml));
	}

	/**
	 * Builds "title (artist, album, year)", keeping only the parts present, and appends the uri
	 * when it is public. Example: title "Song", artist "X", album "Y" gives "Song (X, Y)". With no
	 * title, only the uri is used. With neither, or no item, the label is empty.
	 */
	private String formatTrackLabel(AudioItem item)
	{
		String trackText = "";

		if (item != null)
		{
			String title = item.title;
			if (title != null && title.length() > 0)
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				if (hasArtist || hasAlbum || hasYear)
				{
					title += " (";

					if (hasArtist)
					{
						title += artist;
						if (hasAlbum)
							title += ", " + album;
						if (hasYear)
							title += ", " + year;
					}
					else if (hasAlbum)
					{
						title += album;
						if (hasYear)
							title += ", " + year;
					}
					else
						title += year;

					title += ")";
				}

				// The uri is added only when the item reports a public url; for example "Song (X,
				// Y)" becomes "Song (X, Y)" followed by a space and the uri.
				if (item.hasPublicUrl())
				{
					if (title.length() > 0)
						title += " ";
					title += item.uri;
				}

				trackText = title;
			}
			else
			{
				String url = item.uri;
				if (url != null && url.length() > 0)
					trackText = item.uri;
			}
		}

		// Non-empty text is wrapped in the listening_to string; an empty result stays empty so the
		// share paths can fall back to the activity title.
		return (trackText.length() > 0 ? getString(R.string.listening_to, trackText) : "");
	}

	/**
	 * Receives a fetch result and shows it in the info dialog. The task and pending item are
	 * cleared first, so the progress dialog's cancel listener no longer acts on a finished task.
	 * The dialog work is posted to the handler so it runs on the handler's thread.
	 */
	private void showTrackInfo(final AudioItem item, final StreamInfo streamInfo)
	{
		trackInfoTask = null;
		pendingTrackItem = null;

		final Audio622327 activity = this;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				public void run()
				{
					// The progress dialog (id 3) is removed rather than dismissed, so the next
					// showDialog(3) builds a fresh one and onPrepareDialog runs again.
					removeDialog(3);

					String titleText;
					String detailText;
					// StreamInfo.empty() is compared by identity and means no stream data, so only
					// the title is shown.
					if (streamInfo != null && streamInfo != StreamInfo.empty())
					{
						String newLine = System.getProperty("line.separator");
						if (streamInfo.getServerTitle().length() > 0)
						{
							titleText = item.title + newLine + newLine + streamInfo.getServerTitle();
						}
						else
							titleText = item.title;

						// A non-zero streamStatus is shown as online; the next lines add listener
						// counts, peak, maximum and bitrate, one per line.
						detailText = getString((streamInfo.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
						detailText += newLine + getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners);
						detailText += newLine + getString(R.string.metadata_peak_listeners, streamInfo.peakListeners);
						detailText += newLine + getString(R.string.metadata_max_listeners, streamInfo.maxListeners);
						detailText += newLine + getString(R.string.metadata_bitrate, streamInfo.bitrate);
					}
					else
					{
						titleText = item.title;
						detailText = "";
					}
					trackInfoTitle = titleText;

					trackInfoShoutcast = detailText;
					// Artist, album and year are cleared so onPrepareDialog hides those rows for
					// stream info.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(2);

					// Records the stream uri, so reopening info for the same stream goes straight
					// to showTrackInfo with empty info.
					activity.lastTrackInfoHtml = item.uri;
				}
			});
		}
	}

	/**
	 * Selects a track in the activity's list, hands that list to the service and starts playback
	 * through a play intent that carries the track index. It reads the item from the adapter, so
	 * nothing happens before an adapter exists or while the service is unbound.
	 */
	private void playTrack(int position)
	{
		if (playlist != null)
			playlist.setCurrentIndex(position);
		RecyclerView.Adapter adapter = playlistView.getAdapter();
		AudioItem selectedItem = (adapter != null ? ((PlaylistAdapter)adapter).getItem(position) : null);

		if (selectedItem != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.retryCount = 0;
			// Auto-resume is turned off and the retry count reset, so a user-chosen track starts
			// fresh.
			audioService.setAutoResume(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.music.BollywoodSongs2019.extra.TRACK_INDEX", position);
			startService(intent);

			// Clearing the cached title view makes updatePlayerControls take its trackTitleView ==
			// null branch and reload the now-playing text from the service.
			trackTitleView = null;

			// If the service is not bound yet, the play intent is also used to bind;
			// onServiceConnected then updates the controls.
			if (!serviceBound)
			{
				bindRequested = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			}
			else
				updatePlayerControls();
		}
	}

	/**
	 * Saves the first fully visible row, the player state name and the current track in this
	 * activity's private preferences. A list with no fully visible row gives NO_POSITION (-1),
	 * which is stored as 0.
	 */
	private void saveListPosition()
	{
		if (layoutManager != null)
		{
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

			if (listIndex == RecyclerView.NO_POSITION)
				listIndex = 0;

			SharedPreferences prefs = getPreferences(0);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", listIndex);
					if (playlist != null)
					{
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					// commit writes synchronously, so the value is on disk before expandPlaylist
					// or onPause continues.
					editor.commit();
				}
			}
		}
	}

	/**
	 * Scrolls back to the saved row, defaulting to row 0; refreshPlaylistView calls it after every
	 * list swap.
	 */
	private void restoreListPosition()
	{
		SharedPreferences prefs = getPreferences(0);
		if (prefs != null)
		{
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}
	}

	/**
	 * Applies a shuffle mode to the activity's list and to the service's list, which may be the
	 * same object or a separate copy, then updates the icon, persists the mode and optionally
	 * shows a toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String modeMessage)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}
		Playlist audioPlaylist = (audioService != null ? audioService.getPlaylist() : null);
		if (audioPlaylist != null)
		{
			audioPlaylist.shuffleMode = shuffleMode;

			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				// Reuse this activity's shuffle order when it fits the service's playlist, otherwise shuffle it separately
				boolean copiedShuffle = false;
				if (playlist != null)
				{
					Playlist srcList = playlist;
					// The order is copied only when the service list is empty or has as many items
					// as the order; for example an order of 10 fits a service list of 10, but a
					// service list of 12 gets its own shuffle.
					if (srcList != null && srcList.shuffleOrder != null && (audioPlaylist.items == null || audioPlaylist.items.size() == 0 || srcList.shuffleOrder.size() == audioPlaylist.items.size()))
					{
						audioPlaylist.shuffleOrder = new ArrayList<>(srcList.shuffleOrder);
						copiedShuffle = true;
					}
				}
				if (!copiedShuffle)
					audioPlaylist.shuffle();
			}
		}
		updateShuffleIcon(shuffleMode);

		// Save the shuffle mode for later
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				// Stored by enum name; loadShuffleMode reads it back with valueOf.
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (modeMessage != null && modeMessage.length() > 0)
			showToast(modeMessage);
	}

	/**
	 * Repeat mode goes to both the service and the activity's list, then the icon, the stored
	 * preference and the optional toast follow, in the same order as setShuffleMode.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String modeMessage)
	{
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);
		if (playlist != null)
			playlist.repeatMode = repeatMode;

		updateRepeatIcon(repeatMode);

		// Save the repeat mode for later
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (modeMessage != null && modeMessage.length() > 0)
			showToast(modeMessage);
	}

	/**
	 * The stored preference wins. Because loadShuffleMode defaults to SEQUENTIAL, the fallbacks to
	 * the list, the service or SEQUENTIAL run only when no preferences object is returned.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = loadShuffleMode();
		if (shuffleMode == null)
		{
			if (playlist != null)
				shuffleMode = playlist.shuffleMode;
			else if (audioService != null)
				shuffleMode = audioService.getShuffleMode();
			else
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	/**
	 * Same lookup order as getShuffleMode, with OFF as the stored default and the last fallback.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeatMode = loadRepeatMode();
		if (repeatMode == null)
		{
			if (playlist != null)
				repeatMode = playlist.repeatMode;
			else if (audioService != null)
				repeatMode = audioService.getRepeatMode();
			else
				repeatMode = Playlist.RepeatMode.OFF;
		}
		return repeatMode;
	}

	private Playlist.ShuffleMode loadShuffleMode()
	{
		SharedPreferences prefs = getAppPreferences();
		// valueOf throws IllegalArgumentException if the stored text is not a constant name.
		return (prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null);
	}

	private Playlist.RepeatMode loadRepeatMode()
	{
		SharedPreferences prefs = getAppPreferences();
		return (prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null);
	}

	/**
	 * A named preferences file, not the activity's own preferences, so every instance of this
	 * activity sees the same modes.
	 */
	private SharedPreferences getAppPreferences()
	{
		return getSharedPreferences("com.music.BollywoodSongs2019.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Turns playback service broadcasts into control updates; every broadcast is ignored while the
	 * service is playing another list, so this screen's controls stay idle.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (!isPlayingCurrentPlaylist())
				return;

			if ("com.music.BollywoodSongs2019.broadcast.STATE_CHANGED".equals(action))
			{
				String stateText = intent.getStringExtra("com.music.BollywoodSongs2019.extra.STATE");
				int playerType = intent.getIntExtra("com.music.BollywoodSongs2019.extra.PLAYER_TYPE", 0);

				// The state arrives as an enum name and is parsed with valueOf.
				switch (AudioService.State.valueOf(stateText))
				{
					// Preparing shows the now-playing text and the pause button and resets the
					// seek bar and current time to 0:00.
					case Preparing:
					{
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						stopLabelBlink();
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						break;
					}
					// Stopped clears the title unless it already shows the no_track text, so that
					// message is not wiped.
					case Stopped:
						resetSeekBar();
						updatePlayPauseButtons(false);
						stopLabelBlink();
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
						break;
					// Playing reloads all controls, which also restarts the one-second progress
					// updater.
					case Playing:
					{
						updatePlayerControls();
						updatePlayPauseButtons(true);
						stopLabelBlink();
						break;
					}
					// Paused shows the play button and blinks the current time label.
					case Paused:
						updatePlayPauseButtons(false);
						startLabelBlink();
						break;
					default:
						break;
				}

				// Update the enable states of all controls
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				// Rows depend on the player state, so the whole list is redrawn after any state
				// change.
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.music.BollywoodSongs2019.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// The position also becomes the seek bar progress; it is formatted with
					// TimeFormat for the current time label.
					int position = intent.getIntExtra("com.music.BollywoodSongs2019.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormat.format(position));
				}
			}
			else if ("com.music.BollywoodSongs2019.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlayingText = intent.getStringExtra("com.music.BollywoodSongs2019.extra.NOW_PLAYING_TEXT");
				// Empty text shows no_track; text arriving while the service is stopped is blanked
				// unless the title already shows no_track.
				if (nowPlayingText == null || nowPlayingText.length() == 0)
					nowPlayingText = getString(R.string.no_track);
				else if (audioService != null && audioService.getState() == AudioService.State.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
					nowPlayingText = "";
				setTrackTitle(nowPlayingText);
			}
			else if ("com.music.BollywoodSongs2019.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.music.BollywoodSongs2019.broadcast.ERROR".equals(action))
			{
				// The error text replaces the title; a broadcast without a message changes
				// nothing.
				String errorMessage = intent.getStringExtra("com.music.BollywoodSongs2019.extra.ERROR_MESSAGE");
				if (errorMessage != null)
					setTrackTitle(errorMessage);
			}
		}
	}
	private AudioServiceReceiver audioServiceReceiver;

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.music.BollywoodSongs2019.SetRingtoneService.RINGTONE_SET".equals(action))
			{

			}
			else if ("com.music.BollywoodSongs2019.SetRingtoneService.ERROR".equals(action))
			{

			}
		}
	}
	private SetRingtoneReceiver setRingtoneReceiver;

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Handles the playlist manager's results: a loaded or expanded list replaces the current one,
	 * gets the saved modes and is synced with the playback service; when no list could be loaded
	 * an expansion is started instead.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final Audio622327 activity = Audio622327.this;
			String action = intent.getAction();

			if ("com.music.BollywoodSongs2019.Audio622327.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before the field is replaced: the service is treated as playing this
				// list when it has no list or its list matches the old one, and only then does it
				// receive the new list below.
				boolean isPlayingPlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));

				// Modes come from the preferences, not from the loaded file, so the user's last
				// choice overrides what was stored with the list.
				Playlist.RepeatMode repeatMode = activity.getRepeatMode();
				Playlist.ShuffleMode shuffleMode = activity.getShuffleMode();
				Playlist loadedPlaylist = Audio622327_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					activity.syncServicePlaylist(playlist);

					activity.refreshPlaylistView();

					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					// A loaded list is written back to the manager's file right away.
					savePlaylistToFile();
					if (audioService != null && isPlayingPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
					updatePlayerControls();
					// A paused service on this list blinks the time label again, since the
					// controls were just reset.
					if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.State.Paused)
						startLabelBlink();
				}
			}
			else if ("com.music.BollywoodSongs2019.Audio622327.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No stored list was available, so the list is rebuilt from the resource arrays
				// through an expansion.
				activity.expandPlaylist();
			}
			else if ("com.music.BollywoodSongs2019.Audio622327.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same steps as the load case, but without saving, since expandPlaylist already
				// asks the manager to save after expanding through an extra.
				boolean isPlayingPlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));

				Playlist.RepeatMode repeatMode = activity.getRepeatMode();
				Playlist.ShuffleMode shuffleMode = activity.getShuffleMode();
				Playlist expandedPlaylist = Audio622327_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null)
				{
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					activity.syncServicePlaylist(playlist);

					activity.refreshPlaylistView();

					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					if (audioService != null && isPlayingPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
				}
				// The refresh progress is hidden whether or not an expanded list was available.
				activity.hideRefreshAction();
			}
			else if ("com.music.BollywoodSongs2019.Audio622327.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.music.BollywoodSongs2019.Audio622327.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// A local that shadows the statusText field; it carries a PlaylistStatus name.
				String statusText = intent.getStringExtra("com.music.BollywoodSongs2019.PlaylistManager.extra.STATUS");
				if (statusText != null)
				{
					PlaylistStatus status = PlaylistStatus.valueOf(statusText);
					switch (status)
					{
						// Only an expansion error stops the refresh progress; other statuses leave
						// it running.
						case ERROR_EXPANDING:
							activity.hideRefreshAction();
							break;
						default:
							break;
					}
				}
			}
		}
	}
	private PlaylistManagerReceiver playlistManagerReceiver;

	private LocalBroadcastManager broadcastManager;

	// Hands the new playlist to the service, keeping the service's current track selected in it
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.initialize();
				Playlist current = playlist;
				boolean isEqual = true;
				if (current != servicePlaylist)
				{
					if (current != null)
					{
						if (!ObjectUtils.equal(servicePlaylist.name, current.name) || !ObjectUtils.equal(servicePlaylist.id, current.id)
								|| !ObjectUtils.equal(servicePlaylist.ownerClassName, current.ownerClassName) || !ObjectUtils.equal(servicePlaylist.assetFolder, current.assetFolder)
								|| !ObjectUtils.equal(servicePlaylist.shuffleMode, current.shuffleMode) || !ObjectUtils.equal(servicePlaylist.type, current.type)
								|| !ObjectUtils.equal(servicePlaylist.repeatMode, current.repeatMode) || !ObjectUtils.equal(servicePlaylist.expandState, current.expandState)
								|| !ObjectUtils.equal(servicePlaylist.items, current.items) || !ObjectUtils.equal(servicePlaylist.shuffleOrder, current.shuffleOrder))
							isEqual = false;
					}
					else
						isEqual = false;
				}
				if (!isEqual)
				{
					if (!servicePlaylist.isSameAs(newPlaylist))
						return;

					int currentIndex = servicePlaylist.getCurrentIndex();
					// The service's own index is kept while it still points at the item the
					// service is playing; otherwise the item is searched for in the new list,
					// first by equals and then by uri ignoring case.
					if (currentIndex == -1 || !AudioItem.isSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						currentIndex = -1;
						if (currentItem != null)
						{
							if (newPlaylist.items != null)
							{
								int size = newPlaylist.items.size();
								for (int i = 0; i < size; i++)
								{
									if (currentItem.equals(newPlaylist.items.get(i)))
									{
										currentIndex = i;
										break;
									}
								}
							}
							if (currentIndex == -1)
							{
								String uri = currentItem.uri;
								if (newPlaylist.items != null && uri != null)
								{
									int size = newPlaylist.items.size();
									for (int i = 0; i < size; i++)
									{
										if (uri.equalsIgnoreCase(newPlaylist.items.get(i).uri))
										{
											currentIndex = i;
											break;
										}
									}
								}
							}
						}
					}
					// An index of -1, when nothing matched, leaves the new list's current index as
					// it was.
					if (newPlaylist.isValidIndex(currentIndex))
						newPlaylist.setCurrentIndex(currentIndex);
				}
				// The new list takes the service's current player state, so rows draw the right
				// state.
				newPlaylist.playerState = audioService.getState();
			}
			// Reached also when the service had no list; then the new list is handed over without
			// any comparison.
			audioService.setPlaylist(newPlaylist);
			audioService.retryCount = 0;
		}
	}

	/**
	 * Expands the refresh action view; before the menu exists the request is kept in
	 * startProgressWhenReady for onCreateOptionsMenu to replay.
	 */
	private void showRefreshAction()
	{
		boolean needExpand = true;
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			needExpand = false;
		}
		startProgressWhenReady = needExpand;
	}

	/**
	 * Collapses the refresh action and drops any deferred request.
	 */
	private void hideRefreshAction()
	{
		if (refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		startProgressWhenReady = false;
	}

	/**
	 * Asks the playlist manager to rebuild the list from resource arrays. An empty automatic list
	 * carrying the current modes and owner class is placed in the manager's static current
	 * playlist before the service starts; the intent carries the array resource ids, the file name
	 * and the save-after-expanding flag. The result arrives as PLAYLIST_EXPANDED or ERROR.
	 */
	private void expandPlaylist()
	{
		Intent getListIntent = new Intent("com.music.BollywoodSongs2019.Audio622327.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio622327_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.prefix = "Audio622327/playlist_0";
		expander.type = Playlist.Type.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		Playlist listToExpand = expander.build();
		Audio622327_PlaylistManager.setCurrentPlaylist(listToExpand);

		getListIntent.putExtra("com.music.BollywoodSongs2019.PlaylistManager.extra.FILES_RES_ID", R.array.Audio622327_track_files);
		getListIntent.putExtra("com.music.BollywoodSongs2019.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio622327_track_titles);
		getListIntent.putExtra("com.music.BollywoodSongs2019.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio622327_track_descriptions);
		getListIntent.putExtra("com.music.BollywoodSongs2019.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio622327_track_types);
		getListIntent.putExtra("com.music.BollywoodSongs2019.PlaylistManager.extra.FILENAME", "Audio622327_playlist.json");
		getListIntent.putExtra("com.music.BollywoodSongs2019.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(getListIntent);

		showRefreshAction();
	}

	/**
	 * The manager's static current playlist is the hand-off, so setCurrentPlaylist must come
	 * before startService or an older list would be written.
	 */
	private void savePlaylistToFile()
	{
		Intent saveIntent = new Intent("com.music.BollywoodSongs2019.Audio622327.PlaylistManager.action.SAVE", null, this, Audio622327_PlaylistManager.class);
		saveIntent.putExtra("com.music.BollywoodSongs2019.PlaylistManager.extra.FILENAME", "Audio622327_playlist.json");
		Audio622327_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * Connects to the playback service through its local binder and reconciles playlists: an empty
	 * service gets this list, and a matching service list replaces the activity's object so both
	 * share one list. A pending auto-play runs last.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// The binder holds a reference to the service, and get() returns the service object
			// itself.
			audioService = (AudioService) ((LocalBinder) service).serviceRef.get();
			serviceBound = true;
			updatePlayerControls();

			if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.State.Paused)
				startLabelBlink();

			// If there was a playlist loaded before, make sure it matches the service's one
			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				// A service with no list or an empty one receives this list, with retries reset
				// and auto-resume off.
				if (servicePlaylist == null || servicePlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					audioService.setAutoResume(false);
				}
				else
				{
					// When both describe the same list, the service's object replaces the
					// activity's, so the current index and shuffle order set by the service show
					// in the rows.
					if (playlist.isSameAs(servicePlaylist))
					{
						playlist = servicePlaylist;
						audioService.retryCount = 0;
						audioService.setAutoResume(false);
						PlaylistAdapter adapter = ((PlaylistAdapter)playlistView.getAdapter());
						if (adapter != null)
							adapter.setPlaylist(servicePlaylist);

					}
				}
				// An explicit track from the intent comes before the generic pending auto-play of
				// track 0; both flags are cleared so it runs once.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					pendingAutoPlay = false;
				}
				else if (pendingAutoPlay)
				{
					playTrack(0);
					pendingAutoPlay = false;
				}
			}

			// Icons are refreshed even when no list is loaded yet, using the stored modes.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// Only the bound flag is cleared; audioService keeps its old reference.
			serviceBound = false;
		}
	};

	/**
	 * Rebuilds the seek bar, time labels, title and buttons from the service. The controls are
	 * enabled only while the service plays this list. A position or duration of -1 shows as 0:00,
	 * and while playing a progress update is posted after 1000 ms.
	 */
	private void updatePlayerControls()
	{
		// The seek bar is looked up on every call, because onStop drops the cached reference.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			boolean isEnabled = (audioService != null && isPlayingCurrentPlaylist());
			if (isEnabled)
			{
				seekBar.setEnabled(true);
				boolean isPrepared = audioService.isPrepared();
				if (isPrepared)
				{
					seekBar.setMax(audioService.getDuration());
					// The title is reloaded from the service only when the view is not cached, no
					// text is set, or the text is no_track, so an error message in the title is
					// not overwritten.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
						setTrackTitle(audioService.getNowPlayingText());

					String displayText;
					int position = audioService.getCurrentPosition();
					if (position != -1)
					{
						seekBar.setProgress(position);
						displayText = TimeFormat.format(position);
					}
					else
					{
						seekBar.setProgress(0);
						displayText = "0:00";
					}
					setCurrentTimeText(displayText);
					int duration = audioService.getDuration();
					displayText = (duration != -1 ? TimeFormat.format(duration) : "0:00");
					setTotalTimeText(displayText);

					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				}
				else
					seekBar.setProgress(0);

				// A new listener replaces the previous one on every call. It acts only on user
				// drags: it seeks when the service plays this list and always updates the time
				// text.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override public void onStopTrackingTouch(SeekBar seekBar)
					{
					}
					@Override public void onStartTrackingTouch(SeekBar seekBar)
					{
					}
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						if (fromUser && audioService != null)
						{
							if (isPlayingCurrentPlaylist())
								audioService.seekTo(progress);
							String displayText = TimeFormat.format(progress);
							setCurrentTimeText(displayText);
						}
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				// When disabled, everything returns to the idle look and the rows are redrawn so
				// their buttons reflect no playback.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);

				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopLabelBlink();

				// Update the enable states of all controls
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Connects to the cache service, switches it to the shared cache file, merges any per-activity
	 * cache file into it through a loader service, and then starts a cache sync for the current
	 * list.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			audioCacheService = (AudioCacheService) ((LocalBinder) service).serviceRef.get();
			cacheBound = true;

			AudioCacheService cacheService = audioCacheService;
			String mainCacheUri = "audio_cache.dat";
			if (mainCacheUri.length() > 0)
			{
				if (cacheService.cacheMap != null)
				{
					if (!mainCacheUri.equals(cacheService.currentCacheName))
					{
						// A service with no cache name switches with the flag true; if another
						// cache is current, that cache is registered and saved before switching
						// with the flag false.
						if (cacheService.currentCacheName == null || cacheService.currentCacheName.length() <= 0)
							cacheService.switchCache(mainCacheUri, true);
						else
						{
							AudioCacheService.registerCache(cacheService.currentCacheName, cacheService.cacheMap);
							cacheService.saveCache(cacheService.currentCacheName);
							cacheService.switchCache(mainCacheUri, false);
						}
					}
				}
				else
					cacheService.switchCache(mainCacheUri, false);
			}

			AudioCacheService fromService = audioCacheService;
			String fromUri = "Audio622327_cache.dat";
			// The merge runs only for a file not marked as missing and not already the current
			// cache; the loader is started from the service's context with the merge-and-delete
			// flag set.
			if (fromUri.length() > 0 && !AudioCacheService.isMarkedNotFound(fromService, fromUri) && !fromUri.equals(fromService.currentCacheName))
			{
				Intent intent = new Intent(fromService, AudioCacheLoader.class);
				intent.putExtra("com.music.BollywoodSongs2019.extra.FILENAME", fromUri);
				intent.putExtra("com.music.BollywoodSongs2019.extra.MERGE_AND_DELETE", true);
				fromService.startService(intent);
			}
			// Runs after the cache switch, so the sync reads the shared cache's entries.
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio622327.this;
			cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			playlistLoadTask = null;
		}
	};

	private PlaylistLoadTask playlistLoadTask;

	private boolean isPlayingCurrentPlaylist()
	{
		// Uses isSameAs, not identity, so a separate copy of the same list still counts as
		// playing.
		return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
	}

	private boolean cacheFileExists(String filename)
	{
		// False when the service is unbound or the name is null or empty; the path comes from the
		// service.
		return (audioCacheService != null && filename != null && filename.length() > 0 && new File(audioCacheService.getFilePath(filename)).exists());
	}

	/**
	 * Created while the activity is constructed, so posted work runs on that thread's looper.
	 */
	private final Handler handler = new Handler();

	/**
	 * Reconciles cache entries for each track of the current list with the files on external
	 * storage and with the playback state, off the main thread. doInBackground returns a Boolean
	 * that is true when any entry changed, and onPostExecute redraws the list only then. The loops
	 * stop early once the task is cancelled, which onStop does.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Audio622327 activity;

		@Override
		protected Object doInBackground(final Object[] params)
		{
			boolean changed = false;

			if (activity.playlist != null && activity.audioCacheService != null)
			{
				String state = Environment.getExternalStorageState();
				// Read-only storage still counts as available, since only the existence of files
				// is checked.
				boolean externalAvailable = Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
				boolean downloadingAllowed = DownloadPolicy.isAllowed();

				if (activity.audioService != null)
				{
					boolean isPlayingPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// AudioItem.empty() stands in when the service plays another list, so no row
					// is matched as the playing one.
					AudioItem playingItem = (isPlayingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());
					int trackCount = activity.playlist.size();
					for (int i = 0; i < trackCount && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String fromURI = item.uri;
							boolean isSameItem = false;
							if (playingItem != null && item.uri != null && playingItem.uri != null)
							{
								// Uris are compared after stripUri and ignoring case, so two
								// spellings of one track still match.
								String strippedItemURI = AudioItem.stripUri(item.uri);
								String strippedPlayingItemURI = AudioItem.stripUri(playingItem.uri);
								isSameItem = strippedItemURI.equalsIgnoreCase(strippedPlayingItemURI);
							}

							if (activity.audioCacheService.isItemKnown(fromURI))
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(fromURI);
								// An entry flagged as cached whose file is gone, or whose storage
								// is unavailable, loses the flag.
								if (cacheItem.cached)
								{
									if (!(externalAvailable && activity.cacheFileExists(cacheItem.filename)))
									{
										activity.audioCacheService.setItemFlag(fromURI, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.State.DOWNLOADED)
								{
									if (externalAvailable && activity.cacheFileExists(cacheItem.filename))
										activity.audioCacheService.setItemFlag(fromURI, true);
									else
										activity.audioCacheService.setItemState(fromURI, CacheItem.State.NONE);

									changed = true;
								}

								// Start queued downloads when downloading is allowed
								CacheItem.State accessState = cacheItem.state;
								// A QUEUED entry starts downloading only when the download policy
								// allows it. Otherwise an entry still marked PLAYING or STREAMING
								// that is not the playing track is set to STOPPED; for example a
								// track left as PLAYING after the user switched tracks shows as
								// stopped.
								if (!downloadingAllowed || accessState != CacheItem.State.QUEUED)
								{
									if ((accessState == CacheItem.State.PLAYING || accessState == CacheItem.State.STREAMING) &&
											(!isPlayingPlaylist || !isSameItem))
									{
										activity.audioCacheService.setItemState(fromURI, CacheItem.State.STOPPED);
										changed = true;
									}
								}
								else if (item.isDownloadable() && !item.type.isLiveStream()) // Must not be a stream
									activity.audioCacheService.download(item.uri);
							}
							// The playing track takes its state from the service: STREAMING or
							// PLAYING while playing, PAUSED while paused; in any other state the
							// entry is left as is.
							if (isPlayingPlaylist && isSameItem)
							{
								CacheItem.State trackState = null;
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
										trackState = CacheItem.State.STREAMING;
									else
										trackState = CacheItem.State.PLAYING;
								}
								else if (activity.audioService.isPaused())
									trackState = CacheItem.State.PAUSED;
								if (trackState != null)
								{
									activity.audioCacheService.setItemState(fromURI, trackState);
									changed = true;
								}
							}
						}
					}
				}
				else
				{
					// With the playback service unbound only the file checks run; play states are
					// left unchanged.
					int trackCount = activity.playlist.size();
					for (int i = 0; i < trackCount && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String fromURI = item.uri;
							if (activity.audioCacheService.isItemKnown(fromURI))
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(fromURI);
								boolean clearState = false;
								if (cacheItem.cached)
								{
									if (!(externalAvailable && activity.cacheFileExists(cacheItem.filename)))
									{
										activity.audioCacheService.setItemFlag(fromURI, false);
										clearState = true;
									}
								}
								else if (cacheItem.state == CacheItem.State.DOWNLOADED)
								{
									if (externalAvailable && activity.cacheFileExists(cacheItem.filename))
										activity.audioCacheService.setItemFlag(fromURI, true);
									else
										activity.audioCacheService.setItemState(fromURI, CacheItem.State.NONE);
									clearState = true;
								}
								if (clearState)
									changed = true;
							}
						}
					}
				}
			}
			else
			{
				if (activity.playlist != null)
				{
					AudioCacheService cacheService = activity.audioCacheService;
				}
			}

			return changed;
		}

		@Override
		protected void onPostExecute(Object o)
		{
			// The result is the Boolean from doInBackground; a cancelled task leaves the rows
			// alone.
			Boolean result = (Boolean) o;
			if (!isCancelled())
			{
				if (result && activity.playlistView != null)
				{
					RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
		}

		@Override protected void onCancelled()
		{
			// Nothing to do
		}
	}

	/**
	 * Creates the adapter on first use and swaps the list afterwards, then restores the saved
	 * scroll position and, with the cache service bound, syncs the cache with the new list. The
	 * activity is passed three times because it implements both track listener interfaces.
	 */
	private void refreshPlaylistView()
	{
		if (playlistView == null)
			return;

		if (playlistView.getAdapter() == null)
		{
			final Audio622327 activity = this;
			playlistView.setAdapter(new PlaylistAdapter(activity, activity, activity, playlist));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}
		// Restored after every swap, so a refresh returns to the row saved before it.
		restoreListPosition();
		if (cacheBound)
		{
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = this;
			cacheSyncTask.execute();
		}

		if (playlist != null && audioService != null)
		{
			// Auto-play only when the service is stopped, or paused on another playlist
			if (autoPlayTrack >= 0)
			{
				boolean isNewPlaylist = !playlist.isSameAs(audioService.getPlaylist());

				// && binds before ||: the track plays when the service is stopped, or when it is
				// paused on another list. A service paused on this same list keeps its track, and
				// the request is still used up.
				if (audioService.isStopped() || audioService.isPaused() && isNewPlaylist)
					playTrack(autoPlayTrack);
				autoPlayTrack = -1;
				pendingAutoPlay = false;
			}
			else if (pendingAutoPlay)
			{
				boolean isNewPlaylist = !playlist.isSameAs(audioService.getPlaylist());

				if (audioService.isStopped() || audioService.isPaused() && isNewPlaylist)
					playTrack(0);
				pendingAutoPlay = false;
			}
		}
	}

	/**
	 * Hands a track to the set-ringtone service as a ringtone, notification or alarm sound. Checks
	 * run in order: storage mounted, list present, valid index, not a live stream, then telephony
	 * for ringtones only; each failed check shows its own long toast.
	 */
	private void setItemAsSound(int position, int type)
	{
		if (isExternalStorageMounted())
		{
			if (playlist != null)
			{
				AudioItem selectedItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
				if (selectedItem != null)
				{
					if (!selectedItem.type.isLiveStream())
					{
						if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE)
						{
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.music.BollywoodSongs2019.SetRingtoneService.AUDIO_ITEM", selectedItem);
							// The asset folder is sent with the item so the service can locate
							// asset tracks.
							intent.putExtra("com.music.BollywoodSongs2019.SetRingtoneService.AUDIO_FOLDER", playlist.assetFolder);
							intent.putExtra("com.music.BollywoodSongs2019.SetRingtoneService.RINGTONE_TYPE", type);

							startService(intent);
						}
						else
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
				}
				else
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
	}

	/**
	 * Only the three RingtoneManager types have names; any other value throws
	 * IllegalArgumentException, so callers pass only those three.
	 */
	private String getSoundTypeName(int type)
	{
		int id;
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				id = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				id = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				id = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(id);
	}

	@Override protected boolean isDetailActivity()
	{
		return false;
	}
	@Override protected boolean isParentReachable()
	{
		return navigationHelper.isParentReachable(this, "material");
	}
	@Override public String[] getParentClassNamesArray()
	{
		// The same class list is scanned in onCreate to find parentIndex.
		return getResources().getStringArray(R.array.activity_000_classes);
	}


	private int toolbarColor;


	/**
	 * A barColor of -1 means no color was found, and the controls keep their background. The title
	 * color, not the bar color, becomes the icon color through applyThemeColors.
	 */
	@Override protected void onToolbarSwatchReady(int barColor, int titleColor)
	{
		if (barColor != -1)
		{
			toolbarColor = barColor;
			LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (controlsLayout != null)
				controlsLayout.setBackgroundColor(toolbarColor);
		}

		applyThemeColors(titleColor);
	}

	/**
	 * Tints the player icons and labels. A -1 argument derives the icon color from the toolbar
	 * theme's text color, and when that theme is missing the icon color keeps its current value.
	 * The shuffle and repeat indicators use indicatorColor, which the theme derives from the icon
	 * color when it can.
	 */
	private void applyThemeColors(int toolbarColor)
	{
		// If no toolbar color was found, derive the icon color from the toolbar theme
		if (toolbarColor == -1)
		{
			int themeId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0)
			{
				toolbarColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
				iconColor = toolbarColor;
			}
		}
		else
			iconColor = toolbarColor;

		indicatorColor = iconColor;
		int themeId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0)
			indicatorColor = ThemeUtils.getIndicatorColor(ThemeUtils.getThemedContext(this, themeId), iconColor);

		ImageView playIcon = (ImageView)findViewById(R.id.play);
		if (playIcon != null)
			playIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);

		ImageView pauseIcon = (ImageView)findViewById(R.id.pause);
		if (pauseIcon != null)
			pauseIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);

		TextView statusTextView = (TextView)findViewById(R.id.track_title);
		if (statusTextView != null)
			statusTextView.setTextColor(iconColor);

		TextView currentTimeTextView = (TextView)findViewById(R.id.time_current);
		if (currentTimeTextView != null)
			currentTimeTextView.setTextColor(iconColor);

		ImageView prevIcon = (ImageView)findViewById(R.id.prev);
		if (prevIcon != null)
			prevIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);

		ImageView nextIcon = (ImageView)findViewById(R.id.next);
		if (nextIcon != null)
			nextIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);

		ImageView shuffleIcon = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleIcon != null)
			shuffleIcon.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);

		ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIcon != null)
			repeatIcon.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);

		TextView totalTimeTextView = (TextView)findViewById(R.id.time_total);
		if (totalTimeTextView != null)
			totalTimeTextView.setTextColor(iconColor);
	}

	private static boolean isExternalStorageMounted()
	{
		// Only read-write mounted storage counts here, unlike the sync task, which also accepts
		// read-only.
		return (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()));
	}

	@SuppressWarnings("deprecation")
	private boolean canWriteSettings()
	{
		// Before Android M no permission is needed to write system settings, so the check passes.
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true);
	}

	private boolean hasTelephony()
	{
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE hides and
		// refuses the ringtone option.
		return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}


	/**
	 * These flags gate both the context menu entries and their handlers in onContextItemSelected.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;

	// Assigned at run-time from this activity's position in the parent class list
	int parentIndex = -1;

	@Override
	public void onActivityResult(int requestCode, int result, Intent data)
	{
		boolean callSuper = true;
		switch (requestCode)
		{
			// Matches the write-settings request; once settings are writable the stored sound
			// request resumes, otherwise it is dropped.
			case 50:
			{
				if (canWriteSettings())
				{
					if (permissionRequestCode != -1 && permissionItemIndex != -1)
						setSoundWithPermission(permissionRequestCode, permissionItemIndex);
				}
				else
				{
					permissionRequestCode = -1;
					permissionItemIndex = -1;
				}
				break;
			}
		}

		// The base class always gets the result too, since callSuper is never cleared.
		if (callSuper)
			super.onActivityResult(requestCode, result, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Routes the control bar buttons. Play, pause and stop go to the service as intents. Previous
	 * and next move the service only while it plays this list; otherwise they just move the
	 * selection in the activity's list and redraw the rows.
	 */
	@Override
	public void onClick(View view)
	{
		if (view == null)
			return;

		int id = view.getId();
		if (id == R.id.play)
		{
			if (audioService != null)
			{
				// Play always hands this list to the service first and plays its current index, or
				// index 0 without a list.
				audioService.setPlaylist(playlist);
				audioService.retryCount = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.music.BollywoodSongs2019.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
				intent.putExtra("com.music.BollywoodSongs2019.extra.PLAYER_TYPE", 0);
				startService(intent);

				String eventName = getEventName();
				String eventLabel = getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause)
		{
			if (audioService != null)
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
		}
		else if (id == R.id.prev)
		{
			if (isPlayingCurrentPlaylist())
				startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
			else if (playlist != null)
			{
				playlist.previous();
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else if (id == R.id.next)
		{
			if (isPlayingCurrentPlaylist())
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			else if (playlist != null)
			{
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else if (id == R.id.indicator_shuffle)
		{
			// Shuffle toggles between SEQUENTIAL and SHUFFLE using the stored mode.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			else
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		}
		else if (id == R.id.indicator_repeat)
		{
			// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each.
			switch (getRepeatMode())
			{
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Runs the context menu actions built in onCreateTrackContextMenu, where the group id is the
	 * action and the item id is the track index. An item id of -1 and unknown groups go to the
	 * base class, and every handled group returns true.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int itemId = item.getItemId();
		if (itemId == -1)
			return super.onContextItemSelected(item);

		int groupId = item.getGroupId();
		boolean trackEvent = false;
		switch (groupId)
		{
			// Track info: the item is kept in pendingTrackItem and the progress dialog is shown;
			// onPrepareDialog starts the fetch.
			case 6:
			{
				if (playlist != null)
				{
					AudioItem selectedItem = playlist.getItem(itemId);
					if (selectedItem != null)
					{
						pendingTrackItem = selectedItem;
						showDialog(3);
					}
				}
				break;
			}
			case 1:
			{
				if (ringtoneEnabled)
				{
					// Without write-settings permission the system settings screen comes first,
					// and the sound is set after returning.
					if (canWriteSettings())
						setSoundWithPermission(1, itemId);
					else
						requestWriteSettingsThenSound(1, itemId);
				}
				break;
			}
			case 2:
			{
				if (notificationEnabled)
				{
					if (canWriteSettings())
						setSoundWithPermission(2, itemId);
					else
						requestWriteSettingsThenSound(2, itemId);
				}
				break;
			}
			case 3:
			{
				if (alarmEnabled)
				{
					if (canWriteSettings())
						setSoundWithPermission(3, itemId);
					else
						requestWriteSettingsThenSound(3, itemId);
				}
				break;
			}
			case 4:
			{
				if (shareEnabled)
				{
					Intent sendIntent = null;
					if (playlist != null)
					{
						AudioItem selectedItem = playlist.getItem(itemId);
						if (selectedItem != null)
						{
							String trackText = formatTrackLabel(selectedItem);
							// An empty label falls back to the activity title wrapped in
							// listening_to.
							if (trackText.length() == 0)
								trackText = getString(R.string.listening_to, ActivityTitles.get(this, parentIndex));
							sendIntent = new Intent(Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							sendIntent.putExtra(Intent.EXTRA_TEXT, trackText);
						}
						else
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					if (sendIntent != null)
						startActivity(sendIntent);
				}
				break;
			}
			// The play intent is wrapped in a PendingIntent and handed to the cache service, which
			// fires it when the download ends. It carries the track index, the playlist id, the
			// manager prefix, the title and a PendingIntent that reloads the saved playlist file.
			// Each PendingIntent gets its own code from RequestCodes.next(), so an existing
			// PendingIntent with the same code is not reused with stale extras.
			case 11:
			{
				// Download the track, then play it
				if (playlist != null)
				{
					AudioItem selectedItem = playlist.getItem(itemId);
					if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream())
					{
						int requestCode = RequestCodes.next();
						Playlist currentPlaylist = playlist;
						String title = selectedItem.title;
						Intent playIntent = new Intent("com.music.BollywoodSongs2019.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.music.BollywoodSongs2019.extra.TRACK_INDEX", itemId);
						playIntent.putExtra("com.music.BollywoodSongs2019.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null)
							playIntent.putExtra("com.music.BollywoodSongs2019.extra.PLAYLIST_ID", currentPlaylist.id);
						playIntent.putExtra("com.music.BollywoodSongs2019.extra.PLAYLIST_MANAGER_PREFIX", Audio622327_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty())
							playIntent.putExtra("com.music.BollywoodSongs2019.extra.TITLE", title);
						Intent loadIntent = Audio622327_PlaylistManager.createLoadIntent(this, "Audio622327_playlist.json");
						playIntent.putExtra("com.music.BollywoodSongs2019.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
						PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (playPendingIntent != null)
						{
							// A bound cache service is called directly; otherwise the same request
							// goes out as a DOWNLOAD intent with the autoplay flag and the pending
							// play intent.
							if (audioCacheService != null)
								audioCacheService.startDownload(selectedItem.uri, false, true, playPendingIntent);
							else
							{
								Intent downloadIntent = new Intent("com.music.BollywoodSongs2019.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.music.BollywoodSongs2019.extra.FROM_URI", selectedItem.uri);
								downloadIntent.putExtra("com.music.BollywoodSongs2019.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.music.BollywoodSongs2019.extra.AUTOPLAY_INTENT", playPendingIntent);
								startService(downloadIntent);
							}
							trackEvent = true;
						}
						else
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
				break;
			}
			case 12:
			{
				if (playlist != null)
				{
					AudioItem selectedItem = playlist.getItem(itemId);
					if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream())
					{
						// Download only: the same two paths as above, with autoplay false.
						if (audioCacheService == null)
						{
							Intent downloadIntent = new Intent("com.music.BollywoodSongs2019.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.music.BollywoodSongs2019.extra.FROM_URI", selectedItem.uri);
							downloadIntent.putExtra("com.music.BollywoodSongs2019.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
						else
							audioCacheService.download(selectedItem.uri);
					}
				}
				break;
			}
			case 13:
			{
				// Cancel a queued or running download
				if (playlist != null && audioCacheService != null)
				{
					AudioItem selectedItem = playlist.getItem(itemId);
					if (selectedItem != null)
					{
						AudioCacheService cacheService = audioCacheService;
						String uri = selectedItem.uri;
						if (cacheService.cacheMap != null && uri != null && uri.length() > 0)
						{
							CacheItem.State state = cacheService.cacheMap.getState(uri);
							// The state is read again from the cache map, so a download that
							// finished after the menu opened is not cancelled.
							if (state == CacheItem.State.QUEUED || state == CacheItem.State.DOWNLOADING)
							{
								// The cancel goes to the downloader with the uri, the current time
								// and the current cache file name.
								Intent cancelIntent = new Intent("com.music.BollywoodSongs2019.FileDownloader.action.CANCEL", null, cacheService.getApplicationContext(), FileDownloader.class);
								cancelIntent.putExtra("com.music.BollywoodSongs2019.extra.FROM_URI", uri);
								cancelIntent.putExtra("com.music.BollywoodSongs2019.extra.TIMESTAMP", System.currentTimeMillis());
								cancelIntent.putExtra("com.music.BollywoodSongs2019.extra.AUDIO_CACHE_FILENAME", cacheService.currentCacheName);
								cacheService.startService(cancelIntent);
							}
						}
					}
				}
				break;
			}
			// Play and resume both go through playTrack, which restarts the service on that index.
			case 14:
			case 15:
			{
				playTrack(itemId);
				trackEvent = true;
				break;
			}
			case 16:
			{
				// Pause and stop act only on the current track of the list the service is playing.
				if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
				{
					audioService.retryCount = 0;
					audioService.setAutoResume(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
			}
			case 17:
			{
				if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
				{
					audioService.retryCount = 0;
					audioService.setAutoResume(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			}
			case 18:
			{
				// Rewind the track to the start
				if (audioService != null && playlist != null)
				{
					boolean changed = false;
					// The current track is sought to 0 and its saved position cleared; any other
					// track only has its saved position cleared. Either way the rows are redrawn
					// so the rewind entry state updates.
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
					{
						audioService.retryCount = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						if (audioCacheService != null)
							audioCacheService.setSavedPosition(playlist.getItemUri(itemId), 0);
						changed = true;
					}
					else if (audioCacheService != null)
					{
						audioCacheService.setSavedPosition(playlist.getItemUri(itemId), 0);
						changed = true;
					}
					if (changed)
					{
						RecyclerView.Adapter adapter = playlistView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				break;
			}
			case 19:
			{
				if (playlist != null)
				{
					AudioItem selectedItem = playlist.getItem(itemId);
					if (selectedItem != null)
					{
						// Deleting uses the bound service directly or sends a DELETE intent when
						// it is unbound.
						if (audioCacheService == null)
						{
							Intent deleteIntent = new Intent("com.music.BollywoodSongs2019.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.music.BollywoodSongs2019.extra.FROM_URI", selectedItem.uri);
							startService(deleteIntent);
						}
						else
							audioCacheService.deleteCached(selectedItem.uri);
					}
				}
				break;
			}
			default:
				return super.onContextItemSelected(item);
		}

		// trackEvent is set only for download-and-play and for play or resume.
		if (trackEvent)
		{
			String eventName = getEventName();
			String eventLabel = getActivityTitleForAnalytics();
		}
		return true;
	}

	/**
	 * Posts the blink task once; the running flag stops a second post while one is pending.
	 */
	private void startLabelBlink()
	{
		if (progressBlinker != null)
		{
			Blinker blinker = progressBlinker;
			if (!blinker.running)
			{
				blinker.handler.postDelayed(blinker.task, blinker.interval);
				blinker.running = true;
			}
		}
	}

	/**
	 * Does nothing until the time view has been found; after stopping it leaves the label visible,
	 * so it is not stuck hidden mid-blink.
	 */
	private void stopLabelBlink()
	{
		if (progressBlinker != null && currentTimeView != null)
		{
			progressBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void resetSeekBar()
	{
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTimeText("0:00");
	}

	/**
	 * Exactly one of the two buttons is visible: pause only while playing and while the service
	 * plays this list, play otherwise.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		boolean showPauseButton = playing && isPlayingCurrentPlaylist();

		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);

		if (playButton != null)
		{
			if (showPauseButton)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (showPauseButton)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * OFF shows the plain icon in the dim indicator color; ONE_TRACK switches to the repeat-one
	 * icon and ALL_TRACKS keeps the plain icon, both in the full icon color.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
	{
		final ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIcon != null)
		{
			switch (repeatMode)
			{
				case OFF:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIcon.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIcon.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
					repeatIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIcon.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * SHUFFLE keeps the current drawable and only switches to the icon color; other modes reset
	 * the drawable and use the indicator color.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
	{
		final ImageButton shuffleIcon = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleIcon != null)
		{
			switch (shuffleMode)
			{
				case SEQUENTIAL:
					shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIcon.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					shuffleIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIcon.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Starting tints, used until applyThemeColors replaces them.
	 */
	private int iconColor = 0xdfffffff;
	private int indicatorColor = 0xdfffffff;

	private boolean shareActionEnabled = true;
	private boolean serviceBound = false;
	/**
	 * Set as soon as a bind is asked for, before the connection arrives; onStart and playTrack
	 * check it to avoid binding twice, and onStop unbinds when it is set.
	 */
	private boolean bindRequested = false;
	private boolean cacheBound;
	/**
	 * The result of bindService, so onStop unbinds even when the connection never arrived.
	 */
	private boolean cacheBindRequested;

	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private ImageButton pauseButton;
	private ImageButton playButton;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;

	/**
	 * A value of -1 in both fields means no sound request is waiting for a permission or settings
	 * result.
	 */
	private int permissionRequestCode = -1;
	private int permissionItemIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private boolean labelVisible = false;
	/**
	 * Each run flips the current time label between visible and invisible, using labelVisible as
	 * the phase.
	 */
	private Blinker progressBlinker =
	new Blinker(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				if (labelVisible)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);
				labelVisible = !labelVisible;
			}
		}
	});
	/**
	 * One toast is reused, so quick repeated taps replace its text instead of stacking new toasts.
	 */
	private Toast toast = null;

	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void setCurrentTimeText(String text)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null)
		{
			currentTimeView.setText(text);
		}
	}

	private void setTotalTimeText(String text)
	{
		if (totalTimeView == null)
			totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null)
		{
			totalTimeView.setText(text);
		}
	}

	/**
	 * statusText is set even when the view is missing, so it is still saved and compared later.
	 */
	private void setTrackTitle(String title)
	{
		statusText = title;
		if (trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null)
		{
			trackTitleView.setText(title);
		}
	}

	/**
	 * Track index from the launch intent's AutoPlayTrack extra; -1 means no auto-play, and it is
	 * reset to -1 once used.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Moves the seek bar to the service position and re-posts itself every 1000 ms while the
	 * service plays; it stops once playback stops.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int seekValue = audioService.getCurrentPosition();
					if (seekValue != -1)
					{
						seekBar.setProgress(seekValue);
						String position = TimeFormat.format(seekValue);
						setCurrentTimeText(position);
					}
					else
					{
						seekBar.setProgress(seekValue);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};


	/**
	 * Sets up the screen in order: toolbar title, control bar, button listeners, list view, parent
	 * index and restored state. It then reads the auto-play extra and obtains the playlist, either
	 * by starting a manager load or by building it from resources, and finally sets the volume
	 * stream, the ad, the rotation and the theme colors.
	 */
	@Override public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio622327_activity_title);


		ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
		if (controlsStub != null)
			controlsStub.setLayoutResource(R.layout.music_controls);
		if (controlsStub != null)
		{
			// -1 is View.NO_ID, so the inflated control bar keeps the id from its own layout.
			controlsStub.setInflatedId(-1);
			View controlsView = controlsStub.inflate();
			if (controlsView == null)
				controlsStub.setVisibility(View.GONE);
		}

		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setOnClickListener(this);
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setOnClickListener(this);
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
			shuffleButton.setOnClickListener(this);
		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
			repeatButton.setOnClickListener(this);

		playlistView = (RecyclerView)findViewById(R.id.recycler);
		// Fixed size tells the RecyclerView that item changes do not alter its own size.
		playlistView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(layoutManager);

		// Each entry is a class name relative to the package, so the match compares the full name
		// against the package name plus "." plus the entry.
		if (parentIndex == -1)
		{
			// Look up this activity's position in the parent class list
			String[] parents = getResources().getStringArray(R.array.activity_000_classes);
			String className = getClass().getName();
			String prefix = getPackageName() + ".";
			int index = -1;
			for (int i = 0; i < parents.length; i++)
			{
				if (className.equals(prefix + parents[i]))
				{
					index = i;
					break;
				}
			}
			parentIndex = index;
		}

		boolean alreadyShowingTrackInfo = false;
		if (savedInstanceState != null)
		{
			alreadyShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = alreadyShowingTrackInfo;
			lastTrackInfoHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A fetch in progress also counts as showing info, which sets the list cache timeout
			// below to zero.
			if (pendingTrackItem != null)
				alreadyShowingTrackInfo = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			// Calling setTrackTitle also fills the title view from the restored text.
			if (statusText != null)
				setTrackTitle(statusText);

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshActionNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}


		pendingAutoPlay = false;
		// Skipped when the manager is already loading, for example after a rotation, so no second
		// load starts.
		if (!Audio622327_PlaylistManager.isLoading(this))
		{
			playlistExpandable = Playlist.isExpandable(this);
			if (playlistExpandable)
			{
				refreshActionNeeded = true;
				// Lists are reused for 24 hours (60*60*1000*24 = 86,400,000 ms), or the age limit
				// is 0 when info was showing at recreation.
				long cacheTimeoutMilliseconds = (alreadyShowingTrackInfo || showingTrackInfo ? 0 : 60 * 60 * 1000 * 24);
				Intent getListIntent = new Intent("com.music.BollywoodSongs2019.Audio622327.PlaylistManager.action.LOAD", null, this, Audio622327_PlaylistManager.class);
				getListIntent.putExtra("com.music.BollywoodSongs2019.PlaylistManager.extra.FILENAME", "Audio622327_playlist.json");
				getListIntent.putExtra("com.music.BollywoodSongs2019.PlaylistManager.extra.MAX_AGE_MILLISECS", cacheTimeoutMilliseconds);
				startService(getListIntent);
			}
			else
			{
				// A list that cannot be expanded is built at once from the four resource arrays,
				// already marked EXPANDED.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.prefix = "Audio622327/playlist_0";
				expander.expandState = Playlist.PlaylistExpander.ExpandState.EXPANDED;
				Resources res = getResources();
				expander.setTracks(res.getStringArray(R.array.Audio622327_track_files), res.getStringArray(R.array.Audio622327_track_titles), res.getStringArray(R.array.Audio622327_track_descriptions), res.getStringArray(R.array.Audio622327_track_types));
				expander.type = Playlist.Type.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.ownerClassName = getClass().getName();
				playlist = expander.build();
				refreshPlaylistView();
			}
		}
		else
		{
			if (savedInstanceState == null)
				refreshActionNeeded = playlistExpandable = Playlist.isExpandable(this);
			// Expansion in progress shows the refresh progress again.
			if (Audio622327_PlaylistManager.isExpanding(this))
				showRefreshAction();
		}

		// Volume keys control the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, contentAdLayout);

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			displayRotation = display.getRotation();


		// -1 makes the icon colors come from the toolbar theme until the toolbar color is ready.
		applyThemeColors(-1);

	}

	@Override public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		// Load the content ad
		LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, contentAdLayout);
	}

	/**
	 * Cancels a running info fetch, so its result does not reach a destroyed activity.
	 */
	@Override
	public void onDestroy()
	{
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Builds the two managed dialogs: 2 is the track info view with OK and cancel, and 3 is an
	 * indeterminate progress dialog. The info view is kept in trackInfoView for onPrepareDialog
	 * and onSaveInstanceState.
	 */
	@Override protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		switch (id)
		{
			case 2:
			{
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				final AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override public void onClick(DialogInterface dialog, int which)
							{
								// Closing the dialog either way clears the flag, so the info is
								// not rebuilt after the next recreation.
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override public void onCancel(DialogInterface dialog)
							{
								showingTrackInfo = false;
							}
						});
				dialog = builder.create();
				break;
			}
			case 3:
			{
				// Create a progress message
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = (Dialog)progressDialog;
				String message = getString(R.string.getting_track_info);
				progressDialog.setMessage(message);
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override public void onCancel(DialogInterface dialog)
					{
						// Cancelling acts only while a fetch runs: the task is stopped, the
						// pending item dropped, and the dialog removed so a fresh one is built
						// next time.
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;

							removeDialog(3);
						}
					}
				});
				break;
			}
			default:
				dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	/**
	 * Fills the dialogs each time they are shown. For dialog 2 every row group (heading, line,
	 * text) is visible only when its text is non-empty. For dialog 3 the fetch for
	 * pendingTrackItem starts here.
	 */
	@Override
	protected void onPrepareDialog (int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
			case 2:
			{
				if (showingTrackInfo && trackInfoView != null)
				{
					TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleTextView != null)
					{
						// An empty title shows the track_has_no_title text instead.
						String title = (trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
						titleTextView.setText(title);
					}

					final View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
					final View artistLineView = trackInfoView.findViewById(R.id.artist_line);
					final TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if (artistHeadingView != null)
							artistHeadingView.setVisibility(View.VISIBLE);
						if (artistLineView != null)
							artistLineView.setVisibility(View.VISIBLE);
						if (artistTextView != null)
						{
							artistTextView.setText(trackInfoArtist);
							artistTextView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (artistHeadingView != null)
							artistHeadingView.setVisibility(View.GONE);
						if (artistLineView != null)
							artistLineView.setVisibility(View.GONE);
						if (artistTextView != null)
							artistTextView.setVisibility(View.GONE);
					}
					final View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
					final View albummLineView = trackInfoView.findViewById(R.id.album_line);
					final TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if (albumHeadingView != null)
							albumHeadingView.setVisibility(View.VISIBLE);
						if (albummLineView != null)
							albummLineView.setVisibility(View.VISIBLE);
						if (albumTextView != null)
						{
							albumTextView.setText(trackInfoAlbum);
							albumTextView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (albumHeadingView != null)
							albumHeadingView.setVisibility(View.GONE);
						if (albummLineView != null)
							albummLineView.setVisibility(View.GONE);
						if (albumTextView != null)
							albumTextView.setVisibility(View.GONE);
					}
					final View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
					final View yearLineView = trackInfoView.findViewById(R.id.year_line);
					final TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if (yearHeadingView != null)
							yearHeadingView.setVisibility(View.VISIBLE);
						if (yearLineView != null)
							yearLineView.setVisibility(View.VISIBLE);
						if (yearTextView != null)
						{
							yearTextView.setText(trackInfoYear);
							yearTextView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (yearHeadingView != null)
							yearHeadingView.setVisibility(View.GONE);
						if (yearLineView != null)
							yearLineView.setVisibility(View.GONE);
						if (yearTextView != null)
							yearTextView.setVisibility(View.GONE);
					}
					final View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
					final View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
					final TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if (shoutcastHeadingView != null)
							shoutcastHeadingView.setVisibility(View.VISIBLE);
						if (shoutcastLineView != null)
							shoutcastLineView.setVisibility(View.VISIBLE);
						if (shoutcastTextView != null)
						{
							shoutcastTextView.setText(trackInfoShoutcast);
							shoutcastTextView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (shoutcastHeadingView != null)
							shoutcastHeadingView.setVisibility(View.GONE);
						if (shoutcastLineView != null)
							shoutcastLineView.setVisibility(View.GONE);
						if (shoutcastTextView != null)
							shoutcastTextView.setVisibility(View.GONE);
					}
					final View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
					final View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
					final TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if (descriptionHeadingView != null)
							descriptionHeadingView.setVisibility(View.VISIBLE);
						if (descriptionLineView != null)
							descriptionLineView.setVisibility(View.VISIBLE);
						if (descriptionTextView != null)
						{
							descriptionTextView.setText(trackInfoDescription);
							descriptionTextView.setVisibility(View.VISIBLE);

							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								// The scroll is posted so it runs after layout; before layout the
								// description has no height to scroll.
								scrollView.post(new Runnable()
								{
									@Override public void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else
					{
						if (descriptionHeadingView != null)
							descriptionHeadingView.setVisibility(View.GONE);
						if (descriptionLineView != null)
							descriptionLineView.setVisibility(View.GONE);
						if (descriptionTextView != null)
							descriptionTextView.setVisibility(View.GONE);
					}
				}
				break;
			}
			case 3:
			{
				final AudioItem item = pendingTrackItem;
				if (item != null)
				{
					// A live stream gets its stream data from the network unless it is the one
					// shown last, in which case only its title is shown.
					if (item.type.isLiveStream())
					{
						if (isNewTrackInfo(item.uri))
						{
							pendingTrackItem = item;

							TrackInfoTask.Listener streamInfoReceiver = new TrackInfoTask.Listener()
							{
								@Override
								public void onResultsReady(final TrackInfoTask task, final StreamInfo streamInfo)
								{
									showTrackInfo(item, streamInfo);
								}
							};
							StreamInfoTask streamInfoTask = new StreamInfoTask(streamInfoReceiver);
							trackInfoTask = streamInfoTask;
							streamInfoTask.execute(new String[]{item.uri});
						}
						else
							showTrackInfo(item, StreamInfo.empty());
					}
					else
					{
						pendingTrackItem = item;

						TrackInfoTask.Listener metadataReceiver = new TrackInfoTask.Listener()
						{
							@Override
							public void onResultsReady(final TrackInfoTask task, final StreamInfo streamInfo)
							{
								showTrackInfo(item, streamInfo);
							}
						};

						// Asset tracks are read through a file descriptor; other tracks are read
						// from their uri by a url task.
						if (item.isAsset())
						{
							AssetMetadataTask assetTask = new AssetMetadataTask(metadataReceiver);
							trackInfoTask = assetTask;
							try
							{
								String filename = item.uri;
								// Asset tracks are opened relative to the playlist's asset folder
								// when one is set. Right after a rotation the list has not reached
								// the screen yet, and the manager's current list is used.
								Playlist folderList = (playlist != null ? playlist : Audio622327_PlaylistManager.getCurrentPlaylist());
								String assetFolder = (folderList != null ? folderList.assetFolder : null);
								// For example an asset folder "music" with uri "a.mp3" opens
								// "music/a.mp3"; a null or empty folder uses the uri as it is.
								if (assetFolder != null && !"".equals(assetFolder))
									filename = assetFolder + "/" + filename;

								AssetFileDescriptor afd = getAssets().openFd(filename);
								assetTask.execute(new AssetFileDescriptor[]{afd});
							}
							catch (IOException e)
							{
								e.printStackTrace();

								trackInfoTask = null;
								pendingTrackItem = null;

								if (handler != null)
								{
									handler.post(new Runnable()
									{
										@Override
										public void run()
										{
											removeDialog(3);

											String titleText;
											String detailText;

											titleText = item.title;
											detailText = getString(R.string.error_retrieving_track_info);
											detailText += "\n\n" + getString(R.string.error_reading_metadata);
											trackInfoTitle = titleText;

											trackInfoAlbum = "";
											trackInfoArtist = "";
											trackInfoYear = "";
											trackInfoShoutcast = "";
											trackInfoDescription = detailText;

											showingTrackInfo = true;
											showDialog(2);
										}
									});
								}
							}
						}
						else
						{
							UrlMetadataTask urlTask = new UrlMetadataTask(metadataReceiver);
							trackInfoTask = urlTask;
							urlTask.execute(new String[]{item.uri});
						}
					}
				}
				else
				{
					// Without a pending item there is nothing to fetch, so the progress dialog is
					// removed.
					if (handler != null)
					{
						handler.post(new Runnable()
						{
							@Override
							public void run()
							{
								removeDialog(3);
							}
						});
					}
				}
			}
		}
	}

	/**
	 * Inflates the options menu: share is always shown as an action with its icon, and refresh is
	 * kept only for expandable lists. A refresh request made before the menu existed is replayed
	 * here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareActionEnabled)
		{
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null)
			{
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenuItem != null)
				{
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(R.id.share);

		if (refreshActionNeeded)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
				showRefreshAction();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	/**
	 * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
	 * opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null)
		{
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null)
			{
				MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (checkedItem != null)
					checkedItem.setChecked(true);
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null)
		{
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null)
			{
				int checkedId = R.id.repeat_mode_off;
				switch (getRepeatMode())
				{
					case ONE_TRACK:
						checkedId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						checkedId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem checkedItem = subMenu.findItem(checkedId);
				if (checkedItem != null)
					checkedItem.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;

		switch (item.getItemId())
		{
			case R.id.shuffle_mode_on:
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				// Don't return true, so popup menu gets cleared
				break;
			}
			case R.id.shuffle_mode_off:
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				// Don't return true, so popup menu gets cleared
				break;
			}
			// Repeat items are handled only when a list exists; otherwise they fall through to the
			// base class.
			case R.id.repeat_mode_off:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			}
			case R.id.goto_current_track:
				handled = true;
				// Scrolls only when the service plays this list and its current index is valid;
				// otherwise a toast says there is no current track.
				if (isPlayingCurrentPlaylist() && playlist.isValidIndex(playlist.getCurrentIndex()))
					layoutManager.scrollToPosition(playlist.getCurrentIndex());
				else
					Toast.makeText(Audio622327.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;

			case R.id.refresh:
				handled = true;
				// The position is saved before expanding, so refreshPlaylistView returns to it.
				saveListPosition();
				expandPlaylist();
				String eventName = getEventName();
				String eventLabel = getActivityTitleForAnalytics();
				break;

			case R.id.stop:
				handled = true;
				if (audioService != null)
				{
					String action = audioService.getStopAction();
					Intent intent = new Intent(action, null, Audio622327.this, audioService.getClass());
					startService(intent);
				}
				break;

			case R.id.share:
			{
				handled = true;
				String trackText = "";
				// A prepared service supplies the now-playing text, ignored when it is no_track,
				// followed by the public url. Otherwise the list's current item is formatted, and
				// the activity title is the last fallback.
				if (audioService != null && audioService.isPrepared())
				{
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
						trackText = getString(R.string.listening_to, title);
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.hasPublicUrl())
					{
						if (trackText.length() > 0)
							trackText += " ";
						trackText += currentItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					AudioItem currentItem = playlist.getCurrentItem();
					trackText = formatTrackLabel(currentItem);
				}

				if (trackText.length() == 0)
					trackText = getString(R.string.listening_to, ActivityTitles.get(this, parentIndex));

				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, trackText);
				startActivity(sendIntent);
				break;
			}
		}
		// Unhandled items, including the shuffle items, also reach the base class.
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Request codes 1 to 3 are the sound types used by setSoundWithPermission; an empty grant
	 * array, as after a cancelled prompt, sets nothing. The stored request is always cleared
	 * afterwards.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setItemAsSound(permissionItemIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setItemAsSound(permissionItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setItemAsSound(permissionItemIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		permissionRequestCode = -1;
		permissionItemIndex = -1;
	}

	/**
	 * One listener serves both buttons and tells them apart by the button constant.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
	{
		AlertDialog dlg =
				new AlertDialog.Builder(this)
						.setMessage(message)
						.setPositiveButton(android.R.string.ok, clickListener)
						.setNegativeButton(android.R.string.cancel, clickListener)
						.setOnCancelListener(cancelListener)
						.create();
		dlg.show();
	}

	@Override public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", refreshActionNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		if (pendingTrackItem != null)
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		outState.putString("LastBad7Html", lastTrackInfoHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll position is read from the live view only while the dialog shows; otherwise
		// the last stored value is saved.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putString("StatusText", statusText);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Binds the playback service unless it is bound or a bind is pending, binds the cache service,
	 * registers the three local receivers once each, and refreshes the controls.
	 */
	@Override public void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !bindRequested)
		{
			bindRequested = true;
			Intent intent = new Intent("com.music.BollywoodSongs2019.audio.action.START", null, this, AudioService.class);
			// Player type 0 is sent with the start action, as with the other play intents in this
			// activity.
			intent.putExtra("com.music.BollywoodSongs2019.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound)
			cacheBindRequested = bindService(new Intent("com.music.BollywoodSongs2019.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

		// The null checks keep each receiver from being registered twice, since onStop clears
		// these fields.
		if (audioServiceReceiver == null)
		{
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				IntentFilter filter = new IntentFilter("com.music.BollywoodSongs2019.broadcast.STATE_CHANGED");
				filter.addAction("com.music.BollywoodSongs2019.broadcast.NOW_PLAYING_TEXT_CHANGED");
				filter.addAction("com.music.BollywoodSongs2019.broadcast.POSITION_CHANGED");
				filter.addAction("com.music.BollywoodSongs2019.broadcast.TRACK_CHANGED");
				filter.addAction("com.music.BollywoodSongs2019.broadcast.ERROR");
				filter.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null)
		{
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
			{
				IntentFilter filter = new IntentFilter("com.music.BollywoodSongs2019.SetRingtoneService.RINGTONE_SET");
				filter.addAction("com.music.BollywoodSongs2019.SetRingtoneService.ERROR");
				filter.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null)
		{
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
			{
				IntentFilter filter = new IntentFilter("com.music.BollywoodSongs2019.Audio622327.PlaylistManager.broadcast.PLAYLIST_LOADED");
				filter.addAction("com.music.BollywoodSongs2019.Audio622327.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				filter.addAction("com.music.BollywoodSongs2019.Audio622327.PlaylistManager.broadcast.PLAYLIST_SAVED");
				filter.addAction("com.music.BollywoodSongs2019.Audio622327.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
				filter.addAction("com.music.BollywoodSongs2019.Audio622327.PlaylistManager.broadcast.ERROR");
				filter.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		updatePlayerControls();
	}

	/**
	 * Mirrors onStart: it saves an expandable list unless the manager is already saving, cancels
	 * the sync task, unbinds both services, unregisters the receivers and drops cached views so
	 * they are found again.
	 */
	@Override
	public void onStop()
	{
		super.onStop();

		if (playlistExpandable && !Audio622327_PlaylistManager.isSaving(this))
			savePlaylistToFile();

		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound || bindRequested)
		{
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (cacheBound || cacheBindRequested)
		{
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindRequested = false;
			// The cache service reference is dropped with the binding, so code that reads the
			// cache sees it as absent until the next connection.
			audioCacheService = null;
		}
		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Dropped views are looked up again on next use; a null title view also makes
		// updatePlayerControls reload the title.
		trackTitleView = null;
		seekBar = null;

		// Also clears any deferred refresh progress request.
		hideRefreshAction();
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		if (playlistExpandable)
			AdManager.refresh();
	}

	@Override public void onPause()
	{
		super.onPause();

		// Saved on every pause, so the list reopens at the same row.
		saveListPosition();

		retainingInstance = false;
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override protected void onUserLeaveHint()
	{
	}

}
