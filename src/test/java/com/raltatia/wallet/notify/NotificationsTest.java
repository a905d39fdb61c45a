/*
 * Tests the payment-notification path: which posted notifications PaymentListener queues, and how
 * Outbox trims, batches and sends that queue to a local Server. It also covers the
 * PaymentNotifications plugin calls. Each test gets a fresh listener and server, with the clock
 * fixed in start. Assertions read the queue straight from the "payment-notifications" preferences
 * through queue(). Sends run off the test thread, so results are awaited through Host.await, or
 * given a short sleep where nothing is expected to change.
 */
package com.raltatia.wallet.notify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Process;
import android.os.SystemClock;
import android.provider.Settings;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import com.raltatia.wallet.Host;
import com.raltatia.wallet.MainActivity;
import com.raltatia.wallet.Server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {

    /**
     * The only package the tests post as the wallet; every other package stands for an app that is
     * not listed.
     */
    private static final String WALLET = "com.google.android.apps.walletnfcrel";
    /**
     * One day in milliseconds; the long literal keeps the product from overflowing int.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;

    private final Application app = RuntimeEnvironment.getApplication();
    private PaymentListener listener;
    private Server server;

    @Before
    public void start() throws Exception {
        // Robolectric's clock starts near zero; a week back has to be a real time.
        SystemClock.setCurrentTimeMillis(1_800_000_000_000L);
        // create() runs onCreate only; the connect callback is left to the tests that need it.
        listener = Robolectric.buildService(PaymentListener.class).create().get();
        // Each test gets its own server on a free port, which stop closes.
        server = new Server();
    }

    @After
    public void stop() {
        server.close();
    }

    @Test
    public void walletNotificationReachesTheServerWithTheSessionAndLeavesTheQueue() throws Exception {
        // Without this sign-in the outbox has no server or session to send with.
        Server.signIn(app, server.url(), "s3cret");
        listener.onNotificationPosted(posted(WALLET, notification("Corner Shop", "€12.40")));
        // The queue is read after each idle of the main looper, until the send has emptied it.
        Host.await(() -> queue().length() == 0);
        // The recorded line is method, path and query, then the Authorization header, so this
        // checks the session goes out as a bearer token.
        assertEquals("POST /api/notifications Bearer s3cret", server.requests.get(0));
        JSONObject sent = new JSONObject(server.bodies.get(0)).getJSONArray("notifications").getJSONObject(0);
        assertEquals(WALLET, sent.getString("package"));
        // The clock set in start has not moved, so the record carries exactly that time.
        assertEquals(1_800_000_000_000L, sent.getLong("when"));
        assertEquals("Corner Shop", sent.getString("title"));
        assertEquals("€12.40", sent.getString("text"));
    }

    @Test
    public void onlyPlainNotificationsFromTheListedAppsAreKept() throws Exception {
        // Four cases must all be dropped: a package not listed, an ongoing notification, a group
        // summary, and one with neither title nor text.
        listener.onNotificationPosted(posted("com.example.chat", notification("Hi", "there")));
        Notification ongoing = notification("Paying", "…");
        ongoing.flags |= Notification.FLAG_ONGOING_EVENT;
        listener.onNotificationPosted(posted(WALLET, ongoing));
        Notification summary = notification("2 payments", "…");
        summary.flags |= Notification.FLAG_GROUP_SUMMARY;
        listener.onNotificationPosted(posted(WALLET, summary));
        listener.onNotificationPosted(posted(WALLET, notification(null, null)));
        assertEquals(0, queue().length());

        // Text alone is enough to keep a notification, and the missing title is stored as "".
        listener.onNotificationPosted(posted(WALLET, notification(null, "€3.10")));
        assertEquals("", queue().getJSONObject(0).getString("title"));
    }

    @Test
    public void connectingTakesTheNotificationsAlreadyShowing() throws Exception {
        // The shadow lists this as already showing, so it is picked up on connect even though it
        // was never posted to the listener.
        shadowOf(listener).addActiveNotification(posted(WALLET, notification("Bakery", "€2.80")));
        listener.onListenerConnected();
        assertEquals("Bakery", queue().getJSONObject(0).getString("title"));
    }

    @Test
    public void androidCanBindTheListener() {
        // Only services in this package that declare the listener action are found; get(0) throws
        // if the manifest declares none.
        ServiceInfo service = app.getPackageManager().queryIntentServices(
                new Intent(NotificationListenerService.SERVICE_INTERFACE).setPackage(app.getPackageName()), 0)
                .get(0).serviceInfo;
        assertEquals(PaymentListener.class.getName(), service.name);
        // Without this permission on the service, Android will not bind it as a listener.
        assertEquals(Manifest.permission.BIND_NOTIFICATION_LISTENER_SERVICE, service.permission);
    }

    @Test
    public void outboxDropsRepeatsAndWeekOldRecordsAndKeepsTheNewest200() throws Exception {
        long now = System.currentTimeMillis();
        // At eight days this record falls outside the week and is dropped.
        Outbox.add(app, WALLET, now - 8 * DAY, "old", "");
        Outbox.add(app, WALLET, now, "first", "");
        // Same package and same time as "first" makes this a repeat, and the later record takes
        // its place, as the next two asserts show.
        Outbox.add(app, WALLET, now, "again", "");
        assertEquals(1, queue().length());
        assertEquals("again", queue().getJSONObject(0).getString("title"));

        // These 200 records with later times join the one left, making 201, so the oldest
        // ("again", at now) is dropped and now + 1 is first.
        for (int i = 1; i <= 200; i++) { Outbox.add(app, WALLET, now + i, "", ""); }
        assertEquals(200, queue().length());
        assertEquals(now + 1, queue().getJSONObject(0).getLong("when"));
    }

    @Test
    public void sendsInBatchesOf50() throws Exception {
        Server.signIn(app, server.url(), "s3cret");
        // The times differ by i, so none of the 120 counts as a repeat.
        for (int i = 0; i < 120; i++) { Outbox.add(app, WALLET, System.currentTimeMillis() + i, "", ""); }
        Outbox.flush(app);
        Host.await(() -> queue().length() == 0);
        assertEquals(3, server.bodies.size());
        for (int i = 0; i < 3; i++) {
            // 120 records go out as 50, 50 and then the remaining 20, so three POSTs in order.
            assertEquals(new int[] {50, 50, 20}[i],
                    new JSONObject(server.bodies.get(i)).getJSONArray("notifications").length());
        }
    }

    @Test
    public void refusedOrUnsignedSendsKeepTheQueue() throws Exception {
        // No sign-in has been stored yet in this test, so flush has no server to send to.
        Outbox.add(app, WALLET, System.currentTimeMillis(), "Shop", "€1");
        Outbox.flush(app);
        // With nothing to wait for, the sleep gives a send running off this thread time to change
        // the queue if it wrongly would.
        Thread.sleep(300);
        assertEquals(1, queue().length());

        server.status = 400;
        Server.signIn(app, server.url(), "s3cret");
        Outbox.flush(app);
        // The wait is for the 400 answer to arrive; the sleep after it lets the outbox react
        // before the queue is checked.
        Host.await(() -> server.requests.size() == 1);
        Thread.sleep(300);
        assertEquals(1, queue().length());
    }

    @Test
    public void pluginAnswersStatusAndFlushesAsTheWebAppCallsThem() throws Exception {
        MainActivity activity = Host.start();
        // Status reports enabled only once the setting below lists the listener.
        assertTrue(Host.call(activity, "PaymentNotifications", "status").contains("\"enabled\":false"));
        // This writes the listener's flattened component name into the secure setting, as Android
        // does when access is granted.
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                new ComponentName(app, PaymentListener.class).flattenToString());
        assertTrue(Host.call(activity, "PaymentNotifications", "status").contains("\"enabled\":true"));

        Outbox.add(app, WALLET, System.currentTimeMillis(), "Shop", "€1");
        Server.signIn(app, server.url(), "s3cret");
        Host.call(activity, "PaymentNotifications", "flush");
        Host.await(() -> queue().length() == 0);
        assertEquals(1, server.requests.size());
    }

    @Test
    public void openSettingsOpensTheListenersDetailOrElseTheList() throws Exception {
        MainActivity activity = Host.start();
        Host.call(activity, "PaymentNotifications", "openSettings");
        // The first choice is the detail screen for this listener, with its component name passed
        // as the extra.
        Intent detail = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_DETAIL_SETTINGS, detail.getAction());
        assertEquals("com.raltatia.wallet/com.raltatia.wallet.notify.PaymentListener",
                detail.getStringExtra(Settings.EXTRA_NOTIFICATION_LISTENER_COMPONENT_NAME));

        // Only the list of listeners has a screen now.
        shadowOf(app).checkActivities(true);
        Intent list = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
        ResolveInfo settings = new ResolveInfo();
        settings.activityInfo = new ActivityInfo();
        settings.activityInfo.packageName = "com.android.settings";
        settings.activityInfo.name = "Listeners";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(list, settings);
        Host.call(activity, "PaymentNotifications", "openSettings");
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS,
                shadowOf(app).getNextStartedActivity().getAction());

        // Neither screen: the call is refused rather than left unanswered.
        shadowOf(app.getPackageManager()).removeResolveInfosForIntent(list, "com.android.settings");
        // With neither screen resolvable the plugin answers with success false, so Host.call still
        // gets a reply.
        assertTrue(Host.call(activity, "PaymentNotifications", "openSettings").contains("\"success\":false"));
    }

    /**
     * The queue is read straight from the outbox's preferences, with "[]" when nothing has been
     * stored.
     */
    private JSONArray queue() {
        try {
            return new JSONArray(app.getSharedPreferences("payment-notifications", Context.MODE_PRIVATE)
                    .getString("queue", "[]"));
        } catch (JSONException e) {
            // Stored JSON that cannot be parsed fails the test rather than passing as empty.
            throw new AssertionError(e);
        }
    }

    private Notification notification(String title, String text) {
        return new Notification.Builder(app, "payments").setContentTitle(title).setContentText(text).build();
    }

    /**
     * The app parameter hides the field of the same name, so both package fields of the
     * notification are this string.
     */
    private static StatusBarNotification posted(String app, Notification notification) {
        return new StatusBarNotification(app, app, 1, null, 0, 0, notification,
                Process.myUserHandle(), null, System.currentTimeMillis());
    }
}
