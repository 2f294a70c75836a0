/*
 * Drives the InspectionLocation plugin through the app's bridge under Robolectric. Each call is
 * posted as the web page would post it via Page, and the test checks the script that the bridge
 * evaluates back. Calls that wait on the user or the device return null at first. The test then
 * acts as the user or the location shadow and reads the answer with Page.answer or
 * Page.answerPrompt. Permission grants live in the application shadow and provider state in the
 * LocationManager shadow, and both are changed between calls within a test.
 */
package cn.lorvalio.mobile;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.location.LocationManager.GPS_PROVIDER;
import static android.location.LocationManager.NETWORK_PROVIDER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.LocationManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLocationManager;

import java.time.Duration;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class InspectionLocationPluginTest {
    private final Page page = new Page();
    private final ShadowLocationManager device =
        shadowOf(page.activity.getSystemService(LocationManager.class));

    /**
     * Builds the bridge message with the fixed callbackId "1". The options text is spliced in as
     * raw JSON, so it must be a JSON object such as "{}". The method returns null while the call
     * is still pending.
     */
    private String call(String methodName, String options) throws InterruptedException {
        return page.post("{\"callbackId\":\"1\",\"pluginId\":\"InspectionLocation\",\"methodName\":\""
            + methodName + "\",\"options\":" + options + ",\"type\":\"message\"}");
    }

    private void grant(String... permissions) {
        shadowOf(page.activity.getApplication()).grantPermissions(permissions);
    }

    /**
     * Checks by substring, so the key order and any extra fields in the answer do not matter, and
     * a failure message shows the whole answer.
     */
    private static void assertAnswer(String answer, String... parts) {
        for (String part : parts) {
            assertTrue(answer, answer.contains(part));
        }
    }

    @Test
    public void appStartRegistersThePluginForThePage() throws Exception {
        assertAnswer(call("checkPermissions", "{}"), "\"success\":true",
            "\"location\":\"denied\"", "\"coarseLocation\":\"denied\"", "\"locationServiceEnabled\":true");
    }

    @Test
    public void checkPermissionsCountsEitherGrant() throws Exception {
        grant(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
        assertAnswer(call("checkPermissions", "{}"), "\"location\":\"granted\"", "\"coarseLocation\":\"granted\"");

        // After this only coarse stays granted, yet both fields still read granted, so either
        // grant counts for both.
        shadowOf(page.activity.getApplication()).denyPermissions(ACCESS_FINE_LOCATION);
        assertAnswer(call("checkPermissions", "{}"), "\"location\":\"granted\"", "\"coarseLocation\":\"granted\"");
    }

    @Test
    public void requestPermissionsPromptsAndAnswersTheUsersChoice() throws Exception {
        // A null here means the plugin prompted instead of answering, and the prompt must ask for
        // both fine and coarse location.
        assertNull(call("requestPermissions", "{}"));
        assertEquals(Set.of(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION),
            Set.of(shadowOf(page.activity).getLastRequestedPermission().requestedPermissions));
        assertAnswer(page.answerPrompt(false), "\"location\":\"denied\"");

        assertNull(call("requestPermissions", "{}"));
        assertAnswer(page.answerPrompt(true), "\"location\":\"granted\"");
    }

    @Test
    public void requestPermissionsSkipsThePromptWhenGranted() throws Exception {
        grant(ACCESS_COARSE_LOCATION);
        assertAnswer(call("requestPermissions", "{}"), "\"location\":\"granted\"");
        // A null last request shows that the already-granted coarse permission answered the call
        // without any prompt.
        assertNull(shadowOf(page.activity).getLastRequestedPermission());
    }

    @Test
    public void getCurrentPositionAnswersALiveFix() throws Exception {
        grant(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
        assertNull(call("getCurrentPosition", "{\"enableHighAccuracy\":true}"));
        // The fix arrives only after the call is pending, so the answer must come from the live
        // request; an age of 0 stamps it with the current time.
        device.simulateLocation(Page.fix(GPS_PROVIDER, 31.5, 121.5, 5, 0));
        assertAnswer(page.answer(), "\"latitude\":31.5", "\"longitude\":121.5", "\"accuracy\":5", "\"timestamp\":");
    }

    @Test
    public void getCurrentPositionRejects() throws Exception {
        assertAnswer(call("getCurrentPosition", "{}"), "\"message\":\"Location permission denied.\"");

        grant(ACCESS_COARSE_LOCATION);
        device.setProviderEnabled(GPS_PROVIDER, false);
        assertAnswer(call("getCurrentPosition", "{}"), "\"message\":\"Location services are not enabled.\"");

        device.setProviderEnabled(GPS_PROVIDER, true);
        // With a timeout of 3000, idling the main looper for 2999 ms gives no answer, and 1 ms
        // more reaches 3000 and yields the timeout message, so the timer runs on the main looper
        // from when the call is handled.
        assertNull(call("getCurrentPosition", "{\"timeout\":3000}"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2999));
        assertNull(page.answer());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertAnswer(page.answer(), "\"message\":\"Could not obtain location in time.\"");
    }

    @Test
    public void getCurrentPositionTakesTheMostAccurateRecentCachedFix() throws Exception {
        grant(ACCESS_COARSE_LOCATION);
        device.setProviderEnabled(NETWORK_PROVIDER, true);
        // The GPS fix is 1000 ms old with accuracy 50, and the network fix is 2000 ms old with
        // accuracy 10. With maximumAge 5000 both qualify, the smaller accuracy radius wins, and no
        // GPS request is made.
        device.setLastKnownLocation(GPS_PROVIDER, Page.fix(GPS_PROVIDER, 1, 1, 50, 1000));
        device.setLastKnownLocation(NETWORK_PROVIDER, Page.fix(NETWORK_PROVIDER, 2, 2, 10, 2000));
        assertAnswer(call("getCurrentPosition", "{\"maximumAge\":5000}"), "\"latitude\":2");
        assertTrue(device.getLocationRequests(GPS_PROVIDER).isEmpty());

        // With maximumAge 500 both cached fixes are too old, so the plugin starts a live GPS
        // request and stays pending.
        assertNull(call("getCurrentPosition", "{\"maximumAge\":500}"));
        assertFalse(device.getLocationRequests(GPS_PROVIDER).isEmpty());
    }
}
