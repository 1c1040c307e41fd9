/*
 * Part of the stand-in for the Google Mobile Ads SDK (the ad service is not here): a banner is a
 * solid coloured view of its ad size showing the word "Ad"; a load answers its listener.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {
    private AdListener listener;

    public AdView(Context context) {
        super(context);
        setText("Ad");
        setGravity(Gravity.CENTER);
        setTextColor(Color.WHITE);
        setBackgroundColor(Color.rgb(0x33, 0x66, 0x99));
    }

    /**
     * Every ad unit answers alike here.
     */
    public void setAdUnitId(String adUnitId) {}

    public void setAdSize(AdSize adSize) {
        float density = getResources().getDisplayMetrics().density;
        setWidth((int) (adSize.width * density));
        setHeight((int) (adSize.height * density));
    }

    /**
     * The answer goes to the listener set when it arrives: none once the listener is cleared.
     */
    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
        PlaceholderAds.answerLoad(getContext(),
                () -> {
                    if (listener != null)
                        listener.onAdLoaded();
                },
                error -> {
                    if (listener != null)
                        listener.onAdFailedToLoad(error);
                });
    }

    /**
     * No refresh runs here, so pausing and resuming have nothing to stop or restart.
     */
    public void pause() {}

    public void resume() {}

    /**
     * Nothing is held here to release: the view stays a plain view.
     */
    public void destroy() {}
}
