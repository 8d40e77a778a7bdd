/*
 * Hosts a Cocos2d-x game and bridges its JavaScript layer to Android. Static methods take JSON
 * strings from the script side and act through the XmSdk channel SDK (init, login, pay, ads, role
 * info), local save files and notifications. They answer by posting named script callbacks onto
 * the GL thread. Every static entry point reaches the activity through the static instance set in
 * onCreate. Save data is encrypted and written to a folder on external storage as a main file plus
 * a backup copy. Lifecycle callbacks are forwarded to both XmSdk and SDKWrapper.
 */
package com.gartenix.hangupking.ui;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.KeyEvent;

import lib.core.config.ChannelConfig;
import lib.core.util.AppInfoUtil;
import lib.core.util.CryptoUtil;
import lib.core.util.IntentUtil;
import lib.core.util.JsonUtil;
import lib.core.util.PermissionUtil;
import lib.core.util.RandomUtil;
import lib.core.util.SignUtil;
import lib.core.util.StreamUtil;
import lib.notification.NotificationBuilder;

import com.gartenix.api.NativeJsBridge;
import com.gartenix.hangupking.ui.dialog.ErrorDialog;
import com.xingma.sdk.XmSdk;
import com.xingma.sdk.bean.PayInfo;
import com.xingma.sdk.bean.RoleInfo;
import com.xingma.sdk.bean.User;
import com.xingma.sdk.callback.AdPalyCallback;
import com.xingma.sdk.callback.ExitCallBack;
import com.xingma.sdk.callback.InitCallback;
import com.xingma.sdk.callback.PayCallBack;
import com.xingma.sdk.callback.UserCallBack;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.cocos2dx.javascript.SDKWrapper;
import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

public class AppActivity extends Cocos2dxActivity {
    /**
     * Set on every onCreate, before the task-root check. Every static method dereferences it, so a
     * bridge call that arrives before onCreate throws NullPointerException.
     */
    private static AppActivity instance;
    private static String logTag = AppActivity.class.getName();
    /**
     * Holds the id from the latest showRewardAd call. Each ad-finish callback reports the id of
     * its own request.
     */
    public static String adId;

    /**
     * Replaced in full by setTimeServers. syncServerTime picks one entry at random on each tick.
     */
    private static List<URL> timeServerUrls = new ArrayList<>();
    /**
     * Starts as the device clock at class load. syncServerTime overwrites it, and the game-time
     * timer pushes it to the script once per second.
     */
    private static long serverTimeMillis = System.currentTimeMillis();

    /**
     * Asset paths stored by initGame and read only in the SDK init success callback. It must
     * therefore be set before initSdk completes, including when init waits for the permission
     * result.
     */
    private static List<String> md5FileList = null;
    private static ErrorDialog errorDialog = null;

    /**
     * Save paths are built from these parts. For uid "42" the main save is
     * <storage>/Superfactory/g_spfactory_udata_42 and its backup ends in "_42_s". For mid "3" the
     * map save ends in g_spfactory_umdata_3_42. PB files use the PB prefixes and have no backup.
     */
    private static String saveFolderName = "Superfactory";
    private static String userDataPrefix = "g_spfactory_udata_";
    private static String pbCommonPrefix = "PB_Comn_";
    private static String userMapDataPrefix = "g_spfactory_umdata_";
    private static String pbMapPrefix = "PB_Map_";
    private static String backupSuffix = "_s";
    /**
     * saveData sets isSaving for each write. While it is true, saveData keeps only the newest
     * request here and overwrites any earlier one. writeGameData clears the flag and then replays
     * the request through saveData.
     */
    private static String pendingSaveData = null;
    private static boolean isSaving = false;
    private static String pendingMapSaveData = null;
    private static boolean isMapSaving = false;

    /**
     * Toggled by onPause and onResume. Both backup writers return early while it is true, so
     * backups are only written while the activity is in the foreground.
     */
    private boolean isPaused = false;

    /**
     * One timer polls the time source and the other pushes the stored time to the script.
     * startTimeSync cancels both before it replaces them, and onDestroy cancels them.
     */
    private Timer serverTimeTimer = null;
    private TimerTask serverTimeTask = null;
    private Timer gameTimeTimer = null;
    private TimerTask gameTimeTask = null;

    /**
     * 请求初始化游戏
     * @param data
     */
    public static void initGame(String data) {
        // Expects JSON with a boolean needPermission and a list md5files. A missing needPermission
        // throws on unboxing. If permissions are still missing, init is left to
        // onRequestPermissionsResult with request code 999, which calls initSdk itself.
        Log.v(logTag, "------请求初始化游戏----------------:" + data);
        Map msg = JsonUtil.parseMap(data);
        boolean needPermission = (Boolean) msg.get("needPermission");
        md5FileList = (List) msg.get("md5files");
        if (needPermission) {
            if (!PermissionUtil.hasPermissions(instance, PermissionUtil.REQUIRED_PERMISSIONS)) {
                // 未授权时等待权限请求结果再初始化
                instance.requestPermissions(PermissionUtil.REQUIRED_PERMISSIONS, 999);
                return;
            }
        }
        Map params = new HashMap<String, Object>();
        // A short value of 1 is what the script side receives as success. initSdk's callbacks add
        // their fields to this same map.
        params.put("errorCode", (short) 1);
        initSdk(params);
    }

    /**
     * 初始化SDK
     * @param params
     */
    private static void initSdk(final Map<String, Object> params) {
        // Runs on the UI thread. The login callback is registered before init so it is already in
        // place when the SDK reports login results.
        instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                registerLoginCallback();

                XmSdk.getInstance().init(instance, new InitCallback() {
                    @Override
                    public void onError(String message) {
                        Log.w(logTag, "------初始化失败----------------");
                        // On failure, errorCode is overwritten with -1. When the map came from the
                        // permission handler with code 90001, that code is also replaced here.
                        params.put("errorCode", (short) -1);
                        params.put("msg", message);
                        instance.invokeJsWithMap(
                                "NativeManager.onGameInitCall",
                                params
                        );
                    }

                    @Override
                    public void onSuccess() {
                        Log.v(logTag, "------初始化成功----------------");
                        // On success the fields are added without touching errorCode. A
                        // permission-denied map therefore still arrives with 90001 alongside the
                        // channel, version, md5 and sign fields.
                        params.put("channel", ChannelConfig.CHANNEL);
                        params.put("versionName", AppInfoUtil.getVersionName(instance));
                        params.put("versionCode", AppInfoUtil.getVersionCode(instance));
                        // This is null when initGame received no md5files list, because
                        // readAssetMd5s returns null for a null input.
                        params.put("md5files", readAssetMd5s(md5FileList));
                        params.put("sign", SignUtil.getSign(instance));
                        instance.invokeJsWithMap(
                                "NativeManager.onGameInitCall",
                                params
                        );
                    }
                });
            }
        });
    }

    /**
     * Maps SDK login events onto script callbacks. Failure sends errorCode -1 with a prefixed
     * message. Success sends errorCode 1 and an obj holding chuid, chsign, timestamp and sdkFlag
     * taken from the User. Logout calls GameManager.exitGame with no arguments.
     */
    private static void registerLoginCallback() {
        UserCallBack callback = new UserCallBack() {
            @Override
            public void onLoginFailed(String cause) {
                Log.d(logTag, "登录失败. cause: " + cause);
                Map<String, Object> ret = new HashMap<String, Object>();
                ret.put("errorCode", (short) -1);
                ret.put("msg", "登录失败，" + cause);
                instance.invokeJsWithMap("NativeManager.onLoginCall", ret);
            }

            @Override
            public void onLoginSuccess(User user) {
                String uid = user.getUser_id();
                String sign = user.getSign();
                String timestamp = user.getTimestamp();
                String sdkFlag = user.getSdk_flag();

                Map<String, Object> ret = new HashMap<String, Object>();
                ret.put("errorCode", (short) 1);

                Map<String, Object> obj = new HashMap<String, Object>();
                obj.put("chuid", uid);
                obj.put("chsign", sign);
                obj.put("timestamp", timestamp);
                obj.put("sdkFlag", sdkFlag);

                ret.put("obj", obj);
                instance.invokeJsWithMap("NativeManager.onLoginCall", ret);
            }

            @Override
            public void onLogout() {
                instance.invokeJs("GameManager.exitGame");
            }
        };
        XmSdk.getInstance().setLoginCallBack(callback);
    }

    /**
     * 设置服务器时间
     * @param urls
     */
    private static void setTimeServers(List<String> urls) {
        // Clears the list first, so each call replaces the previous servers. Malformed entries are
        // logged and skipped: two strings, one of them lacking a protocol, leave a single URL.
        timeServerUrls.clear();
        for  (String url : urls) {
            try {
                URL u = new URL(url);
                timeServerUrls.add(u);
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * 开启游戏内时间同步
     */
    private void startTimeSync() {
        // Both timers are cancelled first, so repeated updateTimeServers calls never leave extra
        // timers running.
        if (this.serverTimeTimer != null) {
            this.serverTimeTimer.cancel();
            this.serverTimeTimer = null;
        }
        if (this.gameTimeTimer != null) {
            this.gameTimeTimer.cancel();
            this.gameTimeTimer = null;
        }

        // With an empty list syncServerTime just copies the device clock.

        // 从服务器同步时间戳
        this.serverTimeTimer = new Timer();
        this.serverTimeTask = new TimerTask() {
            @Override
            public void run() {
                AppActivity.syncServerTime();
            }
        };
        // Each timer waits 1 s and then fires every 1 s on its own thread. Because the two are
        // independent, a push may send the value stored before the latest sync.
        this.serverTimeTimer.schedule(this.serverTimeTask, 1000, 1000);

        // 推送当前时间戳给游戏
        this.gameTimeTimer = new Timer();
        this.gameTimeTask = new TimerTask() {
            @Override
            public void run() {
                // The time is sent as a decimal string of epoch milliseconds.
                instance.invokeJsWithValue(
                        "NativeManager.onTimeChangedCall",
                        String.valueOf(serverTimeMillis)
                );
            }
        };
        this.gameTimeTimer.schedule(this.gameTimeTask, 1000, 1000);
    }

    /**
     * 登录
     * @param data
     */
    public static void login2(String data) {
        // The argument is not read. The result arrives through the callback that
        // registerLoginCallback installs during initSdk, so login depends on initGame having run.
        XmSdk.getInstance().login(instance);
    }

    /**
     * 注销账号
     */
    public static void logout2() {
        XmSdk.getInstance().logout(instance);
    }

    /**
     * 错误弹窗
     * @param message
     */
    public static void showErrorDialog(final String message) {
        instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A new dialog is built only when none is showing. A visible dialog is reused and
                // gets the new message, so at most one error dialog is on screen.
                if (errorDialog == null || !errorDialog.isShowing()) {
                    errorDialog = new ErrorDialog(instance);
                }
                errorDialog
                        .setMessage(message)
                        .setTitle("异常提示")
                        .setButtonText("关闭游戏")
                        .setCancelEnabled(true)
                        .setListener(new ErrorDialog.ErrorDialogListener() {
                            @Override
                            public void onConfirm() {
                                // Confirming closes the game by finishing the activity.
                                AppActivity.exitApp();
                            }

                            @Override
                            public void onDismiss() {
                                errorDialog.dismiss();
                            }
                        })
                        .show();
            }
        });
    }

    public static void openPlatform(String data) {
        // The raw argument is passed through as the URL to open.
        IntentUtil.openUrl(instance, data);
    }

    /**
     * 读取游戏存档
     * @param data
     * @return
     */
    public static String readSavedData(String data) {
        // Input is JSON with uid and an optional readBackup flag. The result is JSON with "data"
        // from the main or backup save and "pbData" from the PB common file, which has no backup
        // variant. The contents are returned as stored, still encrypted.
        Log.v(logTag, "-----------------readSavedData");
        Map ret = new HashMap<String, Object>();
        Map msg = JsonUtil.parseMap(data);
        String uid = (String) msg.get("uid");
        boolean readBackup = false;
        if (msg.containsKey("readBackup")) {
            readBackup = (Boolean) msg.get("readBackup");
        }
        // 读文件后返回
        String saveFilePath = getStoragePath() + "/" + saveFolderName + File.separator + userDataPrefix + uid;
        // For uid "42" with readBackup true, this reads .../g_spfactory_udata_42_s instead of
        // .../g_spfactory_udata_42.
        if (readBackup) {
            saveFilePath += backupSuffix;
        }
        ret.put("data", StreamUtil.readFile(saveFilePath));
        String pbCommonPath = getStoragePath() + "/" + saveFolderName + File.separator + pbCommonPrefix + uid;
        ret.put("pbData", StreamUtil.readFile(pbCommonPath));
        return JsonUtil.toJson(ret);
    }

    /**
     * 读取地图存档
     * @param data
     * @return
     */
    public static String readSavedMapData(String data) {
        Map ret = new HashMap<String, Object>();
        Map msg = JsonUtil.parseMap(data);
        String uid = (String) msg.get("uid");
        // mid must arrive as a JSON string here, because the cast fails on a number. writeMapData
        // accepts either form through String.valueOf.
        String mid = (String) msg.get("mid"); // 地图ID
        boolean readBackup = false;
        if (msg.containsKey("readBackup")) {
            readBackup = (Boolean) msg.get("readBackup");
        }
        // 读文件后返回
        String saveFilePath = getStoragePath() + "/" + saveFolderName + File.separator + userMapDataPrefix + mid + "_" + uid;
        if (readBackup) {
            saveFilePath += backupSuffix;
        }
        ret.put("data", StreamUtil.readFile(saveFilePath));
        // For mid "3" and uid "42", this reads PB_Map_3_42. Both files are looked up under the
        // same mid_uid pair.
        String pbMapPath = getStoragePath() + "/" + saveFolderName + File.separator + pbMapPrefix + mid + "_" + uid;
        ret.put("pbData", StreamUtil.readFile(pbMapPath));
        return JsonUtil.toJson(ret);
    }

    /**
     * 读取地图数据，异步处理~
     * @param data
     */
    public static void readSavedMapDataAsync(final String data) {
        // Does the read on a fresh thread and posts the JSON result to onReadSavedMapDataCall on
        // the GL thread. An exception during the read ends the thread without any callback.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String ret = AppActivity.readSavedMapData(data);
                instance.invokeJsWithValue(
                        "NativeManager.onReadSavedMapDataCall",
                        ret
                );
            }
        }).start();
    }

    /**
     * Input must carry a boolean "sync", or unboxing throws. With sync true the write runs on the
     * caller's thread before this returns; otherwise it runs on a new thread.
     */
    public static void saveData(final String data) {
        if (isSaving) {
            pendingSaveData = data;
            return;
        }
        Map msg = JsonUtil.parseMap(data);
        boolean sync = (Boolean) msg.get("sync");
        isSaving = true;
        if (sync) {
            // 存档
            writeGameData(data);
        } else {
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // 存档
                    writeGameData(data);
                }
            });
            thread.setPriority(Thread.MAX_PRIORITY);
            thread.start();
        }
    }

    /**
     * 保存地图数据~
     * @param data
     */
    public static void saveMapData(final String data) {
        // Same flow as saveData but for map saves, with its own flag and its own single pending
        // slot.
        if (isMapSaving) {
            pendingMapSaveData = data;
            return;
        }
        Map msg = JsonUtil.parseMap(data);
        boolean sync = (Boolean) msg.get("sync");
        isMapSaving = true;
        if (sync) {
            writeMapData(data);
        } else {
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    writeMapData(data);
                }
            });
            thread.setPriority(Thread.MAX_PRIORITY);
            thread.start();
        }
    }

    /**
     * 保存地图PB数据
     * @param pbData
     * @param uid
     * @param mid
     */
    public static synchronized void saveMapPBData(String pbData, String uid, String mid) {
        // static synchronized locks on the class, so this and savePBData never write at the same
        // time. A null pbData returns without posting any callback.
        if (pbData == null) {
            return;
        }

        int errorCode = 1;
        String errorMsg = "";
        FileOutputStream fos = null;
        try {
            String dirPath = getStoragePath() + "/" + saveFolderName;
            File saveDir = new File(dirPath);
            if (!saveDir.exists()) {
                saveDir.mkdirs();
            }

            // 1.加密
            byte[] result_bytes = CryptoUtil.encryptBytes(
                    pbData.getBytes(StandardCharsets.UTF_8)
            );

            // 2.写文件
            String filePath = dirPath + File.separator + pbMapPrefix + mid + "_" + uid;
            File saveFile = new File(filePath);
            if (!saveFile.exists()) {
                saveFile.createNewFile();
            }
            // Opening the stream truncates any existing file, so each save replaces the whole
            // file.
            fos = new FileOutputStream(saveFile);
            fos.write(result_bytes);
            fos.flush();
        } catch (Exception e) {
            e.printStackTrace();
            errorCode = -1;
            errorMsg = e.getMessage();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        Map<String, Object> data = new HashMap<String, Object>();
        // errorCode is an int here (1 or -1), not a short as in the init and login maps. errorMsg
        // may be null when the exception had no message.
        data.put("errorCode", errorCode);
        data.put("errorMsg", errorMsg);

        instance.invokeJsWithMap("NativeManager.onSaveMapPBDataCall", data);
    }

    /**
     * 同步保存PB数据
     * @param pbData
     * @param uid
     */
    public static synchronized void savePBData(String pbData, String uid) {
        // Same write path as saveMapPBData, but the target is PB_Comn_<uid> and the result goes to
        // onSavePBDataCall.
        if (pbData == null) {
            return;
        }

        int errorCode = 1;
        String errorMsg = "";
        FileOutputStream fos = null;
        try {
            String dirPath = getStoragePath() + "/" + saveFolderName;
            File saveDir = new File(dirPath);
            if (!saveDir.exists()) {
                saveDir.mkdirs();
            }

            // 1.加密
            byte[] result_bytes = CryptoUtil.encryptBytes(
                    pbData.getBytes(StandardCharsets.UTF_8)
            );

            // 2.写文件
            String filePath = dirPath + File.separator + pbCommonPrefix + uid;
            File saveFile = new File(filePath);
            if (!saveFile.exists()) {
                saveFile.createNewFile();
            }
            fos = new FileOutputStream(saveFile);
            fos.write(result_bytes);
            fos.flush();
        } catch (Exception e) {
            e.printStackTrace();
            errorCode = -1;
            errorMsg = e.getMessage();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        Map<String, Object> data = new HashMap<String, Object>();
        data.put("errorCode", errorCode);
        data.put("errorMsg", errorMsg);

        instance.invokeJsWithMap("NativeManager.onSavePBDataCall", data);
    }

    /**
     * 更新时间同步服务器列表
     * @param urls
     */
    public static void updateTimeServers(String urls) {
        // Expects a JSON array of URL strings. It replaces the server list and restarts the timers
        // through startTimeSync.
        List<String> serverUrls = JsonUtil.parseList(urls, String.class);
        setTimeServers(serverUrls);
        instance.startTimeSync();
    }

    /**
     * 设置玩家游戏相关信息
     * @param data
     */
    public static void setRoleInfo(String data) {
        Map msg = JsonUtil.parseMap(data);
        final String type          = (String) msg.get("type");
        String roleId        = (String) msg.get("roleId");
        String roleName      = (String) msg.get("roleName");
        // These casts require the parser to yield Integer for numeric fields. createTime and
        // levelTime must be strings of digits, because they are cast to String before
        // Long.valueOf.
        int roleLevel        = (int) msg.get("roleLevel");
        String zoneId        = (String) msg.get("zoneId");
        String zoneName      = (String) msg.get("zoneName");
        int balance          = (int) msg.get("balance"); // 游戏币余额
        int vip              = (int) msg.get("vip");
        String partyName     = (String) msg.get("partyName"); // 公会
        long createTime      = Long.valueOf((String) msg.get("createTime"));
        long levelTime       = Long.valueOf((String) msg.get("levelTime"));

        RoleInfo roleInfo = new RoleInfo();
        roleInfo.setRoleId(roleId);
        roleInfo.setRoleName(roleName);
        roleInfo.setRoleLevel(roleLevel);
        roleInfo.setRoleLevelStr("");
        roleInfo.setZoneId(zoneId);
        roleInfo.setZoneName(zoneName);
        roleInfo.setBalance(balance);
        roleInfo.setVip(vip);
        roleInfo.setPartyName(partyName);
        roleInfo.setCreateTime(createTime); // 角色创建时间戳
        roleInfo.setLevelTime(levelTime); // 角色升级时间戳

        // The SDK call is made on the UI thread. Parsing and building the RoleInfo happen on the
        // caller's thread, so bad input throws there first.
        instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                XmSdk.getInstance().setRoleInfo(type, roleInfo);
            }
        });
    }

    /**
     * 展示广告
     * @param data 广告ID
     * @param type
     * @param extra
     */
    public static void showRewardAd(final String data, String type, String extra) {
        Log.v(logTag, "------请求播放广告----------------adId:" + data);
        adId = data;
        instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // When no ad is available, only a warning is logged and the script gets no
                // callback. hasRewardAd lets the script check availability first.
                if (XmSdk.getInstance().hasAd()) {
                    XmSdk.getInstance().showAd(instance, new AdPalyCallback() {
                        @Override
                        public void onAdFinish() {
                            Map<String, Object> ret = new HashMap<String, Object>();
                            ret.put("adId", data);
                            instance.invokeJsWithMap("AdManager.onGotAward", ret);
                        }
                    });
                } else {
                    Log.w(logTag, "无广告");
                }
            }
        });
    }

    /**
     * 发送推送消息
     * @param data
     */
    public static int sendNotification(String data) {
        Map msg = JsonUtil.parseMap(data);
        // String.valueOf turns a missing key into the text "null", not into an exception.
        String title = String.valueOf(msg.get("title"));
        String contents = String.valueOf(msg.get("contents"));
        String app_id = String.valueOf(msg.get("app_id"));

        NotificationBuilder builder = new NotificationBuilder();
        return builder
                .setTitle(title)
                .setContents(contents)
                .setAppId(app_id)
                .build()
                .show(instance);
    }

    /**
     * 同步服务器时间
     */
    public static void syncServerTime() {
        try {
            if (timeServerUrls.size() > 0) {
                // The URL is chosen at random on each tick, which spreads polling across the
                // listed servers.
                URL url = timeServerUrls.get(RandomUtil.nextInt(0, timeServerUrls.size()));
                URLConnection conn = url.openConnection();
                conn.connect();
                // getDate reads the HTTP Date header and returns 0 when the header is absent, so
                // the stored time can become 0. On IOException the previous value is kept.
                serverTimeMillis = conn.getDate();
            } else {
                serverTimeMillis = System.currentTimeMillis();
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * All three helpers post to the GL thread because the script engine runs there. Callers on UI,
     * timer and worker threads therefore go through these and never call the bridge directly.
     */
    private void invokeJs(final String funcName) {
        this.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                NativeJsBridge.invokeJs(funcName);
            }
        });
    }

    private void invokeJsWithValue(final String funcName, final String funcValue) {
        this.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                NativeJsBridge.invokeJs(funcName, funcValue);
            }
        });
    }

    private void invokeJsWithMap(final String funcName, final Map<String, Object> funcValue) {
        this.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                NativeJsBridge.invokeJs(funcName, funcValue);
            }
        });
    }

    /**
     * 写入游戏数据
     * @param data
     */
    private static void writeGameData(String data) {
        // 1.保存存档
        int errorCode = 1;
        String errorMsg = "";

        FileOutputStream fos = null;
        try {
            // The PB part is saved first through savePBData, which posts its own callback. The
            // onSavePBDataCall therefore reaches the script before onSaveDataCall from the same
            // request.
            Map msg = JsonUtil.parseMap(data);
            final String uid = (String) msg.get("uid");
            String key = (String) msg.get("key");
            final String pbData = (String) msg.get("pbData");
            if (pbData != null && pbData.trim().length() > 0) {
                // 保存PB数据
                savePBData(pbData, uid);
            }

            // 移除pbData/key，不写入存档
            msg.remove("key");
            msg.remove("pbData");

            // 1.加密~
            String result_str = CryptoUtil.encrypt(JsonUtil.toJson(msg), key);

            // 2.写文件
            String dirPath = getStoragePath() + "/" + saveFolderName;
            File saveDir = new File(dirPath);
            if (!saveDir.exists()) {
                saveDir.mkdirs();
            }
            String filePath = dirPath + File.separator + userDataPrefix + uid;
            File saveFile = new File(filePath);
            if (!saveFile.exists()) {
                saveFile.createNewFile();
            }
            fos = new FileOutputStream(saveFile);
            fos.write(result_str.getBytes(StandardCharsets.UTF_8));
            fos.flush();

            // 3.保存备份文件
            writeGameBackup(result_str, uid);
        } catch (Exception e) {
            e.printStackTrace();
            errorCode = -1;
            errorMsg = e.getMessage();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        Map<String, Object> ret = new HashMap<String, Object>();
        ret.put("errorCode", errorCode);
        ret.put("errorMsg", errorMsg);

        // 4.回调游戏执行存档回调
        instance.invokeJsWithMap("NativeManager.onSaveDataCall", ret);

        // Clears the flag after the callback is posted. The queued request is taken and cleared
        // before it is replayed, so it is written once and on this same thread.
        isSaving = false;
        if (pendingSaveData != null) {
            String pendingData = pendingSaveData;
            pendingSaveData = null;
            saveData(pendingData);
        }
    }

    /**
     * 写入游戏数据备份文件
     * @param data
     * @param uid
     */
    private static void writeGameBackup(String data, String uid) {
        // Writes the same encrypted string as the main file, so the backup is an exact copy that
        // readSavedData can return with readBackup.
        if (instance.isPaused) {
            // 暂停时不写备份
            return;
        }
        FileOutputStream fos = null;
        try {
            String dirPath = getStoragePath() + "/" + saveFolderName;
            File saveDir = new File(dirPath);
            if (!saveDir.exists()) {
                saveDir.mkdirs();
            }

            String filePath = dirPath + File.separator + userDataPrefix + uid + backupSuffix;
            File saveFile = new File(filePath);
            if (!saveFile.exists()) {
                saveFile.createNewFile();
            }

            fos = new FileOutputStream(saveFile);
            fos.write(data.getBytes(StandardCharsets.UTF_8));
            fos.flush();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 写入游戏地图数据
     * @param data
     */
    private static void writeMapData(String data) {
        // 1.保存存档
        int errorCode = 1;
        String errorMsg = "";

        FileOutputStream fos = null;
        try {
            Map msg = JsonUtil.parseMap(data);
            final String uid = (String) msg.get("uid");
            String key = (String) msg.get("key");
            // mid is turned into text with String.valueOf, so a numeric or string mid gives the
            // same file name, e.g. 3 → g_spfactory_umdata_3_42.
            final String mid = String.valueOf(msg.get("mid"));
            final String pbData = (String) msg.get("pbData");
            if (pbData != null && pbData.trim().length() > 0) {
                // 保存PB数据
                saveMapPBData(pbData, uid, mid);
            }

            // 移除pbData/key，不写入存档
            msg.remove("key");
            msg.remove("pbData");

            // 1.加密~
            String result_str = CryptoUtil.encrypt(JsonUtil.toJson(msg), key);

            // 2.写文件
            String dirPath = getStoragePath() + "/" + saveFolderName;
            File saveDir = new File(dirPath);
            if (!saveDir.exists()) {
                saveDir.mkdirs();
            }
            String filePath = dirPath + File.separator + userMapDataPrefix + mid + "_" + uid;
            File saveFile = new File(filePath);
            if (!saveFile.exists()) {
                saveFile.createNewFile();
            }
            fos = new FileOutputStream(saveFile);
            fos.write(result_str.getBytes(StandardCharsets.UTF_8));
            fos.flush();

            // 3.保存备份文件
            writeMapBackup(result_str, uid, mid);
        } catch (Exception e) {
            e.printStackTrace();
            errorCode = -1;
            errorMsg = e.getMessage();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        Map<String, Object> ret = new HashMap<String, Object>();
        ret.put("errorCode", errorCode);
        ret.put("errorMsg", errorMsg);

        // 4.回调游戏执行存档回调
        instance.invokeJsWithMap("NativeManager.onSaveMapDataCall", ret);

        // Clears the map flag after the callback is posted and clears the pending slot before
        // handing its data back to saveMapData.
        isMapSaving = false;
        if (pendingMapSaveData != null) {
            String pendingData = pendingMapSaveData;
            pendingMapSaveData = null;
            saveMapData(pendingData);
        }
    }

    private static void writeMapBackup(String data, String uid, String mid) {
        // Same rule as writeGameBackup: no backup while paused. The target name ends in mid_uid_s.
        if (instance.isPaused) {
            // 暂停时不写备份
            return;
        }
        FileOutputStream fos = null;
        try {
            String dirPath = getStoragePath() + "/" + saveFolderName;
            File saveDir = new File(dirPath);
            if (!saveDir.exists()) {
                saveDir.mkdirs();
            }

            String filePath = dirPath + File.separator + userMapDataPrefix + mid + "_" + uid + backupSuffix;
            File saveFile = new File(filePath);
            if (!saveFile.exists()) {
                saveFile.createNewFile();
            }

            fos = new FileOutputStream(saveFile);
            fos.write(data.getBytes(StandardCharsets.UTF_8));
            fos.flush();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 退出游戏
     */
    public static void exitApp() {
        // Called from the error dialog's confirm button and from the SDK exit callback.
        instance.finish();
    }

    /**
     * 读文件中内容
     * @param files
     * @return
     */
    private static Map<String, String> readAssetMd5s(List<String> files) {
        // A null list yields null rather than an empty map. An asset that cannot be opened is
        // logged and skipped, so the map can have fewer entries than the list. Keys are asset
        // paths and values are file contents.
        if (files == null) {
            return null;
        }
        Map<String, String> ret = new HashMap<>();
        AssetManager assetManager = instance.getResources().getAssets();
        for (String fp : files) {
            InputStream inputStream = null;
            try {
                inputStream = assetManager.open(fp);
                ret.put(fp, StreamUtil.readStream(inputStream));
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return ret;
    }

    public static String getStoragePath() {
        // Every save and read path sits under the root of external storage. The storage permission
        // checks in initGame and the 999 handler cover this access.
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    public static String getTestPlanConfig() {
        Map<String, Object> ret = new HashMap<String, Object>();
        ret.put("testPlan", ChannelConfig.TEST_PLAN);
        ret.put("isTestPlan", ChannelConfig.IS_TEST_PLAN);
        return JsonUtil.toJson(ret);
    }

    /**
     * Returns an empty string when the package lookup fails.
     */
    public static String getVersionName() {
        String versionName = "";
        PackageManager packageManager = instance.getPackageManager();
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(instance.getPackageName(), 0);
            if (packageInfo != null) {
                versionName = packageInfo.versionName;
            }

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }

    /**
     * 游戏内支付
     * @param data
     */
    public static void pay2(String data) {
        Map msg = JsonUtil.parseMap(data);
        int amount = (int) msg.get("amount");
        final String productId = String.valueOf(msg.get("productId"));
        String productName = (String) msg.get("productName");
        int count = (int) msg.get("count");
        String productDesc = (String) msg.get("productDesc");
        final String extraInfo = (String) msg.get("extraInfo"); // 自定义信息
        String roleId = String.valueOf(msg.get("roleId"));
        String roleName = (String) msg.get("roleName");
        int roleLevel = (int) msg.get("roleLevel");
        String zoneId = String.valueOf(msg.get("zoneId"));
        String zoneName = (String) msg.get("zoneName");
        int balance = (int) msg.get("balance"); // 游戏币余额
        int vip = (int) msg.get("vip");
        String partyName = (String) msg.get("partyName"); // 公会
        long createTime = Long.valueOf(String.valueOf(msg.get("createTime")));
        long levelTime = Long.valueOf(String.valueOf(msg.get("levelTime")));

        PayInfo payInfo = new PayInfo();
        payInfo.setAmount(amount);
        payInfo.setProductId(productId);
        payInfo.setProductName(productName);
        payInfo.setCount(count);
        payInfo.setProductDesc(productDesc);
        payInfo.setExtraInfo(extraInfo);

        RoleInfo roleInfo = new RoleInfo();
        roleInfo.setRoleId(roleId);
        roleInfo.setRoleName(roleName);
        roleInfo.setRoleLevel(roleLevel);
        roleInfo.setZoneId(zoneId);
        roleInfo.setZoneName(zoneName);
        roleInfo.setBalance(balance); // 货币余额
        roleInfo.setVip(vip);
        roleInfo.setPartyName(partyName); // 公会
        roleInfo.setCreateTime(createTime);
        roleInfo.setLevelTime(levelTime);
        payInfo.setRoleInfo(roleInfo);

        instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                XmSdk.getInstance().pay(instance, payInfo, new PayCallBack() {
                    @Override
                    public void onError(String message) {
                        Map<String, Object> ret = new HashMap<>();
                        ret.put("errorCode", (short) 1);
                        ret.put("msg", message);
                        ret.put("productId", productId);
                        ret.put("orderNo", extraInfo);
                        ret.put("payChannel", 4);

                        Log.v(logTag, "支付失败回调-------------------------");
                        instance.invokeJsWithMap("NativeManager.onPayCall", ret);
                    }

                    @Override
                    public void onSuccess() {
                        Map<String, Object> ret = new HashMap<>();
                        ret.put("errorCode", (short) 1);
                        ret.put("msg", "");
                        ret.put("productId", productId);
                        ret.put("orderNo", extraInfo);
                        ret.put("payChannel", 4);

                        Log.v(logTag, "支付成功回调-------------------------");
                        instance.invokeJsWithMap("NativeManager.onPayCall", ret);
                    }
                });
            }
        });
    }

    public static boolean hasRewardAd() {
        return XmSdk.getInstance().hasAd();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The SDK gets the result before the activity and SDKWrapper.
        XmSdk.getInstance().onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
        SDKWrapper.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        SDKWrapper.getInstance().onBackPressed();
        super.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        XmSdk.getInstance().onConfigurationChanged(configuration);
        SDKWrapper.getInstance().onConfigurationChanged(configuration);
        super.onConfigurationChanged(configuration);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The instance is assigned before the task-root check. When this activity is not the task
        // root, it returns early without the keep-screen-on flag or SDK setup, yet the static
        // instance still points at it.
        AppActivity.instance = this;

        if (!this.isTaskRoot()) {
            return;
        }

        //需要保持屏幕一直亮
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        SDKWrapper.getInstance().init(this);

        XmSdk.getInstance().onCreate(this);
    }

    @Override
    public Cocos2dxGLSurfaceView onCreateView() {
        Cocos2dxGLSurfaceView glSurfaceView = new Cocos2dxGLSurfaceView(this);
        // use RGB_565 when surface doesn't need alpha channel
        glSurfaceView.setEGLConfigChooser(5, 6, 5, 0, 16, 8);

        SDKWrapper.getInstance().setGLSurfaceView(glSurfaceView, this);

        return glSurfaceView;
    }

    @Override
    protected void onDestroy() {
        // XmSdk.onDestroy runs for every instance. SDKWrapper.onDestroy runs only for the task
        // root, mirroring the early return in onCreate.
        XmSdk.getInstance().onDestroy(this);
        super.onDestroy();
        if (this.serverTimeTimer != null) {
            this.serverTimeTimer.cancel();
        }
        if (this.gameTimeTimer != null) {
            this.gameTimeTimer.cancel();
        }

        if (!this.isTaskRoot()) {
            return;
        }

        SDKWrapper.getInstance().onDestroy();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Back is handed to the SDK exit flow. onGameExit forwards the key to the script,
                // and onSdkExit finishes the activity.
                XmSdk.getInstance().exit(instance, new ExitCallBack() {
                    @Override
                    public void onGameExit() {
                        Map<String, Object> msg = new HashMap<String, Object>(){{
                            put("keyCode", KeyEvent.KEYCODE_BACK);
                        }};
                        instance.invokeJsWithMap("NativeManager.onAndroidClickKeyBack", msg);
                    }

                    @Override
                    public void onSdkExit() {
                        AppActivity.exitApp();
                    }
                });
                // Returns false without calling super, so the default back handling on key-up is
                // skipped.
                return false;
            default:

                break;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        XmSdk.getInstance().onNewIntent(intent);
        super.onNewIntent(intent);
        SDKWrapper.getInstance().onNewIntent(intent);
    }

    @Override
    protected void onPause() {
        XmSdk.getInstance().onPause(this);
        super.onPause();
        SDKWrapper.getInstance().onPause();

        // From here until onResume, saves still write their main files but skip the backups.
        instance.isPaused = true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        XmSdk.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            // 999 is the request code this handler expects. In both outcomes initSdk runs, so the
            // SDK is initialised even when permission is denied. A denial sends errorCode 90001
            // with the storage message.
            case 999:
                Map<String, Object> message = new HashMap<String, Object>();
                if (PermissionUtil.allGranted(grantResults)) {
                    message.put("errorCode", (short) 1);
                } else {
                    message.put("errorCode", 90001);
                    message.put("msg", "游戏存档需要读写存储设备，请赋予读写存储设备的权限。");
                }
                initSdk(message);
                break;
        }
    }

    @Override
    protected void onRestart() {
        XmSdk.getInstance().onRestart(this);
        super.onRestart();
        SDKWrapper.getInstance().onRestart();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        XmSdk.getInstance().onRestoreInstanceState(savedInstanceState);
        SDKWrapper.getInstance().onRestoreInstanceState(savedInstanceState);
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        XmSdk.getInstance().onResume(this);
        super.onResume();
        SDKWrapper.getInstance().onResume();

        instance.isPaused = false;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        XmSdk.getInstance().onSaveInstanceState(outState);
        SDKWrapper.getInstance().onSaveInstanceState(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart() {
        SDKWrapper.getInstance().onStart();
        XmSdk.getInstance().onStart(this);
        super.onStart();
    }

    @Override
    protected void onStop() {
        XmSdk.getInstance().onStop(this);
        super.onStop();
        SDKWrapper.getInstance().onStop();
    }
}
