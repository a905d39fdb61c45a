/*
 * Capacitor plugin, exposed to JavaScript as PaymentNotifications, that lets the web app check and
 * manage notification access. status reports whether this app's package is an enabled notification
 * listener, openSettings sends the user to grant that access, and flush asks Outbox to send queued
 * records now. Each call resolves or rejects its PluginCall before returning.
 */
package com.raltatia.wallet.notify;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.NotificationManagerCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

// The only JavaScript-facing surface of the notification reader: stating whether it can see
// anything at all, sending the user to grant that, and offering a queue to be emptied now.
@CapacitorPlugin(name = "PaymentNotifications")
public class NotificationsPlugin extends Plugin {

    @PluginMethod
    public void status(PluginCall call) {
        // Listener access is granted per package, so finding our package name in the enabled set
        // is the whole test.
        boolean enabled = NotificationManagerCompat.getEnabledListenerPackages(getContext())
                .contains(getContext().getPackageName());
        JSObject result = new JSObject();
        result.put("enabled", enabled);
        call.resolve(result);
    }

    @PluginMethod
    public void openSettings(PluginCall call) {
        Intent intent;
        // From API 30 the detail screen opens directly on PaymentListener, named by its flattened
        // component name.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            intent = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_DETAIL_SETTINGS);
            intent.putExtra(Settings.EXTRA_NOTIFICATION_LISTENER_COMPONENT_NAME,
                    new ComponentName(getContext(), PaymentListener.class).flattenToString());
        } else {
            intent = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
        }
        // Required because the plugin's context need not be an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            getContext().startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // Fall back to the general notification listener settings screen.
            try {
                getContext().startActivity(new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            } catch (ActivityNotFoundException none) {
                call.reject("No notification listener settings screen");
                return;
            }
        }
        call.resolve();
    }

    @PluginMethod
    public void flush(PluginCall call) {
        // Outbox sends on its own thread, so resolving says nothing about delivery.
        Outbox.flush(getContext());
        call.resolve();
    }
}
