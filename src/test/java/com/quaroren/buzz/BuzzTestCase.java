package com.quaroren.buzz;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import backend.BackendServer;

import com.quaroren.buzz.utilities.ClientUtilities;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Base of the app's tests: one server stand-in for the whole run, which the app reaches through
 * the buzz.base.url setting, and helpers to wait for its replies and to act as another device.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class BuzzTestCase {

    protected static final BackendServer server = startServer();

    private static BackendServer startServer() {
        BackendServer s = BackendServer.start(0);
        System.setProperty("buzz.base.url", s.url().replace("v1/", ""));
        return s;
    }

    /** Runs the main looper until the condition holds, failing after 10 s. */
    protected static void waitFor(Callable<Boolean> condition) {
        long deadline = System.currentTimeMillis() + 10000;
        try {
            while (true) {
                shadowOf(Looper.getMainLooper()).idle();
                if (condition.call()) {
                    return;
                }
                if (System.currentTimeMillis() > deadline) {
                    fail("condition not reached in 10 s");
                }
                Thread.sleep(10);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Registers this device on the server as the app does, leaving buzz_id, token and code set. */
    protected static String registerSelf(String name) {
        ClientUtilities.setName(name);
        ClientUtilities.setDeviceToken("token-" + name);
        try {
            String id = new JSONObject(post("profile/updatetoken", "uuid", "", "token", "token-" + name)).getString("response");
            ClientUtilities.setBuzzId(id);
            String code = new JSONObject(post("code/getcode", "reset", "false", "regid", id,
                    "device_token", "token-" + name, "username", name)).getString("code");
            ClientUtilities.setPreferenceString("code", code);
            return id;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Registers another device; returns {id, code}. */
    protected static String[] registerOther(String name) {
        try {
            String id = new JSONObject(post("profile/updatetoken", "uuid", "", "token", "t")).getString("response");
            String code = new JSONObject(post("code/getcode", "reset", "false", "regid", id,
                    "device_token", "t", "username", name)).getString("code");
            return new String[]{id, code};
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Posts form fields to the server as another device would; returns the body. */
    protected static String post(String path, String... fields) throws Exception {
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < fields.length; i += 2) {
            if (body.length() > 0) body.append('&');
            body.append(fields[i]).append('=').append(URLEncoder.encode(fields[i + 1], "UTF-8"));
        }
        HttpURLConnection c = (HttpURLConnection) new URL(server.url() + path).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toString().getBytes("UTF-8"));
        }
        InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) bytes.write(buf, 0, n);
        return bytes.toString("UTF-8");
    }
}
