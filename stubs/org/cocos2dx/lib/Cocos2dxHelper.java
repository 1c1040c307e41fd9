/*
 * Stand-in for cocos2d-x's helper. There is no GL thread without the engine, so runOnGLThread
 * runs the runnable on the main thread.
 */
package org.cocos2dx.lib;

import android.os.Handler;
import android.os.Looper;

public class Cocos2dxHelper {
    public static void runOnGLThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
