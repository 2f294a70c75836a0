/*
 * Exposes Android's LocationManager to the web layer as a Capacitor plugin that reports location
 * permission status, requests permission and returns one position. getCurrentPosition checks
 * permission and that GPS or network is on, then tries a recent enough last-known fix, and
 * otherwise asks every candidate provider for a single update, resolving with whichever arrives
 * first. A main-looper Handler enforces the timeout, and a shared settled flag lets only one of
 * the fix callbacks or the timeout finish the call; all of them run on the main looper.
 */
package cn.lorvalio.mobile;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * The location alias asks for fine and coarse together, and the coarse alias lets a coarse-only
 * grant still count as permission.
 */
@CapacitorPlugin(
    name = "InspectionLocation",
    permissions = {
        @Permission(
            alias = InspectionLocationPlugin.LOCATION_ALIAS,
            strings = {
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION,
            }
        ),
        @Permission(
            alias = InspectionLocationPlugin.COARSE_LOCATION_ALIAS,
            strings = { Manifest.permission.ACCESS_COARSE_LOCATION }
        ),
    }
)
public class InspectionLocationPlugin extends Plugin {
    static final String COARSE_LOCATION_ALIAS = "coarseLocation";
    static final String LOCATION_ALIAS = "location";

    private static final int DEFAULT_TIMEOUT_MS = 10_000;

    // Created in load and used only to schedule the timeout, so getCurrentPosition depends on load
    // having run.
    private Handler mainHandler;

    @Override
    public void load() {
        mainHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    @PluginMethod
    public void checkPermissions(PluginCall call) {
        call.resolve(createPermissionStatus());
    }

    @Override
    @PluginMethod
    public void requestPermissions(PluginCall call) {
        if (hasLocationPermission()) {
            call.resolve(createPermissionStatus());
            return;
        }

        // Capacitor finds the callback by this method-name string, so renaming
        // completeLocationPermissionRequest without updating the string breaks the permission
        // flow.
        requestPermissionForAlias(LOCATION_ALIAS, call, "completeLocationPermissionRequest");
    }

    @PermissionCallback
    private void completeLocationPermissionRequest(PluginCall call) {
        call.resolve(createPermissionStatus());
    }

    @PluginMethod
    public void getCurrentPosition(PluginCall call) {
        if (!hasLocationPermission()) {
            call.reject("Location permission denied.");
            return;
        }

        LocationManager locationManager = getLocationManager();
        if (!isLocationServiceEnabled(locationManager)) {
            call.reject("Location services are not enabled.");
            return;
        }

        // Options default to high accuracy on, a 10 s timeout and maximumAge 0. Timeout is clamped
        // to at least 1 ms and maximumAge to at least 0, so a timeout of 0 becomes 1 ms and a
        // negative maximumAge acts as 0.
        boolean enableHighAccuracy = Boolean.TRUE.equals(call.getBoolean("enableHighAccuracy", true));
        int timeoutMs = Math.max(1, call.getInt("timeout", DEFAULT_TIMEOUT_MS));
        int maximumAgeMs = Math.max(0, call.getInt("maximumAge", 0));

        // With the default maximumAge of 0, a cached fix is taken only if its time is not earlier
        // than now, so a live request is nearly always made; with maximumAge 5000, a fix taken
        // 3000 ms ago is returned.
        Location cachedLocation = getCachedLocation(locationManager, maximumAgeMs, enableHighAccuracy);
        if (cachedLocation != null) {
            call.resolve(createPosition(cachedLocation));
            return;
        }

        List<String> providers = getCandidateProviders(locationManager, enableHighAccuracy);
        if (providers.isEmpty()) {
            call.reject("No enabled location provider.");
            return;
        }

        requestFirstLocation(locationManager, providers, timeoutMs, call);
    }

    private void requestFirstLocation(
        LocationManager locationManager,
        List<String> providers,
        int timeoutMs,
        PluginCall call
    ) {
        // One-element arrays let the anonymous listeners and the timeout lambda share and change
        // state that plain locals could not.
        final boolean[] settled = new boolean[] { false };
        final List<LocationListener> listeners = new ArrayList<>();
        final RuntimeException[] requestError = new RuntimeException[] { null };
        int requestedProviderCount = 0;

        for (String provider : providers) {
            LocationListener listener = new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    if (settled[0]) {
                        return;
                    }
                    // Setting the flag before removing updates and resolving stops a later fix
                    // from another provider, or the timeout, from settling the call a second time.
                    settled[0] = true;
                    removeLocationUpdates(locationManager, listeners);
                    call.resolve(createPosition(location));
                }

                @Override
                public void onProviderDisabled(String provider) {
                    // Another requested provider can still settle this call.
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {
                    // Status changes are not used.
                }
            };
            // The listener stays in the list even when its request throws, so later cleanup loops
            // over it too.
            listeners.add(listener);

            try {
                locationManager.requestSingleUpdate(provider, listener, Looper.getMainLooper());
                requestedProviderCount += 1;
            } catch (RuntimeException error) {
                // Only the last failure is kept; it is reported only when no provider could be
                // requested, and otherwise the providers that did succeed carry on.
                requestError[0] = error;
                locationManager.removeUpdates(listener);
            }
        }

        if (requestedProviderCount == 0) {
            call.reject("Could not request system location.", requestError[0]);
            return;
        }

        // This runnable is not cancelled when a fix arrives; it still fires after timeoutMs but
        // returns at once because settled is already true.
        mainHandler.postDelayed(() -> {
            if (settled[0]) {
                return;
            }
            settled[0] = true;
            removeLocationUpdates(locationManager, listeners);
            call.reject("Could not obtain location in time.");
        }, timeoutMs);
    }

    private JSObject createPermissionStatus() {
        JSObject status = new JSObject();
        // Both keys report the same value, granted when either alias is granted, so a coarse-only
        // grant shows location as granted too.
        String locationState = hasLocationPermission() ? "granted" : "denied";
        status.put("location", locationState);
        status.put("coarseLocation", locationState);
        status.put("locationServiceEnabled", isLocationServiceEnabled(getLocationManager()));
        return status;
    }

    private JSObject createPosition(Location location) {
        JSObject coords = new JSObject();
        coords.put("latitude", location.getLatitude());
        coords.put("longitude", location.getLongitude());
        // accuracy is left out rather than sent as zero when the fix has none.
        if (location.hasAccuracy()) {
            coords.put("accuracy", location.getAccuracy());
        }

        JSObject position = new JSObject();
        position.put("timestamp", location.getTime());
        position.put("coords", coords);
        return position;
    }

    private Location getCachedLocation(
        LocationManager locationManager,
        int maximumAgeMs,
        boolean enableHighAccuracy
    ) {
        long now = System.currentTimeMillis();
        Location bestLocation = null;

        // Among the enabled providers' last fixes no older than maximumAgeMs, the one with the
        // smallest accuracy radius wins; for example, a 12 m fix beats a 40 m one. A
        // SecurityException ends the search with null, so the caller falls through to a live
        // request.
        for (String provider : locationManager.getProviders(true)) {
            try {
                Location location = locationManager.getLastKnownLocation(provider);
                if (location == null || now - location.getTime() > maximumAgeMs) {
                    continue;
                }

                if (bestLocation == null || location.getAccuracy() < bestLocation.getAccuracy()) {
                    bestLocation = location;
                }
            } catch (SecurityException error) {
                return null;
            }
        }

        return bestLocation;
    }

    private List<String> getCandidateProviders(
        LocationManager locationManager,
        boolean enableHighAccuracy
    ) {
        List<String> providers = new ArrayList<>();

        // Every listed provider is requested and the first fix from any of them wins; the order
        // only puts GPS first when high accuracy is wanted and last otherwise, and the contains
        // check keeps GPS from being listed twice. With both enabled and enableHighAccuracy false,
        // the list is network, then gps.
        if (enableHighAccuracy && isGpsEnabled(locationManager)) {
            providers.add(LocationManager.GPS_PROVIDER);
        }
        if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            providers.add(LocationManager.NETWORK_PROVIDER);
        }
        if (isGpsEnabled(locationManager) && !providers.contains(LocationManager.GPS_PROVIDER)) {
            providers.add(LocationManager.GPS_PROVIDER);
        }

        return providers;
    }

    private void removeLocationUpdates(LocationManager locationManager, List<LocationListener> listeners) {
        for (LocationListener listener : listeners) {
            locationManager.removeUpdates(listener);
        }
    }

    private boolean hasLocationPermission() {
        return getPermissionState(LOCATION_ALIAS) == PermissionState.GRANTED
            || getPermissionState(COARSE_LOCATION_ALIAS) == PermissionState.GRANTED;
    }

    private boolean isLocationServiceEnabled(LocationManager locationManager) {
        return isGpsEnabled(locationManager)
            || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    private boolean isGpsEnabled(LocationManager locationManager) {
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    private LocationManager getLocationManager() {
        return (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
    }
}
