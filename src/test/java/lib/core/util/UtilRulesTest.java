/*
 * Checks, under Robolectric, the helper rules AppActivity relies on: JSON parsing and writing,
 * reading a missing file, combining permission results, the range of random numbers, and how
 * script calls are built for the bridge. Each test feeds fixed input and compares exact results.
 * The bridge test reads Android log entries captured by Robolectric's ShadowLog, where the stub
 * script engine writes every script string it gets.
 */
package lib.core.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.pm.PackageManager;

import com.gartenix.api.NativeJsBridge;

import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Rules of the helpers under AppActivity: JSON types, files, permissions, random, the bridge. */
@RunWith(RobolectricTestRunner.class)
public class UtilRulesTest {
    @Test
    public void jsonParsesTheTypesAppActivityCasts() {
        // The number types are expected to follow magnitude. 600 fits in an int and comes back as
        // Integer. 1700000000000 is above Integer.MAX_VALUE (2147483647) and comes back as Long.
        Map<String, Object> map = JsonUtil.parseMap(
                "{\"amount\":600,\"big\":1700000000000,\"sync\":true,\"uid\":\"42\","
                        + "\"md5files\":[\"a\",\"b\"],\"obj\":{\"n\":1},\"none\":null}");
        assertEquals(Integer.valueOf(600), map.get("amount"));
        assertEquals(Long.valueOf(1700000000000L), map.get("big"));
        assertEquals(Boolean.TRUE, map.get("sync"));
        assertEquals("42", map.get("uid"));
        assertEquals(Arrays.asList("a", "b"), map.get("md5files"));
        assertEquals(1, ((Map) map.get("obj")).get("n"));
        // A JSON null must survive as a key that is present with a null value, not as a missing
        // key.
        assertTrue(map.containsKey("none"));
        assertNull(map.get("none"));
        // The remove must not throw, so the parsed map has to be mutable.
        map.remove("uid");
        assertEquals(Arrays.asList("x", "y"), JsonUtil.parseList("[\"x\",\"y\"]", String.class));
    }

    @Test
    public void jsonWritesNestedMapsShortsAndNulls() {
        Map<String, Object> obj = new LinkedHashMap<>();
        obj.put("chuid", "u\"1");
        Map<String, Object> ret = new LinkedHashMap<>();
        ret.put("errorCode", (short) 1);
        ret.put("obj", obj);
        ret.put("data", null);
        ret.put("list", Arrays.asList(1, "two"));
        // LinkedHashMap keeps insertion order, which fixes the expected text. The short is written
        // as a plain 1. The quote in u"1 is escaped. The null entry is written as null rather than
        // dropped.
        assertEquals("{\"errorCode\":1,\"obj\":{\"chuid\":\"u\\\"1\"},\"data\":null,\"list\":[1,\"two\"]}",
                JsonUtil.toJson(ret));
    }

    @Test
    public void readFileOfAMissingFileIsNull() {
        assertNull(StreamUtil.readFile("/nonexistent/dir/save"));
    }

    @Test
    public void allGrantedNeedsEveryResultAndAtLeastOne() {
        int granted = PackageManager.PERMISSION_GRANTED;
        assertTrue(PermissionUtil.allGranted(new int[] {granted, granted}));
        assertFalse(PermissionUtil.allGranted(new int[] {granted, PackageManager.PERMISSION_DENIED}));
        // An empty result array counts as not granted, so at least one grant is required.
        assertFalse(PermissionUtil.allGranted(new int[0]));
    }

    @Test
    public void randomStaysBelowMax() {
        // Across 200 draws of nextInt(0, 2), the upper bound is exclusive and only 0 or 1 may
        // appear. A span of one, (0, 1), must always give 0.
        for (int i = 0; i < 200; i++) {
            int value = RandomUtil.nextInt(0, 2);
            assertTrue(value == 0 || value == 1);
        }
        assertEquals(0, RandomUtil.nextInt(0, 1));
    }

    @Test
    public void bridgeQuotesAndEscapesValues() {
        NativeJsBridge.invokeJs("NativeManager.onTimeChangedCall", "a\"b\\c\n");
        NativeJsBridge.invokeJs("GameManager.exitGame");
        Map<String, Object> map = new HashMap<>();
        map.put("keyCode", 4);
        NativeJsBridge.invokeJs("NativeManager.onAndroidClickKeyBack", map);
        // Entries come back in call order, so index 0, 1 and 2 match the three invokeJs calls
        // above.
        List<ShadowLog.LogItem> calls = ShadowLog.getLogsForTag(Cocos2dxJavascriptJavaBridge.TAG);
        // A string argument is quoted, and its quote, backslash and newline are escaped. A call
        // without arguments gets empty parentheses. A map argument is written as a JSON object.
        assertEquals("NativeManager.onTimeChangedCall(\"a\\\"b\\\\c\\n\")", calls.get(0).msg);
        assertEquals("GameManager.exitGame()", calls.get(1).msg);
        assertEquals("NativeManager.onAndroidClickKeyBack({\"keyCode\":4})", calls.get(2).msg);
    }
}
