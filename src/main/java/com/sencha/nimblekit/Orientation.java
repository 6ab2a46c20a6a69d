/*
 * Streams orientation readings from the Android sensor service to JavaScript running in the
 * "index.html" web view. A page calls watch with a JSON string that carries a callback id, which
 * registers this object as a sensor listener and stores the id. Each reading's three values become
 * a one-element JSON array holding an object with alpha, beta and gamma keys. That array is passed
 * to Ext.device.Communicator.invoke through a javascript: URL. pause and resume unregister and
 * re-register the listener around activity pauses, and the watching flag decides whether resume
 * restarts it.
 */
package com.sencha.nimblekit;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorListener;
import android.hardware.SensorManager;
import android.webkit.WebView;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;
import org.json.JSONTokener;

public class Orientation extends SenchaAction implements SensorListener {
    /**
     * The singleton instance of this class.
     */
    private static Orientation _instance = null;
    /**
     * Fetched once from the activity saved on NKBridge, so that activity must already be set
     * before the first instance is built.
     */
    private final SensorManager mSensorManager;
    /**
     * Holds the id parsed by watch and stays -1 until a watch call parses one successfully.
     */
    private int callback = -1;
    /**
     * Set by watch and read only by resume, so a pause followed by resume restarts readings only
     * for a page that has watched.
     */
    private boolean watching = false;
    
    public Orientation() {
        super();
        
        mSensorManager = (SensorManager)NKBridge.Instance().getSavedActivity().getSystemService(Context.SENSOR_SERVICE);
    }
    
    /**
     * This method is used to get the singleton instance of the <code>Orientation</code> object.
     * 
     * @return The singleton instance of the <code>Orientation</code> object.
     */
    public static Orientation sharedInstance() {
        // Created lazily on first call and reused afterwards, so callback and watching persist
        // between separate JavaScript calls.
        if (_instance == null) {
            _instance = new Orientation();
        }
        
        return _instance;
    }
    
    /**
     * Starts listening for orientation changes and stores the JavaScript callback id.
     * 
     * @param JSONString The JSON object (in string form) holding the "callback" id.
     */
    public void watch(String JSONString) {
    	// Registration happens before parsing, so the sensor starts even when the JSON is
    	// malformed, and callback then keeps its previous value.
    	mSensorManager.registerListener(this, SensorManager.SENSOR_ORIENTATION, SensorManager.SENSOR_DELAY_NORMAL);
    	watching = true;
    	
        JSONObject obj = null;
        
        try {
        	obj = (JSONObject)new JSONTokener(JSONString).nextValue();
        	// The id is read as a string and then parsed, so {"callback":"7"} gives 7, while a
        	// non-numeric value throws and is only logged.
        	callback = Integer.parseInt(obj.getString("callback"));
        } catch (Exception e) {
        	e.printStackTrace();
        } 	
    }
    
    /**
     * Stops the sensor while the activity is paused, so it takes no readings in the background.
     */
    public void pause() {
    	// Leaves watching set so that resume can register the listener again.
    	mSensorManager.unregisterListener(this);
    }
    
    /**
     * Starts the sensor again when the activity resumes, if a page is watching.
     */
    public void resume() {
    	if (watching) {
    		mSensorManager.registerListener(this, SensorManager.SENSOR_ORIENTATION, SensorManager.SENSOR_DELAY_NORMAL);
    	}
    }
    
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
    
    /**
     * Forwards gyroscope readings to the JavaScript callback.
     */
    public void onSensorChanged(SensorEvent event) {
        // Only gyroscope events are forwarded, and readings from any other sensor type are
        // dropped.
        if (event.sensor.getType() == Sensor.TYPE_GYROSCOPE) {
            float alpha, beta, gamma;
            
            alpha = event.values[0];
            beta = event.values[1];
            gamma = event.values[2];
            
            JSONStringer obj = new JSONStringer();
            
            String json;
            
            try {
            	json = obj.array().object().key("alpha").value(alpha).key("beta").value(beta).key("gamma").value(gamma).endObject().endArray() .toString();                          
                WebView v = NKBridge.Instance().ViewControllerForPage("index.html").GetWebView();
                
                // The id is quoted as a string, giving for example
                // javascript:Ext.device.Communicator.invoke('7', [{"alpha":...}]); as the URL.
                String url = "javascript:Ext.device.Communicator.invoke('" + callback + "', " + json + ");";
                
                v.loadUrl(url);
                
            } catch (JSONException e1) {
            	e1.printStackTrace();
            } 
        }
    }
    
    /* (non-Javadoc)
     * @see android.hardware.SensorListener#onAccuracyChanged(int, int)
     */
    @Override
    public void onAccuracyChanged(int sensor, int accuracy) {

    }
    
    /* (non-Javadoc)
     * @see android.hardware.SensorListener#onSensorChanged(int, float[])
     */
    @Override
    public void onSensorChanged(int sensor, float[] values) {
        // The first three entries are used as alpha, beta and gamma, so the array must hold at
        // least three values.
        float alpha, beta, gamma;
        
        alpha = values[0];
        beta = values[1];
        gamma = values[2];
        
        JSONStringer obj = new JSONStringer();
        
        String json;
        
        try {
        	json = obj.array().object().key("alpha").value(alpha).key("beta").value(beta).key("gamma").value(gamma).endObject().endArray() .toString();                          
            // The view is looked up on every reading, so readings always go to the index.html
            // page, whichever page called watch.
            WebView v = NKBridge.Instance().ViewControllerForPage("index.html").GetWebView();
            
            String url = "javascript:Ext.device.Communicator.invoke('" + callback + "', " + json + ");";
            
            v.loadUrl(url);
            
        } catch (JSONException e1) {
        	e1.printStackTrace();
        } 
    }
}
