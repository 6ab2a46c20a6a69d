/*
 * Creates native controls through NKAction by id and reads them back from NKUIController. The
 * cases cover a toolbar with style, tint, buttons, a flexible space and tap callbacks, and a label
 * with text, size and colour. They also check placement scaled for a 640 by 960 screen and calls
 * on an id that was never created.
 */
package com.sencha.nimblekit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.annotation.Config;

/**
 * Toolbars and labels made by the page's NKAction.
 */
public class NKUIControllerTest extends StartedApp {
	
	@Test
	public void toolBarWithButtonsRunsTheirCallbacks() {
		action.NKInitToolBar(1, 0);
		LinearLayout bar = (LinearLayout)NKUIController.Instance().GetControlWithID(1).getView();
		// New controls are added to the page's view but start hidden.
		assertSame(page, bar.getParent());
		assertEquals(View.GONE, bar.getVisibility());
		action.NKShowToolBar(1);
		assertEquals(View.VISIBLE, bar.getVisibility());
		
		action.NKSetToolBarStyle(1, "Black");
		// The Black style runs the gradient from black to black lightened by 128 on each channel,
		// 0 + 128 = 0x80 each, giving 0xFF808080.
		assertArrayEquals(new int[] {Color.BLACK, 0xFF808080}, ((GradientDrawable)bar.getBackground()).getColors());
		action.NKToolBarSetTintColor(1, 200, 10, 100);
		// 200, 10 and 100 plus 128 give 328, 138 and 228; red is capped at 255.
		assertArrayEquals(new int[] {Color.rgb(200, 10, 100), Color.rgb(255, 138, 228)},
				((GradientDrawable)bar.getBackground()).getColors());
		
		action.NKToolBarAddButton(1, "Save", "none.png", "save");
		action.NKToolBarAddDoneButton(1, "Done", "done");
		action.NKToolBarAddFlexibleSpace(1);
		action.NKToolBarInsertButtonAtIndex(1, 0, "Open", "none.png", "open(1)");
		action.NKToolBarRemoveButtonAtIndex(1, 2);
		// The children were Save, Done and the space; inserting Open at 0 gives Open, Save, Done,
		// space, and removing index 2 drops Done, leaving three.
		assertEquals(3, bar.getChildCount());
		assertEquals("Open", ((Button)bar.getChildAt(0)).getText());
		assertEquals("Save", ((Button)bar.getChildAt(1)).getText());
		// The flexible space is the child with weight 1, which takes the spare width.
		assertEquals(1.0f, ((LinearLayout.LayoutParams)bar.getChildAt(2).getLayoutParams()).weight, 0);
		bar.getChildAt(1).performClick();
		// "save" has no parentheses, so "()" is added; "open(1)" below runs as given.
		assertEquals("javascript:save()", shadowOf(webView).getLastLoadedUrl());
		bar.getChildAt(0).performClick();
		assertEquals("javascript:open(1)", shadowOf(webView).getLastLoadedUrl());
		
		action.NKHideToolBar(1);
		assertEquals(View.GONE, bar.getVisibility());
		action.NKToolBarDestroy(1);
		assertNull(bar.getParent());
		assertNull(NKUIController.Instance().GetControlWithID(1));
	}
	
	@Test
	public void toolBarButtonShowsTheImageOfAnAssetThatOpens() {
		action.NKInitToolBar(1, 0);
		action.NKToolBarAddButton(1, "Icon", "icon.png", "icon");
		ViewGroup bar = (ViewGroup)NKUIController.Instance().GetControlWithID(1).getView();
		// An image that opens makes the button an ImageButton showing it; with none.png the
		// buttons above stayed plain Buttons.
		assertNotNull(((ImageButton)bar.getChildAt(0)).getDrawable());
	}
	
	@Test
	public void labelShowsItsTextSizeAndColour() {
		// The arguments are id, x, y, width, height and text.
		action.NKLabelInit(2, 0, 0, 100, 20, "Hello");
		TextView label = (TextView)NKUIController.Instance().GetControlWithID(2).getView();
		assertSame(page, label.getParent());
		assertEquals(View.GONE, label.getVisibility());
		action.NKLabelShow(2);
		assertEquals(View.VISIBLE, label.getVisibility());
		action.NKLabelSetString(2, "World");
		action.NKLabelSetTextFontSize(2, 18);
		action.NKLabelSetTextColor(2, 255, 0, 0);
		assertEquals("World", label.getText().toString());
		// The font size is in scaled pixels, so the text size in pixels is 18 times scaledDensity.
		assertEquals(18 * activity.getResources().getDisplayMetrics().scaledDensity, label.getTextSize(), 0.01);
		assertEquals(Color.RED, label.getCurrentTextColor());
		action.NKLabelHide(2);
		assertEquals(View.GONE, label.getVisibility());
	}
	
	@Test
	@Config(qualifiers = "w640dp-h960dp-mdpi")
	public void positionsAreScaledFrom320By480ToTheScreen() {
		// At mdpi the screen is 640 by 960 pixels, twice the 320 by 480 grid, so every value
		// doubles: 160 to 320, 240 to 480, 100 to 200 and 20 to 40.
		action.NKLabelInit(3, 160, 240, 100, 20, "Hello");
		NKLayout.LayoutParams params = (NKLayout.LayoutParams)NKUIController.Instance().GetControlWithID(3)
				.getView().getLayoutParams();
		assertEquals(320, params.x);
		assertEquals(480, params.y);
		assertEquals(200, params.width);
		assertEquals(40, params.height);
	}
	
	@Test
	public void callsWithAnUnknownIdDoNothing() {
		action.NKShowToolBar(9);
		action.NKToolBarAddButton(9, "Save", "none.png", "save");
		action.NKLabelSetString(9, "Hello");
		// The page still holds only its WebView, so none of the calls with an unknown id added a
		// view.
		assertEquals(1, page.getChildCount());
		assertNull(NKUIController.Instance().GetControlWithID(9));
	}
}
