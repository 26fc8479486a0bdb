/*
 * Turns an incoming C2DM push broadcast into a status-bar notification. onReceive reads the "text"
 * and "url" extras and hands them to createNotification, which builds a notification whose tap
 * opens MainActivity with both values as extras. The notification is filled through
 * setLatestEventInfo, found by reflection, and NotificationCompat takes over where that method
 * does not exist.
 */
package com.telromex.telromex;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.lang.reflect.Method;

public class C2DMMessageReceiver extends BroadcastReceiver {			
	@SuppressWarnings("deprecation")
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// Other actions delivered to this receiver are ignored; only a received message produces a
		// notification.
		if ("com.google.android.c2dm.intent.RECEIVE".equals(action)) {
			String data = intent.getStringExtra("text");
			String urlpush = intent.getStringExtra("url");
			createNotification(context, data, urlpush);
		}
	}
	
    @SuppressWarnings("deprecation")
	public void createNotification(Context context, String data, String urlpush) {
		   
        // Method to create our custom notification 

        String ns = Context.NOTIFICATION_SERVICE;

        NotificationManager nManag = (NotificationManager) context
               .getSystemService(ns);

        Notification n = new Notification(R.drawable.ic_launcher, data,
               System.currentTimeMillis());

        n.flags |= Notification.FLAG_AUTO_CANCEL;

        CharSequence from = "Geoalert";

        Intent intent = new Intent(context, MainActivity.class);
        intent.removeExtra("data");
        intent.removeExtra("urlpush");
        // The second setAction replaces the first, so the action ends up as the URL. PendingIntent
        // matching compares actions but not extras, so pushes with different URLs get distinct
        // pending intents, while a repeated URL reuses the existing one with its original extras.
        intent.setAction(data);
        intent.putExtra("data", data);
        intent.setAction(urlpush);
        intent.putExtra("urlpush",urlpush);

        PendingIntent pending_intent = PendingIntent.getActivity(context, 0,
                        intent, 0);
                
        n.defaults = Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE;
        
        try {
                Class<?> classL = n.getClass();
                Method method = classL.getMethod("setLatestEventInfo", Context.class,
                        CharSequence.class, CharSequence.class, PendingIntent.class);
                method.invoke(n, context, from, data, pending_intent);
                // The id is always 0, so each push replaces the notification left by the previous
                // one.
                nManag.notify(0, n);                   
        } catch (NoSuchMethodException e) {
                // left the SDK in API 23: where it is missing, the builder sets the same title, text and intent
                nManag.notify(0, new NotificationCompat.Builder(context).setSmallIcon(n.icon)
                        .setTicker(data).setWhen(n.when).setAutoCancel(true).setDefaults(n.defaults)
                        .setContentTitle(from).setContentText(data).setContentIntent(pending_intent).build());
        } catch (Exception e) {
                // Any other failure, such as the reflective invoke throwing, is only logged and
                // nothing is posted.
                Log.w("Notification", "Method not found", e);
        }
        intent.removeExtra(urlpush);
        intent.removeExtra(data);
    }
}
