/*
 * Wraps each server call the app makes as a Volley request. Every public method builds a
 * BuzzStringRequest or BuzzImageRequest from HttpConstants.SERVER_URL plus a service prefix and
 * endpoint name, supplies the form body through an overridden getParams, sets a single-attempt
 * timeout and hands the request to the inherited addToQueue. No method returns a result; outcomes
 * appear only as side effects in the listeners: ClientUtilities preferences, DbHelper rows,
 * BitmapUtilities files, EventBus posts, toasts and launched activities. The listeners read status
 * codes through the shared bsr and bir fields, so each new call replaces the request those fields
 * point to.
 */
package com.quaroren.buzz.http;

import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.app.TaskStackBuilder;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.flurry.android.FlurryAgent;
import com.quaroren.buzz.Buzz;
import com.quaroren.buzz.activities.MessagesActivity;
import com.quaroren.buzz.http.requests.BuzzImageRequest;
import com.quaroren.buzz.http.requests.BuzzStringRequest;
import com.quaroren.buzz.model.Message;
import com.quaroren.buzz.model.events.GetCodeEvent;
import com.quaroren.buzz.model.events.PictureCompleteEvent;
import com.quaroren.buzz.model.events.ResetRandomSwitchEvent;
import com.quaroren.buzz.model.events.SetVanityEvent;
import com.quaroren.buzz.model.events.VanityCodeAvailableEvent;
import com.quaroren.buzz.model.sugar_database.DbHelper;
import com.quaroren.buzz.model.sugar_database.SugarDb;
import com.quaroren.buzz.utilities.BitmapUtilities;
import com.quaroren.buzz.utilities.ClientUtilities;
import com.quaroren.buzz.utilities.Log;

import de.greenrobot.event.EventBus;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpStatus;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Relies on BuzzHTTPBase for addToQueue, which every method calls last, and for getFilename, used
 * when saving downloaded message images.
 */
public class BuzzHTTPClient extends BuzzHTTPBase {
    private static String TAG = "BuzzHTTPClient";
    /**
     * Each endpoint URL is this base, then a service prefix from HttpConstants, then an endpoint
     * name, joined by plain string concatenation.
     */
    private static String URL = HttpConstants.SERVER_URL;

    /**
     * Holds the string request built most recently by any method. Each response listener calls
     * getStatusCode() through this field when the callback runs, not through a reference captured
     * when the request was built. A second call made before the first response arrives therefore
     * changes which request's status is read.
     */
    private BuzzStringRequest bsr;
    /**
     * Plays the same role as bsr for the two image downloads. The listeners in
     * downloadImageMessage and getProfilePic read the status through it at callback time.
     */
    private BuzzImageRequest bir;
    /**
     * Posts a text message to receiver_id. Volley calls getParams when it builds the body, so the
     * sender id, display name and message version are read from ClientUtilities and HttpConstants
     * then, not at the moment this method runs. Success and failure are only logged, so nothing
     * local records whether the send went through.
     */
    public void sendTextMessage(final String text, final String type, final String receiver_id) {

        String path = HttpConstants.MESSAGE_SRV + "textmessage";
        bsr = new BuzzStringRequest(Request.Method.POST,URL + path,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Volley passes statuses outside 200–299 to the error listener. This
                        // default branch therefore only sees other 2xx codes, such as 201.
                        switch (bsr.getStatusCode()) {
                            case HttpStatus.SC_OK:
                                Log.i(TAG, "200 OK - sendTextMessage HTTP response");
                                break;
                            default:
                                Log.w(TAG, "Unknown sendTextMessage HTTP response code");
                                break;
                        }


                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e(TAG, "sendTextMessage HTTP error: " + error.getLocalizedMessage());
                    }
                }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                HashMap<String, String> params = new HashMap<>();
                params.put("message", text);
                params.put("type", type);
                params.put("receiver_id", receiver_id);
                params.put("sender_id",ClientUtilities.getBuzzId() );
                params.put("name",ClientUtilities.getName());
                params.put("version", HttpConstants.MESSAGE_VERSION);

                return params;
            }
        };

        // Sets a 5000 ms timeout with zero retries and a 0.0 backoff multiplier, so the request is
        // made exactly once. A slow server reaches the error listener after about five seconds
        // instead of the message being sent twice.
        bsr.setRetryPolicy(new DefaultRetryPolicy(5000, 0, 0.0F));
        addToQueue(bsr);
    }

    /**
     * Sends an image already encoded as base64 JPEG text, with its width and height passed as
     * strings. Unlike sendTextMessage, the body carries no name or type, only the two ids, the
     * size, the image data and the message version.
     */
    public void sendB64JpgMessage(final String receiver_id, final String width, final String height,
                                  final String b64_image) {

        String path = HttpConstants.MESSAGE_SRV + "b64jpgmessage";
        bsr = new BuzzStringRequest(Request.Method.POST,URL + path,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        switch (bsr.getStatusCode()) {
                            case HttpStatus.SC_OK:
                                Log.i(TAG, "200 OK - sendB64JpgMessage HTTP response");
                                break;
                            default:
                                Log.w(TAG, "Unknown sendB64JpgMessage HTTP response code");
                                break;
                        }

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e(TAG, "sendB64JpgMessage HTTP error: " + error.getLocalizedMessage());
                    }
                }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                HashMap<String, String> params = new HashMap<>();
                params.put("receiver_id", receiver_id);
                params.put("sender_id",ClientUtilities.getBuzzId() );
                params.put("width", width);
                params.put("height",height);
                params.put("b64_image",b64_image);
                params.put("version", HttpConstants.MESSAGE_VERSION);

                return params;
            }
        };

        // Uses the same single attempt as the text path, so even a large base64 body gets one
        // five-second window.
        bsr.setRetryPolicy(new DefaultRetryPolicy(5000, 0, 0.0F));
        addToQueue(bsr);
    }

    /**
     * Treats the message's text as the image URL and downloads it. It then saves the bitmap to a
     * file for msg's friend, replaces the text with the string saveThreadImageForFriend returns,
     * and only then stores the message. A message stored through this path therefore holds the
     * saved result, not the remote URL.
     */
    public void downloadImageMessage(final Message msg, final SugarDb.BuzzConversation bc) {
        bir = new BuzzImageRequest(msg.getText(),
                new Response.Listener<Bitmap>() {
                    @Override
                    public void onResponse(Bitmap response) {
                        switch (bir.getStatusCode()) {
                            case HttpStatus.SC_OK:
                                Log.i(TAG, "200 OK - downloadImageMessage HTTP response");
                                // The URL has to be read from msg.getText() here, before setText
                                // below overwrites it.
                                String filename = getFilename(msg.getText());
                                String ret = BitmapUtilities.saveThreadImageForFriend(response,
                                        filename,msg.getFriendId());
                                msg.setText(ret);
                                // The message is persisted only on a 200. On any error the error
                                // listener just logs, so the incoming image message is not stored
                                // at all.
                                DbHelper.addMessageAndTimestamp(msg,bc.getId(),true);
                                break;
                            default:
                                Log.w(TAG, "Unknown downloadImageMessage HTTP response code");
                                break;
                        }

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e(TAG, "downloadImageMessage HTTP error: " + error.getLocalizedMessage());
                    }
                });

        // Image downloads get 30000 ms instead of 5000, but still no retry.
        bir.setRetryPolicy(new DefaultRetryPolicy(30000, 0, 0.0F));
        addToQueue(bir);
    }



    /**
     * Registers a base64 profile picture together with the stored id and gender. The reply body is
     * ignored and only the status is logged.
     */
    public void uploadB64Profile(final String b64_profile) {

        String path = HttpConstants.PROFILE_SRV + "register_b64";
        bsr = new BuzzStringRequest(Request.Method.POST,URL + path,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        switch (bsr.getStatusCode()) {
                            case HttpStatus.SC_OK:
                                Log.i(TAG, "200 OK - uploadB64Profile HTTP response");
                                break;
                            default:
                                Log.w(TAG, "Unknown uploadB64Profile HTTP response code");
                                break;
                        }


                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e(TAG, "uploadB64Profile HTTP error: " + error.getLocalizedMessage());
                    }
                }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                HashMap<String, String> params = new HashMap<>();
                params.put("regid", ClientUtilities.getBuzzId());
                params.put("gender", ClientUtilities.getGender());
                params.put("b64_profile_pic", b64_profile);
                return params;
            }
        };

        bsr.setRetryPolicy(new DefaultRetryPolicy(5000, 0, 0.0F));
        addToQueue(bsr);
    }

    /**
     * Fetches a friend's profile picture with a GET; friend_id is appended to the URL exactly as
     * given. On a 200 it saves the bitmap for that friend and then posts PictureCompleteEvent so
     * subscribers can reload. Failures post no event, so anything waiting on it is not notified.
     */
    public void getProfilePic(final String regid) {
        String path = HttpConstants.PROFILE_SRV + "getprofilepic?friend_id=" + regid;
        bir = new BuzzImageRequest(URL + path,
                new Response.Listener<Bitmap>() {
                    @Override
                    public void onResponse(Bitmap response) {
                        switch (bir.getStatusCode()) {
                            case HttpStatus.SC_OK:
                                Log.i(TAG, "200 OK - getProfilePic HTTP response");
                                BitmapUtilities.saveProfilePhotoForFriend(response,regid);
                                EventBus.getDefault().post(new PictureCompleteEvent());
                                break;
                            default:
                                Log.w(TAG, "Unknown getProfilePic HTTP response code");
                                break;
                        }

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e(TAG, "getProfilePic HTTP error: " + error.getLocalizedMessage());
                    }
                });

        bir.setRetryPolicy(new DefaultRetryPolicy(30000, 0, 0.0F));
        addToQueue(bir);
    }

    /**
     * Sends only the stored id. The reply has no local effect beyond a log line.
     */
    public void checkProfilePicture() {

        String path = HttpConstants.PROFILE_SRV + "checkprofilepicture";
        bsr = new BuzzStringRequest(Request.Method.POST,URL + path,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        switch (bsr.getStatusCode()) {
                            case HttpStatus.SC_OK:
                                Log.i(TAG, "200 OK - checkProfilePicture HTTP response");
                                break;
                            default:
                                Log.w(TAG, "Unknown checkProfilePicture HTTP response code");
                                break;
                        }


                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e(TAG, "checkProfilePicture HTTP error: " + error.getLocalizedMessage());
                    }
                }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("regid", ClientUtilities.getBuzzId());
                return params;
            }
        };

        bsr.setRetryPolicy(new DefaultRetryPolicy(5000, 0, 0.0F));
        addToQueue(bsr);
    }


    /**
     * Sends the current stored id and the device token. The server's reply field named response
     * then becomes the new stored id through setBuzzId.
     */
    public void updateDeviceToken() {

        String path = HttpConstants.PROFILE_SRV + "updatetoken";
        bsr = new BuzzStringRequest(Request.Method.POST, URL + path,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Stays null if the body is not JSON or lacks the response key. On a 2xx,
                        // that null is what setBuzzId receives below.
                        String buzz_uuid = null;
                        try {
                            JSONObject resp = new JSONObject(response);
                            buzz_uuid = resp.getString("response");
                        } catch (JSONException e) {
                            Log.e(TAG, "updateDeviceToken: JSON parse error");
                        }
                        // The 200 case has no break, so it falls through into the 201 case. Both
                        // statuses therefore store buzz_uuid. Example: a 200 with body
                        // {"response":"abc"} logs the 200 line, then the 201 line, then stores
                        // abc.
                        switch (bsr.getStatusCode()) {
                            case HttpStatus.SC_OK:
                                Log.i(TAG, "200 OK - updateDeviceToken HTTP response");

                            case HttpStatus.SC_CREATED: //201 OK
                                Log.i(TAG, "201 OK - updateDeviceToken HTTP response");
                                ClientUtilities.setBuzzId(buzz_uuid);
                                break;
                            default:
                                Log.w(TAG, "Unknown updateDeviceToken HTTP response code");
                                break;
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e(TAG, "updateDeviceToken HTTP error: " + error.getLocalizedMessage());
                    }
                }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put ("uuid", ClientUtilities.getBuzzId());
                params.put ("token", ClientUtilities.getDeviceToken());
                return params;
            }
        };

        bsr.setRetryPolicy(new DefaultRetryPolicy(5000, 0, 0.0F));
        addToQueue(bsr);
    }


    /**
     * Asks the code service for a code. All four values come from the caller instead of
     * ClientUtilities. The result is stored under the preference key code, and GetCodeEvent then
     * tells subscribers to read it.
     */
    public void getCode(final String reset, final String regid, final String device_token, final String username) {

        String path = HttpConstants.CODE_SRV + "getcode";
        bsr = new BuzzStringRequest(Request.Method.POST,URL + path,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // This placeholder remains when the body cannot be parsed or lacks a code
                        // key. On a 200 the placeholder itself is stored as the code and
                        // GetCodeEvent still fires.
                        String code = "----";
                        try {
                            JSONObject resp = new JSONObject(response);
                            code = resp.getString("code");
                        } catch (JSONException e) {
                            Log.e(TAG, "getCode: JSON parse error");
                        }
                        // Storing the code before posting the event matters: subscribers that read
                        // the code preference in their handler see the new value.
                        switch (bsr.getStatusCode()) {
                            case HttpStatus.SC_OK:
                                Log.i(TAG, "200 OK - getCode HTTP response");
                                ClientUtilities.setPreferenceString("code",code);
                                EventBus.getDefault().post(new GetCodeEvent());
                                break;
                            default:
                                Log.w(TAG, "Unknown getCode HTTP response code");
                                break;
                        }


                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e(TAG, "getCode HTTP error: " + error.getLocalizedMessage());
                    }
                }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put ("reset", reset);
                params.put ("regid", regid);
                params.put ("device_token", device_token);
                params.put ("username", username);
                return params;
            }
        };

        bsr.setRetryPolicy(new DefaultRetryPolicy(5000, 0, 0.0F));
        addToQueue(bsr);
    }

    /**
     * Redeems a lookup code entered by the user. On success it adds the friend locally, starts the
     * profile download and opens that conversation. Both a non-200 success status and any Volley
     * error show the same invalid-code toast and log Event_Invalid_Code to Flurry.
     */
    public void addFriend(final String lookupcode) {

        String path = HttpConstants.CODE_SRV + "addfriend";
        bsr = new BuzzStringRequest(Request.Method.POST,URL + path,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            // The body is parsed before the status is checked. A 2xx body that is
                            // not JSON therefore skips both the success path and the toast, and
                            // ends only in the parse-error log.
                            JSONObject resp = new JSONObject(response);
                            switch (bsr.getStatusCode()) {
                                case HttpStatus.SC_OK:
                                    // All four keys must be present. A missing one throws before
                                    // DbHelper.addFriend, so nothing is stored and no screen
                                    // opens. expiration and is_unlocked are only logged.
                                    String uuid = resp.getString("friend_uuid");
                                    String name = resp.getString("username");
                                    String expiration = resp.getString("expiration");
                                    String is_unlocked = resp.getString("is_unlocked");
                                    Log.i(TAG, String.format("200 OK - addFriend: Username [%s], Expiration [%s], is_unlocked[%s]", name,expiration,is_unlocked) );
                                    // The conversation returned by DbHelper.addFriend supplies the
                                    // expired flag passed to MessagesActivity.
                                    SugarDb.BuzzConversation bc = DbHelper.addFriend(name, uuid);
                                    BuzzHTTPHelper.downloadProfile(uuid);
                                    boolean isExpired = bc.getIsExpired();
                                    Intent upIntent = new Intent(Buzz.getInstance(), MessagesActivity.class);
                                    upIntent.putExtra("friend_id", uuid);
                                    upIntent.putExtra("expired",isExpired);
                                    // Launches MessagesActivity on top of the parent activities
                                    // declared for it. Because startActivities starts the whole
                                    // stack, this can run from the application context instead of
                                    // an activity.
                                    TaskStackBuilder.create(Buzz.getAppContext()).addParentStack(MessagesActivity.class)
                                                                                 .addNextIntent(upIntent)
                                                                                 .startActivities();
                                    break;
                                default:
                                    // Reached for any 2xx other than 200. Because this is the last
                                    // case, the absence of a break has no effect.
                                    Toast.makeText(Buzz.getAppContext(),"Invalid code entered. Verify you have the right code and try again!", Toast.LENGTH_LONG).show();
                                    FlurryAgent.logEvent("Event_Invalid_Code");

                            }
                        } catch (JSONException e) {
                            Log.e(TAG, "addFriend: JSON parse error");
                        }


                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e(TAG, "addFriend HTTP error: " + error.getLocalizedMessage());
                        // Any error shows the invalid-code toast, including a timeout where no
                        // status arrived, so the user sees the same text whether the code was
                        // wrong or the network failed.
                        Toast.makeText(Buzz.getAppContext(),"Invalid code entered. Verify you have the right code and try again!", Toast.LENGTH_LONG).show();
                        FlurryAgent.logEvent("Event_Invalid_Code");
                    }
                }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put ("lookupcode", lookupcode);
                params.put ("regid", ClientUtilities.getBuzzId());
                return params;
            }
        };

        bsr.setRetryPolicy(new DefaultRetryPolicy(5000, 0, 0.0F));
        addToQueue(bsr);
    }


    /**
     * Posts the chosen custom code with the stored id. The outcome is only logged, and nothing
     * here changes the stored vanity code or its expiration.
     */
    public void purchaseVanityCode(final String custom_code) {

        String path = HttpConstants.CODE_SRV + "setcustom";
        bsr = new BuzzStringRequest(Request.Method.POST,URL + path,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        switch (bsr.getStatusCode()) {
                            case HttpStatus.SC_OK:
                                Log.i(TAG, "200 OK - purchaseVanityCode HTTP response");
                                break;
                            default:
                                Log.w(TAG, "Unknown purchaseVanityCode HTTP response code");
                                break;
                        }


                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e(TAG, "purchaseVanityCode HTTP error: " + error.getLocalizedMessage());
                    }
                }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put ("custom_code", custom_code);
                params.put ("regid", ClientUtilities.getBuzzId());
                return params;
            }
        };

        bsr.setRetryPolicy(new DefaultRetryPolicy(5000, 0, 0.0F));
        addToQueue(bsr);
    }

    /**
     * Reports whether a vanity code is free through VanityCodeAvailableEvent. A 2xx posts true, a
     * 403 posts false, and every other outcome posts nothing.
     */
    public void checkVanityCode(final String vanity_code) {

        String path = HttpConstants.CODE_SRV + "checkvanity";
        bsr = new BuzzStringRequest(Request.Method.POST,URL + path,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        switch (bsr.getStatusCode()) {
                            case HttpStatus.SC_OK:
                                Log.i(TAG, "200 OK - checkVanityCode: Vanity Code available");
                                EventBus.getDefault().post(new VanityCodeAvailableEvent(true));
                                break;

                            default:
                                // A 2xx other than 200 also posts true, so any status Volley
                                // counts as success is treated as available.
                                EventBus.getDefault().post(new VanityCodeAvailableEvent(true));
                                break;
                        }


                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // networkResponse is null when no HTTP reply arrived, for example on a
                        // timeout. In that case no event is posted.
                        NetworkResponse resp = error.networkResponse;
                        if ( resp != null) {
                            switch ( resp.statusCode ) {
                                case HttpStatus.SC_FORBIDDEN:
                                    Log.i(TAG, "Vanty Code not available");
                                    EventBus.getDefault().post(new VanityCodeAvailableEvent(false));
                                    break;

                                // Other error statuses are logged at debug level and post no
                                // event, so availability subscribers hear nothing.
                                default:
                                    Log.d(TAG,"checkVanityCode: HTTP response code: "+resp.statusCode);
                                    break;
                            }
                        }
                    }
                }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put ("uuid", ClientUtilities.getBuzzId());
                params.put ("vanity_code", vanity_code);
                return params;
            }
        };

        bsr.setRetryPolicy(new DefaultRetryPolicy(5000, 0, 0.0F));
        addToQueue(bsr);
    }

    /**
     * Sends the code under the form key custom_code, not vanity_code as checkVanityCode and
     * setVanityCode do, and the stored id under regid. The outcome is only logged and local vanity
     * state is left alone.
     */
    public void revokeVanityCode(final String vanity_code) {

        String path = HttpConstants.CODE_SRV + "revoke";
        bsr = new BuzzStringRequest(Request.Method.POST,URL + path,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        switch (bsr.getStatusCode()) {
                            case HttpStatus.SC_OK:
                                Log.i(TAG, "200 OK - revokeVanityCode HTTP response");
                                break;

                            default:
                                Log.w(TAG, "Unknown revokeVanityCode HTTP response code");
                                break;
                        }


                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e(TAG, "revokeVanityCode HTTP error: " + error.getLocalizedMessage());
                    }
                }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put ("regid", ClientUtilities.getBuzzId());
                params.put ("custom_code", vanity_code);
                return params;
            }
        };

        bsr.setRetryPolicy(new DefaultRetryPolicy(5000, 0, 0.0F));
        addToQueue(bsr);
    }

    /**
     * Claims a vanity code for the stored id. On a 200 it stores the code and expiration the
     * server returns, then posts SetVanityEvent. Parse failures and errors are only logged and
     * leave stored state unchanged.
     */
    public void setVanityCode(final String vanity_code) {

        String path = HttpConstants.CODE_SRV + "setvanity";
        bsr = new BuzzStringRequest(Request.Method.POST,URL + path,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject resp = new JSONObject(response);
                            // This local shadows the method parameter, so the value stored below
                            // is the code the server returned, not the one the caller sent.
                            String vanity_code = resp.getString("vanity_code");
                            // Expiration arrives as a string and is converted to a Long before the
                            // status check. It is then stored under the preference key
                            // receipt_expiration.
                            Long expiration = Long.valueOf(resp.getString("expiration"));
                            switch (bsr.getStatusCode()) {
                                case HttpStatus.SC_OK:
                                    Log.i(TAG, "200 OK - setVanityCode HTTP response");
                                    ClientUtilities.setVanityCode(vanity_code);
                                    ClientUtilities.setPreferenceLong("receipt_expiration", expiration);
                                    // The event is posted after both values are written, so
                                    // handlers read the updated code and expiration.
                                    EventBus.getDefault().post(new SetVanityEvent());

                                    break;

                                default:
                                    Log.w(TAG, "Unknown setVanityCode HTTP response code");
                                    break;
                            }
                        } catch (JSONException e) {
                            Log.e(TAG, "setVanityCode: JSON parse error");
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e(TAG, "setVanityCode HTTP error: " + error.getLocalizedMessage());
                    }
                }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put ("uuid", ClientUtilities.getBuzzId());
                params.put ("vanity_code", vanity_code);
                return params;
            }
        };

        bsr.setRetryPolicy(new DefaultRetryPolicy(5000, 0, 0.0F));
        addToQueue(bsr);
    }

    /**
     * Loads the user's current vanity code. A found code overwrites the stored code and
     * receipt_expiration and fires SetVanityEvent, exactly as in setVanityCode.
     */
    public void getVanityCode() {

        String path = HttpConstants.CODE_SRV + "getvanity";
        // A GET carries no body, so the user goes in the query.
        String args = "?uuid=" + ClientUtilities.getBuzzId();
        bsr = new BuzzStringRequest(Request.Method.GET,URL + path + args,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject resp = new JSONObject(response);
                            String vanity_code = resp.getString("vanity_code");
                            Long expiration = Long.valueOf(resp.getString("expiration"));

                            switch (bsr.getStatusCode()) {
                                case HttpStatus.SC_OK:
                                    Log.i(TAG, "200 OK - getVanityCode HTTP response");
                                    ClientUtilities.setVanityCode(vanity_code);
                                    ClientUtilities.setPreferenceLong("receipt_expiration", expiration);
                                    EventBus.getDefault().post(new SetVanityEvent());
                                    break;

                                default:
                                    Log.w(TAG, "Unknown getVanityCode HTTP response code");
                                    break;
                            }
                        } catch (JSONException e) {
                            Log.e(TAG, "getVanityCode: JSON parse error");
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e(TAG, "getVanityCode HTTP error: " + error.getLocalizedMessage());
                        // Only a 404 clears the stored vanity code. Other statuses, and errors
                        // with no response, leave the stored code and expiration as they were.
                        NetworkResponse resp = error.networkResponse;
                        if (resp != null) {
                            switch (resp.statusCode) {
                                case HttpStatus.SC_NOT_FOUND:
                                    ClientUtilities.setVanityCode("");
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put ("uuid", ClientUtilities.getBuzzId());
                return params;
            }
        };

        bsr.setRetryPolicy(new DefaultRetryPolicy(5000, 0, 0.0F));
        addToQueue(bsr);
    }

    /**
     * Issues a plain GET with no parameters. The override block is empty, so this request behaves
     * like an unmodified BuzzStringRequest.
     */
    public void getCeoId() {

        String path = HttpConstants.CODE_SRV + "getceoid";
        bsr = new BuzzStringRequest(Request.Method.GET,URL + path,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject resp = new JSONObject(response);
                            switch (bsr.getStatusCode()) {
                                case HttpStatus.SC_OK:
                                    Log.i(TAG, "200 OK - getCeoId HTTP response");
                                    resp.getString("ceoid");
                                    break;

                                default:
                                    Log.w(TAG, "Unknown getCeoId HTTP response code");
                                    break;
                            }
                        } catch (JSONException e) {
                            Log.e(TAG, "getCeoId: JSON parse error");
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e(TAG, "getCeoId HTTP error: " + error.getLocalizedMessage());
                    }
                }) {

        };

        bsr.setRetryPolicy(new DefaultRetryPolicy(5000, 0, 0.0F));
        addToQueue(bsr);
    }


    /**
     * Sends the unlock bit for a conversation along with the stored id. On a 200 it either unlocks
     * locally and then calls BuzzHTTPHelper.checkIfConversationUnlocked, or resets the local
     * unlock value, depending on to_unlock. Errors change nothing locally.
     */
    public void requestUnlock(final String conversation_id, final String to_unlock) {
        String path = HttpConstants.UNLOCK_SRV + "conversation";
        bsr = new BuzzStringRequest(Request.Method.POST, URL + path,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        switch (bsr.getStatusCode()) {
                            case HttpStatus.SC_OK:
                                // Boolean.valueOf returns true only for "true" in any letter case.
                                // "1", "yes" and null all take the reset branch. Example:
                                // to_unlock "TRUE" unlocks, "false" resets to zero.
                                if (Boolean.valueOf(to_unlock)) {
                                    Log.i(TAG, "200 OK - requestUnlock HTTP response: increment unlock counter");
                                    // ClientUtilities converts the conversation id to a friend id,
                                    // and DbHelper updates its local state by that friend id.
                                    DbHelper.unlockConversation(ClientUtilities.getFriendIdFromConversationId(conversation_id));
                                    BuzzHTTPHelper.checkIfConversationUnlocked(conversation_id);
                                    FlurryAgent.logEvent("Event_Unlock_Conversation_Request");
                                } else {
                                    Log.i(TAG, "200 OK - requestUnlock HTTP response: reset unlock to 0");
                                    DbHelper.resetUnlockValue(ClientUtilities.getFriendIdFromConversationId(conversation_id));
                                }
                                break;
                            default:
                                Log.w(TAG, "Unknown requestUnlock HTTP response code");
                                break;
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e(TAG, "requestUnlock HTTP error: " + error.getLocalizedMessage());
                    }
                }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("conversation_id", conversation_id);
                params.put("unlock_bit", to_unlock);
                params.put("regid", ClientUtilities.getBuzzId());

                return params;
            }
        };

        bsr.setRetryPolicy(new DefaultRetryPolicy(5000, 0, 0.0F));
        addToQueue(bsr);
    }

    /**
     * Asks the server whether a conversation is unlocked. A true answer unlocks it locally; false
     * changes nothing, so this method only ever moves a conversation to unlocked.
     */
    public void queryUnlock(final String conversation_id) {
        String path = HttpConstants.UNLOCK_SRV + "query";
        bsr = new BuzzStringRequest(Request.Method.POST, URL + path,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject resp = new JSONObject(response);
                            switch (bsr.getStatusCode()) {
                                case HttpStatus.SC_OK:
                                    Log.i(TAG, "200 OK - queryUnlock HTTP response");
                                    String unlocked = resp.getString("unlocked");
                                    // The local update uses the conversation id echoed in the
                                    // response, not the parameter, so the row changed is the one
                                    // the server names.
                                    String convo_id = resp.getString("conversation_id");
                                    // unlocked arrives as a string, and only "true" in any letter
                                    // case counts.
                                    if (Boolean.valueOf(unlocked)) {
                                        DbHelper.unlockConversation(ClientUtilities.getFriendIdFromConversationId(convo_id));
                                    }
                                    break;
                                default:
                                    Log.w(TAG, "Unknown queryUnlock HTTP response code");
                                    break;
                            }
                        } catch (JSONException e) {
                            Log.e(TAG, "queryUnlock: JSON parse error");
                        }

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e(TAG, "queryUnlock HTTP error: " + error.getLocalizedMessage());
                    }
                }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("conversation_id", conversation_id);

                return params;
            }
        };

        bsr.setRetryPolicy(new DefaultRetryPolicy(5000, 0, 0.0F));
        addToQueue(bsr);
    }

    /**
     * Asks the server to expire a conversation. Unlike requestUnlock it sends no regid, and on
     * success it only logs, changing nothing locally.
     */
    public void requestExpire(final String conversation_id) {
        String path = HttpConstants.UNLOCK_SRV + "expire";
        bsr = new BuzzStringRequest(Request.Method.POST, URL + path,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        switch (bsr.getStatusCode()) {
                            case HttpStatus.SC_OK:
                                Log.i(TAG, "200 OK - requestExpire HTTP response");
                                break;
                            default:
                                Log.w(TAG, "Unknown requestExpire HTTP response code");
                                break;
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e(TAG, "requestExpire HTTP error: " + error.getLocalizedMessage());
                    }
                }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("conversation_id", conversation_id);
                // Both flags are sent as the strings "false" and "true", because form params are
                // string-valued.
                params.put("unlock", String.valueOf(false));
                params.put("expire", String.valueOf(true));

                return params;
            }
        };

        bsr.setRetryPolicy(new DefaultRetryPolicy(5000, 0, 0.0F));
        addToQueue(bsr);
    }

    /**
     * Pairs the user with a random partner. On success it follows the same path as addFriend:
     * store the friend, download the profile, open MessagesActivity. It then logs
     * Event_Random_Chat_Started to Flurry. A non-200 success status or any error shows a
     * no-one-available toast instead.
     */
    public void addRandomFriend() {

        String path = HttpConstants.CODE_SRV + "addrandom";
        bsr = new BuzzStringRequest(Request.Method.POST,URL + path,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            // As in addFriend, a body that is not JSON skips both the success path
                            // and the toast.
                            JSONObject resp = new JSONObject(response);
                            switch (bsr.getStatusCode()) {
                                case HttpStatus.SC_OK:
                                    String uuid = resp.getString("friend_uuid");
                                    String name = resp.getString("username");
                                    String expiration = resp.getString("expiration");
                                    String is_unlocked = resp.getString("is_unlocked");
                                    Log.i(TAG, String.format("200 OK - addRandomFriend: Username [%s], Expiration [%s], is_unlocked[%s]", name,expiration,is_unlocked) );
                                    SugarDb.BuzzConversation bc = DbHelper.addFriend(name, uuid);
                                    BuzzHTTPHelper.downloadProfile(uuid);
                                    boolean isExpired = bc.getIsExpired();
                                    Intent upIntent = new Intent(Buzz.getInstance(), MessagesActivity.class);
                                    upIntent.putExtra("friend_id", uuid);
                                    upIntent.putExtra("expired", isExpired);
                                    TaskStackBuilder.create(Buzz.getAppContext()).addParentStack(MessagesActivity.class)
                                            .addNextIntent(upIntent)
                                            .startActivities();
                                    FlurryAgent.logEvent("Event_Random_Chat_Started");
                                    break;
                                // A 2xx other than 200 is treated as no partner being available.
                                default:
                                    Toast.makeText(Buzz.getAppContext(),"There's no one available to chat with right now. Try again later!", Toast.LENGTH_LONG).show();
                            }
                        } catch (JSONException e) {
                            Log.e(TAG, "addRandomFriend: JSON parse error");
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Unlike addFriend, this error path writes no log line, so the toast is
                        // the only visible trace of the failure.
                        Toast.makeText(Buzz.getAppContext(),"There's no one available to chat with right now. Try again later!", Toast.LENGTH_LONG).show();
                    }
                }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put ("uuid", ClientUtilities.getBuzzId());
                return params;
            }
        };

        bsr.setRetryPolicy(new DefaultRetryPolicy(5000, 0, 0.0F));
        addToQueue(bsr);
    }

    /**
     * Sends the stored id with the given preference. It then stores whatever random_enabled flag
     * the server returns as the local random-chat state.
     */
    public void checkRandomChatPreference(final String pref) {

        String path = HttpConstants.STATE_SRV + "checkpreference";
        bsr = new BuzzStringRequest(Request.Method.POST, URL + path,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        switch (bsr.getStatusCode()) {
                            case HttpStatus.SC_OK:
                                Log.i(TAG, "200 OK - checkRandomChatPreference HTTP response");
                                // If parsing fails, setRandomChatState inside the try is skipped.
                                // The stored state then keeps its old value instead of taking this
                                // false default.
                                Boolean enabled = false;
                                try {
                                    enabled = new JSONObject(response).getBoolean("random_enabled");
                                    ClientUtilities.setRandomChatState(enabled);
                                } catch (JSONException e) {
                                    Log.e(TAG, "checkRandomChatPreference: JSON parse error");
                                }

                                break;

                            default:
                                Log.w(TAG, "Unknown checkRandomChatPreference HTTP response code");
                                break;
                        }


                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e(TAG, "checkRandomChatPreference HTTP error: " + error.getLocalizedMessage());
                    }
                }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put ("uuid", ClientUtilities.getBuzzId());
                params.put("preference", pref);
                return params;
            }
        };

        bsr.setRetryPolicy(new DefaultRetryPolicy(5000, 0, 0.0F));
        addToQueue(bsr);
    }

    /**
     * Sends the requested random-chat setting. The local state is set to value only after a 200
     * confirms it.
     */
    public void setRandomChatPreference(final Boolean value) {

        String path = HttpConstants.STATE_SRV + "setrandompreference";
        bsr = new BuzzStringRequest(Request.Method.POST, URL + path,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        switch (bsr.getStatusCode()) {
                            case HttpStatus.SC_OK:
                                Log.i(TAG, "200 OK - setRandomChatPreference HTTP response");
                                ClientUtilities.setRandomChatState(value);
                                break;

                            default:
                                Log.w(TAG, "Unknown setRandomChatPreference HTTP response code");
                                break;
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e(TAG, "setRandomChatPreference HTTP error: " + error.getLocalizedMessage());
                        // On failure it stores the opposite of the requested value and posts
                        // ResetRandomSwitchEvent so subscribers can flip the switch back. Example:
                        // requesting true and timing out leaves the stored state false.
                        ClientUtilities.setRandomChatState(!value);
                        EventBus.getDefault().post(new ResetRandomSwitchEvent());
                    }
                }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("uuid", ClientUtilities.getBuzzId());
                // The Boolean is sent as the string "true" or "false".
                params.put("value", value.toString());
                return params;
            }
        };

        bsr.setRetryPolicy(new DefaultRetryPolicy(5000, 0, 0.0F));
        addToQueue(bsr);
    }

}
