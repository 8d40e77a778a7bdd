/*
 * The start (not a test): launches AppActivity as Android does, with Robolectric as the host, then
 * plays the game script's part from a file of calls, one a line, tab-separated: a static method's
 * name and its arguments. back, pause, resume, grant, deny and "wait <ms>" stand for Android and
 * the user. Run it with the README's start command; the plain test run leaves it out.
 */
package com.gartenix.hangupking.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AppHost {
    @Test
    public void run() throws Exception {
        ActivityController<AppActivity> controller =
                Robolectric.buildActivity(AppActivity.class).create().start().resume();
        AppActivity activity = controller.get();
        Dialog shownDialog = null;

        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")), StandardCharsets.UTF_8)) {
            if (line.trim().isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            String[] parts = line.split("\t", -1);
            String[] args = Arrays.copyOfRange(parts, 1, parts.length);
            switch (parts[0].trim()) {
                case "back":
                    activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
                    break;
                case "pause":
                    controller.pause();
                    break;
                case "resume":
                    controller.resume();
                    break;
                case "grant":
                case "deny":
                    ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
                    int[] results = new int[request.requestedPermissions.length];
                    if (parts[0].equals("grant")) {
                        shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
                    } else {
                        Arrays.fill(results, PackageManager.PERMISSION_DENIED);
                    }
                    activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
                    break;
                default:
                    if (line.startsWith("wait")) {
                        Thread.sleep(Long.parseLong(line.substring(4).trim()));
                        break;
                    }
                    Method method = findMethod(parts[0], args.length);
                    Object result = method.invoke(null, (Object[]) args);
                    if (method.getReturnType() != void.class) {
                        System.out.println("  returns " + result);
                    }
            }
            shadowOf(Looper.getMainLooper()).idle();

            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog != shownDialog && dialog.isShowing()) {
                shownDialog = dialog;
                System.out.println("  dialog shown");
            }
            Intent started = shadowOf(activity).getNextStartedActivity();
            if (started != null) {
                System.out.println("  intent " + started.getAction() + " " + started.getDataString());
            }
        }
        System.out.println("activity finishing: " + activity.isFinishing());
    }

    /** The engine finds a static method by its name and its count of string arguments. */
    private static Method findMethod(String name, int argCount) throws NoSuchMethodException {
        Class<?>[] types = new Class<?>[argCount];
        Arrays.fill(types, String.class);
        return AppActivity.class.getMethod(name, types);
    }
}
