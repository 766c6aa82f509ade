/*
 * Mirrors the platform logger's v, d, i, w and e calls with empty bodies, so every call discards
 * its arguments.
 */
package com.quaroren.buzz.utilities;

public class Log {
	public static void v(String tag, String string){
	}
	
	public static void d(String tag, String string){
	}
	
	public static void i(String tag, String string){
	}
	
	public static void w(String tag, String string){
	}
	
	public static void e(String tag, String string){
	}
	
}
