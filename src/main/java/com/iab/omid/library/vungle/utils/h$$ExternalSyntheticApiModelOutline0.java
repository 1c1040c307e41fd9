/*
 * Static helpers that each forward one call to the object passed in and return its result
 * unchanged. They hold no state, so they can be called in any order.
 */
package com.iab.omid.library.vungle.utils;

import android.view.WindowInsets;

import com.unity3d.services.ads.adunit.AdUnitRelativeLayout;
import com.unity3d.services.ads.video.VideoPlayerView;

import dalvik.system.DelegateLastClassLoader;

public final class h$$ExternalSyntheticApiModelOutline0 {
    public static /* synthetic */ WindowInsets m(AdUnitRelativeLayout adUnitRelativeLayout) {
        return adUnitRelativeLayout.getRootWindowInsets();
    }

    public static /* synthetic */ void m(VideoPlayerView videoPlayerView, int request) {
        videoPlayerView.setAudioFocusRequest(request);
    }

    /**
     * DelegateLastClassLoader searches dexPath for a class before asking parent, which reverses
     * the usual parent-first lookup.
     */
    public static /* synthetic */ DelegateLastClassLoader m(String dexPath, ClassLoader parent) {
        return new DelegateLastClassLoader(dexPath, parent);
    }

    // Stub methods
    public static void m() { }
    public static void m$1() { }
    public static void m$2() { }
}
