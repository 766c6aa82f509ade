/*
 * A Volley ImageRequest that asks for no downscaling (maximum width and height 0). It stores the
 * HTTP status code while the response is parsed, so callers can read it through getStatusCode.
 */
package com.quaroren.buzz.http.requests;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.ImageRequest;

/**
 * An image request, at full size, that records the HTTP status code of its response.
 */
public class BuzzImageRequest extends ImageRequest {

    private int statusCode;

    public BuzzImageRequest(String url, Response.Listener<Bitmap> listener,
                            Response.ErrorListener errorListener) {
        super(url, listener, 0, 0, ImageView.ScaleType.CENTER_INSIDE, Bitmap.Config.ARGB_8888, errorListener);
    }

    @Override
    protected Response<Bitmap> parseNetworkResponse(NetworkResponse response) {
        // Recorded before the bitmap is decoded, so the code is kept even if decoding fails. It
        // stays 0 if no response reaches parsing.
        statusCode = response.statusCode;
        return super.parseNetworkResponse(response);
    }

    public int getStatusCode() {
        return statusCode;
    }
}
