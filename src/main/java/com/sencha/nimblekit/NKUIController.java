/*
 * Maps integer ids to NKUIControl objects in a singleton that is rebuilt whenever the saved
 * activity changes, so a new activity starts with no ids registered.
 */
package com.sencha.nimblekit;

import android.app.Activity;

import java.util.HashMap;

/**
 * The registry of the native controls (toolbars, labels) by id, for the saved activity's pages.
 */
public class NKUIController {
	private static NKUIController _instance = null;
	private Activity activity = null;
	/**
	 * An unknown id gives null from GetControlWithID, and setting an id that is already in use
	 * replaces its control.
	 */
	private final HashMap<Integer, NKUIControl> controls = new HashMap<Integer, NKUIControl>();
	
	public static NKUIController Instance() {
		// The controls are views of the saved activity: a new activity starts with none.
		Activity saved = NKBridge.Instance().getSavedActivity();
		if (_instance == null || _instance.activity != saved) {
			_instance = new NKUIController();
			_instance.activity = saved;
		}
		
		return _instance;
	}
	
	public NKUIControl GetControlWithID(int id) {
		return controls.get(id);
	}
	
	public void SetControlForID(NKUIControl control, int id) {
		controls.put(id, control);
	}
	
	public void RemoveControlWithID(int id) {
		// Drops only the map entry; the control's view is not touched here.
		controls.remove(id);
	}
}
