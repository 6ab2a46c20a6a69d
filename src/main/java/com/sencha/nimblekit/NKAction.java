/*
 * Carries out native actions for one page: alerts, tab bar and toolbar changes, labels, device
 * facts, stored settings, audio and video playback, network checks and animated moves between
 * pages. View work is posted to the UI thread of the activity returned by
 * NKBridge.getSavedActivity(), and most of these methods block the caller until the posted task
 * has finished. They wait either through the shared lock, condition and syncFlag handshake or
 * through runInUIThreadAndLock, which uses a fresh Result monitor per call. Audio players and the
 * pending video intent live in NKBridge's shared-object store under a key, so a load or open call
 * must come before play, stop and the other calls that look them up. Script callbacks run by
 * loading a "javascript:" URL into a page's WebView, with "()" appended when the name has no
 * opening parenthesis.
 */
package com.sencha.nimblekit;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.Camera;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.animation.Transformation;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * One instance per page: pageName picks the page whose view and WebView the callback, toolbar,
 * label and page-move methods use.
 */
class NKAction {
	
	/**
	 * Returned as-is by NKGetLibraryVersion.
	 */
	static final String LIBRARY_VERSION = "1.0b";
	public String pageName = null;
	/**
	 * Static, so the counter is shared by every page's instance; NKGetNextFreeID returns the
	 * current value and then increments it, so the first two calls give 0 and then 1.
	 */
	private static int currentID = 0;
	/**
	 * Guards syncFlag and the condition for the hand-rolled waits in the toolbar methods;
	 * reentrant, so a caller already on the UI thread can take it again inside the task it runs.
	 */
	private ReentrantLock lock = new ReentrantLock();
	private Condition condition = lock.newCondition();
	/**
	 * Set false before a task is posted and true in the task's finally under the lock; the waiter
	 * checks it under the lock so a task that finished first is not waited for.
	 */
	private boolean syncFlag = false;
	
	public NKAction(String page)
	{
		pageName = page;
	}
	
	public String NKGetLibraryVersion()
	{
		return LIBRARY_VERSION;
	}
	
	public int NKGetNextFreeID()
	{
		return currentID++;
	}
	
	public void NKAlert(String title, String message)
	{
		// Built on the saved activity; cancelable, so back or an outside tap also closes it, and
		// the OK listener does nothing because the dialog closes itself on a button press.
		new AlertDialog.Builder(NKBridge.Instance().getSavedActivity())
		.setMessage(message)
		.setTitle(title)
		.setCancelable(true)
		.setNeutralButton(android.R.string.ok,
				  new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface dialog, int whichButton){}
				  }).show();
	}
	
	public void NKDestroyTabBar()
	{
		// Posted without waiting, so this returns before the tab bar is removed.
		NKBridge.Instance().getSavedActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				NKTabBarController.Instance().RemoveTabBar();
			}
		});
	}
	
	public void NKLog(String message)
	{
		// Logs at info level under the tag "DEBUG: ".
		Log.i("DEBUG: ", message);
	}
	
	public int NKTabBarGetSelectedTab()
	{
		// Read on the calling thread rather than posted to the UI thread.
		return NKTabBarController.Instance().getSelectedTab();
	}
	
	public void NKAddTabBarItem(final String page, final String title, final String imageName)
	{
		NKBridge.Instance().getSavedActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				NKTabBarController.Instance().AddTab(page, title, imageName);
			}
		});
	}
	
	public void ShowTabBarController()
	{
		NKBridge.Instance().getSavedActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				NKTabBarController.Instance().ShowTabBar();
			}
		});
	}
	
	public void NKTabBarSetOnTapCallback(final String callback)
	{
		NKBridge.Instance().getSavedActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Binds the callback to this instance's page, read when the task runs.
				final String page = pageName;
				NKTabBarController.Instance().setOnTapCallback(callback, page);
			}
		});
	}
	
	public void NKTabBarSelectTabAtIndex(final int index)
	{
		NKBridge.Instance().getSavedActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				NKTabBarController.Instance().SelectTabAtIndex(index);
			}
		});
	}
	
	
	public void NKAppVibrate() {
		Vibrator v = (Vibrator)NKBridge.Instance().getSavedActivity().getSystemService(Context.VIBRATOR_SERVICE);
		// Vibrates for 300 ms; the platform requires the VIBRATE permission for this call.
		v.vibrate(300);
	}
	
	public String NKAppGetOSVerion() {
		return Build.VERSION.RELEASE;
	}
	
	public String NKGetDeviceType() {
		return Build.MODEL;
	}
	
	public String NKGetUniqueIdentifier() {
		// Reads ANDROID_ID through Settings.System using the saved activity's content resolver.
		return Settings.System.getString(NKBridge.Instance().getSavedActivity().getContentResolver(),
				Settings.System.ANDROID_ID);
	}
	
	public String NKSettingsGetValueForKey(String key) {
		// Activity.getPreferences is private to the saved activity; getString returns null when
		// the key was never set.
		SharedPreferences prefs = NKBridge.Instance().getSavedActivity().getPreferences(Context.MODE_PRIVATE);
		return prefs.getString(key, null);
	}
	
	public String NKNextFreeID() {
		// Unlike NKGetNextFreeID, this returns a String produced by NKBridge.
		return NKBridge.Instance().nextFreeID();
	}

	/**
	 * Takes the value first and the key second; commit writes at once and its success result is
	 * ignored.
	 */
	public void NKSettingsSetValueForKey(String value, String key) {
		SharedPreferences prefs = NKBridge.Instance().getSavedActivity().getPreferences(Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(key, value);
		editor.commit();
	}
	
	/**
	 * Loads an asset into the player stored under id, reusing an existing player or creating and
	 * registering a new one, and returns false when the asset cannot be opened or prepared.
	 */
	public boolean NKAudioPlayerLoadFile(String name, String id) {
		NKBridge bridge = NKBridge.Instance();
		MediaPlayer player = (MediaPlayer)bridge.getSharedObjectForKey(id);
		if (player != null) {
			// reset returns a used player to the idle state, the only state in which setDataSource
			// is allowed.
			player.reset();
		} else {
			player = new MediaPlayer();
			// Registered before loading, so even a failed load leaves a player under id for later
			// calls.
			bridge.setSharedObjectForKey(player, id);
		}
		
		try 
		{
			// Makes the hardware volume keys adjust the music stream while this activity is in
			// front.
			bridge.getSavedActivity().setVolumeControlStream(AudioManager.STREAM_MUSIC);
			AssetManager manager = bridge.getSavedActivity().getAssets();

			// openFd throws an IOException, handled below as false, when the asset is missing or
			// stored compressed.
			AssetFileDescriptor desc = manager.openFd(name);
			// The descriptor covers the whole package file, so the asset's start offset and length
			// select its bytes.
			player.setDataSource(desc.getFileDescriptor(), desc.getStartOffset(), desc.getLength());
			desc.close();
			// Synchronous prepare: blocks until the player is ready to start.
			player.prepare();		
			
			
		} catch (IOException e) {
			return false;
		}
		
		return true;
	}
	
	public void NKAudioPlayerPlay(String id) {
		NKBridge bridge = NKBridge.Instance();
		MediaPlayer player = (MediaPlayer)bridge.getSharedObjectForKey(id);
		// Play, stop and pause do nothing for an id with no player.
		if (player != null) {
			player.start();
		}
	}
	
	public void NKAudioPlayerStop(String id) {
		NKBridge bridge = NKBridge.Instance();
		MediaPlayer player = (MediaPlayer)bridge.getSharedObjectForKey(id);
		if (player != null) {
			// After stop, MediaPlayer needs a new prepare before start; within this class only
			// NKAudioPlayerLoadFile prepares.
			player.stop();
		}
	}

	public void NKAudioPlayerPause(String id) {
		NKBridge bridge = NKBridge.Instance();
		MediaPlayer player = (MediaPlayer)bridge.getSharedObjectForKey(id);
		if (player != null) {
			player.pause();
		}
	}
	
	public void NKAudioPlayerDispose(String id) {
		NKBridge bridge = NKBridge.Instance();
		MediaPlayer player = (MediaPlayer)bridge.getSharedObjectForKey(id);
		if (player != null) {
			// Resets the player but leaves it registered under id, so a later load reuses it.
			player.reset();
		}	
	}
	
	public void NKAudioPlayerSetVolume(float newVolume, String id) {
		NKBridge bridge = NKBridge.Instance();
		MediaPlayer player = (MediaPlayer)bridge.getSharedObjectForKey(id);
		if (player != null) {
			// Same volume on both channels; MediaPlayer takes values from 0.0 to 1.0.
			player.setVolume(newVolume, newVolume);
		}
	}
	
	public double NKAudioPlayerDuration(String id) {
		MediaPlayer player = (MediaPlayer)NKBridge.Instance().getSharedObjectForKey(id);
		if (player != null) 
		{
			// Milliseconds to seconds: 2500 becomes 2.5; an unknown id gives -1.
			return player.getDuration() / 1000.0;
		}
		
		return -1;
	}
	
	public void NKSetPositionInSeconds(double seconds, String id) {
		MediaPlayer player = (MediaPlayer)NKBridge.Instance().getSharedObjectForKey(id);
		if (player != null)
		{
			// Seconds to milliseconds, truncated: 1.9999 becomes 1999.
			player.seekTo((int)(seconds * 1000));
		}
	}
	
	public void NKAudioPlayerSetLoopMode(String isInLoop, String id)
	{
		final MediaPlayer player = (MediaPlayer)NKBridge.Instance().getSharedObjectForKey(id);
		if (player != null)
		{
			// "YES", "yes" or "1" turn looping on; any other text turns it off.
			boolean looping = isInLoop.toLowerCase().equals("yes") || isInLoop.equals("1");
			player.setLooping(looping);
		}
	}
	
	
	public double NKGetCurrentPositionInSeconds(String id) {
		MediaPlayer player = (MediaPlayer)NKBridge.Instance().getSharedObjectForKey(id);
		if (player != null)
		{
			return player.getCurrentPosition() / 1000.0;
		}
		
		// An unknown id gives 0 here, not the -1 that NKAudioPlayerDuration returns.
		return 0;
	}
	
	public void NKAudioPlayerSetPlayingFinishedCallback(final String callback, final String id)
	{
		// Captures the page at registration, so the callback runs in this page's WebView.
		final String page = pageName;
		
		/* add braces to the function to avoid javascript errors */
		String finalCallback = callback;
		// "done" becomes "done()", while "done(1)" is left as it is.
		int index = callback.indexOf("(");
		if (index < 0) {
			finalCallback += "()";
		}
		
		final String new_callback = finalCallback;
		final MediaPlayer player = (MediaPlayer)NKBridge.Instance().getSharedObjectForKey(id);
		if (player != null)
		{
			// Replaces any earlier completion listener; MediaPlayer does not call it while looping
			// is on.
			player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer arg0) {
					WebView webview = NKBridge.Instance().ViewControllerForPage(page).GetWebView();
					webview.loadUrl( "javascript:" + new_callback );
				}
			});
		}
	}
	
	public void NKApplicationHandleURL(String url)
	{
		// ACTION_VIEW lets the system choose a handler; with none installed, startActivity throws
		// ActivityNotFoundException.
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse(url));
		NKBridge.Instance().getSavedActivity().startActivity(i);
	}
	
	/**
	 * The parameter hides the field, so this reloads the named page, not necessarily this
	 * instance's page.
	 */
	public void NKReloadPage(String pageName) {
		NKViewController vc = NKBridge.Instance().ViewControllerForPage(pageName);
		vc.GetWebView().reload();
	}
	
	public static int lookupHost(String hostname) {
	    InetAddress inetAddress;
	    try {
	        inetAddress = InetAddress.getByName(hostname);
	    } catch (UnknownHostException e) {
	        return -1;
	    }
	    byte[] addrBytes;
	    int addr;
	    addrBytes = inetAddress.getAddress();
	    addr = ((addrBytes[3] & 0xff) << 24)
	            | ((addrBytes[2] & 0xff) << 16)
	            | ((addrBytes[1] & 0xff) << 8)
	            |  (addrBytes[0] & 0xff);
	    return addr;
	}
	
	public boolean NKIsInternetAvailableViaWifi() {
		ConnectivityManager cm = (ConnectivityManager)NKBridge.Instance().getSavedActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (info == null) {
        	// A device without wifi has no network info of that type.
        	return false;
        }
        NetworkInfo.State wifi = info.getState();
        // A link that is still connecting counts as available.
        return (wifi == NetworkInfo.State.CONNECTED || wifi == NetworkInfo.State.CONNECTING);
	}
	
	public boolean NKIsInternetAvailableViaCellularNetwork() {
        ConnectivityManager cm = (ConnectivityManager)NKBridge.Instance().getSavedActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        if (info == null) {
        	// A device without a mobile radio has no network info of that type.
        	return false;
        }
        NetworkInfo.State cell = info.getState();
        // As for Wi-Fi, CONNECTING counts as available.
        return (cell == NetworkInfo.State.CONNECTED || cell == NetworkInfo.State.CONNECTING);
	}
	
	public boolean NKVideoPlayerOpenURL(String url) {
		// Only prepares and stores the intent; NKVideoPlayerPlay starts it, and the result is
		// always true.
		Intent intent = new Intent(NKBridge.Instance().getSavedActivity(), NKVideoActivity.class);
		intent.putExtra("media_path", url);
		intent.putExtra("media", NKVideoActivity.MEDIA_URL);
		// Both open methods use the key "videoPlayer", so only the latest one is kept.
		NKBridge.Instance().setSharedObjectForKey(intent, "videoPlayer");
		return true;
	}
	
	public boolean NKVideoPlayerOpenFileName(String fileName) {
		Intent intent = new Intent(NKBridge.Instance().getSavedActivity(), NKVideoActivity.class);
		intent.putExtra("media_path", fileName);
		intent.putExtra("media", NKVideoActivity.MEDIA_FILE);
		NKBridge.Instance().setSharedObjectForKey(intent, "videoPlayer");
		return true;
	}
	
	public void NKVideoPlayerPlay() {
		Intent intent = (Intent)NKBridge.Instance().getSharedObjectForKey("videoPlayer");
		if (null != intent) {
			Activity activity = NKBridge.Instance().getSavedActivity();
			// Request code 0 is what lets NKVideoPlayerStop close the activity again.
			activity.startActivityForResult(intent, 0);
		}
	}
	
	public void NKVideoPlayerStop() {
		Intent intent = (Intent)NKBridge.Instance().getSharedObjectForKey("videoPlayer");
		if (null != intent) {
			Activity activity = NKBridge.Instance().getSavedActivity();
			// finishActivity(0) finishes any activity this activity started with request code 0.
			activity.finishActivity(0);
		}
	}
	
	/**
	 * Makes the toolbar visible and blocks until the UI thread has done so; an unknown id does
	 * nothing.
	 */
	public void NKShowToolBar(final int id) {
		final NKUIControl control = NKUIController.Instance().GetControlWithID(id);
		if (control != null) {
			NKBridge bridge = NKBridge.Instance();
			Activity activity = bridge.getSavedActivity();
			// Reset before posting so a true left by an earlier call cannot make the wait below
			// skip.
			syncFlag = false;
			activity.runOnUiThread(new Runnable() {
	            @Override
	            public void run() {
	            	// The task takes the lock, so its flag change and signal cannot fall between
	            	// the waiter's check and its await.
	            	lock.lock();
	                try {
	                	control.getView().setVisibility(View.VISIBLE);
	                }
	                catch (Exception ex)
	                {
	                	Log.e("NKAction", ex.toString());
	                }
	                finally {
		    			// In finally, so the waiter is released even when the view update throws.
		    			syncFlag = true;
		    			condition.signalAll();
		    			lock.unlock();
	                }
	            }
			});
			
			try {
				lock.lock();
				// If the task already ran, which is always the case when the caller is on the UI
				// thread, no await happens.
				if (!syncFlag) {
					condition.await();
				}
			} catch (InterruptedException ie) {
				Log.e("NKAction", ie.toString());
			}
			
			lock.unlock();
		}
	}
	
	/**
	 * Hides the toolbar, detaches it from its parent and drops it from NKUIController, all before
	 * the caller resumes.
	 */
	public void NKToolBarDestroy(final int id) {
		final NKUIControl control = NKUIController.Instance().GetControlWithID(id);
		if (control != null) 
		{
			NKBridge bridge = NKBridge.Instance();
			Activity activity = bridge.getSavedActivity();
			syncFlag = false;
			activity.runOnUiThread(new Runnable() {
	            @Override
	            public void run() {
	            	lock.lock();
	                try {
	                	control.getView().setVisibility(View.GONE);
	                	// remove from the parent
	                	ViewGroup vg = (ViewGroup)control.getView().getParent();
	                	// Removed before the id is dropped, so an exception here is logged and the
	                	// id stays registered.
	                	vg.removeView(control.getView());
	                	// remove from the control dictionary
	                	NKUIController.Instance().RemoveControlWithID(id);
	                }
	                catch (Exception ex)
	                {
	                	Log.e("NKAction", ex.toString());
	                }
	                finally {
		    			syncFlag = true;
		    			condition.signalAll();
		    			lock.unlock();
	                }
	            }
			});
			
			try {
				lock.lock();
				if (!syncFlag) {
					condition.await();
				}
			} catch (InterruptedException ie) {
				Log.e("NKAction", ie.toString());
			}
			
			lock.unlock();
		}
	}
	
	/**
	 * Same blocking effect as NKShowToolBar, through runInUIThreadAndLock.
	 */
	public void NKHideToolBar(final int id) {
		final NKUIControl control = NKUIController.Instance().GetControlWithID(id);
		if (control != null) {
			Runnable task = new Runnable() {
	            @Override
	            public void run() {
					control.getView().setVisibility(View.GONE);
	            }
			};
			
			runInUIThreadAndLock(task);
		}
	}
	
	public void NKToolBarRemoveButtonAtIndex(final int id, final int index) {
		final NKUIControl control = NKUIController.Instance().GetControlWithID(id);
		if (control != null) {
			NKBridge bridge = NKBridge.Instance();
			Activity activity = bridge.getSavedActivity();
			syncFlag = false;
			activity.runOnUiThread(new Runnable() {
	            @Override
	            public void run() {
	            	lock.lock();
	                try {
	                	// The toolbar view is the LinearLayout built in NKInitToolBar; index
	                	// counts every child, flexible spaces included.
	                	LinearLayout ll = (LinearLayout)control.getView();
	                	ll.removeViewAt(index);
	                }
	                catch (Exception ex)
	                {
	                	Log.e("NKAction", ex.toString());
	                }
	                finally {
		    			syncFlag = true;
		    			condition.signalAll();
		    			lock.unlock();
	                }
	            }
			});
			
			try {
				lock.lock();
				if (!syncFlag) {
					condition.await();
				}
			} catch (InterruptedException ie) {
				Log.e("NKAction", ie.toString());
			}
			
			lock.unlock();
		}
	}
	
	public void NKSetToolBarStyle(final int id, final String style) {
		final NKUIControl control = NKUIController.Instance().GetControlWithID(id);
		if (control != null) {
			NKBridge bridge = NKBridge.Instance();
			Activity activity = bridge.getSavedActivity();
			syncFlag = false;
			activity.runOnUiThread(new Runnable() {
	            @Override
	            public void run() {
	            	lock.lock();
	                try {
	                	// Any style other than "black" or "blacktranslucent" leaves the tint
	                	// unchanged.
	                	if (style.equalsIgnoreCase("black")) 
	                	{
	                		control.setTintColor(Color.BLACK);
	                	} 
	                	else if (style.equalsIgnoreCase("blacktranslucent"))
	                	{
	    					// set a translucent black tint color
	                		control.setTintColor(0x9F000000);
	                	}
	                }
	                catch (Exception ex)
	                {
	                	Log.e("NKAction", ex.toString());
	                }
	                finally {
		    			syncFlag = true;
		    			condition.signalAll();
		    			lock.unlock();
	                }
	            }
			});
			
			try {
				lock.lock();
				if (!syncFlag) {
					condition.await();
				}
			} catch (InterruptedException ie) {
				Log.e("NKAction", ie.toString());
			}
			
			lock.unlock();
		}
	}
	
	public void NKToolBarSetTintColor(final int id, final int r, final int g, final int b) {
		final NKUIControl control = NKUIController.Instance().GetControlWithID(id);
		if (control != null) {
			NKBridge bridge = NKBridge.Instance();
			Activity activity = bridge.getSavedActivity();
			syncFlag = false;
			activity.runOnUiThread(new Runnable() {
	            @Override
	            public void run() {
	            	lock.lock();
	                try {
	                	// Packs fully opaque colour from 0–255 channels: (255, 0, 0) gives
	                	// 0xFFFF0000.
	                	int color = Color.argb(0xFF, r, g, b);
	                	control.setTintColor(color);
	                }
	                catch (Exception ex)
	                {
	                	Log.e("NKAction", ex.toString());
	                }
	                finally {
		    			syncFlag = true;
		    			condition.signalAll();
		    			lock.unlock();
	                }
	            }
			});
			
			try {
				lock.lock();
				if (!syncFlag) {
					condition.await();
				}
			} catch (InterruptedException ie) {
				Log.e("NKAction", ie.toString());
			}
			
			lock.unlock();
		}
	}	
	
	public void NKToolBarAddFlexibleSpace(final int id) 
	{
		final NKUIControl control = NKUIController.Instance().GetControlWithID(id);
		if (control != null) {
			NKBridge bridge = NKBridge.Instance();
			Activity activity = bridge.getSavedActivity();
			syncFlag = false;
			activity.runOnUiThread(new Runnable() {
	            @Override
	            public void run() {
	            	lock.lock();
	                try {
	                	LinearLayout ll = (LinearLayout)control.getView();
	                	View flexible = new View(ll.getContext());

	                	// Zero width with weight 1 takes the leftover width, so two spaces split
	                	// it evenly; the height is 0 if the toolbar has not been measured yet.
	                	LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ll.getMeasuredHeight());
	                	lp.weight = 1.0f;
	                	flexible.setLayoutParams(lp);
	                	ll.addView(flexible);
	                }
	                catch (Exception ex)
	                {
	                	Log.e("NKAction", ex.toString());
	                }
	                finally {
		    			syncFlag = true;
		    			condition.signalAll();
		    			lock.unlock();
	                }
	            }
			});
			
			try {
				lock.lock();
				if (!syncFlag) {
					condition.await();
				}
			} catch (InterruptedException ie) {
				Log.e("NKAction", ie.toString());
			}
			
			lock.unlock();
		}
	}
	
	public void NKToolBarAddButton(final int id, final String title, final String imageName, 
										final String callback) {
		// Index -1 means append to the end.
		NKToolBarInsertButtonAtIndex(id, -1, title, imageName, callback);
	}
	
	public void NKToolBarAddDoneButton(final int id, final String title, final String callback) 
	{	
		// Unless an asset has this name, opening it fails and a text button tinted blue is made.
		NKToolBarInsertButtonAtIndex(id, -1, title, "__done__button__style", callback);
	}
	
	/**
	 * Builds an image button when imageName opens as an asset, otherwise a text button, wires its
	 * click to the script callback and inserts it, blocking until done.
	 */
	public void NKToolBarInsertButtonAtIndex(final int id, final int index, final String title, 
														final String imageName, final String callback) {
		final NKUIControl control = NKUIController.Instance().GetControlWithID(id);
		if (control == null) {
			return;
		}
		
		NKBridge bridge = NKBridge.Instance();
		Activity activity = bridge.getSavedActivity();
		syncFlag = false;
		activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
            	lock.lock();
                try {
                	LinearLayout ll = (LinearLayout)control.getView();
                	View button = null;
                	Drawable drawable = null;
                	
                	AssetManager assets = NKBridge.Instance().getSavedActivity().getAssets();
                	InputStream is = null;
                	// A failed open is swallowed and leaves is null, which chooses the text button
                	// below.
                	try {
                		is = assets.open(imageName);
                		drawable = Drawable.createFromStream(is, null);	
                		is.close();
                	} catch(Exception e) {
                		/* do not throw the exception */
                	}
    				
                	// is is set only when the open succeeded; if decoding then failed, drawable is
                	// null and the image button shows no image.
                	if (is != null) {
                		button = new ImageButton(NKBridge.Instance().getSavedActivity());
                		((ImageButton)button).setImageDrawable(drawable);
                	} else {
	                	//  Button
	                	button = new Button(NKBridge.Instance().getSavedActivity());
	                	((Button)button).setText(title);
	                	// Matching ignores case, so any capitalisation of the marker gives the
	                	// blue style.
	                	if (imageName.equalsIgnoreCase("__done__button__style")) {
		                	// make the button as a done button
	            			// now filter all colors for blue
	            			button.getBackground().setColorFilter(new LightingColorFilter(0xFFCCCCCC, Color.BLUE));	
	                	}
                	}
                	
                	button.setOnClickListener(new View.OnClickListener() {
        	    	 	public void onClick(View v) {
        	    	 		// The click already runs on the UI thread; posting defers the script
        	    	 		// call until after the current event.
        	    	 		NKBridge.Instance().getSavedActivity().runOnUiThread(new Runnable() {
        	    				@Override
        	    				public void run() {
        	    					// Reads pageName at click time, so the callback runs in this
        	    					// instance's page.
        	    					WebView webView = NKBridge.Instance().ViewControllerForPage(pageName).GetWebView();
        	    					/* add braces to the function to avoid javascript errors */
        	    					String new_callback = callback;
        	    					int index = callback.indexOf("(");
        	    					if (index < 0) {
        	    						new_callback += "()";
        	    					}
        	    					webView.loadUrl("javascript:" + new_callback);
        	    				}
        	    			});
        	            }
        	    	 });

                	button.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                	// A negative index appends; an index past the child count throws, which is
                	// logged, and the button is not added.
                	if (index < 0) {
                		ll.addView(button);
                	} else {
                		ll.addView(button, index);
                	}
                }
                catch (Exception ex)
                {
                	Log.e("NKAction", ex.toString());
                }
                finally {
	    			syncFlag = true;
	    			condition.signalAll();
	    			lock.unlock();
                }
            }
		});
		
		try {
			lock.lock();
			if (!syncFlag) {
				condition.await();
			}
		} catch (InterruptedException ie) {
			Log.e("NKAction", ie.toString());
		}
		
		lock.unlock();
	}
	
	/**
	 * Creates the toolbar only when no control has this id; an existing id makes the call do
	 * nothing.
	 */
	public void NKInitToolBar(final int id, final int y) {
		final NKUIControl control = NKUIController.Instance().GetControlWithID(id);
		if (control == null) {
			
			final NKUIControl new_control = new NKUIControl();
			final NKBridge bridge = NKBridge.Instance();
			final Activity activity = bridge.getSavedActivity();
			syncFlag = false;
			activity.runOnUiThread(new Runnable() {
	            @Override
	            public void run() {
	            	lock.lock();
	                try {
	                	LinearLayout linearLayout = new LinearLayout(activity);
	            		// Spans the page's full width from x 0, at NKUtility.GetTransformedY(y),
	            		// as tall as its content.
	            		linearLayout.setLayoutParams(new NKLayout.LayoutParams(0, 
	            					NKUtility.GetTransformedY(y),
	            					ViewGroup.LayoutParams.MATCH_PARENT, 
	            					ViewGroup.LayoutParams.WRAP_CONTENT));	
	            		
	            		// The background is a bottom-to-top gradient from the control's current
	            		// tint to the colour NKUtility.GetLighterColor returns for it with 128.
	            		int color = new_control.getTintColor();
	            		
	                	int gColor = NKUtility.GetLighterColor(color, 128);
	            		GradientDrawable d = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP,
	            													new int[] {color, gColor});
	            		d.setShape(GradientDrawable.RECTANGLE);
	                	// The radius applies only to radial gradients, so with this linear
	                	// gradient it does not change the background.
	                	d.setGradientRadius((float)(Math.sqrt(2.0) * 60));
	            		linearLayout.setBackgroundDrawable(d);
	                	
	                	new_control.setView(linearLayout);
	                	
	                	// Added to this page's NKLayout but hidden; NKShowToolBar reveals it.
	                	NKLayout view = bridge.ViewControllerForPage(pageName).view;
	                	view.addView(linearLayout);
	                	linearLayout.setVisibility(View.GONE);
	                	
	            		// set the control to the dictionary
	            		NKUIController.Instance().SetControlForID(new_control, id);
	                }
	                catch (Exception ex)
	                {
	                	Log.e("NKAction", ex.toString());
	                }
	                finally {
		    			syncFlag = true;
		    			condition.signalAll();
		    			lock.unlock();
	                }
	            }
			});
			
			try {
				lock.lock();
				if (!syncFlag) {
					condition.await();
				}
			} catch (InterruptedException ie) {
				Log.e("NKAction", ie.toString());
			}
			
			lock.unlock();
		}
	}
	
	/**
	 * Creates a hidden TextView for the id once, placing x, y, width and height through
	 * NKUtility's transforms, and blocks until it is attached.
	 */
	public void NKLabelInit(final int id, final int x, final int y, final int width, final int height, final String value) {
		final NKUIControl control = NKUIController.Instance().GetControlWithID(id);
		if (control == null) 
		{
			final NKUIControl new_control = new NKUIControl();
			final Activity activity = NKBridge.Instance().getSavedActivity();

			Runnable task = new Runnable() {
	            @Override
	            public void run() {
		            	TextView tv = new TextView(activity);
						tv.setLayoutParams(new NKLayout.LayoutParams(NKUtility.GetTransformedX(x), 
																		NKUtility.GetTransformedY(y), 
																		NKUtility.GetTransformedX(width),
																		NKUtility.GetTransformedY(height)));
						
						// Bound to the control before it is added to the page, and the id is
						// registered last, so a failure earlier leaves the id free.
						new_control.setView(tv);
						tv.setText(value);
						tv.setVisibility(View.GONE);

						NKLayout view = NKBridge.Instance().ViewControllerForPage(pageName).view;
						view.addView(tv);
						
						// set the control to the dictionary
						NKUIController.Instance().SetControlForID(new_control, id);
	            }};
	            
            runInUIThreadAndLock(task);
		}
		
	}
	
	public void NKLabelShow(final int id) {
		Runnable task = new Runnable() {
            @Override
            public void run() {
            	// Looked up on the UI thread inside the task; an unknown id does nothing.
            	NKUIControl control = NKUIController.Instance().GetControlWithID(id);
        		if (control != null) {
        			control.getView().setVisibility(View.VISIBLE);
        		}
            }};
            
        runInUIThreadAndLock(task);        
	}
	
	public void NKLabelHide(final int id) {
		Runnable task = new Runnable() {
            @Override
            public void run() {
            	NKUIControl control = NKUIController.Instance().GetControlWithID(id);
        		if (control != null) {
        			control.getView().setVisibility(View.GONE);
        		}
            }};
            
        runInUIThreadAndLock(task);         
	}
	
	public void NKLabelSetString(final int id, final String value) {
		Runnable task = new Runnable() {
            @Override
            public void run() {
            	// The cast below expects a TextView; any other control type throws, which
            	// runInUIThreadAndLock logs.
            	NKUIControl control = NKUIController.Instance().GetControlWithID(id);
        		if (control != null) {
        			((TextView)control.getView()).setText(value);
        		}
            }};
            
        runInUIThreadAndLock(task);  
	}
	
	public void NKLabelSetTextFontSize(final int id, final int fontSize) {
		
		Runnable task = new Runnable() {
            @Override
            public void run() {
            	NKUIControl control = NKUIController.Instance().GetControlWithID(id);
        		if (control != null) {
        			TextView tv = (TextView)control.getView();
        			// setTextSize(float) treats the size as scaled pixels (sp).
        			tv.setTextSize(fontSize);
        		}
            }};
            
        runInUIThreadAndLock(task);
	}
	
	public void NKLabelSetTextColor(final int id, final int r, final int g, final int b) {
		final int color = Color.argb(0xFF, r, g, b);
		Runnable task = new Runnable() {
            @Override
            public void run() {
            	NKUIControl control = NKUIController.Instance().GetControlWithID(id);
        		if (control != null) {
        			TextView tv = (TextView)control.getView();
        			tv.setTextColor(color);
        		}
            }};
            
        runInUIThreadAndLock(task);
	}
	
	/**
	 * Starts one parent-width to the right and slides to its place.
	 */
	private static Animation inFromRightAnimation(int duration) 
	{
		Animation inFromRight = new TranslateAnimation(
		        Animation.RELATIVE_TO_PARENT,  +1.0f,
		        Animation.RELATIVE_TO_PARENT,  0.0f,
		        Animation.RELATIVE_TO_PARENT,  0.0f,
		        Animation.RELATIVE_TO_PARENT,  0.0f);

		inFromRight.setDuration(duration);
		inFromRight.setInterpolator(new AccelerateInterpolator());
		return inFromRight;
	}

	/**
	 * Slides from its place to one parent-width left.
	 */
	private static Animation outToLeftAnimation(int duration) 
	{
		Animation outtoLeft = new TranslateAnimation(
		        Animation.RELATIVE_TO_PARENT,  0.0f,
		        Animation.RELATIVE_TO_PARENT, -1.0f,
		        Animation.RELATIVE_TO_PARENT,  0.0f,
		        Animation.RELATIVE_TO_PARENT,  0.0f);
		outtoLeft.setDuration(duration);
		outtoLeft.setInterpolator(new AccelerateInterpolator());
		return outtoLeft;
	}
	
	/**
	 * Mirror of inFromRightAnimation: enters from one parent-width to the left.
	 */
	private Animation inFromLeftAnimation(int duration) 
	{
		Animation inFromLeft = new TranslateAnimation(
		        Animation.RELATIVE_TO_PARENT,  -1.0f,
		        Animation.RELATIVE_TO_PARENT,  0.0f,
		        Animation.RELATIVE_TO_PARENT,  0.0f,
		        Animation.RELATIVE_TO_PARENT,  0.0f);

		inFromLeft.setDuration(duration);
		inFromLeft.setInterpolator(new AccelerateInterpolator());
		return inFromLeft;
	}
	
	/**
	 * Mirror of outToLeftAnimation: leaves toward the right.
	 */
	private Animation outToRightAnimation(int duration) 
	{
		Animation outtoRight = new TranslateAnimation(
		        Animation.RELATIVE_TO_PARENT,  0.0f,
		        Animation.RELATIVE_TO_PARENT, +1.0f,
		        Animation.RELATIVE_TO_PARENT,  0.0f,
		        Animation.RELATIVE_TO_PARENT,  0.0f);
		outtoRight.setDuration(duration);
		outtoRight.setInterpolator(new AccelerateInterpolator());
		return outtoRight;
	}
	
	/**
	 * Turns the view about its vertical centre line over 500 ms, after startOffset ms. In a flip
	 * the old page turns until it is edge-on, then the new page turns from edge-on to flat; before
	 * its start the new page keeps the first angle, so it stays hidden.
	 */
	private static Animation flipAnimation(final float fromDegrees, final float toDegrees, int startOffset)
	{
		// A custom Animation that rotates through a Camera and is centred using the size passed to
		// initialize.
		Animation flip = new Animation() {
			private final Camera camera = new Camera();
			private float centerX, centerY;
			
			@Override
			public void initialize(int width, int height, int parentWidth, int parentHeight) {
				super.initialize(width, height, parentWidth, parentHeight);
				centerX = width / 2.0f;
				centerY = height / 2.0f;
			}
			
			@Override
			protected void applyTransformation(float interpolatedTime, Transformation t) {
				Matrix matrix = t.getMatrix();
				camera.save();
				// Linear in the interpolated time: from 90 to 0, halfway gives 45 degrees.
				camera.rotateY(fromDegrees + (toDegrees - fromDegrees) * interpolatedTime);
				camera.getMatrix(matrix);
				camera.restore();
				// Shifting the centre to the origin before rotating and back after makes the turn
				// happen about the centre, not the left edge.
				matrix.preTranslate(-centerX, -centerY);
				matrix.postTranslate(centerX, centerY);
			}
		};
		flip.setDuration(500);
		flip.setStartOffset(startOffset);
		flip.setInterpolator(new AccelerateInterpolator());
		return flip;
	}
	
	/**
	 * Animates from this page to page: the current view animates out and is removed when done,
	 * while the target view is inserted into the same parent and animated in; the caller blocks
	 * until the animations have started.
	 */
	public void NKMoveToPageAnimated(final String page, final String animation)
	{		
		Runnable task = new Runnable() {
            @Override
            public void run() {
				Animation anim1 = null;
				Animation anim2 = null;	
				if (animation.equalsIgnoreCase("pushleft"))
				{
					// Slow push variants last 1000 ms, fast ones 500 ms.
					anim1 = outToLeftAnimation(1000);
					anim2 = inFromRightAnimation(1000);
				} 
				else if (animation.equalsIgnoreCase("fastpushleft"))
				{
					anim1 = outToLeftAnimation(500);
					anim2 = inFromRightAnimation(500);
				}
				else if (animation.equalsIgnoreCase("pushright"))
				{
					anim1 = outToRightAnimation(1000);
					anim2 = inFromLeftAnimation(1000);
				}
				else if (animation.equalsIgnoreCase("fastpushright"))
				{
					anim1 = outToRightAnimation(500);
					anim2 = inFromLeftAnimation(500);
				}
				else if (animation.equalsIgnoreCase("fade"))
				{
					// Fade is a 500 ms cross-fade with both views animating at once.
					anim1 = new AlphaAnimation(1.0f, 0.0f);
					anim1.setDuration(500);
					anim1.setInterpolator(new AccelerateInterpolator());
					anim2 = new AlphaAnimation(0.0f, 1.0f);
					anim2.setDuration(500);
					anim2.setInterpolator(new AccelerateInterpolator());
				}
				else if (animation.equalsIgnoreCase("flipleft"))
				{
					// Flip left: the old page turns from 0 to -90 in the first 500 ms, then the
					// new page from 90 to 0 in the next 500 ms.
					anim1 = flipAnimation(0.0f, -90.0f, 0);
					anim2 = flipAnimation(90.0f, 0.0f, 500);
				}
				else if (animation.equalsIgnoreCase("flipright"))
				{
					anim1 = flipAnimation(0.0f, 90.0f, 0);
					anim2 = flipAnimation(-90.0f, 0.0f, 500);
				}
				else
				{
					// Any other name moves to the page at once: both animations last 0 ms.
					anim1 = new AlphaAnimation(1.0f, 1.0f);
					anim2 = new AlphaAnimation(1.0f, 1.0f);
				}
				
				// v1 is this instance's page view and v2 is the target page's view.
				final View v1 = NKBridge.Instance().ViewControllerForPage(pageName).view;
				View v2 = NKBridge.Instance().ViewControllerForPage(page).view;
				
				final ViewGroup vg1 = (ViewGroup)v1.getParent();
				anim1.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {}
					
					@Override
					public void onAnimationRepeat(Animation animation) {}
					
					@Override
					public void onAnimationEnd(Animation animation) {
						try {
							// Posted so the view tree is not changed while the animation-end
							// callback is being dispatched.
							vg1.post(new Runnable() {
								public void run() {
									vg1.removeView(v1);
								}
							});
						} catch(Exception ex) {
							Log.e("NKAction", ex.toString());
						}
					}
				});
				v1.startAnimation(anim1);
				
				/* run in try catch without any action */
				try {
					// Detaches v2 from any current parent; if it has none the exception is
					// ignored.
					ViewGroup vg2 = (ViewGroup)v2.getParent();
					vg2.removeView(v2);
				} catch (Exception ex) {} finally {
					// v1 is still a child of vg1 here, so index 1 is in range and v2 is drawn
					// after the child at index 0.
					vg1.addView(v2, 1);
					v2.startAnimation(anim2);
				}
            }};
            
        runInUIThreadAndLock(task); 
	}
	
	
	/**
	 * Posts task to the UI thread and blocks until it finishes or throws; each call has its own
	 * Result, so concurrent callers do not share a flag.
	 */
	private void runInUIThreadAndLock(final Runnable task) {
		final Result monitorObject = new Result();
		Activity activity = NKBridge.Instance().getSavedActivity();
		activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {						
            	try { 
            		// Exceptions from the task are logged, and completion is marked in finally, so
            		// the waiter is always released.
            		task.run();
            	} catch(Exception ex) {
            		Log.e("NKAction", ex.toString());
            	} finally {
					monitorObject.complete();
            	}
            }
		});
		
		// check and wait under the monitor so a completion between them is not missed
		synchronized (monitorObject) {
			// The loop covers spurious wakeups; an interrupt is logged and waiting goes on, so
			// this returns only after the task is done.
			while (!monitorObject.isCompleted()) {
				try {
					monitorObject.wait();
				} catch(InterruptedException ie) {
					Log.e("NKAction", ie.toString());
				}
			}
		}
	}
	
	/**
	 * Completion flag guarded by the object's own monitor; complete sets it and wakes every
	 * waiter.
	 */
	private static class Result {
		private boolean completed;
		public synchronized boolean isCompleted() {
			return completed;
		}
		
		public void complete() {
			synchronized (this) {
				completed = true;
				notifyAll();
			}
		}
	}
}
