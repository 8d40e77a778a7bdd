/*
 * Stand-in for the XingMa channel SDK (sign-in, billing, ads), which cannot be had here. Sign-in
 * is a local guest account, billing always answers unpaid, an ad "plays" at once once init has
 * run, and the back key is handed to the game. Role info is kept and shown (standard output
 * and the log, tag "XmSdk"). The lifecycle calls have nothing to reach.
 */
package com.xingma.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;

import com.xingma.sdk.bean.PayInfo;
import com.xingma.sdk.bean.RoleInfo;
import com.xingma.sdk.bean.User;
import com.xingma.sdk.callback.AdPalyCallback;
import com.xingma.sdk.callback.ExitCallBack;
import com.xingma.sdk.callback.InitCallback;
import com.xingma.sdk.callback.PayCallBack;
import com.xingma.sdk.callback.UserCallBack;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class XmSdk {
    public static final String TAG = "XmSdk";
    private static final XmSdk instance = new XmSdk();

    private boolean initialized = false;
    private UserCallBack userCallBack = null;
    private final Map<String, RoleInfo> roleInfos = new HashMap<>();

    public static XmSdk getInstance() {
        return instance;
    }

    public void init(Activity activity, InitCallback callback) {
        initialized = true;
        callback.onSuccess();
    }

    public void setLoginCallBack(UserCallBack callback) {
        this.userCallBack = callback;
    }

    /**
     * Signs in the device's guest account, whose id is made once and kept in the app's
     * preferences. There is no server to sign it, so the sign and the SDK flag are empty.
     */
    public void login(Activity activity) {
        if (userCallBack == null) {
            return;
        }
        if (!initialized) {
            userCallBack.onLoginFailed("SDK not initialised");
            return;
        }
        SharedPreferences prefs = activity.getSharedPreferences("xmsdk", Context.MODE_PRIVATE);
        String userId = prefs.getString("guest_id", null);
        if (userId == null) {
            userId = "guest_" + UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString("guest_id", userId).apply();
        }
        String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
        userCallBack.onLoginSuccess(new User(userId, "", timestamp, ""));
    }

    public void logout(Activity activity) {
        if (userCallBack != null) {
            userCallBack.onLogout();
        }
    }

    public void pay(Activity activity, PayInfo payInfo, PayCallBack callback) {
        callback.onError("支付不可用：未付款");
    }

    public boolean hasAd() {
        return initialized;
    }

    public void showAd(Activity activity, AdPalyCallback callback) {
        callback.onAdFinish();
    }

    public void setRoleInfo(String type, RoleInfo roleInfo) {
        roleInfos.put(type, roleInfo);
        String call = "setRoleInfo " + type + " " + roleInfo;
        System.out.println("XmSdk <- " + call);
        Log.i(TAG, call);
    }

    public void exit(Activity activity, ExitCallBack callback) {
        callback.onGameExit();
    }

    public void onCreate(Activity activity) {
    }

    public void onStart(Activity activity) {
    }

    public void onResume(Activity activity) {
    }

    public void onPause(Activity activity) {
    }

    public void onStop(Activity activity) {
    }

    public void onRestart(Activity activity) {
    }

    public void onDestroy(Activity activity) {
    }

    public void onNewIntent(Intent intent) {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onConfigurationChanged(Configuration newConfig) {
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    public void onRestoreInstanceState(Bundle savedInstanceState) {
    }
}
