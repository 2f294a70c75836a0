package cn.lorvalio.mobile;

import static android.content.pm.PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES;
import static android.content.pm.PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

/** Starts MainActivity and does the web page's part: posts messages to its bridge and reads the answers. */
final class Page {
    final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    private final Bridge bridge = activity.getBridge();
    private final WebView webView = bridge.getWebView();
    private String lastAnswer;

    /** Posts a message as the page does; returns the bridge's answer, or null while it is pending. */
    String post(String message) throws InterruptedException {
        ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(message);
        return answer();
    }

    /** Lets the plugin thread and the main looper finish; returns the answer sent since the last one, or null. */
    String answer() throws InterruptedException {
        CountDownLatch pluginThreadDone = new CountDownLatch(1);
        bridge.execute(pluginThreadDone::countDown);
        pluginThreadDone.await();
        shadowOf(Looper.getMainLooper()).idle();
        String script = shadowOf(webView).getLastEvaluatedJavascript();
        // Each answer is a new string, so the same object is no new answer.
        if (script == lastAnswer) {
            return null;
        }
        lastAnswer = script;
        return script;
    }

    /** The user answers the permission prompt, and the system hands the result to the activity. */
    String answerPrompt(boolean allow) throws InterruptedException {
        ShadowActivity shadowActivity = shadowOf(activity);
        String[] permissions = shadowActivity.getLastRequestedPermission().requestedPermissions;
        int[] results = new int[permissions.length];
        Arrays.fill(results, allow ? PERMISSION_GRANTED : PERMISSION_DENIED);
        if (allow) {
            shadowOf(activity.getApplication()).grantPermissions(permissions);
        }
        shadowActivity.receiveResult(shadowActivity.getNextStartedActivityForResult().intent, Activity.RESULT_OK,
            new Intent().putExtra(EXTRA_REQUEST_PERMISSIONS_NAMES, permissions)
                .putExtra(EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
        return answer();
    }

    /** A fix as its provider reports it, ageMs old. */
    static Location fix(String provider, double latitude, double longitude, float accuracy, long ageMs) {
        Location location = new Location(provider);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(accuracy);
        location.setTime(System.currentTimeMillis() - ageMs);
        return location;
    }
}
