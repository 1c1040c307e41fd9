/*
 * Connects a native game engine to Android services. Native code calls the public methods of one
 * shared instance. Answers go back either as a named callback with a JSON payload, posted to the
 * engine's GL thread through CocosRunnable, or as direct calls to the declared native methods.
 * Work that touches views, ads or dialogs is first posted to the UI thread. Local broadcasts
 * listed in the constructor are turned into those callbacks by receivers. Friends' leaderboard
 * scores are cached in a concurrent map for later requests, and review-prompt state lives in
 * default shared preferences.
 */
package it.galsatia.redbitsdk;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.View;

import androidx.core.app.NotificationManagerCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.appsflyer.AppsFlyerLib;
import com.easyndk.classes.AndroidNDKHelper;
import com.google.android.gms.games.AnnotatedData;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.LeaderboardsClient;
import com.google.android.gms.games.leaderboard.LeaderboardScore;
import com.google.android.gms.games.leaderboard.LeaderboardScoreBuffer;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;

import it.galsatia.redbitsdk.admob.RBAdMobManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Only one instance exists: the private constructor runs only through getInstance, and native code
 * reaches the same object through getJniInstance. Methods read redBitActivity when they run, so
 * calls made after getInstance swaps in a new activity act on that new activity.
 */
public class RedBitFWProxy {
	/**
	 * Assigned once by getInstance and returned as-is by getJniInstance, which gives null before
	 * the first getInstance call.
	 */
	private static RedBitFWProxy mInstance;

	/**
	 * Host activity wrapper, which getInstance may replace. Most runnables below read this field
	 * inside run(), so they see a replacement made before they execute; didInitReceiver captures
	 * it in a local instead.
	 */
	private IRedBitActivity redBitActivity;
	/**
	 * These manager singletons are fetched once in the constructor from the first activity; unlike
	 * redBitActivity they are not refreshed when getInstance swaps the activity.
	 */
	private RBPushManager pushManager;
	private RBLocalPushManager localPushManager;
	private RBDynamicLinksManager dynamicLinksManager;
	private RBFirestoreManager firestoreManager;

	/**
	 * Request code for the leaderboard screens started by openAllLeaderboardsReceiver and
	 * openLeaderboardReceiver; this class does not handle their results.
	 */
	private static final int RC_UNUSED = 5001;
	/**
	 * Broadcast action shared by retrieveLocalPlayerScore, which sends it, and
	 * localPlayerScoreRetrievedReceiver, which turns it into the didGetMyScore callback.
	 */
	public static final String localPlayerScoreRetrieved = "localPlayerScoreRetrieved";

	// Filled on the main thread and read from the native side's thread.
	private ConcurrentHashMap<String, ArrayList<Bundle>> scores = new ConcurrentHashMap<>();

	/**
	 * Implemented in the native library. The two anonymous receivers at the end of the constructor
	 * call these when a GameNetworkLogin or GoogleSignInCancelled broadcast arrives.
	 */
	public native void gameNetworkLoginCompleted();
	public native void googleSignInCancelled();
	/**
	 * Set by loginGameNetworkReceiver just before it starts sign-in, so later login requests made
	 * while still signed out do not start another sign-in; no method in this class clears it.
	 */
	public boolean loginGameNetworkRequested = false;

	/**
	 * Native hooks for the root check and the rewarded video lifecycle. The four video calls are
	 * made by the VideoAd* receivers, and the reward amount is passed through unchanged as a
	 * float.
	 */
	public native void RootCheck(boolean root);
	public native void videoAdFetchCompleted();
	public native void videoAdFetchFailed();
	public native void videoAdReward(float amount);
	public native void videoAdDidHide();

    private  static final int REQUEST_LEADERBOARD = 10001;

	/**
	 * Sends the banner height in points as "h" once a banner has loaded. If building the JSON
	 * throws, the callback is dropped and the error is only logged.
	 */
	private BroadcastReceiver adMobBannerLoadReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				JSONObject msg = new JSONObject();
				msg.put("h", RBAdMobManager.getInstance(context).getBannerHPoints());
				Cocos2dxHelper.runOnGLThread(new CocosRunnable("bannerLoadCallback", msg));
			}
			catch (JSONException e) {
				RBUtils.debugLog("RedBitFWProxy::adMobBannerLoadReceiver " + e.getMessage());
			}
		}
	};

	/**
	 * A load failure carries no details: the engine only gets an empty payload under
	 * bannerLoadFailCallback.
	 */
	private BroadcastReceiver adMobBannerLoadFailReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			JSONObject msg = new JSONObject();
			Cocos2dxHelper.runOnGLThread(new CocosRunnable("bannerLoadFailCallback", msg));
		}
	};

	/**
	 * Empty payload: the engine learns only that an interstitial loaded.
	 */
	private BroadcastReceiver adMobInterstitialLoadReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			JSONObject msg = new JSONObject();
			Cocos2dxHelper.runOnGLThread(new CocosRunnable("interstitialLoadCallback", msg));
		}
	};

    /**
     * Banner hide, banner show and interstitial hide are empty-payload notices that differ only in
     * callback name.
     */
    private BroadcastReceiver didHideBannerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            JSONObject msg = new JSONObject();
            Cocos2dxHelper.runOnGLThread(new CocosRunnable("didHideBannerCallback", msg));
		}
    };

    /**
     * Same "h" payload as adMobBannerLoadReceiver, sent under the willShowBannerCallback name.
     */
    private BroadcastReceiver willShowBannerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
			try {
				JSONObject msg = new JSONObject();
				msg.put("h", RBAdMobManager.getInstance(context).getBannerHPoints());
				Cocos2dxHelper.runOnGLThread(new CocosRunnable("willShowBannerCallback", msg));
			}
			catch (JSONException e) {
				RBUtils.debugLog("RedBitFWProxy::willShowBannerReceiver " + e.getMessage());
			}
        }
    };

    private BroadcastReceiver didShowBannerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            JSONObject msg = new JSONObject();
            Cocos2dxHelper.runOnGLThread(new CocosRunnable("didShowBannerCallback", msg));
		}
    };

    private BroadcastReceiver didHideInterstitialReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			JSONObject msg = new JSONObject();
			Cocos2dxHelper.runOnGLThread(new CocosRunnable("didHideInterstitialCallback", msg));
		}
	};

	/**
	 * Cancelled and failed purchases share the payload shape {status:false, product_id}. The
	 * product id is read from the broadcast's extras, so the sender has to include a product_id
	 * extra.
	 */
	private BroadcastReceiver cancelledTransactionReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				JSONObject response = new JSONObject();
				response.put("status", false);
				response.put("product_id", intent.getExtras().getString("product_id"));
				Cocos2dxHelper.runOnGLThread(new CocosRunnable("cancelledTransactionCallback", response));
			} catch (JSONException e) {
				RBUtils.debugLog("RedBitFWProxy::cancelledTransactionReceiver" + e.getMessage());
			}
		}
	};

	private BroadcastReceiver failedTransactionReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				JSONObject response = new JSONObject();
				response.put("status", false);
				response.put("product_id", intent.getExtras().getString("product_id"));
				Cocos2dxHelper.runOnGLThread(new CocosRunnable("failedTransactionCallback", response));
			} catch (JSONException e) {
				RBUtils.debugLog("RedBitFWProxy::failedTransactionReceiver" + e.getMessage());
			}
		}
	};

	/**
	 * Builds the purchase payload from the extras. subscription_info arrives as JSON text; it is
	 * parsed and then gets purchaseToken added, so {"a":1} becomes {"a":1,"purchaseToken":<token
	 * extra>}. custom_data is attached only when its text is non-empty. If either string is not
	 * valid JSON, the catch logs the error and no productPurchasedCallback is sent.
	 */
	private BroadcastReceiver productPurchasedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				JSONObject response = new JSONObject();
				response.put("product_id", intent.getExtras().getString("product_id"));
				response.put("transaction_id", intent.getExtras().getString("transaction_id"));
				response.put("timestamp", intent.getExtras().getString("timestamp"));
				// Bundle.getBoolean returns false when the sandbox extra is absent.
				response.put("sandbox", intent.getExtras().getBoolean("sandbox"));
				if (intent.hasExtra("subscription_info")) {
					String subString = intent.getExtras().getString("subscription_info");
					JSONObject subInfo = new JSONObject(subString);
					subInfo.put("purchaseToken", intent.getExtras().getString("purchaseToken"));
					response.put("subscription_info", subInfo);
				}
				if (intent.hasExtra("custom_data")) {
					if (intent.getExtras().getString("custom_data").length() > 0) {
						response.put("custom_data", new JSONObject(intent.getExtras().getString("custom_data")));
					}
				}
				Cocos2dxHelper.runOnGLThread(new CocosRunnable("productPurchasedCallback", response));
			} catch (JSONException e) {
				RBUtils.debugLog("RedBitFWProxy::productPurchasedReceiver" + e.getMessage());
			}
		}
	};

	/**
	 * Passes the subscription_info extra through unchanged as the payload. Text that does not
	 * parse as a JSON object means no callback is sent.
	 */
	private BroadcastReceiver subscriptionInfoReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				String jsonResult = intent.getExtras().getString("subscription_info");
				JSONObject response = new JSONObject(jsonResult);
				Cocos2dxHelper.runOnGLThread(new CocosRunnable("subscriptionInfoCallback", response));
			}
			catch (JSONException e) {
				RBUtils.debugLog("RedBitFWProxy::subscriptionInfoCallback" + e.getMessage());
			}
		}
	};

	/**
	 * Shows an offline notice on the current activity, then tells the engine the purchase did not
	 * complete now. product_id is empty because this receiver reads no product from the broadcast.
	 */
	private BroadcastReceiver willResumeTransactionReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			RBUtils.displayAlert(redBitActivity.getActivity(), "No Internet Connection", "You will receive your purchase as soon as you are online");
			try {
				JSONObject response = new JSONObject();
				response.put("status", false);
				response.put("product_id", "");
				Cocos2dxHelper.runOnGLThread(new CocosRunnable("transactionWillResumeCallback", response));
			} catch (JSONException e) {
				RBUtils.debugLog("RedBitFWProxy::failedTransactionReceiver" + e.getMessage());
			}
		}
	};

	/**
	 * Holds the native callback name given to one retrieveProducts call, so each request is
	 * answered under the name it asked for. On success the payload is {status:true,
	 * products:[...]}; on failure it is only {status:false}.
	 */
	private class OnProductsRetrievedListenerCallback implements RBIAPManager.OnProductsRetrievedListener {
		private String callback;
		public OnProductsRetrievedListenerCallback(String callback) {
			this.callback = callback;
		}

		@Override
		public void onProductsRetrieved(boolean status, JSONArray products) {
			try {
				JSONObject response = new JSONObject();
				if (status) {
					response.put("status", true);
					response.put("products", products);
				}
				else
					response.put("status", false);

				Cocos2dxHelper.runOnGLThread(new CocosRunnable(callback, response));
			} catch (JSONException e) {
				RBUtils.debugLog("RedBitFWProxy:: " + e.getMessage());
			}
		}
	}

	/**
	 * The video receivers call native methods directly instead of posting JSON callbacks to the GL
	 * thread.
	 */
	private BroadcastReceiver videoAdFetchCompletedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			videoAdFetchCompleted();
		}
	};

	private BroadcastReceiver videoAdFetchFailedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			videoAdFetchFailed();
		}
	};

	private BroadcastReceiver videoAdRewardReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing reward extra is treated as 1.0.
			float reward = intent.getFloatExtra("reward", 1.0f);
			videoAdReward(reward);
		}
	};

	private BroadcastReceiver videoAdDidHideReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			videoAdDidHide();
		}
	};

	/**
	 * Missing extras fall back to status false and score 0. The JSON is sent even if building it
	 * threw partway, in which case the engine receives fewer keys.
	 */
	private BroadcastReceiver localPlayerScoreRetrievedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			RBUtils.debugLog("Local player score retrieved: " + intent.getLongExtra("score", 0));

			JSONObject result = new JSONObject();
			try {
				result.put("status", intent.getBooleanExtra("status", false));
				result.put("score", intent.getLongExtra("score", 0));
				result.put("leaderboardId", intent.getStringExtra("leaderboardId"));
			}
			catch (JSONException e) {
				RBUtils.debugLog("RedBitFWProxy::localPlayerScoreRetrievedReceiver" + e.getMessage());
			}
			Cocos2dxHelper.runOnGLThread(new CocosRunnable("didGetMyScore", result));
		}
	};

	private BroadcastReceiver consentGrantedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			RBUtils.debugLog("Privacy consent granted");
			JSONObject result = new JSONObject();
			Cocos2dxHelper.runOnGLThread(new CocosRunnable("consentGrantedCallback", result));
		}
	};

	/**
	 * Copies every extra in its toString form, so numbers and booleans reach the engine as text;
	 * an int 5 becomes "5". When the broadcast has no extras at all, no callback is sent.
	 */
	private BroadcastReceiver appsFlyerDataReceived = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			JSONObject AFData = new JSONObject();
			Bundle AFDataBundle = intent.getExtras();
			if (AFDataBundle != null) {
				for (String key : AFDataBundle.keySet()) {
					Object value = AFDataBundle.get(key);
					try {
						AFData.put(key, value.toString());
					} catch (JSONException e) {
						RBUtils.debugLog("RedBitFWProxy: appsFlyerDataReceived: " + e.getMessage());
					}
				}
				Cocos2dxHelper.runOnGLThread(new CocosRunnable("appsFlyerDataReceivedCallback", AFData));
			}
		}
	};

	/**
	 * Forwards the link text as dynamicLink. A missing extra gives null, and org.json's put with a
	 * null value removes the key, so the payload is then empty.
	 */
	private BroadcastReceiver didReceiveDynamicLinkReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				JSONObject response = new JSONObject();
				response.put("dynamicLink",intent.getStringExtra("dynamicLink"));
				Cocos2dxHelper.runOnGLThread(new CocosRunnable("didReceiveDynamicLinkCallback", response));
			} catch (JSONException e) {
				System.out.println("--------------Error Broadcast receive dynamic link: " + e.getMessage());
				RBUtils.debugLog("RedBitFWProxy::didReceiveDynamicLinkReceiver" + e.getMessage());
			}
		}
	};

	/**
	 * status defaults to false and tag to 0 when missing. tag is copied from the broadcast as-is
	 * so the engine can pair the reply with its request.
	 */
	private BroadcastReceiver didCreateDynamicLinkReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				JSONObject response = new JSONObject();
				response.put("status", intent.getBooleanExtra("status", false));
				response.put("dynamicLink",intent.getStringExtra("dynamicLink"));
				response.put("tag", intent.getIntExtra("tag", 0));

				Cocos2dxHelper.runOnGLThread(new CocosRunnable("didCreateDynamicLinkCallback", response));
			} catch (JSONException e) {
				System.out.println("--------------Error Broadcast create dynamic link JSON: " + e.getMessage());
				RBUtils.debugLog("RedBitFWProxy::didCreateDynamicLinkReceiver" + e.getMessage());
			}
		}
	};

	/**
	 * Create and update replies share the {status, tag} shape and differ only in callback name.
	 */
	private BroadcastReceiver didCreateFirestoreDocumentReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				JSONObject response = new JSONObject();
				response.put("status", intent.getBooleanExtra("status", false));
				response.put("tag", intent.getIntExtra("tag", 0));

				Cocos2dxHelper.runOnGLThread(new CocosRunnable("didCreateFirestoreDocumentCallback", response));
			} catch (JSONException e) {
				System.out.println("--------------Error Broadcast search firestore document JSON: " + e.getMessage());
				RBUtils.debugLog("RedBitFWProxy::didCreateFirestoreDocumentCallback" + e.getMessage());
			}
		}
	};

	private BroadcastReceiver didUpdateFirestoreDocumentReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				JSONObject response = new JSONObject();
				response.put("status", intent.getBooleanExtra("status", false));
				response.put("tag", intent.getIntExtra("tag", 0));

				Cocos2dxHelper.runOnGLThread(new CocosRunnable("didUpdateFirestoreDocumentCallback", response));
			} catch (JSONException e) {
				System.out.println("--------------Error Broadcast search firestore document JSON: " + e.getMessage());
				RBUtils.debugLog("RedBitFWProxy::didUpdateFirestoreDocumentCallback" + e.getMessage());
			}
		}
	};

	/**
	 * data is read and parsed only when status is true. It must then be JSON object text;
	 * otherwise the catch logs the error and no callback is sent.
	 */
	private BroadcastReceiver didSearchFirestoreDocumentReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				JSONObject response = new JSONObject();
				boolean status = intent.getBooleanExtra("status", false);
				response.put("status", status);
				response.put("tag", intent.getIntExtra("tag", 0));
				if (status) {
					JSONObject data = new JSONObject(intent.getExtras().getString("data"));
					response.put("data", data);
				}

				Cocos2dxHelper.runOnGLThread(new CocosRunnable("didSearchFirestoreDocumentCallback", response));
			} catch (JSONException e) {
				System.out.println("--------------Error Broadcast search firestore document JSON: " + e.getMessage());
				RBUtils.debugLog("RedBitFWProxy::didSearchFirestoreDocumentCallback" + e.getMessage());
			}
		}
	};

	/**
	 * Runs once, from getInstance. It fetches the manager singletons, makes this object the target
	 * of native messages, and then registers one local receiver per broadcast action. An action
	 * not registered here reaches no callback from this class.
	 */
	private RedBitFWProxy(IRedBitActivity redBitActivity) {
		this.redBitActivity = redBitActivity;

		localPushManager = RBLocalPushManager.getInstance(this.redBitActivity.getActivity());
		pushManager = RBPushManager.getInstance(this.redBitActivity.getActivity());
		dynamicLinksManager = RBDynamicLinksManager.getInstance(this.redBitActivity.getActivity());
		firestoreManager = RBFirestoreManager.getInstance(this.redBitActivity.getActivity());

		// Makes this object the receiver that AndroidNDKHelper dispatches native messages to,
		// which is how the engine reaches the public methods taking a JSONObject.
		AndroidNDKHelper.SetNDKReceiver(this);

		// Register broadcast receivers for AdMob callbacks

		LocalBroadcastManager.getInstance(redBitActivity.getActivity()).registerReceiver(
				adMobBannerLoadReceiver,
				new IntentFilter("AdMobBannerLoad"));

		LocalBroadcastManager.getInstance(redBitActivity.getActivity()).registerReceiver(
				adMobBannerLoadFailReceiver,
				new IntentFilter("AdMobBannerLoadFail"));

		LocalBroadcastManager.getInstance(redBitActivity.getActivity()).registerReceiver(
				adMobInterstitialLoadReceiver,
				new IntentFilter("AdMobInterstitialLoad"));

		LocalBroadcastManager.getInstance(redBitActivity.getActivity()).registerReceiver(
				didHideBannerReceiver,
				new IntentFilter("DidHideBanner"));

		LocalBroadcastManager.getInstance(redBitActivity.getActivity()).registerReceiver(
				willShowBannerReceiver,
				new IntentFilter("WillShowBanner"));

		LocalBroadcastManager.getInstance(redBitActivity.getActivity()).registerReceiver(
				didShowBannerReceiver,
				new IntentFilter("DidShowBanner"));

		LocalBroadcastManager.getInstance(redBitActivity.getActivity()).registerReceiver(
				didHideInterstitialReceiver,
				new IntentFilter("DidHideInterstitial"));

		// Register broadcast reveivers for InApp purchase callbacks

		LocalBroadcastManager.getInstance(redBitActivity.getActivity()).registerReceiver(
				cancelledTransactionReceiver,
				new IntentFilter("cancelledTransaction"));

		LocalBroadcastManager.getInstance(redBitActivity.getActivity()).registerReceiver(
				failedTransactionReceiver,
				new IntentFilter("failedTransaction"));

		LocalBroadcastManager.getInstance(redBitActivity.getActivity()).registerReceiver(
				productPurchasedReceiver,
				new IntentFilter("productPurchased"));

		LocalBroadcastManager.getInstance(redBitActivity.getActivity()).registerReceiver(
				subscriptionInfoReceiver,
				new IntentFilter("subscriptionInfo"));

		LocalBroadcastManager.getInstance(redBitActivity.getActivity()).registerReceiver(
				willResumeTransactionReceiver,
				new IntentFilter("willResumeTransaction"));

		// Register broadcast receivers for Video Ads callbacks

		LocalBroadcastManager.getInstance(redBitActivity.getActivity()).registerReceiver(
				videoAdFetchCompletedReceiver,
				new IntentFilter("VideoAdFetchCompleted"));

		LocalBroadcastManager.getInstance(redBitActivity.getActivity()).registerReceiver(
				videoAdFetchFailedReceiver,
				new IntentFilter("VideoAdFetchFailed"));

		LocalBroadcastManager.getInstance(redBitActivity.getActivity()).registerReceiver(
				videoAdRewardReceiver,
				new IntentFilter("VideoAdReward"));

		LocalBroadcastManager.getInstance(redBitActivity.getActivity()).registerReceiver(
				videoAdDidHideReceiver,
				new IntentFilter("VideoAdDidHide"));

		// Register broadcast receivers for AppsFlyer callbacks

		LocalBroadcastManager.getInstance(redBitActivity.getActivity()).registerReceiver(
				appsFlyerDataReceived,
	            new IntentFilter(RedBitApp.afDataReceived));

		// Register broadcast receivers for Dynamic Links callbacks

		LocalBroadcastManager.getInstance(redBitActivity.getActivity()).registerReceiver(
				didReceiveDynamicLinkReceiver,
				new IntentFilter("didReceiveDynamicLink"));

		LocalBroadcastManager.getInstance(redBitActivity.getActivity()).registerReceiver(
				didCreateDynamicLinkReceiver,
				new IntentFilter("didCreateDynamicLink"));

		 // Register broadcast receivers for Firestore callbacks

		LocalBroadcastManager.getInstance(redBitActivity.getActivity()).registerReceiver(
				didCreateFirestoreDocumentReceiver,
				new IntentFilter("didCreateFirestoreDocument"));

		LocalBroadcastManager.getInstance(redBitActivity.getActivity()).registerReceiver(
				didUpdateFirestoreDocumentReceiver,
				new IntentFilter("didUpdateFirestoreDocument"));

		LocalBroadcastManager.getInstance(redBitActivity.getActivity()).registerReceiver(
				didSearchFirestoreDocumentReceiver,
				new IntentFilter("didSearchFirestoreDocument"));

		// Register broadcast receiver for the local player's leaderboard score

		LocalBroadcastManager.getInstance(redBitActivity.getActivity()).registerReceiver(
				localPlayerScoreRetrievedReceiver,
				new IntentFilter(localPlayerScoreRetrieved));

		// Register broadcast receiver for privacy consent dialog

		LocalBroadcastManager.getInstance(redBitActivity.getActivity()).registerReceiver(
				consentGrantedReceiver,
				new IntentFilter("ConsentGranted"));

		//Register broadcast receiver for Play Games completion
        LocalBroadcastManager.getInstance(redBitActivity.getActivity()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Notifies native code that sign-in completed; nothing is read from the broadcast.
                gameNetworkLoginCompleted();
            }
        }, new IntentFilter("GameNetworkLogin"));

        //Register broadcast receiver for Google sign-in cancellation
        LocalBroadcastManager.getInstance(redBitActivity.getActivity()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Notifies native code that Google sign-in was cancelled;
                // loginGameNetworkRequested is left as it was.
                googleSignInCancelled();
            }
        }, new IntentFilter("GoogleSignInCancelled"));
    }

	/**
	 * Builds the instance only on the first call; later calls use their argument only when the
	 * held activity is finishing or destroyed. For example, after the game's activity finishes and
	 * a new one calls getInstance(newActivity), the existing proxy, with its receivers and
	 * managers, now acts on newActivity.
	 */
	public static RedBitFWProxy getInstance(IRedBitActivity redBitActivity) {
		if (mInstance == null) {
			synchronized (RedBitFWProxy.class) {
				if (mInstance == null) {
					mInstance = new RedBitFWProxy(redBitActivity);
				}
			}
		}
		// A relaunched game's activity takes the place of the finished one.
		if (mInstance.redBitActivity.getActivity().isFinishing() || mInstance.redBitActivity.getActivity().isDestroyed())
			mInstance.redBitActivity = redBitActivity;
		return mInstance;
	}

	/**
	 * Returns the same object as getInstance for native lookups, or null if getInstance has not
	 * run yet.
	 */
	public static Object getJniInstance()
	{
		return mInstance;
	}

	/**
	 * Reads video readiness on the calling thread, while showing and loading a video are posted to
	 * the UI thread.
	 */
	public boolean canShowAds() {
		return RBVideoAdsManager.getInstance(redBitActivity.getActivity()).isVideoReady();
	}

	public void showIncentVideo() {
		redBitActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				RBVideoAdsManager.getInstance(redBitActivity.getActivity()).showIncentVideo();
			}
		});
	}

	public void loadVideoAd() {
		redBitActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Log.d("loadRewardedVideoAd", "loadRewardedVideoAd proxy");
				RBVideoAdsManager.getInstance(redBitActivity.getActivity()).loadRewardedVideoAd();
			}
		});
	}

	/**
	 * Sends the value under "orientation" to the orientationChanged callback; the value is passed
	 * through without interpretation.
	 */
	public void orientationChanged(int value) {
		try {
			JSONObject result = new JSONObject();
			result.put("orientation", value);
			Cocos2dxHelper.runOnGLThread(new CocosRunnable("orientationChanged",result));
		}
		catch(JSONException e)
		{
			RBUtils.debugLog(e.getMessage());
		}
	}

	/**
	 * params is not read. The activity is copied into a final local before posting, so checkSplash
	 * runs on the activity current at call time even if getInstance swaps the activity before the
	 * runnable executes.
	 */
	public void didInitReceiver(JSONObject params) {
		RBUtils.debugLog("RedBitFWProxy::didInitReceiver");
		final IRedBitActivity activity = redBitActivity;
		redBitActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				activity.getActivityManager().checkSplash();
			}
		});
	}

	/**
	 * Both title and message are required. If either is missing, getString throws, the error is
	 * logged and no alert is shown.
	 */
	public void displayAlertReceiver(JSONObject params) {
        try {
			final String title = params.getString("title");
			final String message = params.getString("message");
			redBitActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					RBUtils.displayAlert(redBitActivity.getActivity(), title, message);
				}
			});
		}
		catch (JSONException e) {
			RBUtils.debugLog("RedBitFWProxy::displayAlertReceiver" + e.getMessage());
		}
	}

	/**
	 * Hands the check to CheckRootTask with the current activity and the singleton; this method
	 * itself returns no result.
	 */
	public void isDeviceRooted() {
		new CheckRootTask(redBitActivity.getActivity(), mInstance).execute(true);
	}

	public void openUrlReceiver(JSONObject params) {
		try {
			final String url = params.getString("url");
			redBitActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					RBUtils.openUrl(redBitActivity.getActivity(), url);
				}
			});
		}
		catch (JSONException e) {
			RBUtils.debugLog("RedBitFWProxy::openUrlReceiver" + e.getMessage());
		}
	}

	/**
	 * category and id are read only so that a missing key aborts with a JSONException before the
	 * url is opened. Their values are discarded, and only url is used.
	 */
	public void openAppUrlReceiver(JSONObject params) {
		try {
			params.getString("category");
			final String url = params.getString("url");
			params.getString("id");
			redBitActivity.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					RBUtils.openUrl(redBitActivity.getActivity(), url);
				}
			});
		} catch (JSONException e) {
			RBUtils.debugLog("RedBitFWProxy::openAppUrlReceiver " + e.getMessage());
		}
	}

	public boolean checkInstalledApp(String package_name) {
		return RBUtils.checkInstalledApp(redBitActivity.getActivity(), package_name);
	}

	/**
	 * If an interstitial is on screen, the back button closes it through its close button, on the
	 * UI thread and when the button is there, instead of asking to quit.
	 */
	public void backButtonReceiver(JSONObject params) {
		if(redBitActivity.getActivityManager().isInterstitialOnScreen())
			redBitActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					View closeButton = redBitActivity.getActivity().findViewById(R.id.close_button_id);
					if (closeButton != null)
						closeButton.performClick();
				}
			});
		else
		{
			// When no interstitial is showing, asks for confirmation. Yes finishes the activity;
			// No has a null listener, so it only dismisses the dialog.
			redBitActivity.runOnUiThread(new Runnable() {
                @Override
                public void run()
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(redBitActivity.getActivity());
                    builder.setTitle("Quit?");
                    builder.setMessage("Are you sure you want to quit the game?");
                    builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            redBitActivity.getActivity().finish();
                        }
                    });
                    builder.setNegativeButton("No", null);
                    builder.create().show();
                }
            });

		}
	}

	/**
	 * Finishes the activity at once, without the confirmation dialog that backButtonReceiver
	 * shows.
	 */
	public void exitApp()
	{
		redBitActivity.getActivity().finish();
	}

	public void shareReceiver(JSONObject params)
	{
		try {
			final String message = params.getString("message");
			final String title = params.getString("title");
			redBitActivity.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					RBUtils.share(redBitActivity.getActivity(), message, title);
				}
			});
		} catch (JSONException e) {
			RBUtils.debugLog("RedBitFWProxy::shareReceiver " + e.getMessage());
		}
	}

	/**
	 * Returns true once a mail composer is started, and false when no installed app handles
	 * mailto. That case is checked first, so startActivity cannot throw ActivityNotFoundException.
	 * to holds the recipient list.
	 */
	public boolean mailto(String[] to, String subject, String message) {
		Intent IntentEmail = new Intent(Intent.ACTION_SENDTO);
		IntentEmail.setData(Uri.parse("mailto:"));
		IntentEmail.putExtra(Intent.EXTRA_EMAIL, to);
		IntentEmail.putExtra(Intent.EXTRA_SUBJECT, subject);
		IntentEmail.putExtra(Intent.EXTRA_TEXT, message);

		// Verify that the intent will resolve to an activity
		if (IntentEmail.resolveActivity(redBitActivity.getActivity().getPackageManager()) != null) {
			redBitActivity.getActivity().startActivity(IntentEmail);
			return true;
		} else
			return false;
	}

	/**
	 * Returns the text of the first clip item; coerceToText turns non-text items such as URIs into
	 * text. Any failure, including an empty clipboard where getPrimaryClip gives null, is caught,
	 * and the initial empty string is returned.
	 */
	public String getClipboardAsString() {
		String data = "";
		try {
			ClipboardManager clipboard = (ClipboardManager) redBitActivity.getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
			data = clipboard.getPrimaryClip().getItemAt(0).coerceToText(redBitActivity.getActivity().getApplicationContext()).toString();
		}
		catch (Exception e)
		{
			RBUtils.debugLog("RedBitFWProxy::getClipboardAsString unable to get clipboard contants: " + e.getMessage());
		}
		return data;
	}

	/**
	 * Fixed platform tag reported to the engine.
	 */
	public String getPlatformName() {
		return "and";
	}

	/**
	 * Does nothing below API 23. From API 26 the app is named by EXTRA_APP_PACKAGE; on API 23 to
	 * 25 the same settings action gets the package and uid under the app_package and app_uid
	 * extras. The screen starts in a new task.
	 */
	public void redirectToOSNotificationSettings()
	{
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M){
			Intent intent = new Intent();
			intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
				intent.putExtra(Settings.EXTRA_APP_PACKAGE, redBitActivity.getActivity().getPackageName());
			else if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M && android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) {
				intent.putExtra("app_package", redBitActivity.getActivity().getPackageName());
				intent.putExtra("app_uid", redBitActivity.getActivity().getApplicationInfo().uid);
			}
			redBitActivity.getActivity().startActivity(intent);
		}
	}

	/**
	 * Level and score arrive as decimal strings and are parsed to ints. A non-numeric value throws
	 * NumberFormatException out of this method, and no event is logged. param4 and param5 go the
	 * other way, from int to string.
	 */
	public void sendAppsFlyerLevelCompleteEvent(String customerId, String customerEmail ,String scoreString,float ratingValue,int sessionLength,String IAPName,boolean success,String ContentType,String levelString,String param2,String param3,int param4,int param5) {
		String param4String=Integer.toString(param4);
		String param5String=Integer.toString(param5);
		int LevelInt=Integer.parseInt(levelString);
		int scoreInt=Integer.parseInt(scoreString);
		Map<String, Object> rbValues = new HashMap<String, Object>();
		rbValues.put("af_customer_user_id",customerId);
		rbValues.put("af_level", LevelInt);
		rbValues.put("af_score", scoreInt);
		rbValues.put("af_rating_value",ratingValue);
		// The start time is derived backward from now, in seconds. For example, with now at
		// 1,000,000 s and sessionLength 120, start is 999,880 and end is 999,880 + 120 =
		// 1,000,000, so end equals now.
		float endTimestamp=(System.currentTimeMillis() / 1000);
		float startTimestamp=endTimestamp-sessionLength;
		rbValues.put("af_event_start", startTimestamp);
		rbValues.put("af_event_end", sessionLength + startTimestamp);
		rbValues.put("af_description", IAPName);
		rbValues.put("af_success",success);
		rbValues.put("af_content_type",ContentType);
		rbValues.put("af_content_id",levelString);
		rbValues.put("af_param_2",param2);
		rbValues.put("af_param_3",param3);
		rbValues.put("af_param_4",param4String);
		rbValues.put("af_param_5",param5String);

		AppsFlyerLib.getInstance().logEvent(redBitActivity.getActivity().getApplicationContext(), "af_level_achieved", rbValues);
	}

	/**
	 * af_price and af_revenue get the same value; currency is passed through as given.
	 */
	public void sendAppsFlyerPurchaseEvent(String customerId, String currency, float transactionPrice,String ContentId) {
		Map<String, Object> rbValues = new HashMap<String, Object>();
		rbValues.put("af_customer_user_id",customerId);
		rbValues.put("af_currency", currency);
		rbValues.put("af_price", transactionPrice);
		rbValues.put("af_revenue", transactionPrice);
		rbValues.put("af_content_id", ContentId);

		AppsFlyerLib.getInstance().logEvent(redBitActivity.getActivity().getApplicationContext(), "af_purchase", rbValues);
	}

	/**
	 * Uses a top-level scalar value as the customer id and skips nested objects and arrays; with
	 * several scalar keys, the one the iteration reaches last wins. For example, {"id":"u42"}
	 * gives "u42". If the text does not parse, the error is logged and setCustomerUserId still
	 * runs with the initial empty string.
	 */
	public void sendAppsFlyerCustomerUserID(String customerIDJSON) {
		String customerId = "";
		try {
			JSONObject jsonObject = new JSONObject(customerIDJSON);
			Iterator<String> keys = jsonObject.keys();
			while (keys.hasNext()) {
				Object value = jsonObject.get(keys.next());
				if (value instanceof JSONObject || value instanceof JSONArray)
					continue;
				customerId = value.toString();
			}
		} catch (JSONException e) {
			RBUtils.debugLog("RedBitFWProxy::sendAppsFlyerCustomerUserID json error: " + e.getMessage());
		}
		AppsFlyerLib.getInstance().setCustomerUserId(customerId);
	}

	/**
	 * Logs an AppsFlyer event with a null event name and null values.
	 */
	public void trackAppLaunchOnConnectionActive() {
		AppsFlyerLib.getInstance().logEvent(redBitActivity.getActivity().getApplicationContext(), null, null);
	}

	/**
	 * The consent queries go straight to RBConsentManager on the calling thread; only
	 * displayConsentDialog is posted to the UI thread.
	 */
	public boolean isConsentGranted() {
		return RBConsentManager.getInstance(redBitActivity.getActivity()).isConsentGrantedOrNotRequired();
	}

	public int getConsentTime() {
		return RBConsentManager.getInstance(redBitActivity.getActivity()).getConsentTime();
	}

	public String getPartnerList() {
		return RBConsentManager.getInstance(redBitActivity.getActivity()).getPartnerList();
	}

	/**
	 * Returns nothing. The proxy's consent callback to the engine is consentGrantedReceiver, which
	 * reacts to the ConsentGranted broadcast.
	 */
	public void displayConsentDialog()
	{
		redBitActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				RBConsentManager.getInstance(redBitActivity.getActivity()).displayConsentDialog();
			}
		});
	}

	/**
	 * These calls run on the calling thread and return nothing. This class answers them only
	 * through the didCreateDynamicLink and Firestore receivers registered in the constructor.
	 */
	public void createDynamicLink(JSONObject params) {
		dynamicLinksManager.createDynamicLink(params);
	}

	public void createFirestoreDocument(JSONObject params) {
		firestoreManager.createFirestoreDocument(params);
	}

	public void updateFirestoreDocument(JSONObject params) {
		firestoreManager.updateFirestoreDocument(params);
	}

	public void searchFirestoreDocument(JSONObject params) {
		firestoreManager.searchFirestoreDocument(params);
	}

	/**
	 * Passes the wrapper rather than the bare Activity, so the push manager gets the same object
	 * the proxy uses.
	 */
	public void registerForPushNotifications() {
		pushManager.registerForPushNotifications(redBitActivity);
	}

	public void deregisterForPushNotifications() {
		pushManager.deregisterForPushNotifications();
	}

	/**
	 * Scheduling is skipped entirely if the bytes cannot be decoded as UTF-8.
	 */
	public void scheduleLocalNotification(byte[] message_data, int time, String ID, String sound) {
		RBUtils.debugLog("RedBitFWProxy::scheduleLocalNotification " + sound);

		// Convert byte array to string
		String message = "";
		try {
			message = new String(message_data, "UTF-8");
		}
		catch (Exception e) {
			RBUtils.debugLog("Couldn't convert byte array to String " + e.getMessage());
			return;
		}

		// Convert timestamp to Date
		Date date = new Date(((long) time) * 1000);

		// Convert local sound path to Android resource id
		int soundId = 0;
		// A null or empty sound leaves soundId at 0. Otherwise only the last extension is
		// stripped: "bell.ogg" becomes "bell" and "a.b.wav" becomes "a.b". A leading dot, as in
		// ".wav", keeps the name whole because indexOf returns 0. The name is then looked up among
		// raw resources, and getIdentifier returns 0 when none exists.
		if (sound != null && !sound.isEmpty()) {
			String sound_name = sound;
			// Strip extension in order to get resource name
			int dotPosition = sound.indexOf(".");
			if (dotPosition > 0)
				sound_name = sound.substring(0, sound.lastIndexOf("."));
			soundId = redBitActivity.getActivity().getResources().getIdentifier(sound_name,"raw", redBitActivity.getActivity().getPackageName());
			if (soundId == 0)
				RBUtils.debugLog("RedBitFWProxy::scheduleLocalNotification: Resource \"" + sound_name + "\" not found");
		}

		localPushManager.scheduleLocalNotification(redBitActivity.getActivity(), message, date, ID, soundId);
	}

	public void unscheduleLocalNotifications(String notificationList) {
		RBUtils.debugLog("RedBitFWProxy::unscheduleLocalNotifications");
		localPushManager.unscheduleLocalNotifications(redBitActivity.getActivity(), notificationList);
	}

	/**
	 * The JSON argument is not read.
	 */
	public void cancelDeliveredLocalNotifications(JSONObject notificationList){
		localPushManager.cancelDeliveredLocalNotifications(redBitActivity.getActivity());
	}

	/**
	 * Reports whether the user allows this app's notifications at OS level, which can differ from
	 * the push manager's registration state.
	 */
	public boolean isRegisteredForPushNotifications() {
		return NotificationManagerCompat.from(redBitActivity.getActivity()).areNotificationsEnabled();
	}

	/**
	 * params is unused by both interstitial calls; the ad manager is reached on the UI thread.
	 */
	public void loadInterstitial(JSONObject params) {
		redBitActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				RBAdMobManager.getInstance(redBitActivity.getActivity()).loadInterstitial();
			}
		});
	}

	public void displayInterstitial(JSONObject params) {
		redBitActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				RBAdMobManager.getInstance(redBitActivity.getActivity()).displayInterstitial();
			}
		});
	}

	/**
	 * bottom and animated are both required booleans. A missing or non-boolean key is logged, and
	 * the banner call is skipped.
	 */
	public void displayBanner(JSONObject params) {
		try {
			final boolean bottom = params.getBoolean("bottom");
			final boolean animated = params.getBoolean("animated");
			redBitActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					RBAdMobManager.getInstance(redBitActivity.getActivity()).displayBanner(bottom, animated);
				}
			});
		}
		catch (JSONException e) {
			RBUtils.debugLog("RedBitFWProxy" + e.getMessage());
		}
	}

	/**
	 * animated is required; when it is missing the hide call is skipped.
	 */
	public void hideBanner(JSONObject params) {
		try {
			final boolean animated = params.getBoolean("animated");
			redBitActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					RBAdMobManager.getInstance(redBitActivity.getActivity()).hideBanner(animated);
				}
			});
		}
		catch (JSONException e) {
			RBUtils.debugLog("RedBitFWProxy" + e.getMessage());
		}
	}

	/**
	 * Replies at once with the current banner height, posted to the GL thread under the callback
	 * name given in params.
	 */
	public void getBannerH(JSONObject params) {
		try {
			String callback = params.getString("callback");
			JSONObject msg = new JSONObject();
			msg.put("h", RBAdMobManager.getInstance(redBitActivity.getActivity()).getBannerHPoints());
			Cocos2dxHelper.runOnGLThread(new CocosRunnable(callback, msg));
		}
		catch (JSONException e) {
			RBUtils.debugLog(e.getMessage());
		}
	}

	public void updateButtonsPositions(JSONObject params) {
	}

	/**
	 * Buttons are shown only while the splash is not on screen; hideAppButtons has no such check.
	 */
	public void showAppButtons(JSONObject params)
	{
		if(!redBitActivity.getActivityManager().isSplashOnScreen())
			RBUtils.RBAppButtons.showButtons();
	}

	public void hideAppButtons(JSONObject params)
	{
		RBUtils.RBAppButtons.hideButtons();
	}

	//Play Games Services Manager
	public void  loginGameNetworkReceiver(JSONObject params)
	{
		// The Play Games methods cast the wrapper to RedBitCocosActivity, so any other
		// IRedBitActivity makes them throw ClassCastException.
		final RedBitCocosActivity activity = (RedBitCocosActivity) redBitActivity;
		// When signed in, the account is refreshed. When signed out, sign-in starts only on the
		// first request, because loginGameNetworkRequested blocks later ones.
		if(GMSHelper.getInstance(activity).isSignIn())
			GMSHelper.getInstance(activity).fetchPlayGamesAccount();
		if(!GMSHelper.getInstance(activity).isSignIn() && !loginGameNetworkRequested) {
			loginGameNetworkRequested = true;
			GMSHelper.getInstance(activity).goSignIn();
		}
	}

	public boolean isLoggedInPlayGames() {
		final RedBitCocosActivity activity = (RedBitCocosActivity) redBitActivity;
		return GMSHelper.getInstance(activity).isLoggedInPlayGames();
	}

	public String getGameNetworkId() {
		final RedBitCocosActivity activity = (RedBitCocosActivity) redBitActivity;
		return GMSHelper.getInstance(activity).getGameNetworkId();
	}

	public String getGameNetworkDisplayName() {
		final RedBitCocosActivity activity = (RedBitCocosActivity) redBitActivity;
		return GMSHelper.getInstance(activity).getGameNetworkDisplayName();
	}

	/**
	 * leaderboard is an index into RBAppConstants.kLeaderboardsIDAndroid and must be in range.
	 * score is sent as a string and parsed with Long.valueOf, which keeps 64-bit values that a
	 * JSON double might round. Non-numeric text throws NumberFormatException, which the
	 * JSONException catch does not handle. context is optional and empty when absent. When signed
	 * out, the score is dropped without starting sign-in.
	 */
	public void submitScoreReceiver(JSONObject params)
	{
		final int leaderboard;
		final long score;
		final String score_context;

		try {
			leaderboard = params.getInt("leaderboard");
			score = Long.valueOf(params.getString("score"));
			if(params.has("context"))
				score_context = params.getString("context");
			else
				score_context = "";
			final RedBitCocosActivity activity = (RedBitCocosActivity) redBitActivity;
			if(GMSHelper.getInstance(activity).isSignIn())
			{
				RBUtils.debugLog("RedBitFWProxy::submitScoreReceiver: new best score " + score);
				Games.getLeaderboardsClient(activity, GMSHelper.getInstance(activity).getGoogleSignInAccount())
						.submitScore(RBAppConstants.kLeaderboardsIDAndroid[leaderboard],score, score_context);

			}

		}catch (JSONException e) {
			RBUtils.debugLog(e.getMessage());
		}
	}

	/**
	 * When signed in, fetches the all-leaderboards screen intent and starts it; a failure is only
	 * logged. When signed out, starts sign-in instead, and this method does not open the screen
	 * afterward.
	 */
	public void openAllLeaderboardsReceiver(JSONObject params) {
		final RedBitCocosActivity activity = (RedBitCocosActivity) redBitActivity;
		if(GMSHelper.getInstance(activity).isSignIn())
			Games.getLeaderboardsClient(activity, GMSHelper.getInstance(activity).getGoogleSignInAccount())
					.getAllLeaderboardsIntent()
					.addOnSuccessListener(new OnSuccessListener<Intent>() {
						@Override
						public void onSuccess(Intent intent) {
							activity.startActivityForResult(intent, RC_UNUSED) ;
						}
					}).addOnFailureListener(new OnFailureListener() {
				@Override
				public void onFailure(Exception e) {
					Log.d("GMS", "Failure on getting all leaderboards");
				}
			});
		else
			GMSHelper.getInstance(activity).goSignIn();
	}

	/**
	 * Same flow as openAllLeaderboardsReceiver for a single leaderboard, chosen by its index in
	 * kLeaderboardsIDAndroid; a missing index key is logged and nothing opens.
	 */
	public void openLeaderboardReceiver(JSONObject params)
	{
		final int leaderboard;
		try {
			leaderboard = params.getInt("leaderboard");
			final RedBitCocosActivity activity = (RedBitCocosActivity) redBitActivity;
			RBUtils.debugLog("Open leaderboard " + leaderboard);
			if(GMSHelper.getInstance(activity).isSignIn())
				Games.getLeaderboardsClient(activity, GMSHelper.getInstance(activity).getGoogleSignInAccount())
						.getLeaderboardIntent(RBAppConstants.kLeaderboardsIDAndroid[leaderboard])
						.addOnSuccessListener(new OnSuccessListener<Intent>() {
							@Override
							public void onSuccess(Intent intent) {
								activity.startActivityForResult(intent, RC_UNUSED) ;
							}
						}).addOnFailureListener(new OnFailureListener() {
					@Override
					public void onFailure(Exception e) {
						Log.d("GMS", "Failure on getting the leaderboard");
					}
				});
			else
				GMSHelper.getInstance(activity).goSignIn();

		}catch (JSONException e) {
			RBUtils.debugLog("RedBitFWProxy" + e.getMessage());

		}
	}

	/**
	 * Maps the index to the Play Games id and hands off. Any answer arrives later as the
	 * didGetMyScore callback.
	 */
	public void getMyScoreForLeaderboardReceiver(JSONObject params) {
		try {
			final int leaderboard = params.getInt("leaderboard");
			String leaderboardId = RBAppConstants.kLeaderboardsIDAndroid[leaderboard];
			retrieveLocalPlayerScore(leaderboardId);
		}
		catch (JSONException e) {
			RBUtils.debugLog("RedBitFWProxy" + e.getMessage());
		}
	}

	/**
	 * Replies only through the localPlayerScoreRetrieved broadcast, and only when a score exists.
	 * A player with no score on that leaderboard, or whose load fails, gets no didGetMyScore
	 * callback. When the player is not signed in, sign-in is started instead.
	 */
	public void retrieveLocalPlayerScore(final String leaderboardId) {
		RBUtils.debugLog("Getting my score for leaderboard " + leaderboardId);

		final RedBitCocosActivity activity = (RedBitCocosActivity) redBitActivity;
		if(GMSHelper.getInstance(activity).isSignIn())
			Games.getLeaderboardsClient(activity, GMSHelper.getInstance(activity).getGoogleSignInAccount())
					.loadCurrentPlayerLeaderboardScore(leaderboardId, 2, 0)
					.addOnCompleteListener(new OnCompleteListener<AnnotatedData<LeaderboardScore>>() {
						@Override
						public void onComplete(Task<AnnotatedData<LeaderboardScore>> task) {
							// A failed task and a successful task with no score both give null,
							// and then no broadcast is sent.
							LeaderboardScore score = task.isSuccessful() ? task.getResult().get() : null;
							if(score != null) {
								RBUtils.debugLog("My score retrieved: " + score.getRawScore());
								Intent msg = new Intent(localPlayerScoreRetrieved);
								msg.putExtra("status", true);
								msg.putExtra("score", score.getRawScore());
								msg.putExtra("leaderboardId", leaderboardId);
								LocalBroadcastManager.getInstance(redBitActivity.getActivity()).sendBroadcast(msg);
							}
						}
					});
		else
			GMSHelper.getInstance(activity).goSignIn();
	}

	/**
	 * Answers from the cache and never queries Play Games: status is false until
	 * retrieveLeaderboardFriendsScores has stored a list under that id. Each entry exposes name,
	 * the display-formatted score and the score tag as skinId; rank, raw score, player id and
	 * timestamp stay unused in the Bundle.
	 */
	public void getFriendsScoreAndNamesReceiver(JSONObject params) {
        try {
            final int leaderboard = params.getInt("leaderboard");
            final String callback = params.getString("callback");
            String leaderboardId = RBAppConstants.kLeaderboardsIDAndroid[leaderboard];

            JSONObject msg = new JSONObject();
            if (scores.containsKey(leaderboardId)) {
                msg.put("status", true);

                JSONArray JSONScores = new JSONArray();
                for (Bundle score : scores.get(leaderboardId)) {
                    String name = (String) score.get("name");
                    String formatScore = (String) score.get("formatScore");
                    String skinId = (String) score.get("skinId");
                    JSONObject JSONScore = new JSONObject();
                    JSONScore.put("name", name);
                    JSONScore.put("score", formatScore);
                    JSONScore.put("skinId", skinId);
                    JSONScores.put(JSONScore);
                }
                msg.put("scores", JSONScores);
            }
            else
                msg.put("status", false);
            Cocos2dxHelper.runOnGLThread(new CocosRunnable(callback, msg));
        }
        catch (JSONException e) {
            RBUtils.debugLog("RedBitFWProxy::getFriendsScoreAndNamesReceiver " + e.getMessage());
        }
    }

	/**
	 * Starts one asynchronous load per configured leaderboard. The cache fills as each load
	 * completes, in no fixed order, so an immediate getFriendsScoreAndNamesReceiver call may still
	 * report status false.
	 */
	public void retrieveFriendsScores() {
		for(int i = 0; i< RBAppConstants.kLeaderboardsIDAndroid.length; i++)
			retrieveLeaderboardFriendsScores( RBAppConstants.kLeaderboardsIDAndroid[i]);
	}

	/**
	 * Stores at most 25 entries per leaderboard in the scores cache, replacing any earlier list.
	 * The key is the id reported back by the leaderboard. Nothing happens when the player is not
	 * signed in, or when the load fails.
	 */
	public void retrieveLeaderboardFriendsScores(final String leaderboard) {
		final RedBitCocosActivity activity = (RedBitCocosActivity) redBitActivity;
		if(GMSHelper.getInstance(activity).isSignIn())
			Games.getLeaderboardsClient(activity, GMSHelper.getInstance(activity).getGoogleSignInAccount())
					.loadTopScores(leaderboard, 2, 3, 25)
					.addOnCompleteListener(new OnCompleteListener<AnnotatedData<LeaderboardsClient.LeaderboardScores>>() {
						@Override
						public void onComplete(Task<AnnotatedData<LeaderboardsClient.LeaderboardScores>> task) {
							if (!task.isSuccessful())
								return;
							LeaderboardsClient.LeaderboardScores leaderboardScores = task.getResult().get();
							String leaderboardId = leaderboardScores.getLeaderboard().getLeaderboardId();
							LeaderboardScoreBuffer buffer = leaderboardScores.getScores();

							ArrayList<Bundle> friendsScores = new ArrayList<>();
							for (int i = 0; i < buffer.getCount(); ++i) {
								LeaderboardScore score = buffer.get(i);

								Bundle scoreInfo = new Bundle();
								scoreInfo.putString("rank", score.getDisplayRank());
								scoreInfo.putString("formatScore", score.getDisplayScore());
								scoreInfo.putLong("score", score.getRawScore());
								scoreInfo.putString("name", score.getScoreHolderDisplayName());
								scoreInfo.putString("playerId", score.getScoreHolder().getPlayerId());
								// Milliseconds are truncated to whole seconds and stored as an
								// int; 1,700,000,000,123 ms becomes 1,700,000,000.
								scoreInfo.putInt("timestamp", (int)(score.getTimestampMillis() / 1000));
								scoreInfo.putString("skinId", score.getScoreTag());

								friendsScores.add(scoreInfo);

								RBUtils.debugLog(score.getScoreHolderDisplayName() + " " + score.getDisplayScore() + " " + score.getScoreTag());
							}
							// The buffer is closed only after every entry has been copied into
							// Bundles, so the cached list does not depend on it.
							buffer.close();
							// put replaces the whole list, so entries that dropped out of the
							// loaded top 25 disappear from the cache.
							scores.put(leaderboardId, friendsScores);
						}
					});
	}

	/**
	 * Asks the purchase manager, on the UI thread, to process pending transactions; params is
	 * unused.
	 */
	public void IAPReady(JSONObject params) {
		redBitActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				RBIAPManager.getInstance(redBitActivity.getActivity()).checkTransactions();
			}
		});
	}

	/**
	 * Sends one early reply to callback: status true when the purchase flow is about to start,
	 * otherwise status false with an error. Going offline gives an alert and "Internet connection
	 * not available". An id in none of the consumable, non-consumable or subscription lists gives
	 * an alert and the default "Product not available". A known id while the helper is not ready
	 * gives "Helper not ready" with no alert. The purchase outcome comes later through the
	 * transaction receivers.
	 */
	public void buyProduct(JSONObject params) {
		try {
			String callback = params.getString("callback");
			String product_id = params.getString("product_id");
			String custom_data = params.getString("custom_data");

			boolean failed = false;
    		String errorDesc = "Product not available";

			ConnectivityManager cm = (ConnectivityManager) redBitActivity.getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
			// A network that is still connecting counts as connected.
			boolean isConnected = activeNetwork != null && activeNetwork.isConnectedOrConnecting();
			if (isConnected) {

				if ((Arrays.asList(RBAppConstants.kIABCItemsIDs).contains(product_id) ||
						Arrays.asList(RBAppConstants.kIABNCItemsIDs).contains(product_id) ||
						RBAppConstants.kIAPSubs.contains(product_id))) {
					if(!RBIAPManager.getInstance(redBitActivity.getActivity()).isHelperReady()) {
						errorDesc = "Helper not ready";
						failed = true;
					}
					else {
						// status true is posted before custom_data is parsed. custom_data must be
						// JSON object text; otherwise the exception reaches the outer catch and
						// buyProductWithUUID is not called. UUID is optional and empty when
						// absent.
						try {
							JSONObject response = new JSONObject();
							response.put("status", true);
							Cocos2dxHelper.runOnGLThread(new CocosRunnable(callback, response));
						}
						catch(JSONException e) {
							RBUtils.debugLog("RedBitFWProxy::buyProduct " + e.getMessage());
						}

						JSONObject custom_data_json = new JSONObject(custom_data);
						String uuid = "";
						if(custom_data_json.has("UUID"))
							uuid = custom_data_json.getString("UUID");

						RBIAPManager.getInstance(redBitActivity.getActivity()).buyProductWithUUID(product_id, uuid);
					}
				}
				else {
					RBUtils.displayAlert(redBitActivity.getActivity(), "Warning", "Product not available");
					failed = true;
				}
			} else {
				RBUtils.displayAlert(redBitActivity.getActivity(), "Warning", "Internet connection not available");
				failed = true;
				errorDesc = "Internet connection not available";
			}

			if(failed) {
				try {
					JSONObject response = new JSONObject();
					response.put("status", false);
					response.put("error", errorDesc);
					Cocos2dxHelper.runOnGLThread(new CocosRunnable(callback, response));
				}
				catch(JSONException e) {
					RBUtils.debugLog("RedBitFWProxy: " + e.getMessage());
				}
			}
		}
		catch (JSONException e) {
			RBUtils.debugLog("RedBitFWProxy:: " + e.getMessage());
		}
	}

	/**
	 * The reply comes through OnProductsRetrievedListenerCallback under the given callback name,
	 * not from this call.
	 */
	public void retrieveProducts(JSONObject params)
	{
		try {
			String callback = params.getString("callback");
			RBIAPManager.getInstance(redBitActivity.getActivity()).retrieveProducts(new OnProductsRetrievedListenerCallback(callback));
		}
		catch (JSONException e) {
			RBUtils.debugLog("RedBitFWProxy:: " + e.getMessage());
		}
	}

	/**
	 * status true means only that the restore was started, not that any product was restored. When
	 * offline, the user gets an alert and the callback gets status false with the error text.
	 */
	public void restoreProducts(JSONObject params)
	{
		RBUtils.debugLog("RedBitFWProxy: restoreProducts");
		try {
			String callback = params.getString("callback");
			RBUtils.debugLog("RedBitFWProxy: restoreProducts callback " + callback);

			ConnectivityManager cm = (ConnectivityManager) redBitActivity.getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
			boolean isConnected = activeNetwork != null && activeNetwork.isConnectedOrConnecting();
			if (isConnected) {
				RBIAPManager.getInstance(redBitActivity.getActivity()).restoreProducts();

				try {
					JSONObject response = new JSONObject();
					response.put("status", true);
					Cocos2dxHelper.runOnGLThread(new CocosRunnable(callback, response));
				}
				catch(JSONException e) {
					RBUtils.debugLog("RedBitFWProxy: " + e.getMessage());
				}
			}
			else {
				RBUtils.displayAlert(redBitActivity.getActivity(), "Warning", "Internet connection not available");
				try {
					JSONObject response = new JSONObject();
					response.put("status", false);
					response.put("error", "Internet connection not available");
					Cocos2dxHelper.runOnGLThread(new CocosRunnable(callback, response));
				}
				catch(JSONException e) {
					RBUtils.debugLog("RedBitFWProxy: " + e.getMessage());
				}
			}
		}
		catch (JSONException e) {
			RBUtils.debugLog("RedBitFWProxy:: " + e.getMessage());
		}
	}

	/**
	 * transaction_id is required; when it is missing, the error is logged and no transaction is
	 * finished.
	 */
	public void finishTransaction(JSONObject params)
	{
		try {
			String transactionId = params.getString("transaction_id");
			RBIAPManager.getInstance(redBitActivity.getActivity()).finishTransaction(transactionId);
		}
		catch (JSONException e) {
			RBUtils.debugLog("RedBitFWProxy:: " + e.getMessage());
		}
	}

	/**
	 * productId and purchaseToken are both required. Nothing is returned here; the matching
	 * receiver in this class is subscriptionInfoReceiver.
	 */
	public void checkSubscriptionValidity(JSONObject params)
	{
		try {
			String subscription_id = params.getString("productId");
			String token = params.getString("purchaseToken");
			RBIAPManager.getInstance(redBitActivity.getActivity()).getSubscriptionInfo(subscription_id, token);
		}
		catch (JSONException e) {
			RBUtils.debugLog("[RedBitFWProxy::checkSubscriptionValidity] oh jeez Rick! " + e.getMessage());
		}
	}

	/**
	 * Converts eventParams into a typed Bundle. Integer and Long become long, Boolean stays
	 * boolean, Float and Double become double, JSON null is skipped, and anything else is stored
	 * as its string form, so nested objects arrive as JSON text. For example,
	 * {"level":3,"won":true,"t":1.5,"mode":"easy","x":null} gives level 3L, won true, t 1.5, mode
	 * "easy", with no x.
	 */
	public void firebaseAnalyticsLogEvent(JSONObject params)
	{
		try {
			FirebaseAnalytics mFirebaseAnalytics = ((RedBitApp)redBitActivity.getActivity().getApplication()).getFirebaseAnalytics();

			String event_name = params.getString("eventName");
			JSONObject event_params = params.getJSONObject("eventParams");

			Bundle bundle = new Bundle();
			Iterator<String> iter = event_params.keys();
			while (iter.hasNext()) {
				String key = iter.next();
				Object value = event_params.get(key);
				if (value instanceof Integer || value instanceof Long)
					bundle.putLong(key, event_params.optLong(key));
				else if (value instanceof Boolean) {
					bundle.putBoolean(key, (boolean) value);
				}
				else if (value instanceof Float || value instanceof Double)
					bundle.putDouble(key, event_params.optDouble(key));
				else if (JSONObject.NULL.equals(value))
					continue;
				else
					bundle.putString(key, event_params.optString(key));
			}

			mFirebaseAnalytics.logEvent(event_name, bundle);
		}
		catch(JSONException e) {
			RBUtils.debugLog("RedBitFWProxy::firebaseAnalyticsLogEvent" + e.getMessage());
		}
	}

	/**
	 * screenName and screenClass are both required, and the screen is attached to the current
	 * activity.
	 */
	public void firebaseAnalyticsSetScreenName(JSONObject params)
	{
		try {
			String name = params.getString("screenName");
			String screenClass = params.getString("screenClass");
			FirebaseAnalytics mFirebaseAnalytics = ((RedBitApp)redBitActivity.getActivity().getApplication()).getFirebaseAnalytics();
			mFirebaseAnalytics.setCurrentScreen(redBitActivity.getActivity(), name, screenClass);
		}
		catch(JSONException e) {
			RBUtils.debugLog("RedBitFWProxy::firebaseAnalyticsSetScreenName " + e.getMessage());
		}
	}

	/**
	 * collectionEnabled is required; when it is missing, collection is left unchanged.
	 */
	public void firebaseAnalyticsSetCollectionEnabled(JSONObject params)
	{
		try {
			boolean collectionEnabled = params.getBoolean("collectionEnabled");
			FirebaseAnalytics mFirebaseAnalytics = ((RedBitApp)redBitActivity.getActivity().getApplication()).getFirebaseAnalytics();
			mFirebaseAnalytics.setAnalyticsCollectionEnabled(collectionEnabled);
		}
		catch(JSONException e) {
			RBUtils.debugLog("RedBitFWProxy::firebaseAnalyticsSetCollectionEnabled " + e.getMessage());
		}
	}

	/**
	 * userId is required; a failure goes to the Android log rather than RBUtils.debugLog.
	 */
	public void firebaseAnalyticsSetUserId(JSONObject params)
	{
		try {
			String userId = params.getString("userId");
			FirebaseAnalytics mFirebaseAnalytics = ((RedBitApp)redBitActivity.getActivity().getApplication()).getFirebaseAnalytics();
			mFirebaseAnalytics.setUserId(userId);

		} catch (JSONException e) {
			Log.d("RedBitFWProxy", "firebaseAnalyticsSetUserId " + e.getMessage() );
		}
	}

	/**
	 * Keeps a persistent counter. When it reaches 20 and canShow is true, it asks for the review
	 * prompt and resets the counter to 0. A missing canShow counts as false, so the counter still
	 * grows past 20, and the first later call with canShow true asks. For example, stored 19 with
	 * canShow true gives 20, a prompt request, and 0 saved. The counter resets even if
	 * showReviewPopup returns early.
	 */
	public void increaseReviewCounterAndShow(JSONObject params) {
		int feedbackCounter;

		boolean canShow = false;
		try {
			canShow = params.getBoolean("canShow");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		//Get preferences
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(redBitActivity.getActivity());

		//Increase the number of opened times for control
		feedbackCounter = settings.getInt("rb_feedbackCounter", 0);

		//Increase counter
		feedbackCounter++;

		if(feedbackCounter >= 20 && canShow)
		{
			showReviewPopup(null);
			feedbackCounter = 0;
		}

		//Save the incremented counter
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("rb_feedbackCounter", feedbackCounter);
		// commit writes synchronously, so the new count is stored before this method returns.
		editor.commit();
	}

	/**
	 * Shows the prompt only after passing four persisted gates in order: never-show flag,
	 * postponement time, one hour after the stored execution time, and not yet shown for this
	 * version code. Its Yes button leads to reviewPopup and its No button to feedbackPopup.
	 */
	public void showReviewPopup(JSONObject params) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(redBitActivity.getActivity());

		// If popup should never be shown again
		boolean neverShowPopup = settings.getBoolean("rb_never_show_popup", false);
		if(neverShowPopup)
			return;

		//If the popup has been postponed and that time has not come yet
		long popupTimeStamp = settings.getLong("rb_popupTimeStamp", 0);
		// rb_popupTimeStamp holds the earliest time the prompt may appear again; its default of 0
		// never blocks.
		if(System.currentTimeMillis() < popupTimeStamp)
			return;

		//Show popup only if clocktime is at least 1 hour after the stored app execution time
		long appExecutionTime = settings.getLong("rb_appExecutionTime", 0) + (1000 * 60 * 60);
		if(System.currentTimeMillis() < appExecutionTime)
			return;

		//If the popup was already shown for the current version, return
		int currentVersionCode = 0;
		try {
			// If the version code cannot be read, it stays 0 and the key becomes
			// rb_popup_version_0.
			currentVersionCode = redBitActivity.getActivity().getPackageManager().getPackageInfo(redBitActivity.getActivity().getPackageName(), 0).versionCode;
		}
		catch (PackageManager.NameNotFoundException e) {
			RBUtils.debugLog("RedBitFWProxy::showReviewPopup " + e.getMessage());
		}
		String popupVersionCodePropName = "rb_popup_version_" + Integer.toString(currentVersionCode);
		boolean alreadyShownOnVersion = settings.getBoolean(popupVersionCodePropName, false);
		if(alreadyShownOnVersion)
			return;

		// Show message according to current version and if user already clicked on Yes
		boolean useFirstMessage = true;
		// rb_review_leaved is set by the Yes button of reviewPopup, so a user who already went to
		// the store sees the second title and message.
		if (settings.getBoolean("rb_review_leaved", false))
			useFirstMessage = false;
		final boolean useFirstMsg = useFirstMessage;
		final int fCurrentVersionCode = currentVersionCode;

		// Create and show popup
		new AlertDialog.Builder(redBitActivity.getActivity())
				.setTitle(R.string.like_popup_title)
				.setMessage(R.string.like_popup_message)
				.setPositiveButton(R.string.show_yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if(useFirstMsg)
							reviewPopup(redBitActivity.getActivity().getString(R.string.review_popup_title_1), redBitActivity.getActivity().getString(R.string.review_popup_message_1), fCurrentVersionCode);
						else
							reviewPopup(redBitActivity.getActivity().getString(R.string.review_popup_title_2), redBitActivity.getActivity().getString(R.string.review_popup_message_2), fCurrentVersionCode);
					}
				})
				.setNegativeButton(R.string.show_no, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						feedbackPopup(fCurrentVersionCode);
					}
				})
				.setIcon(android.R.drawable.ic_dialog_info)
				.show();
	}

	/**
	 * Yes marks this version as done, postpones the prompt 24 hours, records rb_review_leaved and
	 * opens the store page, falling back to a web page when no app handles the market scheme.
	 * Later only postpones by 24 hours. Never sets rb_never_show_popup, which stops every future
	 * prompt.
	 */
	private void reviewPopup(String title, String message, final int versionCode) {
		new AlertDialog.Builder(redBitActivity.getActivity())
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(redBitActivity.getActivity());
						SharedPreferences.Editor editor = settings.edit();

						// Save popup shown for current version
						String popupVersionCodePropName = "rb_popup_version_" + Integer.toString(versionCode);
						editor.putBoolean(popupVersionCodePropName, true);

						// Save popup shown today to 24 hours after
						long time = System.currentTimeMillis() + (24 * 60 * 60 * 1000);
						editor.putLong("rb_popupTimeStamp", time);

						// Set that the user already clicked on yes
						editor.putBoolean("rb_review_leaved", true);
						editor.commit();

						Uri uri = Uri.parse("market://details?id=" + redBitActivity.getActivity().getPackageName());
						Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);

						try {
							redBitActivity.getActivity().startActivity(goToMarket);
						}
						catch (ActivityNotFoundException activityException) {
							redBitActivity.getActivity().startActivity(new Intent(Intent.ACTION_VIEW,
									Uri.parse("https://play.google.com/store/apps/details?id=" + redBitActivity.getActivity().getPackageName())));
						}
					}
				})
				.setNeutralButton(R.string.show_later, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(redBitActivity.getActivity());
						SharedPreferences.Editor editor = settings.edit();

						//Save popup shown today to 24 hours after
						long time = System.currentTimeMillis() + (24 * 60 * 60 * 1000);
						editor.putLong("rb_popupTimeStamp", time);
						editor.commit();

					}
				})
				.setNegativeButton(R.string.show_never, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(redBitActivity.getActivity());
						SharedPreferences.Editor editor = settings.edit();

						editor.putBoolean("rb_never_show_popup", true);
						editor.commit();
					}
				})
				.setIcon(android.R.drawable.ic_dialog_info)
				.show();
	}

	/**
	 * Both buttons mark the current version code as done and postpone the prompt by 24 hours.
	 * Unlike reviewPopup, its never button does not set rb_never_show_popup, so the prompt can
	 * return with the next version code. Yes also opens an email chooser.
	 */
	private void feedbackPopup(final int versionCode) {
		new AlertDialog.Builder(redBitActivity.getActivity())
				.setTitle(R.string.feedback_popup_title)
				.setMessage(R.string.feedback_popup_message)
				.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(redBitActivity.getActivity());
						SharedPreferences.Editor editor = settings.edit();

						String popupVersionCodePropName = "rb_popup_version_" + Integer.toString(versionCode);
						editor.putBoolean(popupVersionCodePropName, true);

						long time = System.currentTimeMillis() + (24*60*60*1000);
						editor.putLong("rb_popupTimeStamp", time);
						editor.commit();

						Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "support@company.example", null));
						emailIntent.putExtra(Intent.EXTRA_SUBJECT, redBitActivity.getActivity().getString(R.string.email_object) + "Cookie Clickers");
						emailIntent.putExtra(Intent.EXTRA_TEXT, redBitActivity.getActivity().getString(R.string.email_text));
						emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

						// If starting the chooser throws ActivityNotFoundException, a contact page
						// is opened in a browser instead.
						try {
						redBitActivity.getActivity().startActivity(Intent.createChooser(emailIntent, "Send Email"));
						}
						catch(ActivityNotFoundException activityException) {
							redBitActivity.getActivity().startActivity(new Intent(Intent.ACTION_VIEW,
									Uri.parse("https://www.company.example/contact-us")));
						}
					}
				})
				.setNegativeButton(R.string.show_never, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(redBitActivity.getActivity());
						SharedPreferences.Editor editor = settings.edit();

						String popupVersionCodePropName = "rb_popup_version_" + Integer.toString(versionCode);
						editor.putBoolean(popupVersionCodePropName, true);

						long time = System.currentTimeMillis() + (24*60*60*1000);
						editor.putLong("rb_popupTimeStamp", time);
						editor.commit();
					}
				})
				.setIcon(android.R.drawable.ic_dialog_info)
				.show();
	}

	/**
	 * Carries a callback name and its JSON payload to the GL thread, where run() hands both to
	 * AndroidNDKHelper for delivery to native code. Each callback in this class is wrapped in one
	 * of these, so the engine receives it on its own thread.
	 */
	private static class CocosRunnable implements Runnable {
		private JSONObject params;
		private String callback;

		public CocosRunnable(String callback, JSONObject params) {
			this.params = params;
			this.callback = callback;
		}

		@Override
		public void run() {
			AndroidNDKHelper.SendMessageWithParameters(callback, params);
		}
	}

	/**
	 * Static and public, so it can be created without a proxy instance. Any broadcast it receives
	 * is reported as didShareScreenCallback with status true; the intent's contents are not read.
	 */
	public static class ShareReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				JSONObject response = new JSONObject();
				response.put("status", true);
				Cocos2dxHelper.runOnGLThread(new CocosRunnable("didShareScreenCallback", response));
			} catch (JSONException e) {
				System.out.println("--------------Error Broadcast share invites JSON: " + e.getMessage());
				RBUtils.debugLog("RedBitFWProxy::ShareReceiver" + e.getMessage());
			}
		}
	}
}
