package com.raltatia.wallet;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

// What Robolectric lacks to host the Capacitor bridge: a WebView provider. Stands in for the phone's
// WebView package and service worker controller, for the tests and the example alike.
public final class Host {

    private static int callbacks;

    private Host() {
    }

    // Registered in robolectric.properties.
    @Implements(ServiceWorkerController.class)
    public static class ShadowServiceWorkerController {
        @Implementation
        public static ServiceWorkerController getInstance() {
            return new ServiceWorkerController() {
                @Override
                public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                    return null;
                }

                @Override
                public void setServiceWorkerClient(ServiceWorkerClient client) {
                }
            };
        }
    }

    // Launches MainActivity as Android does.
    public static MainActivity start() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.android.webview";
        webView.versionName = "130.0.6723.58";
        ShadowWebView.setCurrentWebViewPackage(webView);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    // Calls a plugin method the way the web app's JavaScript does; returns the script that answers.
    public static String call(MainActivity activity, String plugin, String method) throws InterruptedException {
        WebView webView = activity.getBridge().getWebView();
        String id = String.valueOf(++callbacks);
        ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge"))
                .postMessage("{\"callbackId\":\"" + id + "\",\"pluginId\":\"" + plugin
                        + "\",\"methodName\":\"" + method + "\",\"options\":{}}");
        String[] answer = new String[1];
        await(() -> {
            answer[0] = shadowOf(webView).getLastEvaluatedJavascript();
            return answer[0] != null && answer[0].contains("\"callbackId\":\"" + id + "\"");
        });
        return answer[0];
    }

    // Waits, letting the main thread run, until what the app does on its own threads shows.
    public static void await(BooleanSupplier shown) throws InterruptedException {
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (shown.getAsBoolean()) { return; }
            Thread.sleep(25);
        }
        throw new AssertionError("timed out");
    }
}
