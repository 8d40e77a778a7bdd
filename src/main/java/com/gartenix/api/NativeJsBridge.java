/*
 * Builds script calls such as NativeManager.onLoginCall({...}) and hands them to the script
 * engine. Callers are on the GL thread, where the engine runs.
 */
package com.gartenix.api;

import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.json.JSONObject;

import java.util.Map;

import lib.core.util.JsonUtil;

public class NativeJsBridge {
    public static void invokeJs(String funcName) {
        Cocos2dxJavascriptJavaBridge.evalString(funcName + "()");
    }

    /**
     * The value goes over as a quoted string literal, with quotes, backslashes and control
     * characters escaped.
     */
    public static void invokeJs(String funcName, String value) {
        Cocos2dxJavascriptJavaBridge.evalString(funcName + "(" + JSONObject.quote(value) + ")");
    }

    public static void invokeJs(String funcName, Map<String, Object> value) {
        Cocos2dxJavascriptJavaBridge.evalString(funcName + "(" + JsonUtil.toJson(value) + ")");
    }
}
