/*
 * Part of the stand-in for the Google Mobile Ads SDK (the ad service is not here), not of the
 * SDK's API: what its ads share. A load answers on the main looper: loaded, or a network error
 * when the device has no active network by then, as the SDK answers offline. A full-screen ad is
 * a plain full-screen dialog that the user closes with its Close button.
 */
package com.google.android.gms.ads;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.function.Consumer;

public final class PlaceholderAds {
    public static void answerLoad(Context context, Runnable loaded, Consumer<LoadAdError> failed) {
        new Handler(Looper.getMainLooper()).post(() -> {
            NetworkInfo network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
            if (network != null && network.isConnectedOrConnecting())
                loaded.run();
            else
                failed.accept(new LoadAdError(AdRequest.ERROR_CODE_NETWORK_ERROR, "Network Error."));
        });
    }

    /**
     * Shows the ad and reports it shown; Close runs onClose (a rewarded ad's reward), then
     * reports it dismissed.
     */
    public static void show(Activity activity, String text, FullScreenContentCallback callback, Runnable onClose) {
        Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        TextView label = new TextView(activity);
        label.setText(text);
        label.setTextColor(Color.WHITE);
        layout.addView(label);
        Button close = new Button(activity);
        close.setText("Close");
        close.setOnClickListener(view -> {
            onClose.run();
            dialog.dismiss();
            callback.onAdDismissedFullScreenContent();
        });
        layout.addView(close);
        dialog.setContentView(layout);
        dialog.setCancelable(false);
        dialog.show();
        callback.onAdShowedFullScreenContent();
    }
}
