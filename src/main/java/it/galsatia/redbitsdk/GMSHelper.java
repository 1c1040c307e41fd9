/*
 * Google sign-in and the Play Games player for the game network calls of RedBitFWProxy. goSignIn
 * starts the sign-in screen; RedBitCocosActivity.loginCheck reads its result and, on success, calls
 * fetchPlayGamesAccount, which loads the current player and reports the login through
 * RBActivityManager (the "GameNetworkLogin" broadcast, which the proxy passes to the native side).
 */
package it.galsatia.redbitsdk;

import android.app.Activity;
import android.util.Log;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

public class GMSHelper
{
    private static GMSHelper mInstance = null;
    private Activity activity;
    private boolean loggedInPlayGames = false;
    private String gameNetworkId = "";
    private String gameNetworkDisplayName = "";
    private boolean manualSignIn = false;

    /**
     * Only the first caller's activity is kept; later arguments are ignored.
     */
    public static GMSHelper getInstance(Activity activity)
    {
        if(mInstance == null)
        {
            synchronized(GMSHelper.class) {
                if (mInstance == null)
                    mInstance = new GMSHelper(activity);
            }
        }
        return mInstance;
    }

    private GMSHelper(Activity activity)
    {
        this.activity = activity;
    }

    /**
     * The result comes back to RedBitCocosActivity.onActivityResult with RC_SIGN_IN.
     */
    public void goSignIn()
    {
        RBUtils.debugLog("GMSHelper::goSignIn");
        activity.startActivityForResult(GoogleSignIn.getClient(activity, GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN).getSignInIntent(),
                RedBitCocosActivity.RC_SIGN_IN);
    }

    public boolean isSignIn()
    {
        return getGoogleSignInAccount() != null;
    }

    public GoogleSignInAccount getGoogleSignInAccount()
    {
        return GoogleSignIn.getLastSignedInAccount(activity);
    }

    /**
     * A failure to load the player reports a failed sign-in, so the game may ask again.
     */
    public void fetchPlayGamesAccount()
    {
        Games.getPlayersClient(activity, getGoogleSignInAccount()).getCurrentPlayer()
                .addOnSuccessListener(new OnSuccessListener<Player>() {
                    @Override
                    public void onSuccess(Player player) {
                        gameNetworkId = player.getPlayerId();
                        gameNetworkDisplayName = player.getDisplayName();
                        loggedInPlayGames = true;
                        RBUtils.debugLog("GMSHelper::fetchPlayGamesAccount " + gameNetworkId + " " + gameNetworkDisplayName);
                        RBActivityManager.getInstance().onSignInSucceeded();
                    }
                }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        Log.d("GMS", "Failure on getting the current player " + e.getMessage());
                        RBActivityManager.getInstance().onSignInFailed();
                    }
                });
    }

    public boolean isLoggedInPlayGames()
    {
        return loggedInPlayGames;
    }

    public String getGameNetworkId()
    {
        return gameNetworkId;
    }

    public String getGameNetworkDisplayName()
    {
        return gameNetworkDisplayName;
    }

    /**
     * Kept as loginCheck passes it: false after the user cancelled sign-in, true otherwise.
     */
    public void enableManualSignIn(boolean enable)
    {
        manualSignIn = enable;
    }
}
