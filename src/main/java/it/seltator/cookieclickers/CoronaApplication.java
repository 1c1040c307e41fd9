/*
 * The app's application: the SDK's application, which also sets up the Applifier video ads that
 * the Corona plug-in plays.
 */
package it.seltator.cookieclickers;

import com.ansca.corona.CoronaEnvironment;
import com.applifier.impact.android.ApplifierImpact;

import it.galsatia.redbitsdk.RedBitApp;

public class CoronaApplication extends RedBitApp
{
    private final static String APPLIFIER_GAME_ID = "APPLIFIER_GAME_ID";

    @Override
    public void onCreate()
    {
        super.onCreate();
        new ApplifierImpact(this, APPLIFIER_GAME_ID);
    }

    /**
     * Plays the video over the Corona game's activity.
     */
    public void showApplifierVideo()
    {
        ApplifierImpact.instance.changeActivity(CoronaEnvironment.getCoronaActivity());
        ApplifierImpact.instance.showImpact();
    }
}
