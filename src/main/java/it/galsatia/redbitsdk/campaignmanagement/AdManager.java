/*
 * Decides which full-screen interstitial ad to show, then displays it in a dialog over the current
 * activity. updateDataIfNeeded either parses cached JSON from SharedPreferences or starts a
 * ServerRequestAsyncTask. parseJson rebuilds _adList, then links images already in the files
 * folder through cacheAd or starts a DownloadImageAsyncTask for each missing one.
 * showInterstitialIfNeeded applies the pause, first-run, 30-minute and repeat-counter rules, picks
 * an ad via getInterstitialToShow and posts showInterstitial after a delay. Persistent state lives
 * in the default SharedPreferences: cached JSON and its date, per-campaign counters, the
 * last-shown timestamp and the first-execution flag.
 */
package it.galsatia.redbitsdk.campaignmanagement;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import it.galsatia.redbitsdk.IRedBitActivity;
import it.galsatia.redbitsdk.R;
import it.galsatia.redbitsdk.RBActivityManager;
import it.galsatia.redbitsdk.RBAppConstants;
import it.galsatia.redbitsdk.RBUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;

public class AdManager{
	/**
	 * Replaced wholesale by parseJson rather than appended to; it holds only ads whose status is
	 * not "0" and whose protocol package is not installed.
	 */
	private ArrayList<Ad> _adList;
	private IRedBitActivity redBitActivity = null;
	/**
	 * While true, showInterstitialIfNeeded returns early; it is cleared by a back-button cancel,
	 * by the close button or by a tap on the image.
	 */
	private boolean interstitialOnScreen = false;
	
	public AdManager(IRedBitActivity redBitActivity) {
		this.redBitActivity = redBitActivity;
		_adList = new ArrayList<Ad>();
	}

	// SharedPreferences keys
	public static final String CACHED_JSON_TAG = "CACHED_JSON";
	/**
	 * The full key is this prefix plus a campaign id, and its int value counts how many times that
	 * ad was picked by the first pass of getInterstitialToShow.
	 */
	public static final String REPEAT_COUNTER_TAG = "REPEAT_COUNTER_";
	public static final String TIMESTAMP_TAG = "TIMESTAMP";
	public static final String FIRST_EXECUTION_TAG = "FIRST_EXECUTION";
	/**
	 * parseJson stops reading the array once it has added this many status "1" ads.
	 */
	public static final int MAX_LIST_COUNTER = 5;

	/**
	 * Fresh, non-empty cache (younger than kJsonCacheLimit) is parsed directly. A stale cache is
	 * still parsed when offline. Otherwise a network fetch starts. With no cache and no network,
	 * _adList is left as it is, which is empty right after construction.
	 */
	public void updateDataIfNeeded () {
		// check cached JSON
		SharedPreferences savedPreferences = PreferenceManager.getDefaultSharedPreferences(redBitActivity.getActivity());
		// Written by cacheJson; 0 means JSON was never cached.
		long lastTimeStamp = savedPreferences.getLong("CACHED_JSON_DATE", 0);
		String cached = savedPreferences.getString(AdManager.CACHED_JSON_TAG, "");
		RBUtils.debugLog("AdManager::updateDataIfNeeded cachedJsonDate: " + lastTimeStamp + " current: "+System.currentTimeMillis());
		
		if (lastTimeStamp != 0 && System.currentTimeMillis()-lastTimeStamp < RBAppConstants.kJsonCacheLimit && !cached.isEmpty()) {
			RBUtils.debugLog("AdManager::updateDataIfNeeded Using cached ads JSON");
			parseJson(cached);
		} else if (lastTimeStamp != 0 && !cached.isEmpty() && !RBActivityManager.getInstance().isNetworkAvailable()) {
			RBUtils.debugLog("AdManager::updateDataIfNeeded no connection -> using cached ads JSON");
			parseJson(cached);
		} else if (RBActivityManager.getInstance().isNetworkAvailable()) {
			RBUtils.debugLog("AdManager::updateDataIfNeeded loading remote data");	
			loadDataFromServer();
		} else {
			RBUtils.debugLog("AdManager::updateDataIfNeeded no need to do anything");
		}
	}

	/**
	 * The request runs asynchronously, so _adList is not filled when this method returns.
	 */
	private void loadDataFromServer() {		
		// get version Code
		DisplayMetrics metrics = new DisplayMetrics();		
		redBitActivity.getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// Stays 0 in the query if the package lookup fails.
		int versionCode = 0;
		try {
			versionCode = redBitActivity.getActivity().getPackageManager().getPackageInfo(redBitActivity.getActivity().getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			RBUtils.debugLog("AdManager::loadDataFromServer " + e.getMessage());
		}
		
		int os_ver = android.os.Build.VERSION.SDK_INT;
		String locale = Locale.getDefault().getLanguage();
		int width = metrics.widthPixels;
		int height = metrics.heightPixels;
		String country = Locale.getDefault().getISO3Country();
		String request = "https://cloud.adservice.example/service/1/?os_ver=" + os_ver + "&os=AND&c=CC&l=" + locale + "&sdk_ver=" + "2.1.5" + "&h=" + height + "&w=" + width + "&v=" + versionCode + "&cmd=interstitial&country=" + country;
		new ServerRequestAsyncTask(this).execute(request);

	}

	/**
	 * Status-"2" ads are added without lowering the counter. Trace with statuses 1,2,1,1,1,1,1:
	 * the counter goes 4 (add), stays 4 (add the 2), then 3, 2, 1, 0 (add, break), giving six
	 * entries. A parse error jumps to the catch, keeping ads added so far but skipping the image
	 * step entirely.
	 */
	public void parseJson(String jsonStr) {
		if (jsonStr == null) return;
		// A new list is built first, so old ads and their picFile links are dropped even when
		// parsing fails early.
		_adList = new ArrayList<Ad>();
		RBUtils.debugLog("AdManager::parseJson jsonStr: " + jsonStr);
		int maxListCounter = AdManager.MAX_LIST_COUNTER;
		try {
			JSONArray adArray = new JSONArray(jsonStr);
			for (int adIndex = 0; adIndex<adArray.length(); adIndex++) {
				// The raw JSON string is compared, so only an exact "0" excludes an entry.
				if (!adArray.getJSONObject(adIndex).getString(Ad.STATUS).equals("0") && !isPackageInstalled(adArray.getJSONObject(adIndex).getString(Ad.PROTOCOL))){
					if (adArray.getJSONObject(adIndex).getString(Ad.STATUS).equals("1")) {
						maxListCounter--;
					}
					_adList.add(new Ad(adArray.getJSONObject(adIndex)));
					if (maxListCounter == 0) {
						break;
					}
				}
			}
			
			RBUtils.debugLog(_adList.toString());
			
			//save downloaded pictures to the internal files folder, or get them from there
			//if the file with the name of a campaignID is in the internal files folder, do nothing.
			//else save it to the internal file with the campaignID as a name.
			for (Ad ad: _adList) {
				// The campaign id becomes the file name inside the app's internal files directory.
				String path = redBitActivity.getActivity().getFilesDir().getAbsolutePath();
				String filename = ad.get_campaignId();
				File file = new File(path + "/" + filename);
				// An id whose canonical path leaves the files folder, such as "../x", is skipped;
				// its picFile stays null, so it is never shown.
				if (!isInsideFolder(new File(path), file)) {
					RBUtils.debugLog("AdManager::parseJson Invalid campaign id: " + filename);
					continue;
				}
				// An existing file is reused whatever the orientation, so an image downloaded in
				// portrait is also used in landscape.
				if (file.exists()) {
					RBUtils.debugLog("AdManager::parseJson Picture already saved. Skipping download");
					cacheAd(ad.get_campaignId());
				} else {
					// The image URL is chosen by the orientation at parse time; picFile stays null
					// until cacheAd is called with this id.
					new DownloadImageAsyncTask(this, filename, path).execute(redBitActivity.getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? ad.get_imageUrlLandscape() : ad.get_imageUrlPortrait());
				}
			}			
		} catch (Exception e) {
			RBUtils.debugLog("AdManager::parseJson " + e.getMessage());
		}
	}
	
	/**
	 * The separator is appended so a sibling folder cannot match: base /data/files and target
	 * /data/files2/x pass a plain startsWith but fail against "/data/files/". Canonical paths
	 * resolve ".." and symlinks, and any exception returns false.
	 */
	private boolean isInsideFolder(File folder, File file) {
		try {
			String base = folder.getCanonicalPath();
			String target = file.getCanonicalPath();
			return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Links the first ad whose id matches; when none matches nothing changes, though the log still
	 * reports success.
	 */
	public void cacheAd(String filename) {
		for (Ad ad: _adList) {
			if(ad.get_campaignId().equals(filename)) {
				ad.picFile = new File(redBitActivity.getActivity().getFilesDir().getAbsolutePath() + "/" + filename);
				break;
			}
		}
		RBUtils.debugLog("AdManager::cacheAd Ad " + filename + " succesfully read.");
	}

	/**
	 * The first pass keeps ads that have status 1, a picture, no installed package and a counter
	 * below repeat. It takes the first match in JSON order, bumps its counter only when online and
	 * stamps the time. The second pass ignores counters and picks at random, touching neither
	 * counter nor timestamp; showableAds is still empty when it starts.
	 */
	public Ad getInterstitialToShow() {
		ArrayList<Ad> showableAds = new ArrayList<Ad>();

		// repeat counter and 30mins rule apply

		for (Ad ad: _adList) {
			if (ad.get_status() == 1 && canShowInterstitial(ad, true, true, true)) {
				showableAds.add(ad);
			}
		}

		if (showableAds.size() > 0) {
			Ad ad = showableAds.get(0);
			if (redBitActivity.getActivityManager().isNetworkAvailable()) {
				// The counter is never written past repeat.
				shiftRepeatCounter(ad);
			}
			setTimestamp();			
			return ad;
		}

		// repeat counter and 30mins rule do NOT apply

		for (Ad ad: _adList) {
			if (ad.get_status() == 1 && canShowInterstitial(ad, true, true, false)) {
				showableAds.add(ad);
			}
		}

		if (showableAds.size() > 0) {
			int random = new Random().nextInt(showableAds.size());
			return showableAds.get(random);
		}

		return null;
	}

	/**
	 * The ad's protocol string is used as a package name; any installed app with that name
	 * excludes the ad.
	 */
	private boolean isPackageInstalled(String uri) {
		PackageManager pm = redBitActivity.getActivity().getPackageManager();
		try {
			pm.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * Removes every REPEAT_COUNTER_ key, including ids no longer in _adList.
	 */
	private void resetRepeatValues() {
		SharedPreferences savedPreferences = PreferenceManager.getDefaultSharedPreferences(redBitActivity.getActivity());
		SharedPreferences.Editor preferenceEditor = savedPreferences.edit();

		Map<String, ?> prefs = savedPreferences.getAll();

		for (Map.Entry<String, ?> entry : prefs.entrySet()) {
			if (entry.getKey().indexOf(AdManager.REPEAT_COUNTER_TAG) == 0) {
				RBUtils.debugLog("AdManager::resetRepeatValues cacheAd Map values: " + entry.getKey());
				preferenceEditor.remove(entry.getKey());
			}
		}

		preferenceEditor.commit();

	}

	/**
	 * The file check is off here, so an ad without a picture can still keep counters from being
	 * reset; an empty list returns true.
	 */
	private boolean areAllRepeatCountersCapped() {
		for (Ad ad: _adList) {
			if (ad.get_status() == 1 && canShowInterstitial(ad, false, true, true)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns true when every ad's counter has reached its repeat value; an empty list also
	 * returns true.
	 */
	private boolean isRepeatValueCapped(ArrayList<Ad> ads) {
		SharedPreferences savedPreferences = PreferenceManager.getDefaultSharedPreferences(redBitActivity.getActivity());
		for (Ad ad: ads) {
			if (savedPreferences.getInt(AdManager.REPEAT_COUNTER_TAG + ad.get_campaignId(), 0) < ad.get_repeat()) {
				return false;
			}
		}

		return true;
	}

	/**
	 * A missing key counts as 0. With repeat 3 and a stored 2, it writes 3 and returns true; with
	 * a stored 3, the new value 4 exceeds 3, so nothing is written and it returns false.
	 */
	private boolean shiftRepeatCounter(Ad ad) {
		SharedPreferences savedPreferences = PreferenceManager.getDefaultSharedPreferences(redBitActivity.getActivity());
		int newCounter = savedPreferences.getInt(AdManager.REPEAT_COUNTER_TAG + ad.get_campaignId(), 0) + 1;

		if (newCounter <= ad.get_repeat()) {
			SharedPreferences.Editor preferenceEditor = savedPreferences.edit();

			preferenceEditor.putInt(AdManager.REPEAT_COUNTER_TAG + ad.get_campaignId(), newCounter);
			preferenceEditor.commit();

			return true;
		}

		return false;
	}

	/**
	 * A timestamp that was never stored counts as time over; equality with the limit does not.
	 */
	private boolean isTimeOver() {
		SharedPreferences savedPreferences = PreferenceManager.getDefaultSharedPreferences(redBitActivity.getActivity());
		long previousTimestamp = savedPreferences.getLong(AdManager.TIMESTAMP_TAG, 0);
		// 30 minutes between interstitials
		if (previousTimestamp == 0 || System.currentTimeMillis() > previousTimestamp + 1800000L) {
			return true;
		}
		return false;
	}

	/**
	 * Written only by the first pass of getInterstitialToShow, so random fallback shows do not
	 * restart the 30-minute window.
	 */
	private void setTimestamp() {
		SharedPreferences savedPreferences = PreferenceManager.getDefaultSharedPreferences(redBitActivity.getActivity());

		SharedPreferences.Editor preferenceEditor = savedPreferences.edit();

		preferenceEditor.putLong(AdManager.TIMESTAMP_TAG, System.currentTimeMillis());
		preferenceEditor.commit();
	}

	/**
	 * The guard avoids a redundant commit once the flag is already false.
	 */
	public void setFirstExecution() {
		if (!isFirstExecution()) {
			return;
		}
		SharedPreferences savedPreferences = PreferenceManager.getDefaultSharedPreferences(redBitActivity.getActivity());

		SharedPreferences.Editor preferenceEditor = savedPreferences.edit();

		preferenceEditor.putBoolean(AdManager.FIRST_EXECUTION_TAG, false);
		preferenceEditor.commit();
	}

	/**
	 * A missing key reads as true, so the very first call to showInterstitialIfNeeded only clears
	 * the flag and shows nothing.
	 */
	private boolean isFirstExecution() {
		SharedPreferences savedPreferences = PreferenceManager.getDefaultSharedPreferences(redBitActivity.getActivity());

		return savedPreferences.getBoolean(AdManager.FIRST_EXECUTION_TAG, true);
	}

	/**
	 * Stores the JSON together with the date that updateDataIfNeeded compares against
	 * kJsonCacheLimit.
	 */
	public void cacheJson(String jsonStr) {		
		SharedPreferences savedPreferences = PreferenceManager.getDefaultSharedPreferences(redBitActivity.getActivity());

		SharedPreferences.Editor preferenceEditor = savedPreferences.edit();

		preferenceEditor.putString(AdManager.CACHED_JSON_TAG, jsonStr);
		preferenceEditor.putLong("CACHED_JSON_DATE", System.currentTimeMillis());
		preferenceEditor.commit();
	}
	
	/**
	 * The checks run in order and each one can return early: a pause at time t blocks any call
	 * before t+120000, so a call at t+60000 returns.
	 */
	public void showInterstitialIfNeeded() {
		SharedPreferences savedPreferences = PreferenceManager.getDefaultSharedPreferences(redBitActivity.getActivity());
		long lastOnPauseTime = savedPreferences.getLong("ON_PAUSE_TIME", 0);
		
		// no interstitial within 2 minutes of the last pause
		if (System.currentTimeMillis() < lastOnPauseTime + 120000L) {
			return;
		}
		
		if (interstitialOnScreen) {
			return;
		}
		
		if (isFirstExecution()) {
			setFirstExecution();
			return;
		}

		if (!isTimeOver()) {
			return;
		}

		if (_adList.size() == 0) {
			return;
		}

		// check if all repeat counter are capped
		// reset them in case
		if (areAllRepeatCountersCapped()) {
			// Clearing all counters lets the first pass of getInterstitialToShow find ads again.
			resetRepeatValues();
		}

		// Selection and the counter update happen now, but display waits for
		// "rb_internalInterstitialTimeout" milliseconds, 1500 by default.
		final Ad adToShow = getInterstitialToShow();
		if (adToShow != null) {	
			new Handler().postDelayed(new Runnable() {
				public void run() {
					showInterstitial(adToShow);
					// Set only after showInterstitial returns.
					interstitialOnScreen = true;
				}
			} , savedPreferences.getLong("rb_internalInterstitialTimeout", 1500L));
		} else {
			RBUtils.debugLog("AdManager::showInterstitialIfNeeded no ad to show");
		}
	}

	/**
	 * getInterstitialToShow returns only ads with a non-null picFile, since both passes enable the
	 * file check; if decoding fails, nothing is shown.
	 */
	private void showInterstitial (final Ad tempCampaign) {
		RBUtils.debugLog("AdManager::showInterstitial entering showInterstitial()");
		FrameLayout decorView = (FrameLayout) redBitActivity.getActivity().getWindow().getDecorView().findViewById(android.R.id.content);

		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT, 
				FrameLayout.LayoutParams.WRAP_CONTENT,
				Gravity.CENTER);

		Bitmap bit = BitmapFactory.decodeFile(tempCampaign.picFile.getPath());
		if (bit != null) {
			final ImageView imageView = new ImageView(redBitActivity.getActivity());
			imageView.setLayoutParams(params);
			imageView.setImageBitmap(bit);
			imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);

			// Height over width: an 800x1200 image gives 1.5.
			float imageRatio = (float) bit.getHeight() / (float) bit.getWidth();

			boolean isPortrait = redBitActivity.getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;

			// The scale depends on orientation and on whether the screen exceeds 6 inches.
			float scale = 0.68619794f;

			if (isPortrait) {
				scale = redBitActivity.getActivityManager().getScreenInches() > 6 ? 0.68619794f : 0.86875f;			
			}
			else {
				scale = redBitActivity.getActivityManager().getScreenInches() > 6 ? 0.68619794f : 0.821875f;
			}

			int width; 
			int height; 

			// Setting for a portrait screen
			if (isPortrait) {
				// Portrait with screen width 1080, scale 0.86875 and ratio 1.5: the width is 938
				// and the height is (int)(938.25*1.5) = 1407.
				width = (int) (redBitActivity.getActivityManager().getScreenWidth() * scale);
				height = (int) (redBitActivity.getActivityManager().getScreenWidth() * scale * imageRatio);
			}
			// Setting for a landscape screen
			else {
				// Landscape fixes the height as a fraction of screen height and derives the width
				// by dividing by the ratio, keeping the aspect.
				width = (int) (redBitActivity.getActivityManager().getScreenHeight() * scale / imageRatio);
				height = (int) (redBitActivity.getActivityManager().getScreenHeight() * scale);
			}

			imageView.getLayoutParams().width = width;
			imageView.getLayoutParams().height = height;

			final Dialog dialog = new Dialog(redBitActivity.getActivity());
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			// The back button cancels the dialog, which closes the ad as well.
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface d) {
					interstitialOnScreen = false;
				}
			});

			dialog.setContentView(imageView,imageView.getLayoutParams());	
			Window window = dialog.getWindow();
			window.setBackgroundDrawableResource(android.R.color.transparent);
			window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
					WindowManager.LayoutParams.FLAG_FULLSCREEN);

			// A full-size transparent window lets the centred image float over the activity.
			WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
			layoutParams.copyFrom(window.getAttributes());
			layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
			layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
			window.setAttributes(layoutParams);

			dialog.show();

			Animation animFadeIn = AnimationUtils.loadAnimation(imageView.getContext(), R.anim.interstitial_transition_in);

			Animation animAlphaIn = new AlphaAnimation( 0.0f, 1.0f );
			animAlphaIn.setInterpolator(new DecelerateInterpolator());
			animAlphaIn.setDuration(800L);

			// Passing false lets each child animation keep its own interpolator.
			AnimationSet animInSet = new AnimationSet(false);
			animInSet.addAnimation(animAlphaIn);
			animInSet.addAnimation(animFadeIn);
			imageView.startAnimation(animInSet);

			float density  = redBitActivity.getActivity().getResources().getDisplayMetrics().density;   

			//      button size
			int buttonSize = (int) ((isPortrait ? width/8 : height/8)+0.5f);

			// check if button size is bigger than minimum size
			int minimumSizePixels = (int) (density * 0.3 * DisplayMetrics.DENSITY_DEFAULT);

			if (buttonSize / (DisplayMetrics.DENSITY_DEFAULT * density) < 0.3) buttonSize = minimumSizePixels;

			FrameLayout.LayoutParams buttonParams = new FrameLayout.LayoutParams(
					buttonSize, 
					buttonSize,
					Gravity.NO_GRAVITY);

			// Centres the button on the image's top-left corner: the margins are half the leftover
			// screen space minus half the button.
			if (isPortrait) {
				buttonParams.topMargin = ((redBitActivity.getActivityManager().getScreenHeight() - height)/2) - (buttonSize/2);
				buttonParams.leftMargin = ((redBitActivity.getActivityManager().getScreenWidth() - width)/2) - (buttonSize/2);
			}
			else    {
				buttonParams.topMargin = ((redBitActivity.getActivityManager().getScreenHeight() - height)/2) - (buttonSize/2);
				buttonParams.leftMargin = ((redBitActivity.getActivityManager().getScreenWidth() - width)/2) - (buttonSize/2);
			} 

			final ImageView buttonClose = new ImageView(redBitActivity.getActivity());
			buttonClose.setId(R.id.close_button_id);
			buttonClose.setLayoutParams(buttonParams);
			buttonClose.setImageResource(R.drawable.rb_close);
			buttonClose.bringToFront();
			// The fade runs 800 ms and the dismiss waits 1000 ms; the button is hidden and
			// disabled at once so further taps do nothing.
			buttonClose.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					Animation animFadeOut = AnimationUtils.loadAnimation(imageView.getContext(), R.anim.interstitial_transition_out);

					Animation animAlphaOut = new AlphaAnimation( 1.0f, 0.0f );
					animAlphaOut.setInterpolator(new DecelerateInterpolator());
					animAlphaOut.setDuration(800L);

					AnimationSet animOutSet = new AnimationSet(false);
					animOutSet.addAnimation(animAlphaOut);
					animOutSet.addAnimation(animFadeOut); 
					imageView.startAnimation(animOutSet);

					new Handler().postDelayed(new Runnable() {
						public void run() {
							dialog.dismiss();
							interstitialOnScreen=false;
						}
					} , 1000L);

					buttonClose.setVisibility(View.INVISIBLE);
					buttonClose.setEnabled(false);
				}
			});              

			// A confirmed single tap (not part of a double tap) closes the dialog and opens the
			// store URL in a new task.
			final GestureDetector detector = new GestureDetector(new GestureDetector.SimpleOnGestureListener() {
				@Override
				public boolean onSingleTapConfirmed(MotionEvent e) {
					interstitialOnScreen=false;
					dialog.dismiss();
					Intent iWeb = new Intent(Intent.ACTION_VIEW, Uri.parse(tempCampaign.get_storeUrl()));
					iWeb.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					redBitActivity.getActivity().startActivity(iWeb);
					return true;
				}
			});

			// For the first 2000 ms after showing, only a back-button cancel can close the ad;
			// after that the close button appears and image taps start reaching the detector.
			new Handler().postDelayed(new Runnable() {
				public void run() {
					dialog.addContentView(buttonClose, buttonParams);
					imageView.setOnTouchListener(new View.OnTouchListener(){
						public boolean onTouch(View v, MotionEvent event) {
							return !detector.onTouchEvent(event);                           
						}
					});
				}
			} , 2000L);

			RBUtils.debugLog("AdManager::showInterstitial Showing interstitial: " + tempCampaign.toString());
		}
	}
	
	/**
	 * A missing counter reads as 0, so an ad with repeat 0 or less never passes.
	 */
	private boolean validRepeatCounter(Ad ad) {
		SharedPreferences savedPreferences = PreferenceManager.getDefaultSharedPreferences(redBitActivity.getActivity());
		RBUtils.debugLog("repeat counter: " + savedPreferences.getInt(AdManager.REPEAT_COUNTER_TAG + ad.get_campaignId(), 0) + " max: " + ad.get_repeat());
		if (savedPreferences.getInt(AdManager.REPEAT_COUNTER_TAG + ad.get_campaignId(), 0) < ad.get_repeat()) {return true;}
		return false;
	}
	
	/**
	 * Each flag enables one check, and the ad passes only if every enabled check passes; flags
	 * (true, true, false) skip the repeat-counter check.
	 */
	private boolean canShowInterstitial(Ad ad, boolean doesFileExist, boolean isInstalled, boolean repeatCounterValid) {
		
		return !(doesFileExist && (ad.picFile == null)) &&
			!(isInstalled && isPackageInstalled(ad.get_protocol())) &&
			!(repeatCounterValid && !validRepeatCounter(ad));
	}

}
