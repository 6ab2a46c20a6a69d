/*
 * Checks start-up wiring and page navigation on the running index page. The bridge must have saved
 * the activity, and the WebView must load index.html with JavaScript and both interfaces. Sencha
 * commands of the form "Class#method" must reach Orientation, which returns readings through a
 * JavaScript callback. NKAction must reload pages and move between them, with page views swapped
 * in the page area once their animations end.
 */
package com.sencha.nimblekit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.View;
import android.view.animation.TranslateAnimation;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

/**
 * The app's start, Sencha's actions, reloading and moving between pages.
 */
public class NKActivityTest extends StartedApp {
	
	@Test
	public void startShowsIndexWithBothInterfaces() {
		assertSame(activity, NKBridge.Instance().getSavedActivity());
		assertEquals("file:///android_asset/index.html", shadowOf(webView).getLastLoadedUrl());
		assertTrue(webView.getSettings().getJavaScriptEnabled());
		assertEquals("index.html", action.pageName);
		assertTrue(shadowOf(webView).getJavascriptInterface("Sencha") instanceof Sencha);
	}
	
	@Test
	public void orientationReadingsGoToTheCallback() {
		SensorManager sensorManager = (SensorManager)activity.getSystemService(Context.SENSOR_SERVICE);
		// Robolectric's sensor manager has no sensors until one is added, so the watch command
		// needs this sensor registered first.
		Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
		shadowOf(sensorManager).addSensor(sensor);
		Sencha sencha = (Sencha)shadowOf(webView).getJavascriptInterface("Sencha");
		
		// The legacy listener gets the yaw filtered, the pitch, and the roll with its sign turned.
		sencha.action("{\"command\":\"Orientation#watch\",\"callback\":\"7\"}");
		// The sensor stops while the activity is paused and starts again when it resumes.
		controller.pause();
		assertTrue(shadowOf(sensorManager).getListeners().isEmpty());
		// Resuming must register the listener again; otherwise the event below reaches no one and
		// the last URL stays index.html.
		controller.resume();
		shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(sensor).setValues(new float[] {0, 20, 30}).setTimestamp(1000).build());
		
		// Worked numbers: the values {0, 20, 30} arrive as alpha 0, beta 20 and gamma -30, passed
		// in an array to Ext.device.Communicator.invoke under the command's callback id "7".
		assertEquals("javascript:Ext.device.Communicator.invoke('7', [{\"alpha\":0,\"beta\":20,\"gamma\":-30}]);",
				shadowOf(webView).getLastLoadedUrl());
	}
	
	@Test
	public void commandWithoutClassAndMethodDoesNothing() {
		Sencha sencha = (Sencha)shadowOf(webView).getJavascriptInterface("Sencha");
		// "Orientation" has no "#method" part, so nothing runs and the last URL is still the page
		// load.
		sencha.action("{\"command\":\"Orientation\",\"callback\":\"7\"}");
		assertEquals("file:///android_asset/index.html", shadowOf(webView).getLastLoadedUrl());
	}
	
	@Test
	public void reloadPageReloadsTheNamedPage() {
		// The reload goes to the WebView of the page named, here the one already shown.
		action.NKReloadPage("index.html");
		assertEquals(1, shadowOf(webView).getReloadInvocations());
	}
	
	@Test
	public void moveToPageAnimatedReplacesThePage() {
		// Asking for the controller first loads next.html and also gives the exact view to
		// compare, because the bridge returns the same controller again.
		View next = NKBridge.Instance().ViewControllerForPage("next.html").view;
		
		action.NKMoveToPageAnimated("next.html", "pushleft");
		
		// During the animation both pages are children: the old page at index 0 and the new one
		// added at index 1.
		assertSame(next, activity.pageArea.getChildAt(1));
		assertTrue(next.getAnimation() instanceof TranslateAnimation);
		assertEquals(1000, next.getAnimation().getDuration());
		// Two seconds cover the 1000 ms animation, after which the old page's view has been
		// detached.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertNull(page.getParent());
	}
	
	@Test
	public void flipAndUnknownAnimationsMoveThePageToo() {
		NKViewController next = NKBridge.Instance().ViewControllerForPage("next.html");
		
		// A flip also ends with next.html alone at index 0 once enough time has passed.
		action.NKMoveToPageAnimated("next.html", "flipleft");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertSame(next.view, activity.pageArea.getChildAt(0));
		
		// The next page has its own NKAction, made for next.html, so the move back starts from
		// that page.
		NKAction nextAction = (NKAction)shadowOf(next.GetWebView()).getJavascriptInterface("NKAction");
		// An unknown animation name still changes the page, and one second of idling is enough for
		// the swap.
		nextAction.NKMoveToPageAnimated("index.html", "no-such-animation");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertSame(page, activity.pageArea.getChildAt(0));
		assertNull(next.view.getParent());
	}
}
