/*
 * Converts positions from a 320 by 480 grid into device pixels and lightens colours. Every scaling
 * call reads the saved activity's current display metrics, so an activity must be saved first.
 */
package com.sencha.nimblekit;

import android.graphics.Color;
import android.util.DisplayMetrics;

/**
 * A page gives positions and sizes for a 320 x 480 screen: these scale them to the saved activity's
 * display.
 */
public class NKUtility {
	
	private static DisplayMetrics getDisplayMetrics() {
		return NKBridge.Instance().getSavedActivity().getResources().getDisplayMetrics();
	}
	
	public static int GetTransformedX(int x) {
		// Multiplies before dividing so the integer result loses as little as possible: x = 160 on
		// a 640-pixel-wide display gives 160 * 640 / 320 = 320.
		return x * getDisplayMetrics().widthPixels / 320;
	}
	
	public static int GetTransformedY(int y) {
		// In the same way, y = 240 on a 960-pixel-tall display gives 480; any remainder is
		// dropped.
		return y * getDisplayMetrics().heightPixels / 480;
	}
	
	/**
	 * Adds amount to each of red, green and blue, each capped at 255, and keeps alpha.
	 */
	public static int GetLighterColor(int color, int amount) {
		return Color.argb(Color.alpha(color), 
				Math.min(Color.red(color) + amount, 255),
				Math.min(Color.green(color) + amount, 255),
				Math.min(Color.blue(color) + amount, 255));
	}
}
