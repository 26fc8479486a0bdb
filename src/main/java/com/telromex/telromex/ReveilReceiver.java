package com.telromex.telromex;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.Calendar;
import java.util.TimeZone;

@SuppressLint({"InlinedApi","SimpleDateFormat"})
public class ReveilReceiver extends BroadcastReceiver {

	public Context CContext;

	public PendingIntent pending_intent;

	public Intent i;

	@SuppressWarnings("deprecation")
	@Override
	public void onReceive(Context context, Intent intent) {
		CContext = context;
		// keeps the broadcast, and so the process, alive until the run below has finished
		final PendingResult result = goAsync();
		
		// Waits 5 s on the main looper, then books the next wake-up one hour ahead. After that it runs
		// PushReceiver's handler directly on the main thread.
		new SetTimeout(1000*5) {
			@Override
			public void run() {
				Log.e("PUSH", "ReveilReceiver");

				Calendar date = Calendar.getInstance(TimeZone.getDefault());
				AlarmManager amPush = (AlarmManager)CContext.getSystemService(Context.ALARM_SERVICE);
				Intent i = new Intent(CContext, ReveilReceiver.class);
				PendingIntent pending_intent = PendingIntent.getBroadcast(CContext, 0, i, 0);
				amPush.cancel(pending_intent);
				amPush.set(AlarmManager.RTC_WAKEUP, date.getTimeInMillis() + AlarmManager.INTERVAL_HOUR, pending_intent);
				
				Log.e("PUSH", "Runnable PushReceiver");

				new Runnable() {
				    public void run() {
				    	PushReceiver pr = new PushReceiver();
				        pr.onReceive(CContext, new Intent(CContext, PushReceiver.class));
				    }
				}.run();	
				result.finish();
			}
		};
	}	
	
	// Handler on the main looper that runs itself once after the given delay
	public abstract class SetTimeout extends Handler implements Runnable {
        public SetTimeout(long milliseconds) {
            super(Looper.getMainLooper());
            this.postDelayed(this, milliseconds);
        }
	}	
	
}
