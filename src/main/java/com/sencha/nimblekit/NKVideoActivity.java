/*
 * onCreate shows a SurfaceView and registers for its callbacks. surfaceCreated builds a
 * MediaPlayer on that surface, sets its source from the intent and starts preparing it
 * asynchronously. onPrepared starts playback, and completion or a player error finishes the
 * activity. onDestroy releases the player however the activity ends.
 */
package com.sencha.nimblekit;

import android.app.Activity;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * Plays the intent's "media_path" full-screen: a file of the app's assets when "media" is 4, a URL
 * when it is 5. It finishes when playback completes, or when the media can't be opened.
 */
public class NKVideoActivity extends Activity implements SurfaceHolder.Callback, 
		MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
	static final int MEDIA_FILE = 4;
	static final int MEDIA_URL = 5;
	/**
	 * Made in surfaceCreated and released and cleared in onDestroy; it stays null if the surface
	 * never appears.
	 */
	private MediaPlayer player = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SurfaceView surfaceView = new SurfaceView(this);
		surfaceView.getHolder().addCallback(this);
		setContentView(surfaceView);
	}
	
	/**
	 * Playback starts once the surface exists.
	 */
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		String path = getIntent().getStringExtra("media_path");
		player = new MediaPlayer();
		player.setDisplay(holder);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try {
			// An intent without a "media" extra is treated as a URL.
			if (getIntent().getIntExtra("media", MEDIA_URL) == MEDIA_FILE) {
				AssetFileDescriptor desc = getAssets().openFd(path);
				// The start offset and length limit playback to the asset's own bytes inside the
				// file the descriptor opens.
				player.setDataSource(desc.getFileDescriptor(), desc.getStartOffset(), desc.getLength());
				// Closed right after setDataSource, before preparation begins.
				desc.close();
			} else {
				player.setDataSource(path);
			}
			// Preparing asynchronously keeps the UI thread free; onPrepared starts playback later.
			player.prepareAsync();
		} catch (Exception e) {
			// A missing asset or a rejected source ends up here: the error is logged and the
			// activity closes before anything plays.
			Log.e("NKVideoActivity", e.toString());
			finish();
		}
	}
	
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}
	
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}
	
	@Override
	public void onPrepared(MediaPlayer mp) {
		mp.start();
	}
	
	@Override
	public void onCompletion(MediaPlayer mp) {
		finish();
	}
	
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		finish();
		// Returning true marks the error as handled, so the player does not also call
		// onCompletion.
		return true;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (player != null) {
			player.release();
			player = null;
		}
	}
}
