/*
 * Static entry points that each create a fresh BuzzHTTPClient and forward one call to it, so no
 * client state survives between calls. Where the server needs the user's id, device token or name,
 * they are read from ClientUtilities at call time. Image uploads first turn a file into Base64
 * JPEG text through fileToB64, and skip the request when the image cannot be decoded. Each method
 * returns once the client call returns, without waiting for the server.
 */
package com.quaroren.buzz.http;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.quaroren.buzz.model.GoogleServices;
import com.quaroren.buzz.model.Message;
import com.quaroren.buzz.model.sugar_database.SugarDb;
import com.quaroren.buzz.utilities.BitmapUtilities;
import com.quaroren.buzz.utilities.ClientUtilities;
import com.quaroren.buzz.utilities.Log;
import com.quaroren.buzz.utilities.ServerUtilities;

import java.io.ByteArrayOutputStream;
import java.io.File;

public class BuzzHTTPHelper {

    private static String TAG = "BuzzHTTPHelper";


    /**
     * When the stored id or device token is empty, the only action is constructing GoogleServices
     * and no code request is made. Otherwise the flag "false" is sent, where getNewCode sends
     * "true".
     */
    public static void getCode() {

        // Calls isEmpty directly, so both getters must return non-null strings.
        if (ClientUtilities.getBuzzId().isEmpty() || ClientUtilities.getDeviceToken().isEmpty()){

            new GoogleServices();

        } else {
            BuzzHTTPClient bc = new BuzzHTTPClient();
            bc.getCode("false", ClientUtilities.getBuzzId(), ClientUtilities.getDeviceToken(), ClientUtilities.getName());
        }

    }


    /**
     * Unlike getCode, this does not check for an empty id or token before calling the client.
     */
    public static void getNewCode() {

        BuzzHTTPClient bc = new BuzzHTTPClient();
        bc.getCode("true", ClientUtilities.getBuzzId(), ClientUtilities.getDeviceToken(), ClientUtilities.getName());
    }


    public static void addFriend(String lookupcode) {
        BuzzHTTPClient bc = new BuzzHTTPClient();
        bc.addFriend(lookupcode);
    }

    public static void revokeVanityCode(String vanity_code) {
        BuzzHTTPClient bc = new BuzzHTTPClient();
        bc.revokeVanityCode(vanity_code);
    }

    public static void getVanityCode() {
        BuzzHTTPClient bc = new BuzzHTTPClient();
        bc.getVanityCode();
    }

    public static void setVanityCode(String vanity_code) {
        BuzzHTTPClient bc = new BuzzHTTPClient();
        bc.setVanityCode(vanity_code);
    }

    public static void checkVanityCode(String vanity_code) {
        BuzzHTTPClient bc = new BuzzHTTPClient();
        bc.checkVanityCode(vanity_code);
    }

    public static void getCeoId() {
        BuzzHTTPClient bc = new BuzzHTTPClient();
        bc.getCeoId();
    }


    /**
     * Returns true once the upload has been handed to the client, and false when the profile photo
     * cannot be decoded as an image. The result says nothing about the server's answer.
     */
    public static boolean uploadProfile() {
        Boolean shouldUpload = true;

        File profile_pic = BitmapUtilities.getProfilePhotoFile();

        if (shouldUpload) {
            BuzzHTTPClient bc = new BuzzHTTPClient();
            // Decoding, compression and encoding all run on the calling thread before the request
            // is queued.
            String b64 = fileToB64(profile_pic);
            if (b64 != null) {
                bc.uploadB64Profile(b64);
                return true;
            }
        }
        return false;

    }

    public static void downloadProfile(String friend_id) {
        BuzzHTTPClient bc = new BuzzHTTPClient();
        bc.getProfilePic(friend_id);
    }

    public static void checkProfilePicture() {
            BuzzHTTPClient bc = new BuzzHTTPClient();
            bc.checkProfilePicture();
    }





    public static void updateToken() {
        BuzzHTTPClient bc = new BuzzHTTPClient();
        bc.updateDeviceToken();
    }


    public static void sendTextMessage(Message msg) {
        BuzzHTTPClient bc = new BuzzHTTPClient();
        bc.sendTextMessage(msg.getText(), String.valueOf(msg.getType()), msg.friend_id);
    }

    /**
     * The message text is reduced to a local path by trimFileName. If the image cannot be decoded,
     * nothing is sent and the caller is not told.
     */
    public static void sendJpgMessage(Message message) {
        Boolean shouldSend = true;
        String file_location = ServerUtilities.trimFileName(message.getText());
        File fileToSend = new File(file_location);

        if (shouldSend) {
            BuzzHTTPClient bc = new BuzzHTTPClient();
            String b64 = fileToB64(fileToSend);
            if (b64 != null) {
                bc.sendB64JpgMessage(message.getFriendId(), "0", "0", b64);
            }
        }

    }

    public static void downloadImageMessage(Message msg, SugarDb.BuzzConversation buzzConvo){
        BuzzHTTPClient bc = new BuzzHTTPClient();
        bc.downloadImageMessage(msg,buzzConvo);
    }

    public static void addRandomFriend() {
        BuzzHTTPClient bc = new BuzzHTTPClient();
        bc.addRandomFriend();
    }

    public static void checkRandomPreference() {
        BuzzHTTPClient bc = new BuzzHTTPClient();
        bc.checkRandomChatPreference("random_enabled");
    }

    public static void setRandomPreference(Boolean value) {
        BuzzHTTPClient bc = new BuzzHTTPClient();
        bc.setRandomChatPreference(value);
    }

    public static void expireConversation(String conversation_id) {
        BuzzHTTPClient bc = new BuzzHTTPClient();
        bc.requestExpire(conversation_id);
    }

    public static void checkIfConversationUnlocked(String conversation_id) {
        BuzzHTTPClient bc = new BuzzHTTPClient();
        bc.queryUnlock(conversation_id);
    }

    /**
     * Sends the conversation uuid looked up for this friend, with the boolean as the text "true"
     * or "false".
     */
    public static void requestUnlock(String friend_id, Boolean to_unlock) {
        BuzzHTTPClient bc = new BuzzHTTPClient();
        String conversation_uuid = ClientUtilities.getConversationUuid(friend_id);
        bc.requestUnlock(conversation_uuid, String.valueOf(to_unlock));
    }







    /**
     * Decodes the file into a Bitmap, recompresses it as JPEG at quality 30, and Base64-encodes
     * the bytes with DEFAULT flags, which wrap lines every 76 characters. Returns null when
     * BitmapFactory cannot decode the path, e.g. for a missing file or a non-image.
     */
    private static String fileToB64(File file) {
        String path = file.getPath();
        Bitmap bm = BitmapFactory.decodeFile(path);

        String s;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        if (bm != null){
            bm.compress(Bitmap.CompressFormat.JPEG, 30, baos);
            s = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
            System.gc();
        }else{
            Log.e(TAG, "fileToB64: Could not decode image");
            s = null;
        }

        return s;
    }



}
