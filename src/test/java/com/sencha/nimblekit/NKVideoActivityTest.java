/*
 * Follows a video from NKAction to NKVideoActivity. The test reads the intent NKAction started for
 * a result, builds the video activity from it with Robolectric, creates its surface by hand and
 * lets simulated time pass. Every data source is described as a one-second clip, so playback must
 * still run after 500 ms and be finished after 1100 ms.
 */
package com.sencha.nimblekit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * The video player: NKAction starts NKVideoActivity, which plays the media until it completes.
 */
public class NKVideoActivityTest extends StartedApp {
	
	@Before
	public void describeMedia() {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
	}
	
	/**
	 * Plays the video that NKVideoPlayerPlay starts: the device makes the activity's surface.
	 */
	private NKVideoActivity playStartedVideo() {
		// The player is started for a result, and the request code is expected to be 0.
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(0, started.requestCode);
		NKVideoActivity video = Robolectric.buildActivity(NKVideoActivity.class, started.intent).setup().get();
		// The activity's only content is the SurfaceView set in onCreate.
		SurfaceView surface = (SurfaceView)((ViewGroup)video.findViewById(android.R.id.content)).getChildAt(0);
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
		// Robolectric never creates the surface on its own, so calling surfaceCreated on each
		// registered callback is what makes the activity open its media.
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceCreated(holder);
		}
		
		return video;
	}
	
	private void assertPlaysUntilItCompletes(NKVideoActivity video) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertFalse(video.isFinishing());
		// The extra 600 ms takes simulated time past the 1000 ms length, so completion finishes
		// the activity.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		assertTrue(video.isFinishing());
	}
	
	@Test
	public void urlPlaysUntilItCompletes() {
		assertTrue(action.NKVideoPlayerOpenURL("http://localhost/clip.mp4"));
		action.NKVideoPlayerPlay();
		Intent intent = shadowOf(activity).peekNextStartedActivityForResult().intent;
		assertEquals(NKVideoActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("http://localhost/clip.mp4", intent.getStringExtra("media_path"));
		// The lookup default of 0 would fail this check if the extra were absent.
		assertEquals(NKVideoActivity.MEDIA_URL, intent.getIntExtra("media", 0));
		
		assertPlaysUntilItCompletes(playStartedVideo());
	}
	
	@Test
	public void assetFilePlaysUntilItCompletes() {
		// The name goes in as a file, so surfaceCreated opens it from the app's assets.
		action.NKVideoPlayerOpenFileName("clip.mp4");
		action.NKVideoPlayerPlay();
		assertPlaysUntilItCompletes(playStartedVideo());
	}
	
	@Test
	public void fileThatIsNotThereFinishes() {
		action.NKVideoPlayerOpenFileName("missing.mp4");
		action.NKVideoPlayerPlay();
		// A missing asset makes openFd throw inside surfaceCreated, which finishes the activity at
		// once.
		assertTrue(playStartedVideo().isFinishing());
	}
}
