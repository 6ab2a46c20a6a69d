/*
 * Pairs a native view with a tint colour that starts at DEFAULT_TINT_COLOR.
 */
package com.sencha.nimblekit;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;

/**
 * A native control: its view and its tint colour.
 */
public class NKUIControl {
	/**
	 * An opaque mid grey-blue.
	 */
	static final int DEFAULT_TINT_COLOR = 0xFF6D84A2;
	private View view = null;
	private int tintColor = DEFAULT_TINT_COLOR;
	
	public View getView() {
		return view;
	}
	
	public void setView(View view) {
		this.view = view;
	}
	
	public int getTintColor() {
		return tintColor;
	}
	
	/**
	 * Also repaints the gradient that NKInitToolBar gives a toolbar: from the tint to the colour
	 * NKUtility.GetLighterColor gives for it with 128.
	 */
	public void setTintColor(int color) {
		tintColor = color;
		// With no view, or a background that is not a gradient, only the stored colour changes.
		// Example: a tint of rgb(200, 10, 100) gives a gradient ending at rgb(255, 138, 228),
		// because 200 + 128 is capped at 255.
		Drawable background = view == null ? null : view.getBackground();
		if (background instanceof GradientDrawable) {
			((GradientDrawable)background).setColors(new int[] {color, NKUtility.GetLighterColor(color, 128)});
		}
	}
}
