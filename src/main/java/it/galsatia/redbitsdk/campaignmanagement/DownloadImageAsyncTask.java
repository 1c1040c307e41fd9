/*
 * Downloads one campaign's picture into the given folder under the given file name, then tells
 * AdManager to attach it to its ad (on the main thread).
 */
package it.galsatia.redbitsdk.campaignmanagement;

import android.os.AsyncTask;

import it.galsatia.redbitsdk.RBUtils;

import java.io.File;
import java.io.FileOutputStream;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class DownloadImageAsyncTask extends AsyncTask<String, Void, Boolean>
{
    private AdManager adManager;
    private String filename;
    private String path;

    public DownloadImageAsyncTask(AdManager adManager, String filename, String path)
    {
        this.adManager = adManager;
        this.filename = filename;
        this.path = path;
    }

    @Override
    protected Boolean doInBackground(String... params)
    {
        try
        {
            HttpResponse response = new DefaultHttpClient().execute(new HttpGet(params[0]));
            if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK)
                return false;
            // Read whole before writing, so that a failed download leaves no partial file behind.
            byte[] picture = EntityUtils.toByteArray(response.getEntity());
            try (FileOutputStream out = new FileOutputStream(new File(path, filename)))
            {
                out.write(picture);
            }
            return true;
        }
        catch (Exception e)
        {
            RBUtils.debugLog("DownloadImageAsyncTask::doInBackground " + e.getMessage());
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean saved)
    {
        if (saved)
            adManager.cacheAd(filename);
    }
}
