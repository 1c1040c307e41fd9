package plugin.library;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.ansca.corona.CoronaActivity;
import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaLua;
import com.ansca.corona.CoronaRuntime;
import com.ansca.corona.CoronaRuntimeListener;
import com.applifier.impact.android.ApplifierImpact;
import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;

import it.seltator.cookieclickers.AlarmReceiver;
import it.seltator.cookieclickers.CoronaApplication;
import it.galsatia.redbitsdk.RBUtils;
import it.galsatia.redbitsdk.admob.RBAdMobManager;
import it.seltator.cookieclickers.redBitCoronaActivity;

import java.util.Calendar;

/**
 * Implements the Lua interface for the plugin.
 * <p>
 * The invoke() method registers the plugin's functions into Lua. The onLoaded(),
 * onStarted(), etc. methods are related to CoronaRuntimeListener.
 */
@SuppressWarnings("rawtypes")
public class LuaLoader implements JavaFunction, CoronaRuntimeListener
{
	/** Lua registry ID to the Lua listener function passed to init(). */
	private int fListener;
	
	/** This corresponds to the event name, e.g. [Lua] event.name */
	private static final String EVENT_NAME = "pluginlibraryevent";
	
	/**
	 * Creates a new Lua interface to this plugin.
	 */
	@SuppressWarnings("unused")
	public LuaLoader()
	{
		// Set up this plugin to listen for Corona runtime events to be received by methods
		// onLoaded(), onStarted(), onSuspended(), onResumed(), and onExiting().
        CoronaEnvironment.addRuntimeListener(this);
		
		// Initialize member variables.
		fListener = CoronaLua.REFNIL;
	}
	
	/**
	 * Called when this plugin is being loaded via the Lua require() function.
	 * @param L Reference to the Lua state that the require() function was called from.
	 * @return Returns the number of values that the require() function will return.
	 * <p>
	 *         Expected to return 1, the library that the require() function is loading.
	 */
	@Override
	public int invoke(LuaState L)
	{
		int count = 1;
		
		// Register this plugin into Lua with the following functions.
		NamedJavaFunction[] luaFunctions = new NamedJavaFunction[] {
			new InitWrapper(),
			new ShowWrapper(),
			new CanShowVideoCampaignsWrapper(),
			new ShowAppButtons(),
			new HideAppButtons(),
			new LoadInternalInterstitial(),
			new LoadAdmobInterstitial(),
			new ShowAdmobInterstitial(),
			new ScheduleNotification()
		};
		// require() passes the module name as argument 1. The functions are registered under that
		// name and the table is left on the stack, which is the one value returned.
		String libName = L.toString(1);
		L.register(libName, luaFunctions);
		return count;
	}




	/**
	 * Empty callbacks are required by CoronaRuntimeListener.
	 */
	@Override
	public void onLoaded(CoronaRuntime runtime) {
		
	}


	@Override
	public void onStarted(CoronaRuntime runtime) {
		
	}


	@Override
	public void onSuspended(CoronaRuntime runtime) {
		
	}


	@Override
	public void onResumed(CoronaRuntime runtime) {
		
	}


	@Override
	public void onExiting(CoronaRuntime runtime) {
		// Releases the registry reference so the Lua function can be collected. REFNIL marks that
		// no listener is held.
		CoronaLua.deleteRef( runtime.getLuaState(), fListener );
		fListener = CoronaLua.REFNIL;
		
	}
	
	/**
	 * Stores the Lua listener given as the first argument, if it is one.
	 */
	public int init( LuaState L )
	{
		final int listenerIndex = 1;
		
		if ( CoronaLua.isListener( L, listenerIndex, EVENT_NAME ) )
		{
			// The listener is only stored if it can handle EVENT_NAME events, releasing the
			// previous one. Otherwise the previous reference is kept.
			CoronaLua.deleteRef( L, this.fListener );
			this.fListener = CoronaLua.newRef( L, listenerIndex );
		}
		
		return 0;
		
	}
	public int canShowVideoCampaigns(LuaState L) {
		// Pushes exactly one boolean, matching the count returned.
		L.pushBoolean(ApplifierImpact.instance.canShowCampaigns());
		return 1;
	}
	public int showAppButtons(LuaState L) {
	
		final CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
		
		// The buttons are UI objects, so the change is posted to the main thread. This call
		// returns before it runs.
		activity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				RBUtils.RBAppButtons.showButtons();
			}
		});		
		
		return 0;
	}
	
	public int hideAppButtons(LuaState L) {
		
		final CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
		
		activity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				RBUtils.RBAppButtons.hideButtons();
			}
		});		
		
		return 0;
		
	}
	
	
	public int loadInternalInterstitial(LuaState L) {		
		// Requires the running activity to be a redBitCoronaActivity, or the cast throws. This
		// runs on the calling thread, not the UI thread.
		redBitCoronaActivity activity = (redBitCoronaActivity)CoronaEnvironment.getCoronaActivity();
		activity.loadInternalInterstitial();
		return 0;
	}
	
	
	public int loadAdmobInterstitial(LuaState L) {
		
		Log.v("CookieClickers", "loadAdmobInterstitial");
		
		final redBitCoronaActivity activity = (redBitCoronaActivity)CoronaEnvironment.getCoronaActivity();
		
		activity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				RBAdMobManager.getInstance(activity).loadInterstitial();
			}
		});		
		
		return 0;
	}
	
		
	public int showAdmobInterstitial(LuaState L) {
		
		Log.v("CookieClickers", "showAdmobInterstitial");
		final redBitCoronaActivity activity = (redBitCoronaActivity)CoronaEnvironment.getCoronaActivity();
		
		activity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				RBAdMobManager.getInstance(activity).displayInterstitial();
			}
		});		
		
		
		return 0;
	}
	
	
	public int show(LuaState L) {
		
		CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
	
		// With no activity, nothing happens and Lua gets no values.
		if (activity == null) return 0;
		
		CoronaApplication app = (CoronaApplication) CoronaEnvironment.getApplicationContext();
		
		// The video is only started when a campaign is available. Lua is not told which happened.
		if (ApplifierImpact.instance.canShowCampaigns()) {	        	
			 app.showApplifierVideo();
		}
			
		return 0;
        
	}
	
	
	public int scheduleNotification(LuaState L) {
		
		CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
		
		if (activity == null) return 0;
		
		// checkNumber raises a Lua error unless argument 1 is a number. The cast drops any
		// fraction, so 90.9 becomes 90 seconds.
		int offlineTime = (int)L.checkNumber(1);
		
		Log.d("CookieClickers", "offlineTime: " + offlineTime);
		
		// Zero or negative schedules nothing and leaves any earlier alarm in place.
		if (offlineTime <= 0) return 0;
		
		CoronaApplication app = (CoronaApplication) CoronaEnvironment.getApplicationContext();
        
		Context context = app.getApplicationContext();
		
				
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis());


		// schedula l'alarm notification a un tempo offlineTime - 5 minuti
		// (an offline time of five minutes or less gets the alarm at its end)
		calendar.add(Calendar.SECOND, offlineTime > 300 ? offlineTime - 300 : offlineTime);
		
		Intent intent  = new Intent(context, AlarmReceiver.class);
		intent.setAction("it.seltator.cookieclickers.offlinebroadcast");
		intent.putExtra("alarm_message", "Background production running!");

		AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

		// Request code 0 with the same component and action gives the same PendingIntent every
		// call, so FLAG_UPDATE_CURRENT refreshes its extras and cancel() removes the alarm set by
		// the previous call. Only one offline alarm is pending at a time.
		PendingIntent sender = PendingIntent.getBroadcast(context,0,intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		am.cancel(sender);

		// RTC_WAKEUP uses wall-clock time and wakes the device when it fires.
		am.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), sender);
		
		return 0;
        
	}
	
	/**
	 * Each wrapper's getName() is the field name Lua code calls. Renaming it breaks existing Lua
	 * callers.
	 */
	private class ShowAdmobInterstitial implements NamedJavaFunction
	{
		@Override
		public String getName()
		{
			return "showAdmobInterstitial";
		}
		
		@Override
		public int invoke(LuaState L)
		{
			return showAdmobInterstitial( L );
		}
	}
	
	
	private class LoadAdmobInterstitial implements NamedJavaFunction
	{
		@Override
		public String getName()
		{
			return "loadAdmobInterstitial";
		}
		
		@Override
		public int invoke(LuaState L)
		{
			return loadAdmobInterstitial( L );
		}
	}
	
	private class LoadInternalInterstitial implements NamedJavaFunction
	{
		@Override
		public String getName()
		{
			return "loadInternalInterstitial";
		}
		
		@Override
		public int invoke(LuaState L)
		{
			return loadInternalInterstitial( L );
		}
	}
	
	private class HideAppButtons implements NamedJavaFunction
	{
		@Override
		public String getName()
		{
			return "hideAppButtons";
		}
		
		@Override
		public int invoke(LuaState L)
		{
			return hideAppButtons( L );
		}
	}
	 
	
	private class ShowAppButtons implements NamedJavaFunction
	{
		@Override
		public String getName()
		{
			return "showAppButtons";
		}
		
		@Override
		public int invoke(LuaState L)
		{
			return showAppButtons( L );
		}
	}

	private class CanShowVideoCampaignsWrapper implements NamedJavaFunction
	{
		@Override
		public String getName()
		{
			return "canShowVideoCampaigns";
		}
		
		@Override
		public int invoke(LuaState L)
		{
			return canShowVideoCampaigns( L );
		}
	}
	
	private class ShowWrapper implements NamedJavaFunction
	{
		@Override
		public String getName()
		{
			return "show";
		}
		
		@Override
		public int invoke(LuaState L)
		{
			return show( L );
		}
	}
	
	private class ScheduleNotification implements NamedJavaFunction
	{
		@Override
		public String getName()
		{
			return "scheduleNotification";
		}
		
		@Override
		public int invoke(LuaState L)
		{
			return scheduleNotification( L );
		}
	}
	
	private class InitWrapper implements NamedJavaFunction
	{
		@Override
		public String getName()
		{
			return "init";
		}
		
		@Override
		public int invoke(LuaState L)
		{
			return init( L );
		}
	}
}
