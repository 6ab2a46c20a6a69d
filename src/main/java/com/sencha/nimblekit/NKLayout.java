/*
 * Adapts AbsoluteLayout for page views, with layout params that take the position first.
 */
package com.sencha.nimblekit;

import android.content.Context;
import android.widget.AbsoluteLayout;

/**
 * A page's view: its children sit at x, y with the width and height given by their
 * <code>NKLayout.LayoutParams</code>.
 */
@SuppressWarnings("deprecation")
public class NKLayout extends AbsoluteLayout {
	
	public NKLayout(Context context) {
		super(context);
	}
	
	public static class LayoutParams extends AbsoluteLayout.LayoutParams {
		/**
		 * Reorders x, y, width, height into the superclass's width, height, x, y order, so (0, 0,
		 * MATCH_PARENT, MATCH_PARENT) fills the parent from its top-left corner.
		 */
		public LayoutParams(int x, int y, int width, int height) {
			super(width, height, x, y);
		}
	}
}
