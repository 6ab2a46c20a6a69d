/*
 * Builds the launcher screen. It saves itself with NKBridge, puts index.html's page view into a
 * frame that a vertical root stretches over whatever height later children leave, and stops and
 * restarts the shared Orientation instance as the activity pauses and resumes.
 */
package com.sencha.nimblekit;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

/**
 * The launcher activity: it shows index.html in the page area, with room for the tab bar below it.
 */
public class NKActivity extends Activity {
	/**
	 * The pages are shown here. NKMoveToPageAnimated adds the next page beside the shown one.
	 */
	public FrameLayout pageArea = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before the page is made: setSavedActivity clears the cached view controllers,
		// and NKViewController builds its view on the saved activity.
		NKBridge.Instance().setSavedActivity(this);
		
		pageArea = new FrameLayout(this);
		pageArea.addView(NKBridge.Instance().ViewControllerForPage("index.html").view);
		
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		// A height of 0 with weight 1 gives the page area all the height not taken by the tab bar,
		// which ShowTabBar appends as the root's second child.
		root.addView(pageArea, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f));
		setContentView(root);
	}
	
	@Override
	protected void onPause() {
		Orientation.sharedInstance().pause();
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		Orientation.sharedInstance().resume();
	}
}
