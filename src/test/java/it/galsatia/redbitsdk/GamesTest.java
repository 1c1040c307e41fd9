/*
 * Checks the proxy's Play Games sign-in and leaderboard paths under Robolectric. Each test starts
 * from a fresh launch, because GameHarness.launch resets the singletons. It then drives the
 * proxy's receiver methods directly and plays the sign-in screen by answering the activity started
 * for result, using account_id and display_name extras. Results are read in two ways: by counting
 * names in ShadowRedBitFWProxy.calls, and from the ndk messages, each a callback name followed by
 * its JSON.
 */
package it.galsatia.redbitsdk;

import android.app.Activity;
import android.content.Intent;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.Collections;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GamesTest {
    /**
     * Set by each test from GameHarness.launch before any helper runs; the helpers read the
     * activities it started.
     */
    private RedBitCocosActivity activity;

    /**
     * Consumes the next activity started for result and returns its action and request code, e.g.
     * "com.google.android.gms.auth.GOOGLE_SIGN_IN 42", or null when none is left.
     */
    private String nextStarted() {
        ShadowActivity.IntentForResult next = shadowOf(activity).getNextStartedActivityForResult();
        return next == null ? null : next.intent.getAction() + " " + next.requestCode;
    }

    /** Answers the next activity started for result, as the user does on the sign-in screen. */
    private void answer(int resultCode, Intent data) {
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(started.intent, resultCode, data);
        // Idling after the result lets the main-thread work it posts run before the test asserts.
        GameHarness.idle();
    }

    /**
     * Relies on loginGameNetworkReceiver starting the sign-in activity, which answer then
     * consumes; if nothing was started, answer dereferences null.
     */
    private void signIn(int resultCode, Intent data) throws Exception {
        GameHarness.proxy().loginGameNetworkReceiver(new JSONObject());
        answer(resultCode, data);
    }

    private static Intent ann() {
        return new Intent().putExtra("account_id", "p1").putExtra("display_name", "Ann");
    }

    private void signIn() throws Exception {
        signIn(Activity.RESULT_OK, ann());
    }

    @Test
    public void signInStartsOnceAndLogsThePlayerIn() throws Exception {
        activity = GameHarness.launch();
        RedBitFWProxy proxy = GameHarness.proxy();
        assertFalse(proxy.isLoggedInPlayGames());
        assertEquals("", proxy.getGameNetworkId());
        proxy.loginGameNetworkReceiver(new JSONObject());
        // The second call comes while the first sign-in is pending; the assertNull after answer
        // checks that it started no second screen.
        proxy.loginGameNetworkReceiver(new JSONObject());
        // peek leaves the start queued, so answer can still consume it.
        ShadowActivity.IntentForResult started = shadowOf(activity).peekNextStartedActivityForResult();
        assertEquals("com.google.android.gms.auth.GOOGLE_SIGN_IN 42", started.intent.getAction() + " " + started.requestCode);
        answer(Activity.RESULT_OK, ann());
        assertNull(nextStarted());
        // Exactly one completion is recorded for the one answered sign-in.
        assertEquals(1, Collections.frequency(ShadowRedBitFWProxy.calls, "gameNetworkLoginCompleted"));
        assertTrue(proxy.isLoggedInPlayGames());
        assertEquals("p1", proxy.getGameNetworkId());
        assertEquals("Ann", proxy.getGameNetworkDisplayName());
    }

    @Test
    public void failedSignInsClearTheRequest() throws Exception {
        activity = GameHarness.launch();
        signIn(Activity.RESULT_CANCELED, null);
        assertEquals(1, Collections.frequency(ShadowRedBitFWProxy.calls, "googleSignInCancelled"));
        assertFalse(GameHarness.proxy().loginGameNetworkRequested);

        // A cancel that carries status_code 7 is not counted as googleSignInCancelled, so the
        // count stays at 1, yet it still clears the request and logs nobody in.
        signIn(Activity.RESULT_CANCELED, new Intent().putExtra("status_code", 7));
        assertEquals(1, Collections.frequency(ShadowRedBitFWProxy.calls, "googleSignInCancelled"));
        assertFalse(ShadowRedBitFWProxy.calls.contains("gameNetworkLoginCompleted"));
        assertFalse(GameHarness.proxy().loginGameNetworkRequested);
        assertFalse(GameHarness.proxy().isLoggedInPlayGames());
    }

    @Test
    public void submittedScoreIsMyScore() throws Exception {
        activity = GameHarness.launch();
        signIn();
        // Leaderboard index 1 maps to the id leaderboard_cookies_per_second, and the score sent as
        // the string "1234" comes back as the number 1234.
        GameHarness.proxy().submitScoreReceiver(new JSONObject("{\"leaderboard\":1,\"score\":\"1234\"}"));
        GameHarness.proxy().getMyScoreForLeaderboardReceiver(new JSONObject("{\"leaderboard\":1}"));
        GameHarness.idle();
        assertTrue(GameHarness.ndk().contains(
                "didGetMyScore {\"status\":true,\"score\":1234,\"leaderboardId\":\"leaderboard_cookies_per_second\"}"));
    }

    @Test
    public void leaderboardsOpen() throws Exception {
        activity = GameHarness.launch();
        signIn();
        GameHarness.proxy().openAllLeaderboardsReceiver(new JSONObject());
        GameHarness.proxy().openLeaderboardReceiver(new JSONObject("{\"leaderboard\":0}"));
        GameHarness.idle();
        // The start carrying leaderboard_cookies, the id for index 0, is consumed first; the
        // all-leaderboards view with request code 5001 follows it.
        ShadowActivity.IntentForResult one = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("leaderboard_cookies", one.intent.getStringExtra("com.google.android.gms.games.LEADERBOARD_ID"));
        assertEquals("com.google.android.gms.games.VIEW_LEADERBOARDS 5001", nextStarted());
    }

    @Test
    public void signedOutScoresAreDroppedAndLeaderboardsAskForSignIn() throws Exception {
        activity = GameHarness.launch();
        GameHarness.proxy().submitScoreReceiver(new JSONObject("{\"leaderboard\":0,\"score\":\"5\"}"));
        GameHarness.proxy().getMyScoreForLeaderboardReceiver(new JSONObject("{\"leaderboard\":0}"));
        GameHarness.proxy().openAllLeaderboardsReceiver(new JSONObject());
        // While the player is signed out, these calls start sign-in screens; two are consumed here
        // before signIn answers the next one.
        assertEquals("com.google.android.gms.auth.GOOGLE_SIGN_IN 42", nextStarted());
        assertEquals("com.google.android.gms.auth.GOOGLE_SIGN_IN 42", nextStarted());

        signIn();
        GameHarness.proxy().getMyScoreForLeaderboardReceiver(new JSONObject("{\"leaderboard\":0}"));
        GameHarness.idle();
        // The score of 5 sent while signed out was not kept, so no didGetMyScore follows the
        // sign-in.
        assertTrue(GameHarness.ndk().stream().noneMatch(m -> m.startsWith("didGetMyScore")));
    }

    @Test
    public void friendsScoresAnswerFromTheRetrievedCache() throws Exception {
        activity = GameHarness.launch();
        signIn();
        RedBitFWProxy proxy = GameHarness.proxy();
        proxy.submitScoreReceiver(new JSONObject("{\"leaderboard\":0,\"score\":\"1234\",\"context\":\"skin3\"}"));
        GameHarness.network(activity, false); // the loads fail and answer nothing
        proxy.retrieveFriendsScores();
        proxy.getMyScoreForLeaderboardReceiver(new JSONObject("{\"leaderboard\":0}"));
        GameHarness.idle();
        GameHarness.network(activity, true);
        // With the loads failed, the score query sends nothing to the native side.
        assertTrue(GameHarness.ndk().stream().noneMatch(m -> m.startsWith("didGetMyScore")));
        JSONObject ask = new JSONObject("{\"leaderboard\":0,\"callback\":\"friends\"}");
        // The first ask comes before the retrieval with the network back on, and the second comes
        // after it. The assertions expect one answer with status false and one from the cache,
        // with Ann's score formatted as 1,234 and the context skin3 as skinId.
        proxy.getFriendsScoreAndNamesReceiver(ask);
        proxy.retrieveFriendsScores();
        GameHarness.idle();
        proxy.getFriendsScoreAndNamesReceiver(ask);
        GameHarness.idle();
        assertTrue(GameHarness.ndk().contains("friends {\"status\":false}"));
        assertTrue(GameHarness.ndk().contains(
                "friends {\"status\":true,\"scores\":[{\"name\":\"Ann\",\"score\":\"1,234\",\"skinId\":\"skin3\"}]}"));
    }
}
