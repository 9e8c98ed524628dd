// Stands in for the Android Support Library's ActivityCompat, which no registry here serves.
// Only the members KaoiUtils calls, handing on to the framework. The jar leaves it out:
// the game brings the real library.
package android.support.v4.app;

import android.app.Activity;
import android.content.Context;

/**
 * Calls framework methods present only from API 23; the support library's versions also serve
 * older releases.
 */
public class ActivityCompat {

    public static int checkSelfPermission(Context context, String permission)
    {
        return context.checkSelfPermission(permission);
    }

    public static void requestPermissions(Activity activity, String[] permissions, int requestCode)
    {
        activity.requestPermissions(permissions, requestCode);
    }
}
