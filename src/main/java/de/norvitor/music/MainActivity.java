/*
 * Hosts the Capacitor bridge; OfflineFilePlugin is registered before super.onCreate so the bridge
 * loads it at startup.
 */
package de.norvitor.music;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(OfflineFilePlugin.class);
        super.onCreate(savedInstanceState);
    }
}
