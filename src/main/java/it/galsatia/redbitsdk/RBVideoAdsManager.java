/*
 * One per process: the rewarded video ad. loadRewardedVideoAd loads one ad, showIncentVideo shows
 * it once; the results go out as local broadcasts (VideoAdFetchCompleted or VideoAdFetchFailed
 * after a load, VideoAdReward with the float extra "reward" when the reward is earned,
 * VideoAdDidHide when the ad is closed), which RedBitFWProxy hands to the native side. A shown ad
 * is used up: the game loads the next one.
 */
package it.galsatia.redbitsdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

public class RBVideoAdsManager
{
    public final static String VideoAdFetchCompleted = "VideoAdFetchCompleted";
    public final static String VideoAdFetchFailed = "VideoAdFetchFailed";
    public final static String VideoAdReward = "VideoAdReward";
    public final static String VideoAdDidHide = "VideoAdDidHide";

    private static RBVideoAdsManager mInstance = null;
    private Context context;
    private RewardedAd rewardedAd;

    /**
     * Only the first context, the activity, is kept; later arguments are ignored.
     */
    public static RBVideoAdsManager getInstance(Context context)
    {
        if (mInstance == null)
        {
            synchronized (RBVideoAdsManager.class) {
                if (mInstance == null)
                    mInstance = new RBVideoAdsManager(context);
            }
        }
        return mInstance;
    }

    private RBVideoAdsManager(Context context)
    {
        this.context = context;
    }

    public void loadRewardedVideoAd()
    {
        RewardedAd.load(context, "ca-app-pub-0000000000000000/REWARDED_AD_UNIT", new AdRequest.Builder().build(), new RewardedAdLoadCallback() {
            @Override
            public void onAdLoaded(RewardedAd ad) {
                RBUtils.debugLog("[RBVideoAdsManager] rewarded ad loaded");
                rewardedAd = ad;
                rewardedAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                    @Override
                    public void onAdDismissedFullScreenContent() {
                        rewardedAd = null;
                        broadcast(new Intent(VideoAdDidHide));
                    }
                });
                broadcast(new Intent(VideoAdFetchCompleted));
            }

            @Override
            public void onAdFailedToLoad(LoadAdError error) {
                Log.d("RBVideoAdsManager", "Rewarded ad load failed with code " + error.getCode() + " " + error.getMessage());
                rewardedAd = null;
                broadcast(new Intent(VideoAdFetchFailed));
            }
        });
    }

    public boolean isVideoReady()
    {
        return rewardedAd != null;
    }

    /**
     * Does nothing when no ad is loaded.
     */
    public void showIncentVideo()
    {
        if (rewardedAd == null)
            return;

        rewardedAd.show((Activity) context, rewardItem -> {
            RBUtils.debugLog("[RBVideoAdsManager] reward " + rewardItem.getAmount() + " " + rewardItem.getType());
            Intent intent = new Intent(VideoAdReward);
            intent.putExtra("reward", (float) rewardItem.getAmount());
            broadcast(intent);
        });
    }

    private void broadcast(Intent intent)
    {
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
