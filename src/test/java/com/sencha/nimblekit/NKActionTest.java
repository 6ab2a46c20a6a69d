/*
 * Calls the index page's NKAction directly from Java and checks the Android effects through
 * Robolectric shadows. These include log output, the alert dialog, the vibrator, system settings,
 * a MediaPlayer stored in NKBridge under a key, the intent started for a URL and the connectivity
 * manager. Audio time is simulated: the media info provider sets the clip length, and idling the
 * main looper moves playback forward.
 */
package com.sencha.nimblekit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.Settings;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The page's NKAction calls for the library, the device, settings, audio, URLs and the network.
 */
public class NKActionTest extends StartedApp {
	
	@Test
	public void libraryVersionIdsAndLog() {
		assertEquals("1.0b", action.NKGetLibraryVersion());
		int id = action.NKGetNextFreeID();
		// Consecutive ids differ by exactly one, whatever ids earlier calls used.
		assertEquals(id + 1, action.NKGetNextFreeID());
		assertNotEquals(action.NKNextFreeID(), action.NKNextFreeID());
		action.NKLog("hello");
		// The message is expected under the tag "DEBUG: ", trailing colon and space included.
		assertEquals("hello", ShadowLog.getLogsForTag("DEBUG: ").get(0).msg);
	}
	
	@Test
	public void alertShowsTitleAndMessage() {
		action.NKAlert("Title", "Message");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Title", shadowOf(dialog).getTitle());
		assertEquals("Message", shadowOf(dialog).getMessage());
	}
	
	@Test
	public void deviceVibratesAndTellsItsVersionModelAndId() {
		action.NKAppVibrate();
		// The vibrator shadow records the duration of the last vibration requested.
		assertEquals(300, shadowOf((Vibrator)activity.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
		assertEquals(Build.VERSION.RELEASE, action.NKAppGetOSVerion());
		assertEquals(Build.MODEL, action.NKGetDeviceType());
		// The identifier comes from the android_id setting, so writing that setting first makes
		// the result predictable.
		Settings.System.putString(activity.getContentResolver(), "android_id", "device-1");
		assertEquals("device-1", action.NKGetUniqueIdentifier());
	}
	
	@Test
	public void settingsAreKeptBetweenCalls() {
		// A key that was never set reads back as null.
		assertNull(action.NKSettingsGetValueForKey("name"));
		action.NKSettingsSetValueForKey("value", "name");
		assertEquals("value", action.NKSettingsGetValueForKey("name"));
	}
	
	@Test
	public void audioPlayerPlaysAndCallsBackWhenFinished() {
		// Every data source is described as a 2500 ms clip, which the duration call reports in
		// seconds as 2.5.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2500, 0));
		assertTrue(action.NKAudioPlayerLoadFile("sound.mp3", "music"));
		// Loading stores the player in NKBridge under the given key, "music", so the test can
		// reach its shadow.
		MediaPlayer player = (MediaPlayer)NKBridge.Instance().getSharedObjectForKey("music");
		
		assertEquals(2.5, action.NKAudioPlayerDuration("music"), 0);
		action.NKAudioPlayerSetVolume(0.5f, "music");
		assertEquals(0.5f, shadowOf(player).getLeftVolume(), 0);
		action.NKAudioPlayerSetLoopMode("YES", "music");
		assertTrue(player.isLooping());
		action.NKAudioPlayerSetLoopMode("no", "music");
		assertFalse(player.isLooping());
		// The main looper must idle for the shadow player to finish the seek; a request of 1.2345
		// s must then read back as exactly 1.234.
		action.NKSetPositionInSeconds(1.2345, "music");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1.234, action.NKGetCurrentPositionInSeconds("music"), 0);
		
		action.NKAudioPlayerPlay("music");
		assertTrue(player.isPlaying());
		action.NKAudioPlayerPause("music");
		assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(player).getState());
		action.NKAudioPlayerSetPlayingFinishedCallback("ended", "music");
		action.NKAudioPlayerPlay("music");
		// Playback resumes from about 1.234 s of a 2.5 s clip, so 1.266 s remain, fewer than the 2
		// s idled. Completion then runs the callback, which arrives as a javascript URL with "()"
		// added.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals("javascript:ended()", shadowOf(webView).getLastLoadedUrl());
		
		action.NKAudioPlayerStop("music");
		assertEquals(ShadowMediaPlayer.State.STOPPED, shadowOf(player).getState());
		action.NKAudioPlayerDispose("music");
		assertEquals(ShadowMediaPlayer.State.IDLE, shadowOf(player).getState());
	}
	
	@Test
	public void audioErrorPaths() {
		// Loading an asset that is not there returns false instead of throwing.
		assertFalse(action.NKAudioPlayerLoadFile("missing.mp3", "missing"));
		// For keys never loaded, duration gives -1 and position gives 0.
		assertEquals(-1, action.NKAudioPlayerDuration("unknown"), 0);
		assertEquals(0, action.NKGetCurrentPositionInSeconds("unknown"), 0);
	}
	
	@Test
	public void handleURLOpensItInAnotherApp() {
		// The URL goes to the system as an ACTION_VIEW intent; the shadow records the intent and
		// starts nothing.
		action.NKApplicationHandleURL("http://localhost/page");
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(Uri.parse("http://localhost/page"), intent.getData());
	}
	
	@Test
	public void networkLooksUpHostsAndTellsWifiFromCellular() {
		assertEquals(16777343, NKAction.lookupHost("localhost"));
		// The .invalid top-level name is reserved and never resolves, so this lookup must fail
		// with -1.
		assertEquals(-1, NKAction.lookupHost("no-such-host.invalid"));
		// Robolectric's default network state has a connected mobile network and no Wi-Fi, hence
		// false then true.
		assertFalse(action.NKIsInternetAvailableViaWifi());
		assertTrue(action.NKIsInternetAvailableViaCellularNetwork());
		// A device without a mobile radio has no mobile network info.
		shadowOf((ConnectivityManager)activity.getSystemService(Context.CONNECTIVITY_SERVICE))
				.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		assertFalse(action.NKIsInternetAvailableViaCellularNetwork());
	}
}
