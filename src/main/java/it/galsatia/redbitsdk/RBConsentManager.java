/*
 * Keeps one app-wide record of the user's data-consent choice, loaded from default shared
 * preferences on the first getInstance and written back by consentGranted. Consent is needed only
 * when the locale's country is in RBAppConstants.kEEACountries and the stored grant is missing or
 * its partner list differs from the fixed list. displayConsentDialogIfNeeded is the entry point.
 * It either shows a non-cancelable dialog or loads services directly. The dialog's accept button
 * records consent, loads services and broadcasts ConsentGranted locally. The hosting activity
 * should forward onPause so an open dialog closes together with the activity.
 */
package it.galsatia.redbitsdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.Arrays;

public class RBConsentManager
{
    /**
     * Local broadcast action sent after the user accepts in the dialog; receivers register for it
     * with LocalBroadcastManager.
     */
    public final static String ConsentGranted = "ConsentGranted";

    private static RBConsentManager mInstance= null;
    private Activity activity;
    private boolean isGranted;
    private int grantTime;
    private String partnerList;

    private AlertDialog consentDialog;

    /**
     * The first caller's activity is kept until it finishes; then the caller's activity, as a
     * relaunched game's, takes its place, so the dialog, preferences and locale checks use a live
     * activity.
     */
    public static RBConsentManager getInstance(Activity myActivity)
    {
        if(mInstance == null)
        {
            synchronized(RBConsentManager.class) {
                if (mInstance == null)
                    mInstance = new RBConsentManager(myActivity);
            }
        }
        if (mInstance.activity.isFinishing() || mInstance.activity.isDestroyed())
            mInstance.activity = myActivity;
        return mInstance;
    }

    private RBConsentManager(Activity myActivity)
    {
        activity = myActivity;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(myActivity);
        isGranted = prefs.getBoolean("rb_consentGranted", false);

        // Without a stored grant, any saved time or partner list is ignored, leaving -1 and an
        // empty list.
        if(!isGranted){
            grantTime = -1;
            partnerList="";
        }
        else{
            grantTime = prefs.getInt("rb_grantTime", -1);
            partnerList = prefs.getString("rb_partnerList", "");
        }
    }

    public boolean isConsentGrantedOrNotRequired()
    {
        return !isConsentRequired();
    }

    private boolean isConsentRequired()
    {
        if(!isUserInEEA())
            return false;

        // The lists are compared by exact string, so a stored list that differs in order, spacing
        // or content counts as missing consent.
        return !isGranted ||  !partnerList.equals("Facebook,Google,Unity,Applovin,Apple,Chartboost,Twitter,Instagram,Pinterest,VK,Tiny Games,Vungle,HeyZap,IronSource");
    }

    public void consentGranted()
    {
        Log.d("GDPR", "GDPR consent granted");
        isGranted = true;
        // Seconds since the Unix epoch, truncated to int.
        grantTime = (int)(System.currentTimeMillis()/1000);
        partnerList = "Facebook,Google,Unity,Applovin,Apple,Chartboost,Twitter,Instagram,Pinterest,VK,Tiny Games,Vungle,HeyZap,IronSource";

        SharedPreferences.Editor prefEditor = PreferenceManager.getDefaultSharedPreferences(activity).edit();
        prefEditor.putBoolean("rb_consentGranted", isGranted);
        prefEditor.putInt("rb_grantTime", grantTime);
        prefEditor.putString("rb_partnerList", partnerList);
        // commit writes synchronously, so the grant is on disk before the dialog's accept handler
        // goes on to load services.
        prefEditor.commit();
    }

    public void displayConsentDialogIfNeeded()
    {
        if(isConsentRequired())
            displayConsentDialog();
        else
            RBActivityManager.getInstance().loadServices();
    }

    public void displayConsentDialog()
    {
        if (consentDialog == null || !consentDialog.isShowing())
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity, android.R.style.Theme_Holo_Light_Dialog);
            builder.setTitle(R.string.consent_dialog_title)
                .setCancelable(false)
                .setMessage(R.string.consent_dialog_text)
                .setPositiveButton(R.string.consent_dialog_button_url, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        RBUtils.openUrl(activity,"https://www.gamestudio.example/privacy-redirect.php");
                    }
                })
                .setNeutralButton(R.string.consent_dialog_button_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Consent is saved before services load and the broadcast comes last, so
                        // receivers already see isConsentGranted return true.
                        consentGranted();
                        RBActivityManager.getInstance().loadServices();
                        Intent intent = new Intent(ConsentGranted);
                        LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
                    }
                });
            consentDialog = builder.create();
            consentDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            consentDialog.show();
        }
    }

    /**
     * When the dialog is open at pause, the activity is finished as well as the dialog dismissed;
     * with no dialog showing this does nothing.
     */
    public void onPause()
    {
        if (consentDialog != null && consentDialog.isShowing())
        {
            consentDialog.dismiss();
            activity.finish();
        }
    }

    /**
     * Uses the resource configuration's locale, not the network or SIM country, and List.contains
     * matches the code case-sensitively against the array.
     */
    public boolean isUserInEEA()
    {
        // ISO 3166-1 alpha-2
        String countryCode = activity.getResources().getConfiguration().locale.getCountry();
        return Arrays.asList(RBAppConstants.kEEACountries).contains(countryCode);
    }

    public int getConsentTime()
    {
        return grantTime;
    }

    public String getPartnerList()
    {
        return partnerList;
    }

    public boolean isConsentGranted()
    {
        return isGranted;
    }
}
