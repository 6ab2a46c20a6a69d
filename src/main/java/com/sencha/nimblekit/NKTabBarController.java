/*
 * Keeps one tab bar per saved activity. AddTab builds a button for each page and records the pages
 * in the same order. ShowTabBar appends the bar below the page area and selects tab 0 if nothing
 * is selected. SelectTabAtIndex highlights one button and swaps that tab's page view into the page
 * area. A tap selects its tab, then runs any callback set as JavaScript in the WebView of the page
 * given with it. RemoveTabBar detaches and empties the bar so tabs can be built again.
 */
package com.sencha.nimblekit;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;

import java.io.InputStream;
import java.util.ArrayList;

/**
 * The app's tab bar, along the bottom of the saved activity's screen, below its page area. Each tab
 * shows a page in the page area.
 */
public class NKTabBarController {
	static final int BAR_COLOR = 0xFF222222;
	private static NKTabBarController _instance = null;
	private final NKActivity activity;
	private final LinearLayout bar;
	/**
	 * pages.get(i) is the page of the bar's i-th button; AddTab fills both in step, and
	 * RemoveTabBar clears both together.
	 */
	private final ArrayList<String> pages = new ArrayList<String>();
	/**
	 * -1 means no tab is chosen yet; ShowTabBar checks for it before selecting tab 0.
	 */
	private int selectedTab = -1;
	private String onTapCallback = null;
	private String onTapPage = null;
	
	private NKTabBarController(NKActivity activity) {
		this.activity = activity;
		bar = new LinearLayout(activity);
		bar.setBackgroundColor(BAR_COLOR);
	}
	
	public static NKTabBarController Instance() {
		// The bar is a view of the saved activity: a new activity gets a new bar.
		NKActivity saved = (NKActivity)NKBridge.Instance().getSavedActivity();
		if (_instance == null || _instance.activity != saved) {
			_instance = new NKTabBarController(saved);
		}
		
		return _instance;
	}
	
	public void AddTab(String page, String title, String imageName) {
		Button tab = new Button(activity);
		tab.setText(title);
		tab.setTextColor(0xFFFFFFFF);
		tab.setBackgroundColor(BAR_COLOR);
		// Any failure opening or decoding the asset goes to the catch below, and the button then
		// shows only its title.
		try {
			InputStream is = activity.getAssets().open(imageName);
			Drawable image = Drawable.createFromStream(is, imageName);
			is.close();
			// The image goes in the top slot, above the title.
			tab.setCompoundDrawablesWithIntrinsicBounds(null, image, null, null);
		} catch (Exception e) {
			/* a tab without an image */
		}
		
		// Read before pages.add, so it is this tab's own index: the first tab captures 0, the
		// second 1.
		final int index = pages.size();
		tab.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				SelectTabAtIndex(index);
				if (onTapCallback != null) {
					/* add braces to the function to avoid javascript errors */
					String callback = onTapCallback.indexOf("(") < 0 ? onTapCallback + "()" : onTapCallback;
					// onTapPage must name a page; if that page was never shown,
					// ViewControllerForPage makes and loads it here.
					WebView webView = NKBridge.Instance().ViewControllerForPage(onTapPage).GetWebView();
					webView.loadUrl("javascript:" + callback);
				}
			}
		});
		
		pages.add(page);
		// Width 0 with weight 1 splits the bar's width equally among the tabs.
		bar.addView(tab, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
	}
	
	public void ShowTabBar() {
		// The bar is added only while detached, so calling ShowTabBar twice does not add it twice;
		// it goes under the page area in the same vertical root.
		if (bar.getParent() == null) {
			((ViewGroup)activity.pageArea.getParent()).addView(bar, 
					new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		}
		
		if (selectedTab < 0) {
			SelectTabAtIndex(0);
		}
	}
	
	/**
	 * Shows the tab's page in the page area in place of the page shown. An index with no tab changes
	 * nothing.
	 */
	public void SelectTabAtIndex(int index) {
		if (index < 0 || index >= pages.size()) {
			return;
		}
		
		selectedTab = index;
		// Only the chosen button is marked selected and painted with the tint colour; every other
		// button goes back to the bar colour.
		for (int i = 0; i < bar.getChildCount(); i++) {
			View tab = bar.getChildAt(i);
			tab.setSelected(i == index);
			tab.setBackgroundColor(i == index ? NKUIControl.DEFAULT_TINT_COLOR : BAR_COLOR);
		}
		
		// Clearing first leaves the chosen page's view as the only child, whatever page or
		// animation the area held before.
		activity.pageArea.removeAllViews();
		activity.pageArea.addView(NKBridge.Instance().ViewControllerForPage(pages.get(index)).view);
	}
	
	public int getSelectedTab() {
		return selectedTab;
	}
	
	/**
	 * A tap on a tab selects it, then runs callback in page's WebView.
	 */
	public void setOnTapCallback(String callback, String page) {
		onTapCallback = callback;
		onTapPage = page;
	}
	
	public void RemoveTabBar() {
		if (bar.getParent() != null) {
			((ViewGroup)bar.getParent()).removeView(bar);
		}
		
		// The controller stays the instance for this activity, so AddTab can later build new tabs
		// on the same, now empty, bar.
		bar.removeAllViews();
		pages.clear();
		selectedTab = -1;
	}
}
