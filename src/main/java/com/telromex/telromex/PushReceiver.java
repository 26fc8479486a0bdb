/*
 * Shows server-sent messages as system notifications on a repeating alarm. Each onReceive first
 * books itself again for fifteen minutes later, then, if isOnline accepts the current network,
 * downloads a text list of messages into the shared HTGetPush field through
 * HttpGetterPush.download. It splits that text into records on "<br>" and into fields on ";". A
 * record is shown through createNotification when dateBetween accepts its window and its customer
 * field matches the stored customer. The time each message was last shown is kept in the "geoloc"
 * preferences under its name plus "-date", so dateBetween lets it through at most once per window.
 */
package com.telromex.telromex;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.StrictMode;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.apache.http.client.ClientProtocolException;

@SuppressLint({"InlinedApi","SimpleDateFormat","NewApi"})
public class PushReceiver extends BroadcastReceiver {

	// Set at the start of each onReceive and read by isOnline. If isOnline ran while it was null,
	// the resulting exception would be caught there and reported as offline.
	public Context CContext;
	public SharedPreferences prefs;
	public SharedPreferences settings;
	public SharedPreferences.Editor editor;
	public PendingIntent pending_intent;
	// Holds the downloaded body. download appends to it instead of replacing it, so it has to be
	// reset to "" before every attempt; "ERROR" is the failure marker that both download and
	// onReceive test for.
	public String HTGetPush;
	public Intent i;
	public Handler handler;

	// Per-record parse results, overwritten for each record. customer, im and imtab fall back to
	// "0", which means any customer for customer and the built-in image address for im and imtab.
	public String customer, imtab, im, name, linkloc, msgloc, datestart, dateend;
	public String[] records, fields;


	public double PI=3.14159265;
	public double deg2radians=PI/180;

	// Called by the alarm and also directly by ReveilReceiver. The network work here is
	// synchronous, so the call returns only after all downloads, image fetches and notifications
	// have finished.
	@Override
	public void onReceive(Context context, Intent intent) {
		CContext = context;
		HTGetPush = "";

		// The "geoloc" preferences hold the per-message last-shown timestamps and the "startpush"
		// flag written when a notification is posted.
		prefs = CContext.getSharedPreferences("geoloc", Context.MODE_PRIVATE);

		editor = prefs.edit();

		Calendar date = Calendar.getInstance(TimeZone.getDefault());
		AlarmManager amPush = (AlarmManager)CContext.getSystemService(Context.ALARM_SERVICE);
		Intent i = new Intent(CContext, PushReceiver.class);
		// Request code 0, flags 0 and an explicit intent for this class give the same
		// PendingIntent on every run, which is what lets cancel remove the alarm booked by the
		// previous run.
		PendingIntent pending_intent = PendingIntent.getBroadcast(CContext, 0, i, 0);
		amPush.cancel(pending_intent);
		// The alarm is rebooked before the online check, so the cycle keeps going while offline or
		// when the download fails. Cancelling first leaves only one pending alarm.
		amPush.set(AlarmManager.RTC_WAKEUP, date.getTimeInMillis() + AlarmManager.INTERVAL_FIFTEEN_MINUTES, pending_intent);

		Log.e("PUSH", "Test connection");

		if (isOnline()){
			Log.e("PUSH", "PushReceiver 1");

			try {
				try {
					HttpGetterPush getter = new HttpGetterPush();
					if (getter!=null){
						// download runs synchronously on this thread. It appends the body into
						// HTGetPush and returns it, or returns "ERROR".
						HTGetPush = getter.download("https://mobi.push-host.example/geoloc/getPush.php");
						while (HTGetPush=="" || HTGetPush=="" || HTGetPush==null){}
					}
				} catch (Error e) {
					Log.e("PUSH", "Error new HttpGetterPush()", e);
					HTGetPush = "ERROR";
				} catch (Exception e) {
					Log.e("PUSH", "Error new HttpGetterPush()", e);
					HTGetPush = "ERROR";
				}
				// Retries the download, twice at most, until HTGetPush holds content.
				int retries = 2;
				while ((HTGetPush=="ERROR" || HTGetPush=="" || HTGetPush==null) && retries-- > 0){
					// Cleared because download appends to HTGetPush; otherwise "ERROR" from the
					// failed attempt would prefix the new body.
					HTGetPush="";
					try {
						Log.e("PUSH", "HttpGetterPush 2");
						HttpGetterPush getter = new HttpGetterPush();
						if (getter!=null){
							HTGetPush = getter.download("https://mobi.push-host.example/geoloc/getPush.php");
							while (HTGetPush=="" || HTGetPush=="" || HTGetPush==null){}
						}
					} catch (Error e) {
						Log.e("PUSH", e.toString());
						HTGetPush = "ERROR";
					}
				}

			} catch (Error e) {
				Log.e("PUSH", "Error Runnable HttpGetterPush 1", e);
			} catch (Exception e) {
				Log.e("PUSH", "Exception Runnable HttpGetterPush 1", e);
			}

			if (HTGetPush!="" && HTGetPush!=null && HTGetPush!="ERROR"){
				Log.e("PUSH", "PushReceiver 2");

				try {

					prefs = CContext.getSharedPreferences("geoloc", Context.MODE_PRIVATE);
					// "conf" holds the "customers" value that each record's customer field is
					// compared against.
					settings = CContext.getSharedPreferences("conf", Context.MODE_PRIVATE);

					editor = prefs.edit();


					if (HTGetPush!="" && HTGetPush!="ERROR" && HTGetPush!=null){
						// For a body like "a;x;Hi;100;200;7<br>b;y;Yo;100;200;0" this yields two
						// records. The first targets customer 7, the second every customer, and
						// the missing im and imtab fields keep "0".
						records = HTGetPush.split("<br>");

						for (int k = 0; k<records.length; k++) {
							fields = records[k].split(";");

							linkloc = "";
							msgloc = "";
							datestart = "";
							dateend = "";
							customer = "0";
							im = "0";
							imtab = "0";

							// Fields after index 7 are ignored. Missing trailing fields keep the
							// defaults set above. name is not reset, but split always returns at
							// least one element, so index 0 always assigns it.
							for (int k2 = 0; k2<fields.length; k2++) {

								if (k2==0){
									name = fields[k2];
								}
								if (k2==1){
									linkloc = fields[k2];
								}
								if (k2==2){
									msgloc = fields[k2];
								}
								if (k2==3){
									datestart = fields[k2];
								}
								if (k2==4){
									dateend = fields[k2];
								}
								if (k2==5){
									customer = fields[k2];
								}
								if (k2==6){
									im = fields[k2];
								}
								if (k2==7){
									imtab = fields[k2];
								}

							}

							// yyyyMMddHHmm produces twelve-digit numbers whose numeric order
							// matches time order, which is what lets dateBetween compare them as
							// longs.
							SimpleDateFormat dformat = new SimpleDateFormat("yyyyMMddHHmm");

							boolean disp = true;
							// The default "000000000000" parses to 0, so an entry that has never
							// been shown passes the "last shown before start" check. An empty or
							// non-numeric start or end hides only its own record.
							if( !dateBetween(prefs.getString(name+"-date", "000000000000"), datestart, dateend, dformat) ){
								disp = false;
								HTGetPush = "ERROR";
							}

							if (disp){
								Log.e("PUSH", "Date Valid");
							}

							if (disp){
								if (settings.getString("customers", "0").compareToIgnoreCase(customer) == 0 || customer.compareToIgnoreCase("0") == 0){
									Log.e("PUSH", "PUSH RECEIVED");
								}
							}

							// Repeats the customer test that only logged above. A record survives
							// when the stored "customers" equals its customer ignoring case, or
							// when its customer is "0".
							if ((disp) && (settings.getString("customers", "0").compareToIgnoreCase(customer) == 0 || customer.compareToIgnoreCase("0") == 0)){
								disp = true;
							}
							else
							{
								disp = false;
							}


							if (disp){

								Log.e("PUSH", "https://mobi.push-host.example/"+linkloc);

								createNotification(CContext, msgloc, "https://mobi.push-host.example/"+linkloc, im, imtab);
								// Saving the current time as last shown means the saved value is
								// no longer below the start on later runs, so dateBetween rejects
								// the same name for the rest of this window.
								editor.putString(name + "-date", dformat.format(new Date()));

								editor.putBoolean("startpush", true);
								editor.apply();
								editor.commit();
							}
						}
					}

				} catch (Error e) {
					Log.e("PUSH", "Error Runnable HttpGetterPush 2", e);
				} catch (Exception e) {
					Log.e("PUSH", "Exception Runnable HttpGetterPush 2", e);
				}

			}
		}



	}

	// Returns true only when the message was last shown before its window began and the current
	// time lies in the window, start inclusive and end exclusive. With saved 0, start 100, end 200
	// and current 150 it returns true; with saved 120, or with current 200, it returns false.
	public boolean dateBetween(String datestring, String datestart, String dateend, SimpleDateFormat dfm) {
		String cday = dfm.format(new Date());

		Log.e("PUSH", datestring + " -> " + datestart + " -> " + dateend + " = " + cday);
		// Rejecting non-digit values here keeps the parseLong calls below from throwing on start
		// and end.
		if (!datestart.matches("\\d+") || !dateend.matches("\\d+")){
			return false;
		}
		long ldsave = 0;
		// A null or empty saved value counts as 0, which is below any start.
		if (datestring!=null && datestring!=""){
			ldsave = Long.parseLong(datestring);
		}
		long ldstart = Long.parseLong(datestart);
		long ldend = Long.parseLong(dateend);
		long ldcurrent = Long.parseLong(cday);

		if (ldsave < ldstart){

			if (ldcurrent >= ldstart && ldcurrent < ldend){
				return true;
			}
		}

		return false;
	}

	// Returns true for a connected, available, non-failover Wi-Fi network. Any other connected
	// type defers to getNetworkClass. No connection, a missing ConnectivityManager, an unavailable
	// or failover network, or any exception gives false.
	public boolean isOnline(){
		try {
			ConnectivityManager cm = (ConnectivityManager) CContext.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (cm != null) {
				NetworkInfo netInfo = cm.getActiveNetworkInfo();
				if (netInfo != null && netInfo.isConnected()) {

					if(netInfo != null && netInfo.isAvailable() 
							&& netInfo.isConnected() && !netInfo.isFailover()){

						if (netInfo.getType() != ConnectivityManager.TYPE_WIFI){
							Boolean bnetinfo = getNetworkClass(CContext);
							Log.e("PUSH", "ConnectivityManager is " + bnetinfo.toString());
							return bnetinfo;
						}
						return true;
					}
				} else {
					return false;
				}
			} else {
				Log.e("PUSH", "ConnectivityManager is NULL");
			}
		} catch (Error e) {
			Log.e("PUSH", "Error isOnline", e);
		} catch (Exception e) {
			Log.e("PUSH", "Exception isOnline", e);
		}

		return false;
	}

	// Returns true for the listed cellular network types, including LTE and NR. It returns false
	// for an unknown type (0), for types not listed, for a missing TelephonyManager and for any
	// thrown exception.
	public Boolean getNetworkClass(Context context) {
		try {
			TelephonyManager mTelephonyManager = (TelephonyManager)
					context.getSystemService(Context.TELEPHONY_SERVICE);
			if (mTelephonyManager != null) {
				int networkType = mTelephonyManager.getNetworkType();
				Log.e("PUSH", "getNetworkClass is " + Integer.toString(networkType));
				if (networkType > TelephonyManager.NETWORK_TYPE_UNKNOWN){
					switch (networkType) {
					case TelephonyManager.NETWORK_TYPE_1xRTT:
					case TelephonyManager.NETWORK_TYPE_CDMA:
					case TelephonyManager.NETWORK_TYPE_EDGE:
					case TelephonyManager.NETWORK_TYPE_EVDO_0:
					case TelephonyManager.NETWORK_TYPE_EVDO_A:
					case TelephonyManager.NETWORK_TYPE_GPRS:
					case TelephonyManager.NETWORK_TYPE_EHRPD:
					case TelephonyManager.NETWORK_TYPE_EVDO_B:
					case TelephonyManager.NETWORK_TYPE_HSDPA:
					case TelephonyManager.NETWORK_TYPE_HSPA:
					case TelephonyManager.NETWORK_TYPE_HSPAP:
					case TelephonyManager.NETWORK_TYPE_HSUPA:
					case TelephonyManager.NETWORK_TYPE_IDEN:
					case TelephonyManager.NETWORK_TYPE_UMTS:
					case TelephonyManager.NETWORK_TYPE_GSM:
					case TelephonyManager.NETWORK_TYPE_IWLAN:
					case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
					case TelephonyManager.NETWORK_TYPE_NR:
						return true;
					case TelephonyManager.NETWORK_TYPE_LTE:
						return true;
					default:
						return false;
					}
				}
			}
		} catch (Error e) {
			Log.e("PUSH", "Error getNetworkClass", e);
		} catch (Exception e) {
			Log.e("PUSH", "Exception getNetworkClass", e);
		}

		return false;
	}

	private int getNotificationIcon() {

		// Lollipop and later get icon_notification as the small icon; older versions get
		// ic_launcher.
		boolean useWhiteIcon = (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP);

		return useWhiteIcon ? R.drawable.icon_notification : R.drawable.ic_launcher;

	}

	@SuppressLint("NewApi")
	public void createNotification(Context context, String data, String urlpush, String im, String imtab) {
		Intent intent;
		PendingIntent pendingIntent;
		Notification notification;

		NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

		intent = new Intent(context, MainActivity.class);

		intent.removeExtra("data");
		intent.removeExtra("urlpush");

		intent.setAction(data);
		intent.putExtra("data", data);

		// Replaces the action set from data, so the action ends up as urlpush. PendingIntent
		// matching compares actions, so different URLs give different PendingIntents.
		intent.setAction(urlpush);
		intent.putExtra("urlpush", urlpush);

		Log.e("PUSH", "data = " + data + "\nurlpush = " + urlpush);

		pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);

		final int currentapiVersion = android.os.Build.VERSION.SDK_INT;
		// Before Honeycomb the old constructor is used and setLatestEventInfo is called by
		// reflection. If that method is missing, the exception is logged and nothing is posted.
		if (currentapiVersion < android.os.Build.VERSION_CODES.HONEYCOMB) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);

			notification = new Notification(R.drawable.ic_launcher, data, System.currentTimeMillis());
			// Auto-cancel removes the notification once it is tapped.
			notification.flags = Notification.FLAG_AUTO_CANCEL;
			notification.defaults = Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE;

			try {
				Method deprecatedMethod = notification.getClass().getMethod("setLatestEventInfo", Context.class, CharSequence.class, CharSequence.class, PendingIntent.class);
				deprecatedMethod.invoke(notification, context, "Sample App", data, pendingIntent);

				notificationManager.notify(0, notification);
			} catch (Exception e) {
				Log.e("PUSH", "Method not found", e);
			}
		}
		else if (currentapiVersion < android.os.Build.VERSION_CODES.N) {
			// Allows network access on this thread, so the blocking image download below can run
			// from the receiver without a strict-mode network violation.
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);

			// bm is the large icon; bitmap, loaded below, is the picture shown when the
			// notification is expanded.
			Bitmap bm = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher);
			Bitmap bitmap;


			try {
				URL urlbitmap;
				// When MainActivity.tab is 1 the imtab address is used, otherwise im. A value of
				// "0" picks the built-in default image.
				if (MainActivity.tab == 1){
					urlbitmap = new URL("0".equals(imtab) ?
							"https://mobi.push-host.example/style/mobile/tab-push.png" :
								imtab);
				} else {
					urlbitmap = new URL("0".equals(im) ?
							"https://mobi.push-host.example/style/mobile/push.png" :
								im);
				}

				// MalformedURLException is an IOException, so a malformed im or imtab value also
				// lands in the catch and falls back to the logo drawable.
				InputStream in = (InputStream)urlbitmap.getContent();
				bitmap = BitmapFactory.decodeStream(in);
				in.close();
			} catch (IOException e1) {
				bitmap =  BitmapFactory.decodeResource(context.getResources(),R.drawable.logo);
				Log.e("PUSH", e1.getMessage());
			}

			android.app.Notification.Builder builderNotification = new android.app.Notification.Builder(context)
			.setSmallIcon(getNotificationIcon())
			.setTicker(data)
			.setWhen(System.currentTimeMillis())
			.setContentTitle("Sample App")
			.setLargeIcon(bm)
			.setContentText(data)
			.setSubText("")
			.setContentIntent(pendingIntent);

			notification = new android.app.Notification.BigPictureStyle(builderNotification)
			.bigPicture(bitmap).build();

			// Setting defaults after build still adds sound and vibration when the notification is
			// posted.
			notification.defaults = Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE;
			notificationManager.notify(0, notification);

		}
		else {
			StrictMode.setThreadPolicy( new StrictMode.ThreadPolicy.Builder().permitAll().build() );

			Bitmap bm = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher);
			Bitmap bitmap;

			try {
				URL urlbitmap;
				if (MainActivity.tab == 1){
					urlbitmap = new URL("0".equals(imtab) ?
							"https://mobi.push-host.example/style/mobile/tab-push.png" :
								imtab);
				} else {
					urlbitmap = new URL("0".equals(im) ?
							"https://mobi.push-host.example/style/mobile/push.png" :
								im);
				}

				InputStream in = (InputStream)urlbitmap.getContent();
				bitmap = BitmapFactory.decodeStream(in);
				in.close();
			} catch (IOException e1) {
				bitmap =  BitmapFactory.decodeResource(context.getResources(),R.drawable.logo);
				Log.e("PUSH", e1.getMessage());
			}

			// This N-and-later branch matches the previous one except for the red accent colour
			// set at the end of the chain.
			android.app.Notification.Builder builderNotification = new android.app.Notification.Builder(context)
			.setSmallIcon(getNotificationIcon())
			.setTicker(data)
			.setWhen(System.currentTimeMillis())
			.setContentTitle("Sample App")
			.setLargeIcon(bm)
			.setContentText(data)
			.setSubText("")
			.setContentIntent(pendingIntent)
			.setColor(Color.RED);

			notification = new android.app.Notification.BigPictureStyle(builderNotification)
			.bigPicture(bitmap).build();

			notification.defaults = Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE;
			notificationManager.notify(0, notification);

		}
		intent.removeExtra(urlpush);
		intent.removeExtra(data);
	}

	// download runs synchronously on the caller's thread. It writes into the
	// outer HTGetPush and returns it, or returns "ERROR" without changing HTGetPush, also for an
	// empty body.
	private class HttpGetterPush {
		protected String download(String... params) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);
			Log.e("PUSH", "HttpGetterPush");

			URL url = null;
			try {
				// Only the first argument is used as the address.
				url = new URL(params[0]);
			} catch (MalformedURLException e) {
				Log.e("PUSH", "MalformedURLException", e);
				return "ERROR";
			}
			Log.e("PUSH", "URL " + url.toString());
			HttpURLConnection client = null;
			try {
				client = (HttpURLConnection) url.openConnection();
			} catch (IOException e) {
				Log.e("PUSH", "IOException", e);
				return "ERROR";
			}

			Log.e("PUSH", "CLIENT");

			try {
				// getResponseCode sends the request. Any code other than 200 disconnects and
				// returns "ERROR".
				int iResponseCode = client.getResponseCode();

				if (iResponseCode==200) {
					Log.e("PUSH", "RESPONSE 200");
					// After redirects client.getURL() may point to a different host. The body is
					// read only when the host is unchanged; otherwise the method returns "ERROR".
					if(url.getHost().equals(client.getURL().getHost())){
						Log.e("PUSH", url.getHost());
						Log.e("PUSH", client.getURL().toString());
						InputStream content = new BufferedInputStream(client.getInputStream());
						Log.e("PUSH", "InputStream");
						BufferedReader reader = new BufferedReader(new InputStreamReader(content));
						Log.e("PUSH", "BufferedReader");
						String line;
						int line_loop = 0;
						// At most 101 lines are appended, and their line breaks are dropped, so
						// records have to be separated by "<br>" within the text rather than by
						// newlines.
						while ((line = reader.readLine()) != null) {
							HTGetPush += line;
							line_loop++;
							if (line_loop>100){
								break;
							}
						}
						client.disconnect();
						return HTGetPush.length() > 0 ? HTGetPush : "ERROR";
					}
					else{
						Log.e("PUSH", "! " + url.getHost());
						Log.e("PUSH", "! " + client.getURL().toString());
						client.disconnect();
						return "ERROR";
					}
				}
				else{
					client.disconnect();
					return "ERROR";
				}
			} catch (ClientProtocolException e) {
				Log.e("PUSH", "ClientProtocolException", e);
			} catch (IOException e) {
				Log.e("PUSH", "IOException", e);
			} catch (Exception e) {
				Log.e("PUSH", "Exception", e);
			} catch (Error e) {
				Log.e("PUSH", "Error", e);
			} finally {
				try {
					// The finally block runs on every path, including after the returns above. An
					// exception from disconnect replaces the result with "ERROR". Exceptions from
					// the try block itself fall through to the final "ERROR".
					client.disconnect();
				} catch (Error e) {
					Log.e("PUSH", "Error finally", e);
					return "ERROR";
				} catch (Exception e) {
					Log.e("PUSH", "Exception finally", e);
					return "ERROR";
				}
			}
			return "ERROR";
		}
	}

}
