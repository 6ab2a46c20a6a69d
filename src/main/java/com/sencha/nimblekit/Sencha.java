/*
 * Dispatches JavaScript requests to native actions by reflection. action parses the JSON and
 * splits its "command" at '#' into a class name in this package and a method name. It obtains the
 * class's instance through its static no-argument sharedInstance method, then calls the named
 * method with the whole original JSON string.
 */
package com.sencha.nimblekit;

import java.lang.reflect.Method;

import org.json.JSONObject;
import org.json.JSONTokener;

public class Sencha {
	/**
	 * The page associated with this <code>Sencha</code> object.
	 */
	private String _page = null;
	
	
	/**
	 * This is the constructor for the <code>Sencha</code> object.
	 */
	public Sencha(String pageObj) {
	    _page = pageObj;
	}
	
	/**
     * This method is used to call actions invoked from JavaScript.
     * 
     * @param JSONString The JSON object (in string form) that will hold the command and parts that make up the requested action. 
     */
    public void action(String JSONString) {
    
    	
    	try {
    		JSONTokener tokener = new JSONTokener(JSONString);
    		
    		JSONObject obj = (JSONObject)tokener.nextValue();
    		
    		String command = obj.getString("command");
    		
    		// For example "Orientation#watch" gives Orientation and watch; extra '#' parts are
    		// ignored, and a command without '#' returns with no effect.
    		String[] parts = command.split("#");
    		
    		if (parts.length < 2) {
    			return;
    		}
    		
    		String packageName = this.getClass().getPackage().getName();
    		
    		Class theClass = Class.forName(packageName + "." + parts[0]);
    		
    		if (theClass != null)
    		{
				// getDeclaredMethod throws NoSuchMethodException when the method is absent, and
				// the outer catch logs it.
				Method method = theClass.getDeclaredMethod("sharedInstance", (Class<?>[]) null);
				
				// The returned instance must be a SenchaAction, otherwise a ClassCastException is
				// logged.
				SenchaAction actionObj = (SenchaAction)method.invoke(null, (Object[])null);
				
				Method actionMethod = actionObj.getClass().getDeclaredMethod(parts[1], String.class);
	    		   		
	    		if (actionMethod != null) {
					// The target receives the full JSON, including the command, and reads its own
					// fields from it, such as callback.
					actionMethod.invoke(actionObj, JSONString);
	    		}
    		}
    	}
    	catch (Exception e) {
    		// Parse, lookup and invocation failures are only logged, and nothing is reported back
    		// to JavaScript.
    		e.printStackTrace();
    	} 

    }
}
