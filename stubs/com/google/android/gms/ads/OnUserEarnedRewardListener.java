/*
 * Part of the stand-in for the Google Mobile Ads SDK (the ad service is not here): told when the
 * user has earned a rewarded ad's reward.
 */
package com.google.android.gms.ads;

import com.google.android.gms.ads.rewarded.RewardItem;

public interface OnUserEarnedRewardListener {
    void onUserEarnedReward(RewardItem rewardItem);
}
