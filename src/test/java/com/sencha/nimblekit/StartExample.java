/*
 * Starts NKActivity through Robolectric's full lifecycle and prints what the first page shows: the
 * URL its WebView loaded, its two JavaScript interfaces and the version NKAction reports. It only
 * prints output and asserts nothing.
 */
package com.sencha.nimblekit;

import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app the way Android does, through its launcher activity, with Robolectric standing for
 * the device, and prints what it shows. Not part of the default test run: see README.md.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
	@Test
	public void start() {
		NKActivity activity = Robolectric.buildActivity(NKActivity.class).setup().get();
		// The page area's first child is the page's NKLayout, and that layout's first child is the
		// WebView NKViewController added.
		WebView webView = (WebView)((ViewGroup)activity.pageArea.getChildAt(0)).getChildAt(0);
		System.out.println("Page: " + shadowOf(webView).getLastLoadedUrl());
		System.out.println("NKAction: " + shadowOf(webView).getJavascriptInterface("NKAction"));
		System.out.println("Sencha: " + shadowOf(webView).getJavascriptInterface("Sencha"));
		// The interface object is the NKAction instance that the page's scripts call.
		NKAction action = (NKAction)shadowOf(webView).getJavascriptInterface("NKAction");
		System.out.println("NKAction.NKGetLibraryVersion(): " + action.NKGetLibraryVersion());
	}
}
