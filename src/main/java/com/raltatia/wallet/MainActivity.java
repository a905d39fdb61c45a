package com.raltatia.wallet;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;
import com.raltatia.wallet.notify.NotificationsPlugin;
import com.raltatia.wallet.widget.WidgetsPlugin;

// The app's own plugins are registered before super.onCreate(), which sets up the bridge.
public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstance) {
        // Each plugin is reached from JavaScript by the name in its @CapacitorPlugin annotation,
        // not by its class name.
        registerPlugin(WidgetsPlugin.class);
        registerPlugin(NotificationsPlugin.class);
        super.onCreate(savedInstance);
    }
}
