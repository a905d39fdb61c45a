package com.raltatia.wallet.notify;

import android.app.Notification;
import android.os.Bundle;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

// Reads payment notifications from the listed apps and queues them for the server.
public class PaymentListener extends NotificationListenerService {

    // Packages whose notifications are read.
    static final Set<String> APPS = new HashSet<>(Arrays.asList(
            "com.google.android.apps.walletnfcrel"));

    // Picks up what is already showing when the listener connects.
    @Override
    public void onListenerConnected() {
        try {
            StatusBarNotification[] posted = getActiveNotifications();
            if (posted != null) { for (StatusBarNotification n : posted) { keep(n); } }
        } catch (SecurityException ignored) {
            // Without access the backlog is skipped; the queue is still flushed.
        }
        // Flushes even when nothing was picked up, so records left from earlier still get sent.
        Outbox.flush(this);
    }

    @Override
    public void onNotificationPosted(StatusBarNotification posted) {
        // Flushes only when this notification was queued, so other apps' notifications cause no
        // network work.
        if (keep(posted)) { Outbox.flush(this); }
    }

    // Returns whether the notification was one kept, so the caller knows to flush.
    private boolean keep(StatusBarNotification posted) {
        // Filtering by package first keeps every other app's notification from being read at all.
        if (!APPS.contains(posted.getPackageName())) { return false; }
        Notification notification = posted.getNotification();
        // Ongoing and group-summary notifications are skipped.
        if ((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0) { return false; }
        if ((notification.flags & Notification.FLAG_GROUP_SUMMARY) != 0) { return false; }

        Bundle extras = notification.extras;
        CharSequence title = extras.getCharSequence(Notification.EXTRA_TITLE);
        // Big text is tried first because it can hold more than the short text shown when
        // collapsed.
        CharSequence text = extras.getCharSequence(Notification.EXTRA_BIG_TEXT);
        if (text == null) { text = extras.getCharSequence(Notification.EXTRA_TEXT); }
        // One missing field is stored as an empty string; with both missing there is nothing to
        // record.
        if (title == null && text == null) { return false; }

        // notification.when rather than the post time, so a reposted copy of the same
        // notification matches the one already queued.
        long purchasedAt = notification.when != 0 ? notification.when : posted.getPostTime();

        // Outbox drops an earlier record with this same package and time, so purchasedAt also
        // decides what counts as a repeat.
        Outbox.add(this, posted.getPackageName(), purchasedAt, str(title), str(text));
        return true;
    }

    private static String str(CharSequence text) {
        // Null becomes an empty string so every record always carries both title and text.
        return text == null ? "" : text.toString();
    }
}
