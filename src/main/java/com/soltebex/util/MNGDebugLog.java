package com.soltebex.util;

import android.util.Log;

import com.soltebex.global.MNGConstants;

/**
 * Wrapper over android.util.Log that drops every message unless MNGConstants.DEBUG_MODE is true.
 */
public class MNGDebugLog {

	// Log flag: error.
	private static final int E = 0;
	
	// Log flag: warning.
	private static final int W = 1;
	
	// Log flag: debug.
	private static final int D = 2;
	
	// Log flag: info.
	private static final int I = 3;
	
	// Log flag: verbose.
	private static final int V = 4;
	
	
	/***
	 * Log
	 * @param flag flag I, E, D, W, V.
	 * @param tag
	 * @param msg
	 */
	private static void Log(int flag,String tag,String msg){
		// A flag outside 0 to 4 matches no case and logs nothing.
		if(MNGConstants.DEBUG_MODE){
			switch(flag){
			case E:Log.e(tag, msg);
				break;
			case W:Log.w(tag, msg);
				break;
			case D:Log.d(tag, msg);
				break;
			case I:Log.i(tag, msg);
				break;
			case V:Log.v(tag, msg);
				break;
			}
		}
	}
	
	/***
	 * Log
	 * @param flag flag I, E, D, W, V.
	 * @param tag
	 * @param msg
	 * @param throwbale
	 */
	private static void Log(int flag,String tag,String msg,Throwable throwbale){
		// Same filtering as the two-argument form. The throwable is passed on, so its stack trace
		// is logged too.
		if(MNGConstants.DEBUG_MODE){
			switch(flag){
			case E:Log.e(tag, msg,throwbale);
				break;
			case W:Log.w(tag, msg,throwbale);
				break;
			case D:Log.d(tag, msg,throwbale);
				break;
			case I:Log.i(tag, msg,throwbale);
				break;
			case V:Log.v(tag, msg,throwbale);
				break;
			}
		}
	}
	
	/**
	 * Log the error message.
	 * @param tag
	 * @param msg
	 */
	public static void e(String tag,String msg){
		Log(E,tag,msg);
	}
	
	/**
	 * Log the error message.
	 * @param tag
	 * @param msg
	 * @param throwable
	 */
	public static void e(String tag,String msg,Throwable throwable){
		Log(E,tag,msg,throwable);
	}
	
	/**
	 * Log the warn message.
	 * @param tag
	 * @param msg
	 */
	public static void w(String tag,String msg){
		Log(W,tag,msg);
	}
	
	/**
	 * Log the warn message.
	 * @param tag
	 * @param msg
	 * @param throwable
	 */
	public static void w(String tag,String msg,Throwable throwable){
		Log(W,tag,msg,throwable);
	}
	
	/**
	 * Log the debug message.
	 * @param tag
	 * @param msg
	 */
	public static void d(String tag,String msg){
		Log(D,tag,msg);
	}
	
	/**
	 * Log the debug message.
	 * @param tag
	 * @param msg
	 * @param throwable
	 */
	public static void d(String tag,String msg,Throwable throwable){
		Log(D,tag,msg,throwable);
	}
	
	/**
	 * Log the info message.
	 * @param tag
	 * @param msg
	 */
	public static void i(String tag,String msg){
		Log(I,tag,msg);
	}
	
	/**
	 * Log the info message.
	 * @param tag
	 * @param msg
	 * @param throwable
	 */
	public static void i(String tag,String msg,Throwable throwable){
		Log(I,tag,msg,throwable);
	}
	
	/**
	 * Log the verbose message.
	 * @param tag
	 * @param msg
	 */
	public static void v(String tag,String msg){
		Log(V,tag,msg);
	}
	
	/**
	 * Log the verbose message.
	 * @param tag
	 * @param msg
	 * @param throwable
	 */
	public static void v(String tag,String msg,Throwable throwable){
		Log(V,tag,msg,throwable);
	}
	
	
}
