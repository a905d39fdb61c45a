package com.raltatia.wallet.widget;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Minimal client for the one endpoint the widgets need, so they can keep themselves up to date
 * without the app being open. The session token is shared with the web app through the same
 * preferences Capacitor's Preferences plugin writes to.
 */
final class Api {

    /**
     * These key names must match what the web app stores through Capacitor Preferences. If they
     * differ, signedIn() is false and the widgets ask the user to sign in.
     */
    private static final String APP_PREFS = "CapacitorStorage";
    private static final String SERVER = "server";
    private static final String TOKEN = "session";

    /** The last summary that worked, so a failed refresh shows something instead of nothing. */
    private static final String CACHE = "widgets";
    private static final String SUMMARY = "summary";

    /** Not signed in, or the server no longer accepts the session. */
    static final class SignedOut extends IOException {
        SignedOut() {
            super("Not signed in");
        }
    }

    private Api() {}

    private static SharedPreferences app(Context context) {
        return context.getSharedPreferences(APP_PREFS, Context.MODE_PRIVATE);
    }

    static boolean signedIn(Context context) {
        return app(context).getString(TOKEN, null) != null
            && app(context).getString(SERVER, null) != null;
    }

    /** The current month's summary from the server; also stored as the cached summary. */
    static JSONObject summary(Context context) throws IOException {
        String token = app(context).getString(TOKEN, null);
        String server = app(context).getString(SERVER, null);
        if (token == null || server == null) {
            throw new SignedOut();
        }
        // This is the start of the current month at local midnight. For a day in March, from is 1
        // March 00:00 and to is 1 April 00:00. Calendar rolls December over into January of the
        // next year.
        Calendar start = Calendar.getInstance();
        start.set(Calendar.DAY_OF_MONTH, 1);
        start.set(Calendar.HOUR_OF_DAY, 0);
        start.set(Calendar.MINUTE, 0);
        start.set(Calendar.SECOND, 0);
        start.set(Calendar.MILLISECOND, 0);
        Calendar next = (Calendar) start.clone();
        next.add(Calendar.MONTH, 1);

        // Encoding is required because the offset can contain "+", and a query string would
        // otherwise read it as a space.
        String uri =
            server
                + "/api/widget" +
                "?from=" + URLEncoder.encode(rfc3339(start.getTime()), "UTF-8") +
                "&to=" + URLEncoder.encode(rfc3339(next.getTime()), "UTF-8");
        JSONObject summary = get(uri, token);
        // The cache is written only after the answer parsed as JSON, so a failed request never
        // overwrites it. apply() writes asynchronously.
        context.getSharedPreferences(CACHE, Context.MODE_PRIVATE).edit().putString(SUMMARY,
            summary.toString()).apply();
        return summary;
    }

    /** The last summary that worked, or null if there never was one. */
    static JSONObject cachedSummary(Context context) {
        String cached = context.getSharedPreferences(CACHE, Context.MODE_PRIVATE).getString(SUMMARY,
            null);
        if (cached == null) {
            return null;
        }
        try {
            // A cache that no longer parses counts as no cache.
            return new JSONObject(cached);
        } catch (JSONException e) {
            return null;
        }
    }

    /** Drop the cached summary, for example when the user signs out. */
    static void forgetSummary(Context context) {
        context.getSharedPreferences(CACHE, Context.MODE_PRIVATE).edit()
               .remove(SUMMARY).apply();
    }

    /**
     * A 401 becomes SignedOut so callers can drop the cache. Other statuses of 400 and above, and
     * a body that isn't JSON, become a plain IOException.
     */
    private static JSONObject get(String uri, String token) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        try {
            // Each timeout is ten seconds, so a refresh on the background thread cannot hang
            // indefinitely.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Authorization", "Bearer " + token);

            // This call sends the request.
            int status = connection.getResponseCode();
            if (status == HttpURLConnection.HTTP_UNAUTHORIZED) {
                throw new SignedOut();
            }
            if (status >= 400) {
                throw new IOException("The server answered " + status);
            }
            return new JSONObject(read(connection.getInputStream()));
        } catch (JSONException e) {
            throw new IOException("Unexpected answer from the server", e);
        } finally {
            // Runs on every path, including failures.
            connection.disconnect();
        }
    }

    /**
     * Closes the stream, and always decodes as UTF-8 whatever charset the server declares.
     */
    private static String read(InputStream stream) throws IOException {
        try (InputStream input = stream) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = input.read(buffer)) != -1; ) {
                bytes.write(buffer, 0, n);
            }
            return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    /**
     * A new formatter is made on each call because SimpleDateFormat is not thread-safe.
     */
    private static String rfc3339(Date date) {
        // Local time with its offset, so the month starts at local midnight.
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US).format(date);
    }
}
