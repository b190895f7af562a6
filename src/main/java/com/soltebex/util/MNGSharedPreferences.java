/*
 * Persists two strings, a dispatcher value and its expiry date, in a private preferences file
 * named mng_pref_file so they survive app restarts. Each setter writes one key and commits at
 * once; each getter returns null until its setter has run.
 */
package com.soltebex.util;

import android.content.Context;
import android.content.SharedPreferences;

public class MNGSharedPreferences {
	
	private SharedPreferences mSharedPreferences;
	
	private static final String PREF_FILE_NAME_FLAG = "mng_pref_file";
	
	private final String MNG_Dispatcher_FLAG = "mng_dispatcher";
	
	private final String MNG_Expires_Date_FLAG =  "mng_expire_date"; 
	
	
	public MNGSharedPreferences(Context context){
    	this.mSharedPreferences = context.getSharedPreferences(PREF_FILE_NAME_FLAG, Context.MODE_PRIVATE);
    }
    
	
	public String getDispatcher(){
		return mSharedPreferences.getString(MNG_Dispatcher_FLAG, null);
	}
	
	public void setDispatcher(String dispatcher){
		SharedPreferences.Editor  editor = mSharedPreferences.edit();
		editor.putString(MNG_Dispatcher_FLAG, dispatcher);
		// commit() writes synchronously, so the caller blocks until the file is written.
		editor.commit();
	}
	
	public String getExpiresDate(){
		return mSharedPreferences.getString(MNG_Expires_Date_FLAG, null);
	}
	
	public void setExpiresDate(String expiresdate){
		SharedPreferences.Editor  editor = mSharedPreferences.edit();
		editor.putString(MNG_Expires_Date_FLAG, expiresdate);
		editor.commit();
	}
	
	
}
