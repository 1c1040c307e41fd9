/*
 * Fetches the cross-promotion ads list for AdManager. A successful answer is cached and parsed on
 * the main thread.
 */
package it.galsatia.redbitsdk.campaignmanagement;

import android.os.AsyncTask;

import it.galsatia.redbitsdk.RBUtils;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class ServerRequestAsyncTask extends AsyncTask<String, Void, String>
{
    private AdManager adManager;

    public ServerRequestAsyncTask(AdManager adManager)
    {
        this.adManager = adManager;
    }

    @Override
    protected String doInBackground(String... params)
    {
        try
        {
            // Only params[0], the URL, is used. With no argument, the index error is caught below
            // like any other failure.
            HttpResponse response = new DefaultHttpClient().execute(new HttpGet(params[0]));
            // Any status other than 200 falls through to null.
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
                return EntityUtils.toString(response.getEntity());
        }
        catch (Exception e)
        {
            RBUtils.debugLog("ServerRequestAsyncTask::doInBackground " + e.getMessage());
        }
        return null;
    }

    @Override
    protected void onPostExecute(String json)
    {
        // Null stands for every failure, and then AdManager is not called at all.
        if (json == null)
            return;
        // Cached before parsing, so the text is kept even if parseJson throws.
        adManager.cacheJson(json);
        adManager.parseJson(json);
    }
}
