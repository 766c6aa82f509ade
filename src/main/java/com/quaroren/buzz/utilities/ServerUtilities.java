/*
 * Moves messages and images between the app, its storage and the network, mostly by handing work
 * to the HTTP helper. sendMessage routes each message by its numeric type. Image saving writes
 * compressed JPEGs under the app's files directory, and getBitmapFromURL downloads and decodes an
 * image over HTTP.
 */
package com.quaroren.buzz.utilities;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.quaroren.buzz.Buzz;
import com.quaroren.buzz.http.BuzzHTTPHelper;
import com.quaroren.buzz.model.Message;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public final class ServerUtilities {

	private static final String PROP_REG_ID = "sender_reg_id";
	private static final String TAG = "ServerUtilities";
	
	/**
	 * Type 1 is sent as a JPG, while 0, 2, 3 and 4 all use the text sender. Any other type reaches
	 * only Log.e, whose body is empty, so that message is dropped silently.
	 */
	public static void sendMessage(Message message){
    	switch(message.getType()){
    	case 0:
    	case 2:
    	case 3:
    		BuzzHTTPHelper.sendTextMessage(message);
    		break;
    	case 1:
    		BuzzHTTPHelper.sendJpgMessage(message);
    		break;
    	case 4:
    		BuzzHTTPHelper.sendTextMessage(message);
    		break;
    	default:
    		Log.e(TAG, "Unrecognized message type");
    	}
    }

	public static String  trimFileName(String fileName){
		String trimmedFileName = null;

		if(fileName.startsWith("file://")){
			trimmedFileName = fileName.substring(7);
		}

		return trimmedFileName;
	}
	
	/**
	 * Writes to <files dir>/user/<user_id>/<timestamp>.jpg at JPEG quality 90, deleting any
	 * existing file of that name first. Write errors are printed and swallowed.
	 */
	public static String saveImageToApplicationStorage(Bitmap img, String user_id, String timestamp){
		Context context = Buzz.getAppContext();
		String base_path = context.getFilesDir().getAbsolutePath();
        String user_path = "/user/";
        String pic_name = timestamp+".jpg";  
        String full_path = base_path+user_path+user_id+"/";
        
        File new_dir = new File(full_path);
        File picture = new File(new_dir, pic_name);
        if(picture.exists()){
        	//Overwrite last one
        	picture.delete();
        }
        
        try (FileOutputStream out = new FileOutputStream(picture)) {
               img.compress(Bitmap.CompressFormat.JPEG, 90, out);
               out.flush();

        }catch (Exception e) {
               e.printStackTrace();
        }
        
        return null;
	}
	
	/**
	 * Returns null on an I/O failure, and decodeStream itself returns null for data it can't
	 * decode. The connection is disconnected in every case.
	 */
	public static Bitmap getBitmapFromURL(String src) {
	    HttpURLConnection connection = null;
	    try {
	        URL url = new URL(src);
	        connection = (HttpURLConnection) url.openConnection();
	        connection.setDoInput(true);
	        connection.connect();
	        InputStream input = connection.getInputStream();
	        Bitmap myBitmap = BitmapFactory.decodeStream(input);
	        input.close();
	        return myBitmap;
	    } catch (IOException e) {
	        e.printStackTrace();
	        return null;
	    } finally {
	        if (connection != null)
	            connection.disconnect();
	    }
	}
	
	public static void sendCode(String code){
		BuzzHTTPHelper.addFriend(code);
	}
	
	public static void sendRandom(){
		BuzzHTTPHelper.addRandomFriend();
	}
}
