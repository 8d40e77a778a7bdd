/*
 * Checks the storage permissions the save files need, in two ways: hasPermissions tests the grants
 * the app holds now, and allGranted reads the results array that comes back after a request.
 */
package lib.core.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Process;

public class PermissionUtil {
    /** The save files live on external storage. */
    public static final String[] REQUIRED_PERMISSIONS = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    public static boolean hasPermissions(Context context, String[] permissions) {
        for (String permission : permissions) {
            // Passing this process's own pid and uid makes checkPermission test the app itself.
            // The loop stops at the first permission not granted, and an empty array passes it and
            // yields true.
            if (context.checkPermission(permission, Process.myPid(), Process.myUid())
                    != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * A cancelled request gives no results, which counts as not granted.
     */
    public static boolean allGranted(int[] grantResults) {
        if (grantResults.length == 0) {
            return false;
        }
        // A single denial anywhere fails the whole request, so {granted, denied} gives false.
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
}
