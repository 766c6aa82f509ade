// Stand-in for the Facebook Android SDK, written for this app (no network): it signs in the account set with FacebookSdk.setAccount.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

public class GraphRequest {

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    /**
     * The token is stored but never read, since results come from FacebookSdk.getAccount(),
     * whereas the real SDK sends this token with the Graph request.
     */
    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters != null ? parameters : new Bundle();
    }

    /** Posts onCompleted on the main looper with the requested fields of the profile set in FacebookSdk. */
    public void executeAsync() {
        final JSONObject result = select(FacebookSdk.getAccount(), parameters.getString("fields"));
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onCompleted(result, new GraphResponse(result));
                }
            }
        });
    }

    private static JSONObject select(JSONObject profile, String fields) {
        JSONObject out = new JSONObject();
        if (profile == null) {
            return out;
        }
        try {
            // With no fields parameter every profile key is copied, while the real Graph API /me
            // call returns only its default fields.
            if (fields == null) {
                for (Iterator<String> it = profile.keys(); it.hasNext(); ) {
                    String name = it.next();
                    out.put(name, profile.get(name));
                }
            } else {
                for (String name : fields.split(",")) {
                    name = name.trim();
                    if (name.length() > 0 && profile.has(name)) {
                        out.put(name, profile.get(name));
                    }
                }
            }
        } catch (JSONException e) {
            throw new FacebookException("bad profile", e);
        }
        return out;
    }
}
