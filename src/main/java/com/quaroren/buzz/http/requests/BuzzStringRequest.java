/*
 * A Volley StringRequest that keeps the status code of the response it parses, readable through
 * getStatusCode.
 */
package com.quaroren.buzz.http.requests;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

/**
 * A string request that records the HTTP status code of its response.
 */
public class BuzzStringRequest extends StringRequest {

    /**
     * Stays 0 until a response has been parsed.
     */
    private int statusCode;

    public BuzzStringRequest(int method, String url, Response.Listener<String> listener,
                             Response.ErrorListener errorListener) {
        super(method, url, listener, errorListener);
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        // Captured before the superclass decodes the body.
        statusCode = response.statusCode;
        return super.parseNetworkResponse(response);
    }

    public int getStatusCode() {
        return statusCode;
    }
}
