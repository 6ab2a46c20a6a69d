/*
 * Base for Robolectric tests: before each test it launches NKActivity, then digs the first page,
 * its WebView and the "NKAction" bridge out of the view tree into shared fields.
 */
package com.sencha.nimblekit;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app through its launcher activity and takes the page shown, its WebView and NKAction.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class StartedApp {
	protected ActivityController<NKActivity> controller;
	protected NKActivity activity;
	protected NKLayout page;
	protected WebView webView;
	protected NKAction action;
	
	@Before
	public void start() {
		// setup() drives the activity through create, start and resume, so the page area is filled
		// before the lookups below.
		controller = Robolectric.buildActivity(NKActivity.class).setup();
		activity = controller.get();
		page = (NKLayout)activity.pageArea.getChildAt(0);
		webView = (WebView)page.getChildAt(0);
		// The shadow returns the object the app registered under "NKAction" with
		// addJavascriptInterface.
		action = (NKAction)shadowOf(webView).getJavascriptInterface("NKAction");
	}
}
