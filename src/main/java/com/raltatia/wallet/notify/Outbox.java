package com.raltatia.wallet.notify;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Queue of captured notifications, kept in shared preferences until the server has accepted
// them.
final class Outbox {

    // Records older than a week are dropped when a new one is added.
    private static final long MAX_AGE_MS = 7L * 24 * 60 * 60 * 1000;

    // Bounds what can wait at once; it prunes oldest-first instead of giving up on the new
    // capture.
    private static final int MAX_KEPT = 200;

    // Records sent per request.
    private static final int BATCH = 50;

    private static final String PREFS = "payment-notifications";
    private static final String QUEUE = "queue";

    // The @capacitor/preferences store, where the web app keeps its session and server.
    private static final String APP_PREFS = "CapacitorStorage";
    private static final String TOKEN = "session";
    private static final String SERVER = "server";

    private static final Object lock = new Object();
    private static boolean sending;

    private Outbox() {
    }

    static void add(Context context, String sourcePackage, long postedAt, String title, String text) {
        synchronized (lock) {
            JSONArray old = load(context);
            JSONArray kept = new JSONArray();
            long now = System.currentTimeMillis();
            for (int i = 0; i < old.length(); i++) {
                JSONObject record = old.optJSONObject(i);
                if (record == null) { continue; }
                // A record without "when" reads as 0 and so always counts as expired.
                if (record.optLong("when") < now - MAX_AGE_MS) { continue; }

                // Same package and time is the same event arriving again.
                if (record.optString("package").equals(sourcePackage)
                        && record.optLong("when") == postedAt) { continue; }

                kept.put(record);
            }
            try {
                kept.put(new JSONObject()
                        .put("package", sourcePackage)
                        .put("when", postedAt)
                        .put("title", title)
                        .put("text", text));
            } catch (JSONException e) {
                // A record that cannot be built is dropped, and the stored queue is left
                // unchanged.
                return;
            }
            // The new record is appended last, so removing index 0 always drops the oldest; 201
            // records become 200.
            while (kept.length() > MAX_KEPT) { kept.remove(0); }
            save(context, kept);
        }
    }

    static void flush(Context context) {
        // The application context is used because the sending thread can outlive the activity or
        // service that called.
        Context app = context.getApplicationContext();
        synchronized (lock) {
            // Only one sender runs at a time. A flush during a send returns at once, but records
            // added meanwhile are still sent, because the sender keeps looping while the queue is
            // non-empty.
            if (sending || load(app).length() == 0) { return; }
            sending = true;
        }
        new Thread(() -> {
            // Each pass sends one batch. The loop ends when the queue is empty, credentials are
            // missing or a send fails, and finally clears the flag even on a runtime exception.
            try { while (sendBatch(app)) { } } finally { synchronized (lock) { sending = false; } }
        }).start();
    }

    // Sends one batch; returns whether records are still waiting afterwards.
    private static boolean sendBatch(Context context) {
        SharedPreferences app = context.getSharedPreferences(APP_PREFS, Context.MODE_PRIVATE);
        String token = app.getString(TOKEN, null);
        String server = app.getString(SERVER, null);
        // Without a session or server nothing is sent, and the records wait for a later flush.
        if (token == null || server == null) { return false; }

        // Read but not removed: records leave the queue only once the server has taken them.
        JSONArray batch = new JSONArray();
        synchronized (lock) {
            JSONArray old = load(context);
            // With 120 queued the batches are 50, 50 and then 20, each read fresh from storage.
            for (int i = 0; i < Math.min(BATCH, old.length()); i++) {
                batch.put(old.opt(i));
            }
        }
        if (batch.length() == 0) { return false; }

        try {
            post(server + "/api/notifications", token, new JSONObject().put("notifications", batch));
        } catch (IOException | JSONException e) {
            // The records stay queued for the next flush.
            return false;
        }

        synchronized (lock) {
            JSONArray old = load(context);
            JSONArray left = new JSONArray();
            for (int i = 0; i < old.length(); i++) {
                JSONObject record = old.optJSONObject(i);
                if (record == null) { continue; }
                // Matching by content removes exactly the records that were sent.
                if (!contains(batch, record)) { left.put(record); }
            }
            save(context, left);
            // Records added while the request was in flight are not in the batch, so they stay and
            // make the loop run again.
            return left.length() > 0;
        }
    }

    private static boolean contains(JSONArray batch, JSONObject record) {
        for (int i = 0; i < batch.length(); i++) {
            JSONObject in = batch.optJSONObject(i);
            if (in != null && in.toString().equals(record.toString())) { return true; }
        }
        return false;
    }

    private static void post(String url, String token, JSONObject body) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setConnectTimeout(10_000);
            conn.setReadTimeout(20_000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("Authorization", "Bearer " + token);
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            int status = conn.getResponseCode();
            // Any status below 400 counts as accepted and removes the batch.
            if (status >= 400) { throw new IOException("The server answered " + status); }
        } finally {
            conn.disconnect();
        }
    }

    private static JSONArray load(Context context) {
        try {
            // A missing key reads as an empty queue. An unparsable value does too, and the next
            // save overwrites it.
            return new JSONArray(context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                    .getString(QUEUE, "[]"));
        } catch (JSONException corrupt) {
            return new JSONArray();
        }
    }

    private static void save(Context context, JSONArray queue) {
        // commit rather than apply: the point of this queue is surviving the process, and
        // apply writes on a schedule this code does not control.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit().putString(QUEUE, queue.toString()).commit();
    }
}
