/*
 * Makes and reads the links that open the game. A link is built locally as a long link on
 * RBAppConstants.kDynamicLinkDomain carrying the deep link ("link") and the app's package ("apn")
 * as query parameters. Answers go out as local broadcasts: "didCreateDynamicLink" (status,
 * dynamicLink, tag) and "didReceiveDynamicLink" (dynamicLink), which RedBitFWProxy forwards to the
 * native side.
 */
package it.galsatia.redbitsdk;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.json.JSONObject;

public class RBDynamicLinksManager
{
    private static RBDynamicLinksManager mInstance = null;
    private Context context;

    public static RBDynamicLinksManager getInstance(Context context)
    {
        if(mInstance == null)
        {
            synchronized(RBDynamicLinksManager.class) {
                if (mInstance == null)
                    mInstance = new RBDynamicLinksManager(context);
            }
        }
        return mInstance;
    }

    private RBDynamicLinksManager(Context newContext)
    {
        context = newContext;
    }

    /**
     * params: "link" (the deep link, required: without it the answer has status false and no
     * link) and "tag" (handed back).
     */
    public void createDynamicLink(JSONObject params)
    {
        String link = params.optString("link");
        Intent intent = new Intent("didCreateDynamicLink");
        intent.putExtra("status", !link.isEmpty());
        intent.putExtra("tag", params.optInt("tag"));
        if (!link.isEmpty())
        {
            Uri dynamicLink = Uri.parse(RBAppConstants.kDynamicLinkDomain + "/").buildUpon()
                    .appendQueryParameter("link", link)
                    .appendQueryParameter("apn", context.getPackageName())
                    .build();
            intent.putExtra("dynamicLink", dynamicLink.toString());
        }
        RBUtils.debugLog("[RBDynamicLinksManager::createDynamicLink] " + intent.getStringExtra("dynamicLink"));
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * A link that opened the app: its deep link is the "link" query parameter, or the link itself
     * when it has none.
     */
    public void handleIncomingLink(Uri data)
    {
        String deepLink = data.getQueryParameter("link");
        Intent intent = new Intent("didReceiveDynamicLink");
        intent.putExtra("dynamicLink", deepLink != null ? deepLink : data.toString());
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
