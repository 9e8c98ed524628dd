/*
 * Runs the KaoiUtils calls end to end on one Robolectric activity and prints each result instead
 * of asserting, so a run shows the flow rather than checking it.
 */
package com.rentevex.galaxy;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

// Plays the Unity game's C# side: what the game calls through AndroidJavaClass, in its order.
@RunWith(RobolectricTestRunner.class)
public class UnityExample {

    @Test
    public void play()
    {
        // Sends Robolectric's captured log to the console alongside the printed results.
        ShadowLog.stream = System.out;
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        KaoiUtils.Init(activity);
        System.out.println("IsEmulator: " + KaoiUtils.IsEmulator());
        KaoiUtils.CopyString("galaxy");
        System.out.println("Screenshot without permission: " + KaoiUtils.Screenshot());
        // Granting write storage between the two Screenshot calls lets the second one return a
        // saved path, which Share then sends.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        String path = KaoiUtils.Screenshot();
        System.out.println("Screenshot: " + path);
        KaoiUtils.Share(path);
    }
}
