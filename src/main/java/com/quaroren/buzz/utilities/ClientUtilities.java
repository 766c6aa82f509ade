/*
 * Collects the app's static helpers. These are typed read and write wrappers over the app's
 * SharedPreferences, which the profile and settings accessors build on, and formatters that turn
 * millisecond values into display text and colors. There are also file deletion and copying
 * helpers and conversation-id handling. The user's own id, read through getBuzzId, feeds both
 * getConversationUuid and getFriendIdFromConversationId, so those two match up only while that
 * stored id stays the same. setupBackend caches that id in mRegId once, and setBuzzId keeps the
 * cache in step.
 */
package com.quaroren.buzz.utilities;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;

import com.flurry.android.Constants;
import com.flurry.android.FlurryAgent;
import com.quaroren.buzz.Buzz;
import com.quaroren.buzz.http.BuzzHTTPHelper;
import com.quaroren.buzz.model.sugar_database.DbHelper;
import com.quaroren.buzz.model.sugar_database.SugarDb;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class ClientUtilities {
	static final String TAG = "ClientUtilities";
	
	/**
	 * Broadcasts the text under a fixed action string in the "message" extra; only receivers
	 * registered for that exact action get it.
	 */
	public static void displayMessage(String message) {
		Intent intent = new Intent("com.google.android.gcm.demo.app.DISPLAY_MESSAGE");
        intent.putExtra("message", message);
        Buzz.getAppContext().sendBroadcast(intent);
    }
	
	public static String getBuzzId(){
		String registrationId = getPreferenceString("buzz_id");
		
		if(registrationId == null){
			return "";
		}
		
		return registrationId;
	}
	
	/**
	 * Stores the current app version under "appVersion" next to the id, then refreshes mRegId so
	 * the cached copy matches what was saved.
	 */
	public static void setBuzzId(String regId){
		int currentVersion = Buzz.getAppVersion();
		setPreferenceString("buzz_id", regId);
		setPreferenceInt("appVersion", currentVersion);
		mRegId = regId;
	}
	
	public static boolean hasCamera(){
		return false;
	}
	
	/**
	 * In-memory copy of the user's id, filled by the first setupBackend call and overwritten by
	 * setBuzzId; null until one of them runs.
	 */
	public static String mRegId = null;
	private static boolean isSetup = false;
	
	/**
	 * Only the first call loads the id from preferences; the two heartbeat broadcasts below go out
	 * on every call.
	 */
	public static void setupBackend(){
		if(!isSetup){
			mRegId = getBuzzId();
			isSetup = true;
		}
		
		//send heartbeat broadcasts
        Intent heartbeat_intent1 = new Intent("com.google.android.intent.action.GTALK_HEARTBEAT");
        Buzz.getAppContext().sendBroadcast(heartbeat_intent1);

		Intent heartbeat_intent = new Intent("com.google.android.intent.action.MCS_HEARTBEAT");
        Buzz.getAppContext().sendBroadcast(heartbeat_intent);
	}
	
	//----------------------------Settings data--------------------------
	public static void setRandomChatState(boolean value){
		setPreferenceBoolean("random_chat", value);
	}
	
	public static boolean getRandomChatState(){
		return getPreferenceBoolean("random_chat");
	}
	
	public static void setName(String name){
		setPreferenceString("profile_name", name);
	}
	
	public static String getName(){
		String name = getPreferenceString("profile_name");
		return name;
	}
	/**
	 * The value is always stored first, but only the exact, case-sensitive strings "Male" and
	 * "Female" reach FlurryAgent. A null argument is saved and then throws at equals.
	 */
	public static void setGender(String gender){
		setPreferenceString("gender", gender);
		if(gender.equals("Male")){
			FlurryAgent.setGender(Constants.MALE);
		}else if (gender.equals("Female")){
			FlurryAgent.setGender(Constants.FEMALE);
		}
	}

	public static String getGender(){
		return getPreferenceString("gender");
	}
	
	public static void setStickerPackIndex(int index){
		setPreferenceInt("pack_index", index);
	}
	
	public static int getStickerPackIndex(){
		int index = getPreferenceInt("pack_index");
		//Return the max because default value is -1
		return Math.max(0, index);
	}
	
	public static void setInviteStickerPackState(boolean value){
		setPreferenceBoolean("invite_pack", value);
	}
	
	public static boolean getInviteStickerPackState(){
		return getPreferenceBoolean("invite_pack");
	}
	
	//----------------------------Preferences--------------------------
	public static String getPreferenceString(String key){
		 SharedPreferences prefs = Buzz.getAppSharedPreferences();
		 String ret = prefs.getString(key, "");
		 return ret;
	 }
	 
	 public static String getPreferenceString(String key, String default_value){
		 SharedPreferences prefs = Buzz.getAppSharedPreferences();
		 String ret = prefs.getString(key, default_value);
		 return ret;
	 }
	 
	 public static int getPreferenceInt(String key){
		 SharedPreferences prefs = Buzz.getAppSharedPreferences();
		 int ret = prefs.getInt(key, -1);
		 return ret;
	 }
	 
	 public static int getPreferenceInt(String key, int value){
		 SharedPreferences prefs = Buzz.getAppSharedPreferences();
		 int ret = prefs.getInt(key, value);
		 return ret;
	 }
	 
	 /**
	  * Missing keys read as false, so the random-chat and invite-pack flags start off.
	  */
	 public static boolean getPreferenceBoolean(String key){
		 SharedPreferences prefs = Buzz.getAppSharedPreferences();
		 boolean ret = prefs.getBoolean(key, false);
		 return ret;
	 }
	 
	 /**
	  * Each setter opens its own editor and calls commit(), which writes synchronously and returns
	  * whether the write succeeded.
	  */
	 public static boolean setPreferenceString(String key, String value){
		 SharedPreferences prefs = Buzz.getAppSharedPreferences();
		 return prefs.edit().putString(key, value).commit();
	 }
	 
	 public static boolean setPreferenceLong(String key, Long value){
		 SharedPreferences prefs = Buzz.getAppSharedPreferences();
		 return prefs.edit().putLong(key, value).commit();
	 }
	 
	 public static Long getPreferenceLong(String key){
		 return Buzz.getAppSharedPreferences().getLong(key, 0L);
	 }
	 
	 public static boolean setPreferenceInt(String key, int value){
		 SharedPreferences prefs = Buzz.getAppSharedPreferences();
		 return prefs.edit().putInt(key, value).commit();
	 }
	 
	 public static boolean setPreferenceBoolean(String key, boolean value){
		 SharedPreferences prefs = Buzz.getAppSharedPreferences();
		 return prefs.edit().putBoolean(key, value).commit();
	 }
	 
	 /**
	  * Children are deleted before their parent because a directory can be removed only once
	  * empty. listFiles returns null for a plain file, which ends the recursion. A child that
	  * fails to delete leaves the parent non-empty, so the parent's delete and the result fail.
	  */
	 public static boolean recursiveDelete(File fileOrFolder) {
		File[] children = fileOrFolder.listFiles();
	    if (children != null) {
	        for (File child : children) {
	        	recursiveDelete(child);
	        }
	    }
	
	    //Only the result of deleting this file or folder itself is reported
	    return fileOrFolder.delete();
	 }
	 
	 /**
	  * getDir returns the app-private folder for this id, creating it if absent, so the result is
	  * in practice whether the recursive delete removed that folder.
	  */
	 public static boolean deleteFriendFolder(String friend_id){
		 ContextWrapper cw = new ContextWrapper(Buzz.getAppContext());
		 File directory = cw.getDir(friend_id, Context.MODE_PRIVATE);
		 
		 boolean ret = false;
		 
		 if(directory.isDirectory() && directory.exists()){
			 boolean succeed = recursiveDelete(directory);
			 ret = ret || succeed;
		 }
		 
		 return ret;
	 }
	 
	 /**
	  * Partial units round up so the label never understates the time left: 5,400,000 ms is 1 h 30
	  * min, giving "2 HRS". A rounded value of 24 hours or 60 minutes is shown as the next unit,
	  * and 1 day 2 h reads "2 DAYS". Seconds are not rounded, and under one second, zero or
	  * negative gives "".
	  */
	 public static String getTimeRemainingString(long timeRemainingInMillis){
		 String timeRemainingString = "";
		 
		 if(timeRemainingInMillis <= 0){
			 timeRemainingString = "";
		 } else {
			 long milliseconds = timeRemainingInMillis;
			 long seconds = milliseconds/1000;
			 long minutes = seconds/60;
			 seconds = seconds % 60;
			 long hours = minutes/60;
			 minutes = minutes % 60;
			 long days = hours/24;
			 hours = hours % 24;
			 
			 if (days > 0){			 
				 timeRemainingString = String.valueOf(days+1)+" DAYS";
			 }else if(hours > 0){
				 if ((hours + 1) == 24){
					 timeRemainingString = "1 DAY";
				 }else{
					 timeRemainingString = String.valueOf(hours+1)+" HRS";
				 }
			 }else if(minutes > 0){
				 if ((minutes + 1) == 60){
					 timeRemainingString = "1 HR";
				 }else{
					 timeRemainingString = String.valueOf(minutes+1)+" MIN";
				 }
			 }else if(seconds > 0){
				 timeRemainingString = String.valueOf(seconds)+" SEC";
			 }else{
				 timeRemainingString = "";
			 }
		 }
		 
		 return timeRemainingString;
	 }
	 
	 /**
	  * Checks run in sequence, each later match overriding the earlier ones: month and day, then
	  * weekday within this week, "Yesterday", clock time for today, and finally month, day and
	  * year for another calendar year. Week and day numbers are compared without the year, so only
	  * that last check keeps older dates from showing as weekdays or times.
	  */
	 public static String getShortDateTimeString(Long timeInMillis){
		 String messageTime;
         //compare with current date
		 
         if(timeInMillis == null){
        	 messageTime = ""; 
         }else{
             Calendar calendar = Calendar.getInstance();
             Calendar this_week = Calendar.getInstance();
             Calendar oldDate = Calendar.getInstance();
             oldDate.setTimeInMillis(timeInMillis);
             //Show month and day by default
             SimpleDateFormat sdf = new SimpleDateFormat("MMM d", Locale.US);
             messageTime = sdf.format(oldDate.getTime());
             if(oldDate.get(Calendar.WEEK_OF_YEAR) == this_week.get(Calendar.WEEK_OF_YEAR)){//show weekday if same week
            	 sdf = new SimpleDateFormat("EEEE", Locale.US);
            	 messageTime = sdf.format(oldDate.getTime());
             }
             if(oldDate.get(Calendar.DAY_OF_YEAR) == calendar.get(Calendar.DAY_OF_YEAR) - 1){//Show yesterday if difference in days == 1
                 messageTime = "Yesterday";
             }
             
             if(oldDate.get(Calendar.DAY_OF_YEAR) == calendar.get(Calendar.DAY_OF_YEAR)){//show time if same day
            	 sdf = new SimpleDateFormat("h:mm a", Locale.US);
                 messageTime = sdf.format(oldDate.getTime());
             }
             if(oldDate.get(Calendar.YEAR) != calendar.get(Calendar.YEAR)){//show month and date with year if different year
            	 sdf = new SimpleDateFormat("MMM d, yyyy", Locale.US);
                 messageTime = sdf.format(oldDate.getTime());
             }
         }
		 
		 return messageTime; 
	 }
	 
	 /**
	  * Formats only the clock time with AM/PM in the device time zone, ignoring the date.
	  */
	 public static String getTimeString(Long timeInMillis){
		 String messageTime;
		 
         if(timeInMillis == null){
        	 messageTime = ""; 
         }else{
             Calendar oldDate = Calendar.getInstance();
             oldDate.setTimeInMillis(timeInMillis);
             SimpleDateFormat sdf = new SimpleDateFormat("h:mm a", Locale.US);
             messageTime = sdf.format(oldDate.getTime());
         }
		 
		 return messageTime; 
	 }
	 
	 /**
	  * Same overriding sequence as getShortDateTimeString, except that the current day reads
	  * "Today" instead of a clock time.
	  */
	 public static String getDateString(Long timeInMillis){
		 String messageTime;
         //compare with current date
		 
         if(timeInMillis == null){
        	 messageTime = ""; 
         }else{
             Calendar calendar = Calendar.getInstance();
             Calendar this_week = Calendar.getInstance();
             Calendar oldDate = Calendar.getInstance();
             oldDate.setTimeInMillis(timeInMillis);
             //Show month and day by default
             SimpleDateFormat sdf = new SimpleDateFormat("MMM d", Locale.US);
             messageTime = sdf.format(oldDate.getTime());
             if(oldDate.get(Calendar.WEEK_OF_YEAR) == this_week.get(Calendar.WEEK_OF_YEAR)){//show weekday if same week
            	 sdf = new SimpleDateFormat("EEEE", Locale.US);
            	 messageTime = sdf.format(oldDate.getTime());
             }
             if(oldDate.get(Calendar.DAY_OF_YEAR) == calendar.get(Calendar.DAY_OF_YEAR) - 1){//Show yesterday if difference in days == 1
                 messageTime = "Yesterday";
             }
             
             if(oldDate.get(Calendar.DAY_OF_YEAR) == calendar.get(Calendar.DAY_OF_YEAR)){//show today if same day
            	 messageTime = "Today";
             }
             if(oldDate.get(Calendar.YEAR) != calendar.get(Calendar.YEAR)){//show month and date with year if different year
            	 sdf = new SimpleDateFormat("MMM d, yyyy", Locale.US);
                 messageTime = sdf.format(oldDate.getTime());
             }
         }
		 
		 return messageTime; 
	 }
	
	 /**
	  * Uses the full month name within the current calendar year and the abbreviated month plus
	  * year otherwise.
	  */
	 public static String getLongDateString(Long timeInMillis){
		 String messageTime;
         //compare with current date
		 
         if(timeInMillis == null){
        	 messageTime = ""; 
         }else{
             Calendar calendar = Calendar.getInstance();
             Calendar oldDate = Calendar.getInstance();
             oldDate.setTimeInMillis(timeInMillis);
             //Show full month and day by default
             SimpleDateFormat sdf = new SimpleDateFormat("MMMM d", Locale.US);
             messageTime = sdf.format(oldDate.getTime());
             if(oldDate.get(Calendar.YEAR) != calendar.get(Calendar.YEAR)){//show month and date with year if different year
            	 sdf = new SimpleDateFormat("MMM d, yyyy", Locale.US);
                 messageTime = sdf.format(oldDate.getTime());
             }
         }
		 
		 return messageTime; 
	 }
	 
	 /**
	  * Works in whole seconds, then gets each unit by subtracting the next larger unit's total.
	  * For example, 93,784,000 ms is 93,784 s, giving 1 day, 26-24 = 2 hours, 1,563-1,560 = 3
	  * minutes and 4 seconds, worded "You have 1 days, 2 hours, 3 minutes left to chat." Under one
	  * second gives "", and a null argument throws when unboxed.
	  */
	 public static String getFullTimeRemainingString (Long millis){
		 String ret = "";
		 //Convert to seconds
		 int timeInSeconds = Math.round((millis/1000));
		 //Parse seconds into friendly string
		 int days = (int) TimeUnit.SECONDS.toDays(timeInSeconds);        
		 long hours = TimeUnit.SECONDS.toHours(timeInSeconds) - (days *24);
		 long minutes = TimeUnit.SECONDS.toMinutes(timeInSeconds) - (TimeUnit.SECONDS.toHours(timeInSeconds)*60);
		 long seconds = TimeUnit.SECONDS.toSeconds(timeInSeconds) - (TimeUnit.SECONDS.toMinutes(timeInSeconds) *60);
		 
		 if(days > 0){
			 ret = "You have "+days+" days, "+hours+" hours, "+minutes+" minutes left to chat.";
		 }else if (hours > 0){
			 ret = "You have "+hours+" hours, "+minutes+" minutes left to chat.";
		 }else if (minutes > 0){
			 ret = "You have "+minutes+" minutes left to chat.";
		 }else if (seconds > 0){
			 ret = "You have "+seconds+" seconds left to chat.";
		 }
		 
		 return ret;
	 }
	 
	 /**
	  * Uses the system display density and truncates: at density 1.5, 5 dp is 7.5 and returns 7;
	  * pxToDp divides and truncates the same way.
	  */
	 public static int dpToPx(int dp) {
         return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
	 }
	 public static int pxToDp(int px) {
         return (int) (px / Resources.getSystem().getDisplayMetrics().density);
	 }
	 
	 /**
	  * -1 is tested before the general non-positive case so it gets its own color. Positive times
	  * map linearly onto the eight-entry gradient, shortest time at index 0. For example,
	  * 129,600,000 ms is half of three days, and 0.5 × 7 = 3.5 rounds to index 4. Anything beyond
	  * three days is clamped to the last entry.
	  */
	 public static int getTimeRemainingColor(long timeLeftInMilliseconds){
		 int ret = -1;
		 int[] colors = {Color.parseColor("#FF5700"), 
				 Color.parseColor("#FF7B00"), 
				 Color.parseColor("#FF9900"), 
				 Color.parseColor("#FFC100"), 
				 Color.parseColor("#CCCC00"), 
				 Color.parseColor("#A3CC29"),
				 Color.parseColor("#6ACC29"),
				 Color.parseColor("#00CC00")};
		 
		 if(timeLeftInMilliseconds == -1){
			 ret = Color.parseColor("#0EACD9");
		 }else if (timeLeftInMilliseconds <= 0){
			 ret = Color.parseColor("#B3B3B3");
		 }else{
			 //Normalize to the colors count; 259200000 ms is three days
			 float gradientPosition = ((float)timeLeftInMilliseconds/259200000)*((float)colors.length - 1);
			 int gradientValue = Math.round(gradientPosition);
			 ret = colors[Math.min(gradientValue, colors.length - 1)];
		 }
		 
		 return ret;
	 }
	 
	 /**
	  * Dereferences the conversation directly, so one must exist for this id.
	  */
	 public static String getUsernameForID(String id){
		 String displayName = DbHelper.getConversation(id).getUsername();
		 return displayName;
	 }
	 
	 /**
	  * Falls back to "SAMPLE" when nothing is stored; Locale.US keeps the uppercasing independent
	  * of the device language.
	  */
	 public static String getVanityCode(){
		 String code = getPreferenceString("vanity_code", "SAMPLE");
		 code = code.toUpperCase(Locale.US);
		 return code;
	 }
	 
	 public static void setVanityCode(String vanityCode){
		 setPreferenceString("vanity_code", vanityCode);
	 }
	 
	 public static String getCode(){
		 String code = getPreferenceString("code");
		 return code;
	 }
	 
	 public static void listFiles(String path){
		 File f = new File(path);
		 File[] file = f.listFiles();
		 for (int i=0; i < file.length; i++) {
			 
		 }
	 }
	 
	 public static String getDeviceToken(){
		 return getPreferenceString("device_token", "");
	 }
	 
	 public static Boolean setDeviceToken(String token){
		 return setPreferenceString("device_token", token);
	 }

	 /**
	  * Sorting makes both participants build the same id: "b7" and "a3" give "a3,b7" whichever
	  * side calls it. The loop leaves a trailing comma that the substring step removes.
	  */
	 public static String getConversationUuid(String friend_id){
		ArrayList<String> friends = new ArrayList<String>();
		friends.add(friend_id);
		friends.add(getBuzzId());
		Collections.sort(friends);
		//Put in alphabetical order delimited by ","

		String conversation_id = "";
		for(String s: friends){
			conversation_id = conversation_id + s + ",";
		}
		
		conversation_id = conversation_id.substring(0, conversation_id.length() - 1);
		
		return conversation_id;
	 }
	 
	 /**
	  * Reverses getConversationUuid by returning whichever of the first two parts isn't the user's
	  * own id. For example, "a3,b7" gives "b7" for user "a3".
	  */
	 public static String getFriendIdFromConversationId(String conversation_id){
		 String[] ids = conversation_id.split(",");
		 conversation_id = (ids[0].equals(ClientUtilities.getBuzzId()))?ids[1]:ids[0];
		 
		 return conversation_id;
	 }
	 
	 public static void checkUnlockedConversations(){
		//Ask the server about each unlocked conversation
		 List<SugarDb.BuzzConversation> bcs = DbHelper.getUnlockedConversations();
		 
		 for(SugarDb.BuzzConversation b : bcs){
			 // Each stored friend id is rebuilt into the comma-joined conversation id before the
			 // HTTP helper is called.
			 BuzzHTTPHelper.checkIfConversationUnlocked(getConversationUuid(b.getFriendId()));
		 }
	 }
	 
	 /**
	  * Copies the whole source in one channel transfer, creating or truncating the destination. If
	  * opening the output fails, the finally block still closes the input.
	  */
	 public static void copyFile(File src, File dst) throws IOException {
		    FileChannel inChannel = new FileInputStream(src).getChannel();
		    FileChannel outChannel = null;
		    try
		    {
		        outChannel = new FileOutputStream(dst).getChannel();
		        inChannel.transferTo(0, inChannel.size(), outChannel);
		    }
		    finally
		    {
		        if (inChannel != null)
		            inChannel.close();
		        if (outChannel != null)
		            outChannel.close();
		    }
	 }

}
