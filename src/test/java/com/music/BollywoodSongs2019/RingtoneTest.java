/*
 * Checks setting a track as ringtone, notification or alarm sound, both from the screen's context
 * menu and by starting SetRingtoneService directly, and checks sharing a track. Menu interaction
 * uses TrackInfoTest's static row, menu, choose and pick helpers. The write-settings access is
 * controlled through the shadow AppOpsManager mode and storage through granted permissions.
 * Results are read back from Settings.System values and from the inserts the shadow content
 * resolver records.
 */
package com.music.BollywoodSongs2019;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import static com.music.BollywoodSongs2019.TrackInfoTest.choose;
import static com.music.BollywoodSongs2019.TrackInfoTest.menu;
import static com.music.BollywoodSongs2019.TrackInfoTest.pick;
import static com.music.BollywoodSongs2019.TrackInfoTest.row;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

/** A track as ringtone, notification or alarm sound (screen and service), and sharing. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest
{
	/**
	 * The storage permission the ringtone flow asks for after write-settings access is granted.
	 */
	static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
	/**
	 * Prefix of the service's extras and broadcast actions.
	 */
	static final String PREFIX = "com.music.BollywoodSongs2019.SetRingtoneService.";

	Host host;
	Audio622327 activity;

	@Before
	public void setUp() throws Exception
	{
		host = new Host();
		activity = Robolectric.buildActivity(Audio622327.class).setup().get();
		host.settle();
	}

	@After
	public void tearDown()
	{
		host.close();
	}

	void writeSettings(int mode)
	{
		// Sets the WRITE_SETTINGS app-op for this package: MODE_ERRORED refuses it and
		// MODE_ALLOWED grants it.
		shadowOf(activity.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(), mode);
	}

	String sound(String setting)
	{
		// Returns null until the setting has been written.
		return Settings.System.getString(activity.getContentResolver(), setting);
	}

	@Test
	public void setsEachSoundTypeThroughTheWriteSettingsScreenAndTheStorageRequest() throws Exception
	{
		// With write-settings refused, picking Ringtone shows an explanation dialog whose positive
		// button opens the system settings screen for a result.
		writeSettings(AppOpsManager.MODE_ERRORED);
		pick(activity, 0, R.string.audio_context_menu_ringtone);
		((AlertDialog)ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowMainLooper().idle();
		ShadowActivity.IntentForResult settingsScreen = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settingsScreen.intent.getAction());
		// Access is allowed before the result arrives, so on its return the activity finds it
		// granted and moves on to the storage request.
		writeSettings(AppOpsManager.MODE_ALLOWED);
		shadowOf(activity).receiveResult(settingsScreen.intent, Activity.RESULT_OK, null);
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		shadowOf(activity).grantPermissions(STORAGE);
		// The grant is delivered with the request code and permissions the activity asked for.
		activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
		// Both granted: the others are set at once. Each names its copy's media entry.
		String[] settings = {Settings.System.RINGTONE, Settings.System.NOTIFICATION_SOUND, Settings.System.ALARM_ALERT};
		// labels[0] is unused because the ringtone was picked before the loop.
		int[] labels = {0, R.string.audio_context_menu_notification_sound, R.string.audio_context_menu_alarm_sound};
		for (int i = 0; i < 3; i++)
		{
			if (i > 0)
				pick(activity, 0, labels[i]);
			String setting = settings[i];
			host.until(() -> sound(setting) != null);
			// The i-th insert gets row i + 1 from the shadow resolver; for example, the alarm (i =
			// 2) ends in /3.
			assertEquals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/" + (i + 1), sound(setting));
			// Every copy keeps the asset's file name, track1.mp3, because row 0 is picked each
			// time.
			assertEquals("track1.mp3", shadowOf(activity.getContentResolver()).getInsertStatements().get(i).getContentValues().getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
		}
	}

	@Test
	public void refusesALiveStreamARingtoneWithoutAPhoneAndMissingStorage() throws Exception
	{
		shadowOf(activity).grantPermissions(STORAGE);
		// Row 3 is the live stream.
		pick(activity, 3, R.string.audio_context_menu_notification_sound);
		assertEquals("A live stream can't be set as notification sound.", ShadowToast.getTextOfLatestToast());
		// The phone goes while the menu is open; then the menu has no ringtone.
		android.app.AlertDialog menu = menu(activity, 0);
		// The phone is removed after the menu is built, so the choice is checked again when it is
		// clicked.
		shadowOf(activity.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		choose(activity, menu, R.string.audio_context_menu_ringtone);
		assertEquals("This device has no phone, so it has no ringtone.", ShadowToast.getTextOfLatestToast());
		// A menu built without a phone has no ringtone item at all.
		assertFalse(choose(activity, menu(activity, 0), R.string.audio_context_menu_ringtone));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		pick(activity, 0, R.string.audio_context_menu_alarm_sound);
		assertEquals("No external storage to save the alarm sound to.", ShadowToast.getTextOfLatestToast());
		// None of the refusals starts the ringtone service.
		assertNull(shadowOf(host.app).peekNextStartedService());
	}

	@Test
	public void sharesATrackAndWhatIsPlaying() throws Exception
	{
		// Row 2's share text is its title followed by its URL.
		pick(activity, 2, R.string.audio_context_menu_share);
		Intent shared = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, shared.getAction());
		assertEquals("Listening to Track Three http://music.example.com/songs/track3.mp3", shared.getStringExtra(Intent.EXTRA_TEXT));
		// Playing the first track.
		row(activity, 0).performClick();
		host.settle();
		// The toolbar's share sends what is playing; for this asset track, only its title is sent.
		shadowOf(activity).clickMenuItem(R.id.share);
		assertEquals("Listening to Track One", shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void serviceCopiesRegistersAndSetsAnAssetAndReportsAFailingSource() throws Exception
	{
		List<Intent> results = new ArrayList<>();
		IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
		filter.addAction(PREFIX + "ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				results.add(intent);
			}
		}, filter);
		// The first inserted entry. Its output stream is captured so the copied bytes can be
		// compared with the asset.
		Uri entry = Uri.parse(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/1");
		ByteArrayOutputStream copy = new ByteArrayOutputStream();
		shadowOf(activity.getContentResolver()).registerOutputStream(entry, copy);

		// The item's relative file is looked up under AUDIO_FOLDER in the assets, as the asset
		// path opened below shows.
		Intent alarm = new Intent(activity, SetRingtoneService.class).putExtra(PREFIX + "AUDIO_FOLDER", "Audio622327/playlist_0")
				.putExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_ALARM);
		activity.startService(new Intent(alarm).putExtra(PREFIX + "AUDIO_ITEM", new AudioItem("track2.mp3", "Two", "", AudioItem.Type.FILE)));
		// The service answers by broadcast, so the test waits for the first result.
		host.until(() -> results.size() == 1);
		assertEquals(PREFIX + "RINGTONE_SET", results.get(0).getAction());
		try (InputStream asset = activity.getAssets().open("Audio622327/playlist_0/track2.mp3"))
		{
			assertArrayEquals(asset.readAllBytes(), copy.toByteArray());
		}
		ContentValues values = shadowOf(activity.getContentResolver()).getInsertStatements().get(0).getContentValues();
		// The entry is named after the file, filed under Alarms and flagged as an alarm, matching
		// TYPE_ALARM.
		assertEquals("track2.mp3 Alarms true", values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME) + " "
				+ values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH) + " " + values.getAsBoolean(MediaStore.Audio.AudioColumns.IS_ALARM));
		assertEquals(entry.toString(), sound(Settings.System.ALARM_ALERT));

		// An unreachable URL makes the copy fail, and the reported message is the exception's
		// toString.
		activity.startService(new Intent(alarm).putExtra(PREFIX + "AUDIO_ITEM", new AudioItem("http://music.example.com/songs/gone.mp3", "Gone", "", AudioItem.Type.FILE)));
		host.until(() -> results.size() == 2);
		assertEquals(PREFIX + "ERROR", results.get(1).getAction());
		assertEquals("java.io.FileNotFoundException: http://music.example.com/songs/gone.mp3", results.get(1).getStringExtra(PREFIX + "ERROR_MESSAGE"));
	}
}
