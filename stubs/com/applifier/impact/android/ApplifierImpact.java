/*
 * Stand-in for the Applifier Impact video ad SDK (its ad service is not here): campaigns are
 * available once it is set up, and showImpact plays a plain placeholder video, a dialog with a
 * close button, over the activity it was last given.
 */
package com.applifier.impact.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;

public class ApplifierImpact {
    public static ApplifierImpact instance = null;

    private Activity activity;

    public ApplifierImpact(Context context, String gameId) {
        instance = this;
    }

    public void changeActivity(Activity activity) {
        this.activity = activity;
    }

    public boolean canShowCampaigns() {
        return true;
    }

    public boolean showImpact() {
        activity.runOnUiThread(() -> new AlertDialog.Builder(activity)
                .setTitle("Video")
                .setMessage("Applifier video ad")
                .setPositiveButton("Close", null)
                .show());
        return true;
    }
}
