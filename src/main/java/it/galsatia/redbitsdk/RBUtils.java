/*
 * Helpers for an Android app's client SDK: a package-installed check, alert, browser and share
 * shortcuts, three background tasks that each fetch JSON over HTTP GET and then change the UI, and
 * a reversible XOR-plus-Base64 string codec. Each task follows the same AsyncTask order.
 * doInBackground stores the passed Context, builds a query URL with the app's version name, reads
 * the whole response into one string and parses it. It returns the parsed object or null, and
 * onPostExecute, on the UI thread, uses that result to show a dialog, a full-screen image, or
 * store-link icon buttons. State is shared through SharedPreferences keys, which throttle the
 * popup and interstitial, and through flags set on the RBActivityManager singleton.
 */
package it.galsatia.redbitsdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;


import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RBUtils {
	
	/**
	 * Returns true when the package manager knows the given name, which is used as a package name,
	 * and false when the lookup throws NameNotFoundException.
	 */
	public static boolean checkInstalledApp(Context context, String uri) {
	    PackageManager pm = context.getPackageManager();
	    boolean app_installed = false;
	    try {
	        pm.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
	        app_installed = true;
	    }
	    catch (PackageManager.NameNotFoundException e) {
	        app_installed = false;
	    }
	    return app_installed ;
	}
	
	public static void debugLog(String text) {
	}
	
	/**
	 * Builds and shows the dialog at once, so the context must be one that can host a dialog,
	 * normally an Activity, and the call must run on the UI thread.
	 */
	public static void displayAlert(Context context, String title, String message) {
		
		AlertDialog.Builder bld = new AlertDialog.Builder(context);
		bld.setTitle(title);
		bld.setMessage(message);
        // A null listener makes the single button just dismiss the dialog.
        bld.setNeutralButton("OK", null);
		bld.create().show();
		
	}
	
	public static void openUrl(Context context, String url) {

        Intent browse = new Intent( Intent.ACTION_VIEW , Uri.parse(url));
        // FLAG_ACTIVITY_NEW_TASK lets the view intent be started even when the context is not an
        // Activity.
        browse.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(browse);

	}
	
	/**
	 * Opens the system chooser for sharing a text; the chosen target is reported to
	 * RedBitFWProxy.ShareReceiver.
	 */
	public static void share(Context context, String message, String title) {
		Intent send = new Intent(Intent.ACTION_SEND);
		send.setType("text/plain");
		send.putExtra(Intent.EXTRA_TEXT, message);
		Intent receiver = new Intent(context, RedBitFWProxy.ShareReceiver.class);
		// Request code 0 together with FLAG_UPDATE_CURRENT means every call reuses one
		// PendingIntent to the receiver rather than creating a new one.
		PendingIntent pending = PendingIntent.getBroadcast(context, 0, receiver, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		context.startActivity(Intent.createChooser(send, title, pending.getIntentSender()));
	}

	/**
	 * Fetches a remote message definition and, when the server enables it, shows an alert dialog
	 * once or on every launch, either immediately or after a delay.
	 */
	public static class PopupCheckTask extends AsyncTask<Context, Void, JSONObject> {
		
		/**
		 * Set in doInBackground and read later in onPostExecute and in the dialog callbacks;
		 * AsyncTask runs these in order, so the field is filled before it is used.
		 */
		private Context context;

	    @Override
	    protected JSONObject doInBackground(Context... params) {
	        // The task must be executed with exactly one Context argument; params[0] is read
	        // without a length check.
	        this.context = params[0];

	        String versionName = "";

	        // If the lookup fails the version stays empty and the request goes out with an empty v
	        // parameter.
	        try { versionName = this.context.getPackageManager().getPackageInfo(this.context.getPackageName(), 0).versionName; } catch (PackageManager.NameNotFoundException e) {}

	        String url = "http://cloud.vendor.example/product/checkver.php?os=AND&n=CC&v=" + versionName;

	        JSONObject result = null;

	        try {

	            HttpClient httpClient = new DefaultHttpClient();
	            HttpGet HTTPGetRequest = new HttpGet(url);
	            HttpResponse response = httpClient.execute(HTTPGetRequest);
	            HttpEntity entity = response.getEntity();

	            InputStreamReader contentReader = new InputStreamReader(entity.getContent());
	            BufferedReader reader = new BufferedReader(contentReader);
	            String line;
	            StringBuilder stringBuilder = new StringBuilder();

	            // readLine drops line terminators, so the body is concatenated without newlines,
	            // which does not matter to the JSON parser.
	            while ((line = reader.readLine()) != null) {
	                stringBuilder.append(line);
	            }
	            httpClient.getConnectionManager().shutdown();

	            // Any network, I/O or parse failure is swallowed and leaves result null, which
	            // makes onPostExecute do nothing.
	            result = new JSONObject(stringBuilder.toString());
	        }catch(Exception e){
	        }

	        return result;
	    }

	    protected void onPostExecute(JSONObject result) {
	        if(result != null) {
                final RBActivityManager activityManager = RBActivityManager.getInstance();
                // The popup is flagged as displayed as soon as any JSON came back, before status,
                // STATUS or the one-time rule are checked.
                activityManager.setPopupDisplayed(true);

                try {
                    String status = result.getString("status");
                    if(status.equals("OK")) {
                        JSONObject data = result.getJSONObject("data");

                        String popupStatus = data.getString("STATUS");
                        // Only the string "1" enables the popup; any other value ends processing
                        // silently.
                        if (popupStatus.equals("1")) {

                            SharedPreferences settings = this.context.getSharedPreferences("BouncingNinjaPrefs", Context.MODE_PRIVATE);

                            // Holds the DATA value stored the last time a popup was shown; the
                            // second argument is returned when nothing has been stored yet.
                            String lastPopupDate = settings.getString("lastPopupDate", "");

                            String date = data.getString("DATA");
                            String oneTime = data.getString("ONETIME");
                            String ok = data.getString("OK");
                            String cancel = data.getString("CANCEL");
                            // DELAY is in seconds and may be fractional; a non-numeric value
                            // throws NumberFormatException, which the final catch swallows, so
                            // nothing is shown or stored.
                            float delay = Float.parseFloat(data.getString("DELAY"));
                            String title = data.getString("TITLE");
                            String text = data.getString("TXT");

                            final String url = data.getString("URL");

                            // Shown on every run unless ONETIME is "1"; with ONETIME "1" it is
                            // shown only when DATA differs from the stored date, so DATA "A" shows
                            // once and then stays hidden until the server sends another value.
                            boolean showPopup = false;
                            if (!oneTime.equals("1")) {
                                showPopup = true;

                            } else if (oneTime.equals("1") && !lastPopupDate.equals(date)) {
                                showPopup = true;
                            }

                            if (showPopup) {
                                if (delay > 0) {
                                    // onPostExecute runs on the UI thread, so this Handler posts
                                    // to that thread's looper; a DELAY of 2.5 becomes 2500 ms.
                                    new Handler().postDelayed(new Runnable() {
                                        public void run() {
                                            AlertDialog.Builder bld = new AlertDialog.Builder(context);
                                            bld.setTitle(title);
                                            bld.setMessage(text);
                                            // The OK button, which opens URL in a new task, is
                                            // added only when OK is "1"; CANCEL likewise controls
                                            // a plain dismiss button, so both may be absent.
                                            if (ok.equals("1")) {
                                                bld.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int id) {
                                                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                        context.startActivity(intent);
                                                    }
                                                });
                                            }
                                            if (cancel.equals("1")) {
                                                bld.setNegativeButton("CANCEL", null);
                                            }
                                            bld.create().show();
                                        }
                                    }, (long) (delay * 1000));
                                } else {
                                    // Builds the same dialog as the delayed branch, but straight
                                    // away, for a delay of zero or less.
                                    AlertDialog.Builder bld = new AlertDialog.Builder(context);
                                    bld.setTitle(title);
                                    bld.setMessage(text);
                                    if (ok.equals("1")) {
                                        bld.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                context.startActivity(intent);
                                            }
                                        });
                                    }
                                    if (cancel.equals("1")) {
                                        bld.setNegativeButton("CANCEL", null);
                                    }
                                    bld.create().show();
                                }

                                // The date is recorded as soon as the dialog is shown or
                                // scheduled, not when the user dismisses it.
                                SharedPreferences.Editor editor = settings.edit();

                                editor.putString("lastPopupDate", date);

                                editor.commit();
                            }
                        }
                    }
                } catch (JSONException e) { e.printStackTrace(); } catch (Exception e) {}
			}
	    }

	}

    /**
     * Fetches an interstitial description at most once per hour, downloads its image in the
     * background, and overlays it full screen with a close button that appears after a delay.
     */
    public static class InternalInterstitialTask extends AsyncTask<Context, Void, JSONObject> {

        private Context context;
        /**
         * Filled by loadRemoteImage on the background thread; onPostExecute shows the interstitial
         * only when this is non-null.
         */
        private Bitmap image;

        @Override
        protected JSONObject doInBackground(Context... params) {
            this.context = params[0];

            JSONObject result = null;
            JSONObject data = null;

            SharedPreferences settings = this.context.getSharedPreferences("BouncingNinjaPrefs", Context.MODE_PRIVATE);

            long lastInternalInterstitialRequestDate = settings.getLong("rb_lastInternalInterstitialRequestDate", 0);
            // Seconds since the epoch, matching the unit of the stored request time so that 3600
            // means one hour.
            long now = (System.currentTimeMillis()/1000);

            // If the last request was at 1000 s and now is 4000 s, the 3000 s gap reuses cached
            // data; at 4700 s the 3700 s gap triggers a fresh request.
            if( (now - lastInternalInterstitialRequestDate) <= 3600) { // DO NOT CREATE NEW REQUEST, RETRIEVE LOCAL DATA

                String oldInterstitialData = settings.getString("rb_lastInternalInterstitialLocalData", "");

                // Inside the hour, an empty or unparsable cache, or a failed image download,
                // leaves data null, so nothing is shown and no new request is made until the hour
                // passes.
                if(oldInterstitialData.length() > 0) {
                    try {
                        data = new JSONObject(oldInterstitialData);
                        loadRemoteImage(data.getString("image_url"));
                        return data;
                    } catch (Exception e) { data = null; }
                }

            } else { // CREATE NEW REQUEST

                String language = Locale.getDefault().getLanguage();
                String locale = Locale.getDefault().getISO3Country();
                String versionName = "";

                try { versionName = this.context.getPackageManager().getPackageInfo(this.context.getPackageName(), 0).versionName; } catch (PackageManager.NameNotFoundException e) {}

                WindowManager wm = (WindowManager)this.context.getSystemService(Context.WINDOW_SERVICE);
                DisplayMetrics metrics = new DisplayMetrics();
                Display display = wm.getDefaultDisplay();
                display.getMetrics(metrics);
                int width = metrics.widthPixels;
                int height = metrics.heightPixels;

                // Each {{...}} placeholder is substituted with plain String.replace; the values
                // are not URL-encoded.
                String url = "http://cloud.vendor.example/product/generic/internal_interstitial.php?os={{OS}}&c={{APPNAME}}&v={{VERSION}}&l={{LANGUAGE}}&sdk_ver={{SDKVER}}&country={{COUNTRY}}&w={{WIDTH}}&h={{HEIGHT}}";

                url = url.replace("{{OS}}", "AND");
                url = url.replace("{{APPNAME}}", "CC");
                url = url.replace("{{VERSION}}", versionName);
                url = url.replace("{{LANGUAGE}}", language);
                url = url.replace("{{SDKVER}}", "1.0");
                url = url.replace("{{COUNTRY}}", locale);
                url = url.replace("{{WIDTH}}", Integer.toString(width));
                url = url.replace("{{HEIGHT}}", Integer.toString(height));

                try {

                    HttpClient httpClient = new DefaultHttpClient();
                    HttpGet HTTPGetRequest = new HttpGet(url);
                    HttpResponse response = httpClient.execute(HTTPGetRequest);
                    HttpEntity entity = response.getEntity();

                    InputStreamReader contentReader = new InputStreamReader(entity.getContent());
                    BufferedReader reader = new BufferedReader(contentReader);
                    String line;
                    StringBuilder stringBuilder = new StringBuilder();

                    while ((line = reader.readLine()) != null) {
                        stringBuilder.append(line);
                    }
                    httpClient.getConnectionManager().shutdown();

                    result = new JSONObject(stringBuilder.toString());

                    if(result == null) {
                        return null;
                    }

                    final RBActivityManager activityManager = RBActivityManager.getInstance();
                    // The interstitial is flagged as displayed once the response parses, before
                    // its status is checked or its image loaded.
                    activityManager.setInterstitialDisplayed(true);

                    try {
                        String status = result.getString("status");

                        if (status.equals("OK")) {
                            data = result.getJSONObject("data");

                            SharedPreferences.Editor editor = settings.edit();
                            // The data and the request time are saved before the image download,
                            // so a failed download still counts as a request for the next hour.
                            editor.putString("rb_lastInternalInterstitialLocalData", data.toString());
                            editor.putLong("rb_lastInternalInterstitialRequestDate", now);
                            editor.commit();

                            loadRemoteImage(data.getString("image_url"));
                        }
                    } catch (Exception e) {
                        // Any failure after parsing, such as a missing key or image error, returns
                        // null and leaves the screen unchanged.
                        e.printStackTrace();
                        return null;
                    }
                } catch (Exception e) { e.printStackTrace(); }
            }

            // Reached after an outer failure, or when status is not "OK", with data still null.
            return data;
        }

        protected void onPostExecute(JSONObject result) {
            if (result != null) {
                if (image != null) {
                    try {
                        final String urlToOpen = result.getString("link");
                        final int closeDelay = result.getInt("dismiss_min_interval");
                        String currentDate = result.getString("date");

                        SharedPreferences settings = this.context.getSharedPreferences("BouncingNinjaPrefs", Context.MODE_PRIVATE);
                        String lastInterstitialDate = settings.getString("rb_lastInterstitialDate", "");

                        // The interstitial appears at most once per distinct date value from the
                        // server; the new date is saved before the views are added.
                        if (!lastInterstitialDate.equals(currentDate)) {

                            SharedPreferences.Editor editor = settings.edit();

                            editor.putString("rb_lastInterstitialDate", currentDate);

                            editor.commit();

                            // Casts the context to Activity, so the task must be run with an
                            // Activity; the views go into the window's content FrameLayout.
                            FrameLayout layout = (FrameLayout) ((Activity) this.context).getWindow().getDecorView().findViewById(android.R.id.content);
                            FrameLayout.LayoutParams framelayout_params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER);

                            final ImageView i = new ImageView(this.context);
                            i.setLayoutParams(framelayout_params);
                            i.setImageBitmap(this.image);
                            i.setScaleType(ImageView.ScaleType.CENTER_CROP);

                            final GestureDetector gestureDetector = new GestureDetector(new GestureDetector.SimpleOnGestureListener() {
                                @Override
                                public boolean onSingleTapConfirmed(MotionEvent e) {
                                    Intent browse = new Intent( Intent.ACTION_VIEW , Uri.parse(urlToOpen));
                                    browse.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    context.startActivity(browse);

                                    return true;
                                }
                            });

                            // The listener reports the event as consumed whenever the detector
                            // does not handle it.
                            i.setOnTouchListener(new View.OnTouchListener() {
                                @Override
                                public boolean onTouch(View v, MotionEvent event) {
                                    return !gestureDetector.onTouchEvent(event);
                                }
                            });

                            // The image is added before the close button, so the button, added
                            // later, is drawn above it.
                            layout.addView(i);
                            i.bringToFront();

                            float scale = context.getResources().getDisplayMetrics().density;

                            // Converts 40 dp to pixels with rounding: at density 2.0 this is
                            // (int)(80 + 0.5) = 80 px, at 1.5 it is (int)(60 + 0.5) = 60 px.
                            FrameLayout.LayoutParams framelayout_params1 = new FrameLayout.LayoutParams((int)((40 * scale) + 0.5f), (int)((40 * scale) + 0.5f), Gravity.RIGHT);

                            final ImageView closeButton = new ImageView(this.context);
                            closeButton.setLayoutParams(framelayout_params1);
                            closeButton.setImageResource(R.drawable.rb_close);
                            closeButton.bringToFront();
                            // Starts hidden and disabled so the interstitial cannot be closed
                            // until dismiss_min_interval has passed.
                            closeButton.setVisibility(View.INVISIBLE);
                            closeButton.setEnabled(false);
                            closeButton.setTag("closeButton");

                            closeButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Removes both the image and the button itself from the
                                    // content layout.
                                    layout.removeView(i);
                                    layout.removeView(v);
                                }
                            });

                            layout.addView(closeButton);

                            // dismiss_min_interval is in seconds; a value of 5 reveals and enables
                            // the button after 5000 ms.
                            new Handler().postDelayed(new Runnable() {
                                public void run() {
                                    closeButton.setVisibility(View.VISIBLE);
                                    closeButton.setEnabled(true);
                                }
                            }, closeDelay*1000L);
                        }
                    } catch (JSONException e) { e.printStackTrace(); }
                }
            }
        }

        /**
         * Performs a blocking GET, so it must run off the UI thread; it stores the decoded bitmap
         * in image rather than returning it.
         */
        private void loadRemoteImage(String imageUrl) throws ClientProtocolException, IOException {
            HttpClient httpClient = new DefaultHttpClient();
            HttpGet HTTPGetRequest = new HttpGet(imageUrl);
            HttpResponse response = httpClient.execute(HTTPGetRequest);
            HttpEntity entity = response.getEntity();
            // Buffers the whole entity in memory first, so the content can still be read after the
            // connection manager is shut down.
            BufferedHttpEntity b_entity = new BufferedHttpEntity(entity);
            httpClient.getConnectionManager().shutdown();
            InputStream input = b_entity.getContent();
            // BitmapFactory returns null for data it cannot decode, which leaves image null and
            // suppresses the interstitial.
            this.image = BitmapFactory.decodeStream(input);
        }

    }

    /**
     * Fetches a list of app buttons with icons, keeps the first one whose app is not installed,
     * and adds it to the Activity's content layout hidden until showButtons is called.
     */
    public static class RBAppButtons extends AsyncTask<Context, Void, ArrayList<?>> {

        private Context context;
        /**
         * Static, so every instance and the static show and hide methods share one list of the
         * icon views that have been added.
         */
        private static ArrayList<ImageView> buttonList;

        @Override
        protected ArrayList<AppButton> doInBackground(Context... params) {
            this.context = params[0];

            JSONObject result = null;
            // Each run starts a new list, so views from an earlier run are no longer toggled by
            // showButtons or hideButtons.
            RBAppButtons.buttonList = new ArrayList<ImageView>();

            String language = Locale.getDefault().getLanguage();
            String locale = Locale.getDefault().getISO3Country();
            String versionName = "";

            try { versionName = this.context.getPackageManager().getPackageInfo(this.context.getPackageName(), 0).versionName; } catch (PackageManager.NameNotFoundException e) {}

            String baseUrl = "http://cloud.vendor.example/product/{{APPNAME}}/remote.php";

            baseUrl = baseUrl.replace("{{APPNAME}}", "CC");

            String url = baseUrl + "?c={{APPNAME}}&os={{OS}}&v={{VERSION}}&l={{LANGUAGE}}&sdk_ver={{SDKVER}}&country={{COUNTRY}}";

            url = url.replace("{{OS}}", "AND");
            url = url.replace("{{APPNAME}}", "CC");
            url = url.replace("{{VERSION}}", versionName);
            url = url.replace("{{LANGUAGE}}", language);
            url = url.replace("{{SDKVER}}", "1.0");
            url = url.replace("{{COUNTRY}}", locale);

            try {

                HttpClient httpClient = new DefaultHttpClient();
                HttpGet HTTPGetRequest = new HttpGet(url);
                HttpResponse response = httpClient.execute(HTTPGetRequest);
                HttpEntity entity = response.getEntity();

                InputStreamReader contentReader = new InputStreamReader(entity.getContent());
                BufferedReader reader = new BufferedReader(contentReader);
                String line;
                StringBuilder stringBuilder = new StringBuilder();

                while ((line = reader.readLine()) != null) {
                    stringBuilder.append(line);
                }
                httpClient.getConnectionManager().shutdown();

                result = new JSONObject(stringBuilder.toString());

                if(result == null) {
                    return null;
                }

                try {
                    String status = result.getString("status");
                    // data is read before status is checked, so a response without data returns
                    // null even when status is present.
                    JSONObject data = result.getJSONObject("data");

                    if (status.equals("OK")) {

                        JSONArray buttonsData = data.getJSONArray("topButtons");
                        ArrayList<AppButton> buttons = new ArrayList<AppButton>();

                        for (int i = 0; i < buttonsData.length(); i++)
                        {
                            // Each AppButton constructor downloads its icon here, on the
                            // background thread.
                            buttons.add(new AppButton(buttonsData.getJSONObject(i)));
                        }

                        return buttons;
                    }

                } catch (Exception e) { e.printStackTrace(); return null; }

            } catch(Exception e) { e.printStackTrace(); }

            return null;

        }

        protected void onPostExecute(ArrayList<?> result) {
            if(result != null) {

                ArrayList<AppButton> buttonsToShow = new ArrayList<AppButton>();

                for (Object button : result)
                {
                    AppButton btn = (AppButton)button;

                    // A button whose icon failed to download is left out.
                    if(btn.icon != null && !RBUtils.checkInstalledApp(context, btn.map.get("package_name"))) {
                        buttonsToShow.add(btn);
                    }
                }

                // Resolves to 1 when at least one candidate exists and 0 when none does, so at
                // most the first candidate is added.
                int buttonCount = 1;

                if(buttonsToShow.size() >= 1) {
                    buttonCount = 1;
                } else {
                    buttonCount = buttonsToShow.size();
                }

                for(int i = 0; i < buttonCount; i++) {
                    inflateImage(buttonsToShow.get(i), i);
                }
            }

        }

        /**
         * Builds one icon view sized one eighth of the screen width and places it by top-left
         * margins; order 0 is measured from the left edge, any other order is mirrored from the
         * right.
         */
        private void inflateImage(final AppButton button, int order) {

            final RBActivityManager activityManager = RBActivityManager.getInstance();

            FrameLayout layout = (FrameLayout) ((Activity) this.context).getWindow().getDecorView().findViewById(android.R.id.content);

            // Reads position overrides from a different preferences file than the one the other
            // tasks use.
            SharedPreferences settings = this.context.getSharedPreferences("Cocos2dxPrefsFile", Context.MODE_PRIVATE);

            // Stored values are floats in pixels; on a 1080 x 1920 screen the defaults are Y = 384
            // and X = 27, and the button size is 135.
            final int positionY = (int) settings.getFloat("rb_appButtonsPositionY", activityManager.getScreenHeight()/5);
            int positionX = (int) settings.getFloat("rb_appButtonsPositionX", activityManager.getScreenWidth()/40);

            int positionGap = activityManager.getScreenWidth()/40;

            int buttonSize = activityManager.getScreenWidth()/8;

            final FrameLayout.LayoutParams framelayout_params = new FrameLayout.LayoutParams(buttonSize, buttonSize);

            float referenceRatio = 1.5f;
            float ratio = (float)activityManager.getScreenHeight()/activityManager.getScreenWidth();
            float scaleRatioY = 0;

            // On 1080 x 1920 the ratio 1.78 exceeds 1.5, so the offset is 1080 * 0.246 = 265.68
            // and the top margin is (int)(384 + 265.68) = 649; on 1200 x 1600 the ratio 1.33 uses
            // 1600 * 0.164 = 262.4 instead.
            if (ratio > referenceRatio) {
                scaleRatioY = (float)(activityManager.getScreenWidth() * 0.246);
            } else {
                scaleRatioY = (float)(activityManager.getScreenHeight() * 0.164);
            }

            if(order == 0) {
                framelayout_params.setMargins(positionX, (int)(positionY + scaleRatioY), 0, 0);
            } else {
                // With the 1080-wide example the left margin is 1080 - 135 - 27 = 918, so the
                // right gap equals positionX.
                framelayout_params.setMargins(activityManager.getScreenWidth() - buttonSize - positionX, (int)(positionY + scaleRatioY), 0, 0);
            }

            final ImageView iconButton = new ImageView(this.context);
            iconButton.setLayoutParams(framelayout_params);
            iconButton.setImageBitmap(button.icon);
            iconButton.setScaleType(ImageView.ScaleType.CENTER_CROP);

            final GestureDetector gestureDetector = new GestureDetector(this.context, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onSingleTapConfirmed(MotionEvent e) {
                    Intent browse = new Intent( Intent.ACTION_VIEW , Uri.parse(button.map.get("link_store")));
                    browse.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(browse);

                    return true;
                }
            });

            iconButton.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return !gestureDetector.onTouchEvent(event);
                }
            });

            layout.addView(iconButton);
            iconButton.bringToFront();
            // Added hidden; showButtons makes it visible.
            iconButton.setVisibility(View.GONE);

            buttonList.add(iconButton);
        }

        /**
         * Same blocking, buffered download as the interstitial loader, but returns the bitmap,
         * which is null when it cannot be decoded.
         */
        private Bitmap loadRemoteImage(String imageUrl) throws ClientProtocolException, IOException {
            HttpClient httpClient = new DefaultHttpClient();
            HttpGet HTTPGetRequest = new HttpGet(imageUrl);
            HttpResponse response = httpClient.execute(HTTPGetRequest);
            HttpEntity entity = response.getEntity();
            BufferedHttpEntity b_entity = new BufferedHttpEntity(entity);
            httpClient.getConnectionManager().shutdown();
            InputStream input = b_entity.getContent();
            return BitmapFactory.decodeStream(input);
        }

        /**
         * Non-static inner class, so its constructor can call the enclosing task's
         * loadRemoteImage.
         */
        private class AppButton {

            public HashMap<String, String> map = new HashMap<String, String>();
            public Bitmap icon;

            /**
             * A missing JSON key stops filling the map at that key and leaves later entries
             * absent; download I/O errors leave icon null, which onPostExecute then filters out.
             */
            public AppButton(JSONObject jsonObject) {
                try {
                    map.put("package_name", jsonObject.getString("package_name"));
                    map.put("link_icona", jsonObject.getString("link_icona"));
                    map.put("link_store", jsonObject.getString("link_store"));
                    map.put("ifa_key", jsonObject.getString("ifa_key"));
                } catch (JSONException e) { e.printStackTrace(); }

                try {
                    this.icon = loadRemoteImage(map.get("link_icona"));
                } catch (ClientProtocolException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        }

        /**
         * buttonList is assigned only in doInBackground, so this and showButtons need a task to
         * have started first; both change visibility and so belong on the UI thread.
         */
        public static void hideButtons() {

            for(ImageView view : buttonList) {
                view.setVisibility(View.GONE);
            }
        }

        public static void showButtons() {

            for(ImageView view : buttonList) {
                view.setVisibility(View.VISIBLE);
            }

        }

    }
	
	/**
	 * ENCODE XOR
	 */
	public static String XOREncode(String data, String password) {
		// XORs the data bytes with the password bytes, both in the platform default charset, then
		// Base64-encodes the result so it is a printable string.
		return base64Encode(xorWithKey(data.getBytes(), password.getBytes())); 
	}
	
	/**
	 * DECODE XOR
	 */
	public static String XORDecode(String data, String password) {
		// Reverses XOREncode: Base64-decodes, then XORs with the same password, because XOR with
		// the same key undoes itself.
		return new String(xorWithKey(base64Decode(data), password.getBytes()));
	}

    /**
     * XOR
     */
    private static byte[] xorWithKey(byte[] a, byte[] key) {
        byte[] out = new byte[a.length];
        for (int i = 0; i < a.length; i++) {
            // The key repeats cyclically: with a 3-byte key, byte 4 uses key[1]. An empty key with
            // non-empty data divides by zero and throws ArithmeticException.
            out[i] = (byte) (a[i] ^ key[i%key.length]);
        }
        return out;
    }
    
    /**
     * Base64 decode
     */
    private static byte[] base64Decode(String s) {   
    	// Apache Commons Codec decoding; the encoder below emits a single line without line
    	// breaks.
    	return Base64.decodeBase64(s);
    }
    
    private static String base64Encode(byte[] bytes) {
    	return Base64.encodeBase64String(bytes);
    }

}
