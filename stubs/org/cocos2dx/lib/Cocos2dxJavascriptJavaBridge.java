/*
 * Stand-in for the Cocos2d-x script engine's entry point: there is no game script here, so it
 * shows each script call it gets on standard output and in the log (tag "ScriptEngine").
 */
package org.cocos2dx.lib;

import android.util.Log;

public class Cocos2dxJavascriptJavaBridge {
    public static final String TAG = "ScriptEngine";

    public static void evalString(String value) {
        System.out.println("script <- " + value);
        Log.i(TAG, value);
    }
}
