/*
 * Holds app-wide state in a lazily made singleton: the saved activity that other classes build
 * views on, one cached NKViewController per page name, objects stored by string key, and a counter
 * for ids. The controller cache is emptied whenever a new activity is saved, so pages are rebuilt
 * on it.
 */
package com.sencha.nimblekit;

import android.app.Activity;

import java.util.HashMap;

/**
 * The one bridge between the pages and the app: the activity that every call uses, the pages'
 * view controllers and the objects the pages keep under a key.
 */
public class NKBridge {
	private static NKBridge _instance = null;
	private Activity savedActivity = null;
	private final HashMap<String, NKViewController> viewControllers = new HashMap<String, NKViewController>();
	private final HashMap<String, Object> sharedObjects = new HashMap<String, Object>();
	private int lastID = 0;
	
	public static NKBridge Instance() {
		if (_instance == null) {
			_instance = new NKBridge();
		}
		
		return _instance;
	}
	
	public Activity getSavedActivity() {
		return savedActivity;
	}
	
	/**
	 * The pages' views belong to the activity that shows them, so a new activity starts with new pages.
	 */
	public void setSavedActivity(Activity activity) {
		savedActivity = activity;
		viewControllers.clear();
	}
	
	/**
	 * Returns the cached controller or makes one, which loads the page, and caches it. Repeated
	 * calls with the same name give the same object until the next setSavedActivity.
	 */
	public NKViewController ViewControllerForPage(String page) {
		NKViewController vc = viewControllers.get(page);
		if (vc == null) {
			vc = new NKViewController(page);
			viewControllers.put(page, vc);
		}
		
		return vc;
	}
	
	public Object getSharedObjectForKey(String key) {
		return sharedObjects.get(key);
	}
	
	public void setSharedObjectForKey(Object object, String key) {
		sharedObjects.put(key, object);
	}
	
	/**
	 * Increments before returning, so the first id is "1", then "2", and so on; the count is never
	 * reset.
	 */
	public String nextFreeID() {
		lastID++;
		return String.valueOf(lastID);
	}
}
