package cn.lorvalio.mobile;

import static android.location.LocationManager.GPS_PROVIDER;
import static org.robolectric.Shadows.shadowOf;

import android.location.LocationManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The start: runs MainActivity under Robolectric, posts each line of the file -Dcalls to the bridge as
 * the web page does, and prints each answer. It also does the device's part: with -Dallow=true the
 * user allows the permission prompt, else denies it; -Dfix=LAT,LNG,ACCURACY is the fix that GPS
 * reports to a live request, else none comes and the clock runs on to the call's timeout.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void run() throws Exception {
        Page page = new Page();
        String fix = System.getProperty("fix");
        for (String message : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            if (message.isBlank()) {
                continue;
            }
            String answer = page.post(message);
            if (answer == null && message.contains("\"requestPermissions\"")) {
                answer = page.answerPrompt(Boolean.getBoolean("allow"));
            }
            if (answer == null && fix != null) {
                String[] parts = fix.split(",");
                shadowOf(page.activity.getSystemService(LocationManager.class)).simulateLocation(Page.fix(GPS_PROVIDER,
                    Double.parseDouble(parts[0]), Double.parseDouble(parts[1]), Float.parseFloat(parts[2]), 0));
                answer = page.answer();
            }
            if (answer == null) {
                shadowOf(Looper.getMainLooper()).runToEndOfTasks();
                answer = page.answer();
            }
            System.out.println(answer);
        }
    }
}
