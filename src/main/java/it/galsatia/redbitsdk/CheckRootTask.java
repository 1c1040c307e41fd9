/*
 * Looks in the background for signs of a rooted device (an su binary in the usual system paths,
 * or a build signed with test keys) and answers through the proxy's RootCheck.
 */
package it.galsatia.redbitsdk;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Build;

import java.io.File;

public class CheckRootTask extends AsyncTask<Boolean, Void, Boolean>
{
    private final static String[] SU_PATHS = {"/system/app/Superuser.apk", "/sbin/su", "/system/bin/su",
            "/system/xbin/su", "/data/local/xbin/su", "/data/local/bin/su", "/system/sd/xbin/su",
            "/system/bin/failsafe/su", "/data/local/su", "/su/bin/su"};

    private RedBitFWProxy proxy;

    public CheckRootTask(Activity activity, RedBitFWProxy proxy)
    {
        this.proxy = proxy;
    }

    @Override
    protected Boolean doInBackground(Boolean... params)
    {
        if (Build.TAGS != null && Build.TAGS.contains("test-keys"))
            return true;
        for (String path : SU_PATHS)
            if (new File(path).exists())
                return true;
        return false;
    }

    @Override
    protected void onPostExecute(Boolean rooted)
    {
        RBUtils.debugLog("CheckRootTask rooted: " + rooted);
        proxy.RootCheck(rooted);
    }
}
