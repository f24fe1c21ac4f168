/*
 * Holds one process-wide accessor for a private SharedPreferences file: getInstance builds the
 * single instance from the first non-null Context, and each typed put or get forwards to that
 * file. Every put commits synchronously before returning, and release drops the shared instance so
 * that the next getInstance call opens the file again from a new context.
 */
package com.selvitro.kit;

import android.content.Context;
import android.content.SharedPreferences;

import com.welvilio.sdk.agent.engine.external.XMLParseInstrumentation;

public class PreferenceStore {
	public static PreferenceStore instance = null;
	public SharedPreferences prefs = null;
    public Context context = null;
	
	public PreferenceStore(Context ctx) { 
		if (context == null) {
            context = ctx;
            // For any non-null ctx the instanceof test holds, so the preferences are opened
            // through the instrumentation helper.
            prefs = (context instanceof Context) ? 
                    XMLParseInstrumentation.getSharedPreferences(ctx, "com.mimero.smartuskit.preferences", Context.MODE_PRIVATE) :
                    ctx.getSharedPreferences( "com.mimero.smartuskit.preferences", Context.MODE_PRIVATE);
		}
	}
	public static synchronized PreferenceStore getInstance(Context ctx) { 
		if (instance == null) {
			// A null ctx before the first creation leaves instance null, and null is returned.
			if (ctx != null) {
				instance = new PreferenceStore(ctx);
			}
		}
			
		return instance;
	}
	
	public void putString(String key, String value) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(key, value);
		// commit writes to storage before returning; its boolean result is not checked.
		editor.commit();
	}

	public void putInt(final String key, final int value) {
		final SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(key, value);
		editor.commit();
	}
	
	public void release() {
		instance = null;
		context = null;
	}
	
	public String getString(String key, String defValue) {
		return prefs.getString(key, defValue);
	}


	public void putBoolean(String key, boolean value) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(key, value);
		editor.commit();
	}

	public int getInt(String key, int defaultValue) {
		return prefs.getInt(key, defaultValue);
	}

	public boolean getBoolean(String key, boolean defaultValue) {
		return prefs.getBoolean(key, defaultValue);
	}

	public float getFloat(String key, float defaultValue) {
		return prefs.getFloat(key, defaultValue);
	}

	public void putFloat(String key, float value) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putFloat(key, value);
		editor.commit();
	}

}
