/*
 * Builds Volley string requests for a given URL and hands each one to the application-wide request
 * queue held by Buzz. Subclasses supply form fields through the params map. The anonymous requests
 * return that field itself from getParams, so whatever it holds when Volley builds the body is
 * what gets sent. Both request builders attach the same pair of listeners: a success is accepted
 * without processing, and a failure is logged.
 */
package com.quaroren.buzz.http;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.JsonRequest;
import com.android.volley.toolbox.StringRequest;
import com.quaroren.buzz.Buzz;
import com.quaroren.buzz.utilities.Log;

import java.io.UnsupportedEncodingException;
import java.util.Map;

public abstract class BuzzHTTPBase {

    /**
     * Static and non-final, so reassigning it from any subclass changes the tag for every instance
     * and both listeners.
     */
    protected static String TAG = "BuzzHTTPBase";

    /**
     * Must be filled before a send method is called; a null value reaches Volley unchanged through
     * getParams.
     */
    protected Map<String, String> params;



    /**
     * The three overloads differ only in request type. Each hands the request to the shared queue
     * and returns at once, so responses arrive later on the listeners.
     */
    protected static void addToQueue(JsonRequest req) {
        Buzz.getInstance().addToRequestQueue(req);
    }


    protected static void addToQueue(StringRequest req) {
        Buzz.getInstance().addToRequestQueue(req);
    }

    protected static void addToQueue(ImageRequest req) {
        Buzz.getInstance().addToRequestQueue(req);
    }

    // Generic string response listener
    protected class BuzzResponseListener implements Response.Listener<String> {
        @Override
        public void onResponse(String response) {
        }
    }

    // Generic error response listener
    protected class BuzzErrorListener implements Response.ErrorListener {
        @Override
        public void onErrorResponse(VolleyError error) {
            VolleyLog.d(TAG, "Error: " + error.getMessage());
            try {
                // error.networkResponse is null when no HTTP response arrived at all, such as on a
                // connection failure; the NullPointerException handler below logs that case.
                String responseBody = new String( error.networkResponse.data, "utf-8" );
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (NullPointerException e) {
                Log.e(TAG, "No HTTP response - no network?");
            }
        }

    }



    /**
     * For a POST, Volley encodes the map returned by getParams as the form body.
     */
    protected void sendStringRequestPost(String url) {
        StringRequest req = new StringRequest(Request.Method.POST,
                url, new BuzzResponseListener(),
                new BuzzErrorListener()) {

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                return params;
            }

        };

        addToQueue(req);
    }


    /**
     * Uses the same listeners and the same params override as the POST builder; only the method
     * differs.
     */
    protected void sendStringRequestGet(String url) {
        StringRequest req = new StringRequest(Request.Method.GET,
                url, new BuzzResponseListener(),
                new BuzzErrorListener()) {

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                return params;
            }

        };

        addToQueue(req);
    }


    /**
     * Keeps the text after the last '=' and appends ".jpg"; e.g. "pic?id=42" gives "42.jpg". With
     * no '=', the whole path becomes the base name.
     */
    public String getFilename(String full_path){
        String[] parts = full_path.split("=");
        String ret = parts[parts.length-1] + ".jpg";
        return ret;
    }


}
