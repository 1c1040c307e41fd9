/*
 * Stand-in for EasyNDK's bridge to the game's C++ side, which is not here. Each message meant for
 * the native side is logged under the tag "AndroidNDKHelper" as "callback {json}", where the
 * game's start reads it.
 */
package com.easyndk.classes;

import android.util.Log;

import org.json.JSONObject;

public class AndroidNDKHelper {
    private static Object receiver;

    public static void SetNDKReceiver(Object receiver) {
        AndroidNDKHelper.receiver = receiver;
    }

    public static void SendMessageWithParameters(String callback, JSONObject params) {
        Log.i("AndroidNDKHelper", callback + " " + params);
    }
}
