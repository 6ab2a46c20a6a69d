/*
 * Before each test, adds two tabs: index.html with an image asset that opens and second.html with
 * one that does not. The tests then check selection, the page swap in the page area, tap callbacks
 * and removal, all through NKAction's tab calls.
 */
package com.sencha.nimblekit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.widget.Button;

import org.junit.Before;
import org.junit.Test;

/**
 * The tab bar made by the page's NKAction.
 */
public class NKTabBarControllerTest extends StartedApp {
	
	@Before
	public void addTabs() {
		action.NKAddTabBarItem("index.html", "Home", "icon.png");
		action.NKAddTabBarItem("second.html", "Second", "none.png");
	}
	
	@Test
	public void tabsShowTheirPagesAndTapsRunTheCallback() {
		action.ShowTabBarController();
		ViewGroup root = (ViewGroup)activity.pageArea.getParent();
		// The bar is the root's second child, under the page area.
		ViewGroup bar = (ViewGroup)root.getChildAt(1);
		assertEquals(2, bar.getChildCount());
		// Index 1 of the compound drawables is the top slot, where a tab's image goes.
		assertNotNull(((Button)bar.getChildAt(0)).getCompoundDrawables()[1]);
		// Showing the bar with nothing selected picks tab 0.
		assertEquals(0, action.NKTabBarGetSelectedTab());
		
		action.NKTabBarSelectTabAtIndex(1);
		assertEquals(1, action.NKTabBarGetSelectedTab());
		assertTrue(bar.getChildAt(1).isSelected());
		assertSame(NKBridge.Instance().ViewControllerForPage("second.html").view, activity.pageArea.getChildAt(0));
		// Selecting a tab replaces the page area's content rather than stacking pages.
		assertEquals(1, activity.pageArea.getChildCount());
		
		action.NKTabBarSetOnTapCallback("tapped");
		bar.getChildAt(0).performClick();
		assertEquals(0, action.NKTabBarGetSelectedTab());
		assertSame(page, activity.pageArea.getChildAt(0));
		// The call shows up in the index page's WebView, the page that set the callback, with "()"
		// added to "tapped".
		assertEquals("javascript:tapped()", shadowOf(webView).getLastLoadedUrl());
		
		action.NKDestroyTabBar();
		assertNull(bar.getParent());
		assertEquals(0, bar.getChildCount());
		assertEquals(-1, action.NKTabBarGetSelectedTab());
	}
	
	@Test
	public void indexWithNoTabChangesNothing() {
		action.ShowTabBarController();
		// Index 2 is past the two tabs, so the selection and the page stay as ShowTabBar left
		// them.
		action.NKTabBarSelectTabAtIndex(2);
		assertEquals(0, action.NKTabBarGetSelectedTab());
		assertSame(page, activity.pageArea.getChildAt(0));
	}
}
