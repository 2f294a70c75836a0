/*
 * Starts the Capacitor bridge activity, registering the location plugin before super.onCreate so
 * the bridge exposes it.
 */
package cn.lorvalio.mobile;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        registerPlugin(InspectionLocationPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
