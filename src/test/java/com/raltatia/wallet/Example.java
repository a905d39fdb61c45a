/*
 * Runs the whole phone side against a live wallet server named by system properties. It stores the
 * sign-in and starts MainActivity through Host, then prints the loaded URL and the class behind
 * each plugin name. It places one widget of each kind and prints what they show. Next it feeds one
 * notification, built from the title and text properties, to PaymentListener, and flushes the
 * outbox through the bridge. Once the queue is empty it asks for a refresh and prints the month
 * widget again. Sign-in comes first because the widgets and outbox read it from the same
 * preferences.
 */
package com.raltatia.wallet;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Process;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.raltatia.wallet.notify.PaymentListener;
import com.raltatia.wallet.widget.BudgetsWidget;
import com.raltatia.wallet.widget.MonthWidget;
import com.raltatia.wallet.widget.NewRecordWidget;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

// The phone's part of a run, with Robolectric as Android: signs in as the web app would, starts the
// app, places one widget of each kind, and hands one wallet notification to the listener.
// Run by the README's start command, not by the tests.
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // A property left unset gives null, and SharedPreferences treats a null string as a
        // removal, so the app then runs signed out.
        Server.signIn(app, System.getProperty("server"), System.getProperty("session"));

        MainActivity activity = Host.start();
        // This is the address the bridge pointed its WebView at, or null if it loaded nothing.
        System.out.println("loaded " + shadowOf(activity.getBridge().getWebView()).getLastLoadedUrl());
        // Printing the class behind each name shows at once if a name resolves to the wrong
        // plugin.
        for (String name : new String[] {"Widgets", "PaymentNotifications"}) {
            System.out.println("plugin " + name + ": "
                    + activity.getBridge().getPlugin(name).getInstance().getClass().getName());
        }

        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        // Each repaint then builds a new view, so a view read here is never half painted.
        widgets.setAlwaysRecreateViewsDuringUpdate(true);
        // Each createWidget gives a fresh id and runs the provider's update for it with that
        // layout.
        int month = widgets.createWidget(MonthWidget.class, R.layout.widget_month);
        int budgets = widgets.createWidget(BudgetsWidget.class, R.layout.widget_budgets);
        int add = widgets.createWidget(NewRecordWidget.class, R.layout.widget_new_record);
        // Only the month and budgets widgets are waited on; the new-record widget is read as it
        // stands.
        Host.await(() -> painted(widgets.getViewFor(month)) && painted(widgets.getViewFor(budgets)));
        System.out.println("month widget: " + show(widgets.getViewFor(month)));
        System.out.println("budgets widget: " + show(widgets.getViewFor(budgets)));
        System.out.println("new-record widget: " + show(widgets.getViewFor(add)));

        // The phone's clock, which Robolectric starts near zero, reads the real time.
        SystemClock.setCurrentTimeMillis(new Date().getTime());
        // create() runs the service's onCreate, but nothing binds it here, so the connect callback
        // is called by hand next.
        PaymentListener listener = Robolectric.buildService(PaymentListener.class).create().get();
        listener.onListenerConnected();
        Notification notification = new Notification.Builder(app, "payments")
                .setContentTitle(System.getProperty("title"))
                .setContentText(System.getProperty("text")).build();
        // The package is given both as the posting package and as the op package; the remaining
        // fields are id 1, no tag, uid and pid 0, this user, no group override, and the post time
        // from the clock just set.
        listener.onNotificationPosted(new StatusBarNotification("com.google.android.apps.walletnfcrel",
                "com.google.android.apps.walletnfcrel", 1, null, 0, 0, notification,
                Process.myUserHandle(), null, System.currentTimeMillis()));
        // This is the same bridge call the web app makes, so the plugin's flush path is exercised,
        // not Outbox directly.
        Host.call(activity, "PaymentNotifications", "flush");
        SharedPreferences outbox = app.getSharedPreferences("payment-notifications", Context.MODE_PRIVATE);
        // A missing key reads as "" here, never "[]", so the wait ends only once the outbox has
        // written an emptied queue.
        Host.await(() -> outbox.getString("queue", "").equals("[]"));
        View before = widgets.getViewFor(month);
        Host.call(activity, "Widgets", "refresh");
        // Views are rebuilt on every update, so a different object means the refresh repainted,
        // even if the text is unchanged.
        Host.await(() -> widgets.getViewFor(month) != before);
        System.out.println("after the server took the notification, month widget: "
                + show(widgets.getViewFor(month)));
    }

    /**
     * The eyebrow text is empty until the first paint with data, so any text there marks a painted
     * widget.
     */
    private static boolean painted(View widget) {
        return ((TextView) widget.findViewById(R.id.eyebrow)).length() > 0;
    }

    // The texts and meters a person sees on a widget, in order.
    private static String show(View view) {
        // A hidden view, and everything under it, adds nothing to the output.
        if (view.getVisibility() != View.VISIBLE) { return ""; }
        if (view instanceof TextView) { return "| " + ((TextView) view).getText() + " "; }
        if (view instanceof ProgressBar) {
            // Integer division by ten: a progress of 255 prints as 25.
            return "| [" + ((ProgressBar) view).getProgress() / 10 + "% of the bar] ";
        }
        // A visible view that is neither text, meter nor group adds an empty string.
        StringBuilder shown = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                shown.append(show(((ViewGroup) view).getChildAt(i)));
            }
        }
        return shown.toString();
    }
}
