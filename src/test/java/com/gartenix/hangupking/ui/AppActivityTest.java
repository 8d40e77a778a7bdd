/*
 * Drives AppActivity's static bridge methods as the game script calls them. It then checks the
 * script calls sent back, the save files written under the storage path, and the dialogs, intents
 * and notifications produced. Each test starts from a fresh resumed activity made in launch().
 * calls, awaitCalls and lastArg read the bridge's log under its tag after idling the main looper.
 * awaitCalls also polls for work finished off the main thread, and lastArg parses the JSON map of
 * the newest match.
 */
package com.gartenix.hangupking.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import lib.core.util.JsonUtil;
import lib.core.util.StreamUtil;

/** The bridge calls, made as the game's script makes them on the activity Robolectric launches. */
@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {
    /**
     * A complete save request. uid 42 names the files, key k1 encrypts them and pbData goes to the
     * PB file. sync true lets the tests read both callbacks right after saveData returns, and
     * level is a game field the encrypted file must not show.
     */
    private static final String SAVE =
            "{\"uid\":\"42\",\"key\":\"k1\",\"pbData\":\"pb-common\",\"sync\":true,\"level\":7}";

    /**
     * The controller is kept so tests can pause and resume the activity later.
     */
    private ActivityController<AppActivity> controller;
    private AppActivity activity;

    @Before
    public void launch() {
        controller = Robolectric.buildActivity(AppActivity.class).create().start().resume();
        activity = controller.get();
    }

    /**
     * This grants both storage permissions to the application, so initGame's check passes without
     * asking the user.
     */
    private void grantStorage() {
        shadowOf(activity.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** The script calls the engine stand-in got whose text starts with prefix. */
    private static List<String> calls(String prefix) {
        // Work the activity posts to the main looper has to run before its script calls show up in
        // the log.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> found = new ArrayList<>();
        // This is a prefix match, so "NativeManager.onSave" catches both onSavePBDataCall and
        // onSaveDataCall.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(Cocos2dxJavascriptJavaBridge.TAG)) {
            if (item.msg.startsWith(prefix)) {
                found.add(item.msg);
            }
        }
        return found;
    }

    /** The script calls starting with prefix, once there are at least count of them. */
    private static List<String> awaitCalls(String prefix, int count) throws InterruptedException {
        List<String> got = calls(prefix);
        // It polls up to 250 times at 20 ms each, about 5 seconds, and then fails with the count
        // it saw.
        for (int i = 0; got.size() < count && i < 250; i++) {
            Thread.sleep(20);
            got = calls(prefix);
        }
        assertTrue(prefix + " came " + got.size() + " times", got.size() >= count);
        return got;
    }

    /** The map argument of the latest call to name. */
    private static Map<String, Object> lastArg(String name) {
        List<String> found = calls(name + "(");
        assertFalse(name + " was not called", found.isEmpty());
        String call = found.get(found.size() - 1);
        // A call reads name(json). Cutting name.length() + 1 characters from the front and one
        // from the end leaves only the JSON, so "X.f({...})" gives "{...}".
        return JsonUtil.parseMap(call.substring(name.length() + 1, call.length() - 1));
    }

    private static File saveFile(String name) {
        // saveFile("") gives the Superfactory folder itself.
        return new File(AppActivity.getStoragePath() + "/Superfactory/" + name);
    }

    @Test
    public void startShowsTheEngineViewAndKeepsTheScreenOn() {
        View content = activity.findViewById(android.R.id.content);
        assertTrue(((android.view.ViewGroup) content).getChildAt(0) instanceof Cocos2dxGLSurfaceView);
        int flags = activity.getWindow().getAttributes().flags;
        assertTrue((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    }

    @Test
    public void initGameWithPermissionSendsTheAppInfo() {
        grantStorage();
        // With the permission already granted, init is answered at once. Of the two md5 paths
        // listed, only res/project.md5 comes back, so the second one is left out of the map.
        AppActivity.initGame("{\"needPermission\":true,\"md5files\":[\"res/project.md5\",\"res/absent.md5\"]}");

        Map<String, Object> init = lastArg("NativeManager.onGameInitCall");
        // In these tests, 1 is the errorCode of every call that succeeds.
        assertEquals(1, init.get("errorCode"));
        assertEquals("xingma", init.get("channel"));
        assertEquals("1.0.0", init.get("versionName"));
        assertEquals(1, init.get("versionCode"));
        assertEquals("", init.get("sign"));
        Map md5files = (Map) init.get("md5files");
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", md5files.get("res/project.md5"));
        assertEquals(1, md5files.size());
    }

    @Test
    public void initGameWithoutPermissionWaitsForTheRequest999() {
        // Without the permission, nothing is sent until the request with code 999 is answered.
        AppActivity.initGame("{\"needPermission\":true}");
        assertTrue(calls("NativeManager.onGameInitCall").isEmpty());
        assertEquals(999, shadowOf(activity).getLastRequestedPermission().requestCode);

        String[] permissions = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        int granted = PackageManager.PERMISSION_GRANTED;
        activity.onRequestPermissionsResult(999, permissions, new int[] {granted, granted});
        assertEquals(1, lastArg("NativeManager.onGameInitCall").get("errorCode"));

        int denied = PackageManager.PERMISSION_DENIED;
        // A second answer to the same request sends init again. One denial out of two gives
        // errorCode 90001 with a msg, and the channel is still included.
        activity.onRequestPermissionsResult(999, permissions, new int[] {granted, denied});
        Map<String, Object> init = lastArg("NativeManager.onGameInitCall");
        assertEquals(90001, init.get("errorCode"));
        assertTrue(((String) init.get("msg")).contains("存储"));
        assertEquals("xingma", init.get("channel"));
    }

    @Test
    public void loginAndLogoutReachTheScript() {
        // needPermission false skips the request, so init is sent at once.
        AppActivity.initGame("{\"needPermission\":false}");
        AppActivity.login2("{}");
        Map<String, Object> login = lastArg("NativeManager.onLoginCall");
        assertEquals(1, login.get("errorCode"));
        Map obj = (Map) login.get("obj");
        // Logging in with an empty object gives a guest account: the chuid is prefixed guest_ and
        // the timestamp is a string of digits.
        assertTrue(((String) obj.get("chuid")).startsWith("guest_"));
        assertTrue(((String) obj.get("timestamp")).matches("\\d+"));

        AppActivity.logout2();
        assertEquals(1, calls("GameManager.exitGame").size());
    }

    @Test
    public void errorDialogConfirmFinishesTheActivity() {
        AppActivity.showErrorDialog("存档损坏");
        // The second call shows no second dialog. The set of shown dialogs has one member, and its
        // text is the second message.
        AppActivity.showErrorDialog("网络异常");
        shadowOf(Looper.getMainLooper()).idle();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(1, new HashSet<>(ShadowDialog.getShownDialogs()).size());
        TextView message = dialog.findViewById(com.gartenix.hangupking.R.id.message);
        assertEquals("网络异常", message.getText().toString());
        TextView button = dialog.findViewById(com.gartenix.hangupking.R.id.button);
        assertEquals("关闭游戏", button.getText().toString());

        // The one button both closes the dialog and finishes the activity.
        button.performClick();
        assertFalse(dialog.isShowing());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void openPlatformStartsAViewIntent() {
        AppActivity.openPlatform("https://example.com/forum");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://example.com/forum", intent.getDataString());
    }

    @Test
    public void saveDataIsEncryptedAndReadBackAsStored() throws Exception {
        AppActivity.saveData(SAVE);

        // Both callbacks are already logged, with no wait, because SAVE has sync true.
        assertEquals(1, lastArg("NativeManager.onSavePBDataCall").get("errorCode"));
        assertEquals(1, lastArg("NativeManager.onSaveDataCall").get("errorCode"));
        String stored = new String(Files.readAllBytes(saveFile("g_spfactory_udata_42").toPath()), "UTF-8");
        // The plain field name is absent from the main file, and the _s backup holds the same
        // text.
        assertFalse(stored.contains("level"));
        assertEquals(stored, StreamUtil.readFile(saveFile("g_spfactory_udata_42_s").getPath()));
        String pb = StreamUtil.readFile(saveFile("PB_Comn_42").getPath());
        assertFalse(pb.contains("pb-common"));

        // Reading gives back each file's text as stored, still encrypted, under data and pbData.
        Map<String, Object> read = JsonUtil.parseMap(AppActivity.readSavedData("{\"uid\":\"42\"}"));
        assertEquals(stored, read.get("data"));
        assertEquals(pb, read.get("pbData"));
        // the onSavePBDataCall comes before the onSaveDataCall of the same request
        List<String> all = calls("NativeManager.onSave");
        assertTrue(all.get(0).startsWith("NativeManager.onSavePBDataCall"));

        // a save asked for while another is written waits for it, so the newer one is kept
        AppActivity.saveData("{\"uid\":\"42\",\"key\":\"k1\",\"sync\":false,\"level\":\"" + "7".repeat(200000) + "\"}");
        AppActivity.saveData("{\"uid\":\"42\",\"key\":\"k1\",\"sync\":false,\"level\":8}");
        awaitCalls("NativeManager.onSaveDataCall", 3);
        assertTrue(saveFile("g_spfactory_udata_42").length() < 1000);
    }

    @Test
    public void readSavedDataReadsTheBackupAndNullForNoSave() throws Exception {
        File dir = saveFile("");
        // mkdirs is needed because nothing has been saved yet in this test.
        dir.mkdirs();
        Files.write(saveFile("g_spfactory_udata_7_s").toPath(), "backup".getBytes("UTF-8"));

        Map<String, Object> read =
                JsonUtil.parseMap(AppActivity.readSavedData("{\"uid\":\"7\",\"readBackup\":true}"));
        assertEquals("backup", read.get("data"));
        assertTrue(read.containsKey("pbData"));
        assertEquals(null, read.get("pbData"));
        // A uid with no files at all gives this exact JSON text.
        assertEquals("{\"data\":null,\"pbData\":null}", AppActivity.readSavedData("{\"uid\":\"8\"}"));
    }

    @Test
    public void noBackupIsWrittenWhilePaused() {
        // While paused, the main file is written but not the _s backup. After resume, the same
        // save writes the backup too.
        controller.pause();
        AppActivity.saveData(SAVE);
        assertTrue(saveFile("g_spfactory_udata_42").exists());
        assertFalse(saveFile("g_spfactory_udata_42_s").exists());

        controller.resume();
        AppActivity.saveData(SAVE);
        assertTrue(saveFile("g_spfactory_udata_42_s").exists());
    }

    @Test
    public void saveMapDataNamesFilesByMidAndUidAndReadsThemBack() throws Exception {
        // Map files are named <mid>_<uid>, so mid 3 and uid 42 give umdata_3_42 and PB_Map_3_42.
        AppActivity.saveMapData("{\"uid\":\"42\",\"mid\":3,\"key\":\"k\",\"pbData\":\"map-pb\",\"sync\":true}");
        assertEquals(1, lastArg("NativeManager.onSaveMapPBDataCall").get("errorCode"));
        assertEquals(1, lastArg("NativeManager.onSaveMapDataCall").get("errorCode"));
        assertTrue(saveFile("g_spfactory_umdata_3_42_s").exists());
        assertTrue(saveFile("PB_Map_3_42").exists());

        AppActivity.saveMapData("{\"uid\":\"42\",\"mid\":\"3\",\"key\":\"k\",\"sync\":true}");
        String[] saves = saveFile("").list((dir, name) -> name.startsWith("g_spfactory_umdata_"));
        // mid as the string "3" writes the same two umdata files (main and _s) that the number
        // did, so the count stays at 2.
        assertEquals(2, saves.length);

        Map<String, Object> read =
                JsonUtil.parseMap(AppActivity.readSavedMapData("{\"uid\":\"42\",\"mid\":\"3\"}"));
        assertEquals(StreamUtil.readFile(saveFile("g_spfactory_umdata_3_42").getPath()), read.get("data"));
        assertEquals(StreamUtil.readFile(saveFile("PB_Map_3_42").getPath()), read.get("pbData"));

        // a map save asked for while another is written follows it into the map file alone
        AppActivity.saveMapData("{\"uid\":\"42\",\"mid\":\"3\",\"key\":\"k\",\"sync\":false,\"big\":\"" + "7".repeat(200000) + "\"}");
        AppActivity.saveMapData("{\"uid\":\"42\",\"mid\":\"3\",\"key\":\"k\",\"sync\":false}");
        // 4 is the two sync map saves plus these two. The user save file for uid 42 stays absent
        // because map saves never write it.
        awaitCalls("NativeManager.onSaveMapDataCall", 4);
        assertTrue(saveFile("g_spfactory_umdata_3_42").length() < 1000);
        assertFalse(saveFile("g_spfactory_udata_42").exists());
    }

    @Test
    public void readSavedMapDataAsyncPostsTheResult() throws Exception {
        AppActivity.saveMapData("{\"uid\":\"42\",\"mid\":\"5\",\"key\":\"k\",\"sync\":true}");
        String expected = AppActivity.readSavedMapData("{\"uid\":\"42\",\"mid\":\"5\"}");

        AppActivity.readSavedMapDataAsync("{\"uid\":\"42\",\"mid\":\"5\"}");
        List<String> got = awaitCalls("NativeManager.onReadSavedMapDataCall", 1);
        String call = got.get(0);
        // The argument arrives as a quoted string literal. Wrapping it in [] lets JSONArray
        // unquote it for the comparison.
        String arg = call.substring(call.indexOf('(') + 1, call.length() - 1);
        assertEquals(expected, new org.json.JSONArray("[" + arg + "]").getString(0));
    }

    @Test
    public void updateTimeServersPushesTheTimeEachSecond() throws Exception {
        long before = System.currentTimeMillis();
        // With an empty server list the time still goes out each second. After 2600 ms at least 2
        // ticks have arrived, and the last one carries the local time in milliseconds.
        AppActivity.updateTimeServers("[]");
        Thread.sleep(2600);
        List<String> ticks = calls("NativeManager.onTimeChangedCall");

        assertTrue(ticks.size() >= 2);
        String last = ticks.get(ticks.size() - 1);
        // \D strips every non-digit, which leaves only the number inside the call text.
        long time = Long.parseLong(last.replaceAll("\\D", ""));
        assertTrue(time >= before && time <= System.currentTimeMillis());

        // with a server list the timers go on (an unreachable server leaves the time as it was)
        AppActivity.updateTimeServers("[\"http://localhost:9/\"]");
        // Port 9 on localhost stands for a server that cannot be reached. The next two ticks have
        // to arrive anyway.
        awaitCalls("NativeManager.onTimeChangedCall", ticks.size() + 2);
    }

    @Test
    public void setRoleInfoHandsTheRoleToTheSdk() {
        AppActivity.setRoleInfo("{\"type\":\"levelUp\",\"roleId\":\"r1\",\"roleName\":\"王\",\"roleLevel\":12,"
                + "\"zoneId\":\"z1\",\"zoneName\":\"一区\",\"balance\":300,\"vip\":2,\"partyName\":\"p\","
                + "\"createTime\":\"1700000000\",\"levelTime\":\"1700000500\"}");
        shadowOf(Looper.getMainLooper()).idle();
        // The role goes to the XmSdk log as the type followed by the fields' map text, with the
        // numbers written as given.
        String got = ShadowLog.getLogsForTag("XmSdk").get(0).msg;
        assertTrue(got.startsWith("setRoleInfo levelUp {roleId=r1"));
        assertTrue(got.contains("roleLevel=12") && got.contains("createTime=1700000000"));
    }

    @Test
    public void rewardAdAwardsTheLatestAdId() {
        AppActivity.initGame("{\"needPermission\":false}");
        // Idling lets the setup that initGame posts finish before the ad is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(AppActivity.hasRewardAd());

        AppActivity.showRewardAd("ad-7", "reward", "");
        // The award names the adId passed to showRewardAd.
        assertEquals("ad-7", lastArg("AdManager.onGotAward").get("adId"));
    }

    @Test
    public void sendNotificationPostsItAndReturnsItsId() {
        int id = AppActivity.sendNotification("{\"title\":\"体力已满\",\"contents\":\"快回来\",\"app_id\":\"1001\"}");
        NotificationManager manager =
                (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is looked up by tag and id, where the tag is app_id.
        Notification posted = shadowOf(manager).getNotification("1001", id);
        assertEquals("体力已满", posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("快回来", posted.extras.getString(Notification.EXTRA_TEXT));
        // A second notification with no app_id still gets a fresh id.
        assertNotEquals(id, AppActivity.sendNotification("{\"title\":\"t\"}"));
    }

    @Test
    public void payAnsweredUnpaidReachesOnPayCall() {
        AppActivity.pay2("{\"amount\":600,\"productId\":\"gem_60\",\"productName\":\"60钻\",\"count\":1,"
                + "\"productDesc\":\"d\",\"extraInfo\":\"order-9\",\"roleId\":\"r1\",\"roleName\":\"n\","
                + "\"roleLevel\":3,\"zoneId\":1,\"zoneName\":\"z\",\"balance\":0,\"vip\":0,\"partyName\":\"\","
                + "\"createTime\":1700000000,\"levelTime\":\"1700000001\"}");
        Map<String, Object> pay = lastArg("NativeManager.onPayCall");
        // An unpaid answer still reaches the script. extraInfo comes back as orderNo and
        // payChannel is 4.
        assertTrue(((String) pay.get("msg")).contains("未付款"));
        assertEquals("gem_60", pay.get("productId"));
        assertEquals("order-9", pay.get("orderNo"));
        assertEquals(4, pay.get("payChannel"));
    }

    @Test
    public void configValuesForTheScript() {
        Map<String, Object> plan = JsonUtil.parseMap(AppActivity.getTestPlanConfig());
        // These values are ChannelConfig's TEST_PLAN and IS_TEST_PLAN.
        assertEquals("default", plan.get("testPlan"));
        assertEquals(false, plan.get("isTestPlan"));
        assertEquals("1.0.0", AppActivity.getVersionName());
        assertTrue(new File(AppActivity.getStoragePath()).isDirectory());
    }

    @Test
    public void backKeyIsHandedToTheScript() {
        KeyEvent up = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
        // onKeyUp returns false and hands KEYCODE_BACK, which is 4, to the script, so the activity
        // keeps running.
        assertFalse(activity.onKeyUp(KeyEvent.KEYCODE_BACK, up));
        assertEquals(4, lastArg("NativeManager.onAndroidClickKeyBack").get("keyCode"));
        assertFalse(activity.isFinishing());
    }
}
