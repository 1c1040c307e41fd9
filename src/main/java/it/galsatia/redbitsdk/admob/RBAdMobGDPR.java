/*
 * Forwards a user's GDPR consent to four mediation SDKs, but only when RBConsentManager reports
 * that the user is in the EEA and has granted consent. The public method runs both checks, logs,
 * then calls one private helper per SDK, and each helper sets that SDK's consent to granted.
 */
package it.galsatia.redbitsdk.admob;

import android.app.Activity;
import android.util.Log;

import com.applovin.sdk.AppLovinPrivacySettings;
import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.privacy.model.GDPR;
import com.unity3d.ads.metadata.MetaData;
import com.vungle.ads.VunglePrivacySettings;

import it.galsatia.redbitsdk.RBConsentManager;

public class RBAdMobGDPR {
    public static void forwardGdprConsentToMediationPartners(Activity context) {
        // Outside the EEA no partner SDK receives a consent value from this method.
        if(!RBConsentManager.getInstance(context).isUserInEEA())
            return;

        if(!RBConsentManager.getInstance(context).isConsentGranted())
            return;

        Log.d("GDPR", "GDPR Forward consent");
        AppLovinGdprConsent(context);
        ChartboostGdprConsent(context);
        UnityGdprConsent(context);
        VungleGdprConsent();
    }

    private static void AppLovinGdprConsent(Activity context) {
        AppLovinPrivacySettings.setHasUserConsent(true, context);
        // The user is also marked as not age-restricted, with a fixed false value.
        AppLovinPrivacySettings.setIsAgeRestrictedUser(false, context);
    }

    private static void ChartboostGdprConsent(Activity context) {
        // The BEHAVIORAL value is what grants consent for Chartboost.
        Chartboost.addDataUseConsent(context, new GDPR(GDPR.GDPR_CONSENT.BEHAVIORAL));
    }

    private static void UnityGdprConsent(Activity context) {
        MetaData gdprMetaData = new MetaData(context);
        gdprMetaData.set("gdpr.consent", true);
        // Unity reads the metadata value only after commit is called.
        gdprMetaData.commit();
    }

    private static void VungleGdprConsent() {
        VunglePrivacySettings.setGDPRStatus(true, "1");
    }
}
