package com.raltatia.wallet.widget;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Lets the web app repaint the home-screen widgets right away, for example after a sign-in, a
 * sign-out, or an edit, instead of waiting for the periodic update to come around.
 */
@CapacitorPlugin(name = "Widgets")
public class WidgetsPlugin extends Plugin {

    @PluginMethod
    public void refresh(PluginCall call) {
        // There is no broadcast here, so there is nothing to finish. The call resolves without
        // waiting for the repaint.
        Widgets.refreshAll(getContext(), null);
        call.resolve();
    }
}
