/*
 * Runs as a background service that relays screen on and screen off system broadcasts, and changes
 * to two system settings, as the app's own broadcasts. onCreate registers a broadcast receiver and
 * a content observer, and onDestroy removes both. The receiver is held in a static field, so only
 * one registration happens even if another instance is created.
 */
package com.teltario.weathertimeservice;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.util.Log;

public class WeatherService extends Service {

	/**
	 * Static, so a later onCreate skips registering while it is set; onDestroy clears it so the
	 * next onCreate registers again.
	 */
	private static Msg_Receiver rcv = null;	
	private Context ctx = null;

	public class Msg_Receiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Log.i("WeatherService", "Action is: " + action);

			if (action.equalsIgnoreCase("android.intent.action.SCREEN_ON")) {
				Intent it = new Intent();
				it.setAction("com.teltario.weathertimeservice.ScreenOn");
				context.sendBroadcast(it);
			
			} else if (action.equalsIgnoreCase("android.intent.action.SCREEN_OFF")) {
				Intent it = new Intent();
				it.setAction("com.teltario.weathertimeservice.ScreenOff");
				context.sendBroadcast(it);
			}
		}
	}

	/**
	 * Handler() takes the looper of the thread creating the service, so onChange runs on the main
	 * thread.
	 */
	private ContentObserver mAlarmChangeObserver = new ContentObserver(new Handler()) {
		@Override
		public void onChange(boolean selfChange) {
		    Log.i("WeatherService", "Alarm time state or color mask changed");
		    // ctx is only set in onCreate, so changes reported before then send nothing.
		    if(ctx != null){
		    	Intent it = new Intent();
				it.setAction("com.teltario.weathertimeservice.AlarmChange");
				ctx.sendBroadcast(it);		    
		    }
		}
	};
	
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

	@Override
	public void onCreate() {		
		Log.i("WeatherService", "WeatherTimeService start");
		ctx = this;

		if (rcv == null) {
			rcv = new Msg_Receiver();
			IntentFilter filter = new IntentFilter();	
			filter.addAction("android.intent.action.SCREEN_OFF");
			filter.addAction("android.intent.action.SCREEN_ON");
			ctx.registerReceiver(rcv, filter);
		}
		
        // Both settings share one observer, so the AlarmChange broadcast does not say which
        // setting changed.
        ctx.getContentResolver().registerContentObserver(Settings.System.getUriFor("com.teltario.deskclock.nextalarm"), true, mAlarmChangeObserver);    
        ctx.getContentResolver().registerContentObserver(Settings.System.getUriFor("color_mask"), true, mAlarmChangeObserver);    	        
	}

	@Override
	public void onDestroy() {
		if (rcv != null) {
			ctx.unregisterReceiver(rcv);
			rcv = null;
		}
        ctx.getContentResolver().unregisterContentObserver(mAlarmChangeObserver);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY asks the system to restart the service after it is killed; the intent is
		// ignored.
		return Service.START_STICKY;
	}
	
}
