package com.ixrotix.hungrysd;

import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.os.Looper;

import com.parse.ParseUser;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/**
 * Test helper: the backend in stubs/server through its REST API with the master key, a signed-in
 * user, and waiting for Parse's callbacks on the main looper.
 */
public class Backend {
    /**
     * The local server, reached directly because Robolectric tests run on the host JVM.
     */
    static final String URL = "http://127.0.0.1:1337/parse/";

    static JSONObject request(String method, String path, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(URL + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("X-Parse-Application-Id", "hungrysd");
        // A sign-up with the master key gets no session, so users sign up as the app does.
        c.setRequestProperty(path.equals("users") ? "X-Parse-Client-Key" : "X-Parse-Master-Key",
                path.equals("users") ? "hungrysd-client-key" : "hungrysd-master-key");
        c.setRequestProperty("Content-Type", "application/json");
        if (body != null) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        // Error responses are read from the error stream, because getInputStream throws on 4xx and
        // 5xx codes.
        InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        // The "\\A" delimiter reads the whole body as a single token.
        String text = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        // Any HTTP error fails the test with the server's message.
        if (c.getResponseCode() >= 400) throw new AssertionError(path + ": " + text);
        return new JSONObject(text);
    }

    /** The objects at path ("classes/Order", "sessions") that match a where clause. */
    static JSONArray find(String path, String where) throws Exception {
        // The where clause is JSON, so it must be URL-encoded into the query string.
        return request("GET", path + "?where=" + URLEncoder.encode(where, "UTF-8"), null).getJSONArray("results");
    }

    /** Whether a screen's progress spinner is up. */
    static boolean spinnerShown() {
        // Only a ProgressDialog that is still showing counts, not one dismissed earlier.
        return ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog && d.isShowing());
    }

    /** Runs a cloud function with the master key (the tests' own calls, e.g. setBillingPaid). */
    static Object run(String function, String params) throws Exception {
        return request("POST", "functions/" + function, params).opt("result");
    }

    /** Puts the server's clock at a local time "yyyy-MM-ddTHH:mm:ss" (San Diego), or back to now. */
    static void clock(String localTime) throws Exception {
        // Sending an empty object resets the server's clock to real time.
        run("setTestClock", localTime == null ? "{}" : "{\"time\":\"" + localTime + "\"}");
    }

    /** Signs a new user up on the server (password "secret"); answers its username and session. */
    static JSONObject signUp(String fieldsJson) throws Exception {
        JSONObject user = new JSONObject(fieldsJson);
        // A random username is used unless one is given, so sign-ups never collide between tests.
        if (!user.has("username")) user.put("username", "u" + UUID.randomUUID().toString().substring(0, 8) + "@mail.example");
        user.put("password", "secret");
        // The sign-up response has no username, so it is added for callers.
        return request("POST", "users", user.toString()).put("username", user.getString("username"));
    }

    /** Signs a new user up and makes it the app's current user. */
    static ParseUser signIn(String fieldsJson) throws Exception {
        // ParseUser.become blocks until the user is fetched, so that user is current when this
        // returns.
        return ParseUser.become(signUp(fieldsJson).getString("sessionToken"));
    }

    /** Lets the main looper run posted callbacks until the condition holds. */
    static void waitFor(BooleanSupplier condition) {
        // Gives up after 20 seconds.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            // Runs callbacks posted to the main looper, which is where Parse delivers its results.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                // Sleeps 20 ms between checks so the background network threads can make progress.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
