/*
 * Robolectric shadow of RedBitFWProxy: each replaced method appends its name to the static list
 * calls, followed by its boolean or float argument where it takes one, so tests can check which
 * callbacks reached the game side and in what order.
 */
package it.galsatia.redbitsdk;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

/**
 * Plays the game's C++ side: records each call of the proxy's native methods.
 */
@Implements(RedBitFWProxy.class)
public class ShadowRedBitFWProxy {
    /**
     * Nothing in this class clears it, so entries pile up across calls; they read like "RootCheck
     * true" or "videoAdReward 2.5".
     */
    public static final List<String> calls = new ArrayList<>();

    @Implementation protected void gameNetworkLoginCompleted() { calls.add("gameNetworkLoginCompleted"); }
    @Implementation protected void googleSignInCancelled() { calls.add("googleSignInCancelled"); }
    @Implementation protected void RootCheck(boolean root) { calls.add("RootCheck " + root); }
    @Implementation protected void videoAdFetchCompleted() { calls.add("videoAdFetchCompleted"); }
    @Implementation protected void videoAdFetchFailed() { calls.add("videoAdFetchFailed"); }
    @Implementation protected void videoAdReward(float amount) { calls.add("videoAdReward " + amount); }
    @Implementation protected void videoAdDidHide() { calls.add("videoAdDidHide"); }
}
