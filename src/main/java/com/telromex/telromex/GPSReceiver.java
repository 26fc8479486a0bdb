/*
 * Runs a periodic place check. Each alarm broadcast re-arms the next alarm ten minutes ahead. When
 * location permission is granted (or the Android version is older) and a fast enough connection
 * exists, it downloads a list of places and starts GPS and network location updates, with this
 * same receiver instance as listener. The first fix lands in onLocationChanged, which stops
 * updates and parses the downloaded text held in HTGetGPS. For each active place inside its radius
 * and date window, it posts a notification and saves the time in the "geoloc" preferences, so a
 * place fires once per window. Download, parsing and distance all run on the calling thread,
 * because the inner Runnables are invoked directly with run().
 */
package com.telromex.telromex;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

@SuppressLint({ "InlinedApi", "SimpleDateFormat" })
public class GPSReceiver extends BroadcastReceiver implements LocationListener
{
	public SharedPreferences.Editor editor;
	public PendingIntent pending_intent;
	public SharedPreferences prefs;
	
	public Intent i;
	public Context CContext;
	// HTGetGPS holds the downloaded body or the marker "ERROR". The download task appends to it
	// and onReceive and onLocationChanged read it. onProviderDisabled and a failed date check set
	// it to "ERROR".
	public String HTGetGPS, name, linkloc, msgloc, datestart, dateend;
	public String[] records, fields;
	public int actif, delayday;
	public double radius;
	public LocationManager locationManager;
	public ArrayList<String> names;
	public ArrayList<LocationProvider> providers;
	public boolean lockX = false;
	// resultDistance, lat and lon are fields so the anonymous Runnable in onLocationChanged can
	// write and read them; they hold values for the record currently being checked.
	public double resultDistance, lat, lon;
	public Handler handler;
	
	public Runnable updateData;

	public double PI = 3.14159265;
	public double deg2radians = PI / 180;
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		// The context and preferences are kept in fields because onLocationChanged, called later
		// on this same instance, uses them.
		CContext = context;
		// Cleared first because the download task appends to this field rather than replacing it.
		HTGetGPS = "";
		
		prefs = CContext.getSharedPreferences("geoloc", Context.MODE_PRIVATE);
		editor = prefs.edit();
		
		Calendar date = Calendar.getInstance(TimeZone.getDefault());
	    AlarmManager amGPS = (AlarmManager) CContext.getSystemService(Context.ALARM_SERVICE);
	    Intent i = new Intent(CContext, GPSReceiver.class);
	    PendingIntent pending_intent = PendingIntent.getBroadcast(CContext, 0, i, 0);
	    // Cancelling the matching PendingIntent and setting a new one keeps a single pending
	    // alarm; 10*(60*1000) = 600000 ms puts the next run ten minutes out. This happens before
	    // the permission and network checks, so the chain continues even when this run does
	    // nothing else.
	    amGPS.cancel(pending_intent);
	    amGPS.set(AlarmManager.RTC_WAKEUP, date.getTimeInMillis()+ 10*(60*1000), pending_intent);
	    
	    // Android 6 Permissions
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP_MR1 || ContextCompat.checkSelfPermission(CContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
		{
			// Without a usable connection the run ends here, and the alarm already set tries again
			// in ten minutes.
			if(!isOnline())
			{
				return;
			}
			else
			{
				Log.d("GEO", "GPSReceiver");
				
				// Called with run() directly, so the download and its retries finish on this
				// thread before the check below.
				new Runnable()
				{
			        public void run()  {
			        	HTGetGPS = downloadLocations();
                        
                        // With retries at 2 the loop allows at most three downloads in total; it
                        // stops at the first result that is not "ERROR".
                        int retries = 2;
                        while(HTGetGPS == "ERROR" && retries-- > 0)
                        {
                        	// Reset so the next attempt appends to an empty string instead of to
                        	// "ERROR".
                        	HTGetGPS = "";
	                        // relance si erreur
	                        HTGetGPS = downloadLocations();
                        }
			        }
                }.run();
                
				// Location updates are only requested when there is a downloaded list to test a
				// fix against.
				if(HTGetGPS != "" && HTGetGPS != "ERROR")
				{
					
					locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
					// Held in a final local so the anonymous Runnables can register this instance
					// as the LocationListener and later remove it.
					final GPSReceiver receiver = this;

						new Runnable()
						{
					        public void run() 
					        {
								// GPS is requested only when enabled, while network updates are
								// always requested. Both use a 1000 ms and 5 m minimum and report
								// to onLocationChanged.
								if(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
					            {
					            	locationManager.requestLocationUpdates( LocationManager.GPS_PROVIDER, 1000L, 5, receiver);
					            }
					            locationManager.requestLocationUpdates( LocationManager.NETWORK_PROVIDER, 1000L, 5, receiver);
					        }
			    		}.run();						

						// without a fix by the next run, stop listening: that run asks again
						handler = new Handler(Looper.getMainLooper());
						updateData = new Runnable() { public void run() { locationManager.removeUpdates(receiver); } };
						// The 600000 ms delay equals the alarm interval set above.
						handler.postDelayed(updateData, 10*(60*1000));
				}
			}
		}
	}
	
	// Each try needs a new task: an AsyncTask runs once. get() waits for the download to finish.
	private String downloadLocations()
	{
		HttpGetterGPS getter = new HttpGetterGPS();
		getter.execute("http://www.geoalert.example/geoloc/getLocation.php");
		try {
			return getter.get(); //wait DL finish
		} catch (Exception e) {
			// Any failure of get(), including an interrupted wait, maps to "ERROR", which the
			// retry loop in onReceive tests for.
			return "ERROR";
		}
	}
	
	public boolean isOnline() 
	{
	    ConnectivityManager cm = (ConnectivityManager) CContext.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo netInfo = cm.getActiveNetworkInfo();
	
	    // A connection must exist, be connected, be available and not be a failover. A mobile link
	    // also has to pass getNetworkClass.
	    if (netInfo != null && netInfo.isConnected()) 
	    {
	        if (netInfo.isAvailable() && !netInfo.isFailover())
	        {
	            // Wi-Fi is always accepted, mobile only when fast enough
	            return netInfo.getType() == ConnectivityManager.TYPE_WIFI || getNetworkClass(CContext);
	        }
	        return false;
	    }
	    else
	    {
	        return false;
	    }
    }
	
	// Classifies the current mobile network type: 2G-class types and UNKNOWN return false, 3G,
	// LTE, TD-SCDMA and NR types return true, and any unlisted type falls to the default false.
	public Boolean getNetworkClass(Context context) 
	{
	    TelephonyManager mTelephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
	    int networkType = mTelephonyManager.getNetworkType();
	    switch (networkType) 
	    {
	        case TelephonyManager.NETWORK_TYPE_1xRTT:
	        case TelephonyManager.NETWORK_TYPE_CDMA:
	        case TelephonyManager.NETWORK_TYPE_EDGE:
	        case TelephonyManager.NETWORK_TYPE_GPRS:
	        case TelephonyManager.NETWORK_TYPE_IDEN:
	        case TelephonyManager.NETWORK_TYPE_UNKNOWN: 
	        return false;
	        
	        case TelephonyManager.NETWORK_TYPE_UMTS:
	        case TelephonyManager.NETWORK_TYPE_EVDO_0:
	        case TelephonyManager.NETWORK_TYPE_EVDO_A:
	        case TelephonyManager.NETWORK_TYPE_EVDO_B:
	        case TelephonyManager.NETWORK_TYPE_HSDPA:
	        case TelephonyManager.NETWORK_TYPE_HSPA:
	        case TelephonyManager.NETWORK_TYPE_HSUPA:
	        case TelephonyManager.NETWORK_TYPE_HSPAP:
	        case TelephonyManager.NETWORK_TYPE_EHRPD:
	        return true;
	            
	        case TelephonyManager.NETWORK_TYPE_LTE: 
	        case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
	        case TelephonyManager.NETWORK_TYPE_NR:
	        return true;
	            
	        default: 
	        return false;
	    }
	}
	
	@SuppressLint("CommitPrefEdits")
	@Override
	public void onLocationChanged(final Location _newLocation) 
	{
		// Removing this listener from every provider first means only the first fix, from GPS or
		// network, is evaluated per run.
		locationManager.removeUpdates(this);
			

				new Runnable()
				{
			        public void run() 
			        {
		                prefs = CContext.getSharedPreferences("geoloc", Context.MODE_PRIVATE);
						editor = prefs.edit();
						
						// Get Localisations
						if(HTGetGPS != "" && HTGetGPS != "ERROR")
						{
							// Records are separated by "<br>" because the downloaded lines were
							// joined with no newline. Each record is
							// name;lat;lon;radius;actif;delayday;link;message;start;end in that
							// field order.
							records = HTGetGPS.split("<br>");

							// Pour chaque localisation
							for (int k = 0; k < records.length; k++)
							{
		
								fields = records[k].split(";");
								
								// Reset per record so a record with fewer fields does not inherit
								// the previous record's values. name is not reset, but split
								// always returns at least one element, so fields[0] always assigns
								// it.
								lat = 0;
								lon = 0;
								radius = 0;
								actif = 0;
								delayday = 0;
								linkloc = "";
								msgloc = "";
								datestart = "";
								dateend = "";
								
								for (int k2 = 0; k2 < fields.length; k2++)
								{
									if(k2 == 0)
									{
										name = fields[k2];
									}
									if(k2 == 1)
									{
										// A non-numeric value here throws NumberFormatException,
										// which this method does not catch, so the remaining
										// records are not processed.
										lat = Double.parseDouble(fields[k2]);
									}
									if(k2 == 2)
									{
										lon = Double.parseDouble(fields[k2]);
									}
									if(k2 == 3)
									{
										radius = Double.parseDouble(fields[k2]);
									}
									if(k2 == 4)
									{
										actif = Integer.parseInt(fields[k2]);
									}
									if(k2 == 5)
									{
										delayday = Integer.parseInt(fields[k2]);
									}
									if(k2 == 6)
									{
										linkloc = fields[k2];
									}
									if(k2 == 7)
									{
										msgloc = fields[k2];
									}
									if(k2 == 8)
									{
										datestart = fields[k2];
									}
									if(k2 == 9)
									{
										dateend = fields[k2];
									}
								}							
																
								SimpleDateFormat dformat = new SimpleDateFormat("yyyyMMddHHmm");
								
								Boolean disp = true;
								
								// The check uses the time saved when this place last fired, so a
								// place already notified within its current window fails it.
								if(dateBetween(prefs.getString(name+"-date", ""), datestart, dateend) == false)
								{
									disp = false;
									// The loop still runs over the records already split, but any
									// later call of this method on the instance finds "ERROR" and
									// parses nothing.
									HTGetGPS = "ERROR";
								}
								
								new Runnable()
								{
							        public void run() 
							        {
										resultDistance = distance(lat, lon, _newLocation.getLatitude(), _newLocation.getLongitude());
							        }
					    		}.run();
														
								// All three must hold: the active flag is exactly 1, the fix is
								// within radius metres of the place, and the date check passed.
								if( actif == 1 && resultDistance <= radius && disp )
								{
									// Notification trouve la position
									createNotification(CContext, msgloc, "http://mobi.geoalert.example/"+linkloc);
									
									// The saved date is the current time as yyyyMMddHHmm, which
									// dateBetween compares numerically with the start, so this
									// place stays silent until a window that starts later than
									// this moment.
									editor.putString(name+"-position", Double.toString(resultDistance));
									editor.putString(name+"-date", dformat.format(new Date()));
									editor.putBoolean("startgps", true);     
									editor.apply();
									editor.commit();
								}
							}
						}
							
			        }
			    }.run();
	}

	@Override
	public void onProviderDisabled(String provider) {
		// Marks the data as unusable, so a fix arriving afterwards is not matched against the
		// downloaded records.
		HTGetGPS = "ERROR";
	}

	@Override
	public void onProviderEnabled(String provider) 
	{
	}
	
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras)
	{
	}
	
	// Returns true when the current time is strictly later than datestring read as yyyyMMddHHmm.
	// An unparsable string is only printed and leaves preferred_date null, so getTime then throws
	// NullPointerException.
	@SuppressLint("SimpleDateFormat")
	public boolean checkTimePassed(String datestring, Integer deday)
	{
		SimpleDateFormat dfm = new SimpleDateFormat("yyyyMMddHHmm");
		
		Date preferred_date = null;
		try {
			preferred_date = dfm.parse(datestring);
		} catch (ParseException e) {
			e.printStackTrace();
		}

		Date now = new Date();
		
		long minimum_time = preferred_date.getTime()  ;
		
		if(now.getTime() > minimum_time)
        {	
           return true;
        }
        else
        {
           return false;
        }
	}
	
	// True only when the saved date is before the start and the current time falls in [start,
	// end). All three are yyyyMMddHHmm values compared as numbers, which orders them in time
	// because every part has a fixed width.
	@SuppressLint("SimpleDateFormat")
	public boolean dateBetween(String datestring, String datestart, String dateend)
	{
		SimpleDateFormat dfm = new SimpleDateFormat("yyyyMMddHHmm");
		String cday = dfm.format(new Date());
		
		// a record without a numeric start and end is not shown
		if(!datestart.matches("\\d+") || !dateend.matches("\\d+"))
		{
			return false;
		}
		long ldsave = 0;
		// With no saved date, ldsave stays 0 and is below any start, so only the current time
		// decides.
		if(datestring != "")
		{
			ldsave = Long.parseLong(datestring);
		}
		long ldstart = Long.parseLong(datestart);
		long ldend = Long.parseLong(dateend);
		long ldcurrent = Long.parseLong(cday);
		
		if(ldsave < ldstart && ldcurrent >= ldstart && ldcurrent < ldend)
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	
	/*:::	Distance in metres between two points given in decimal degrees	:*/
	public double distance(double lat1, double lon1, double lat2, double lon2) 
	{
		// Uses the spherical law of cosines. The central angle is turned into degrees, times 60
		// gives nautical miles, times 1.1515 statute miles, then kilometres and metres. For two
		// equator points one degree of longitude apart: acos(cos 1°) is 1°, 60 × 1.1515 = 69.09
		// miles, and × 1.609344 ≈ 111.19 km, about 111190 m.
		double rlat1 = (Math.PI * lat1)/180;
		double rlat2 = (Math.PI * lat2)/180;
		double theta = lon1-lon2;
		double rtheta = (Math.PI * theta)/180;
		double dist = Math.sin(rlat1) * Math.sin(rlat2) + Math.cos(rlat1) * Math.cos(rlat2) * Math.cos(rtheta);
		dist = Math.acos(dist);
		dist = (dist * 180)/Math.PI;
		dist = dist * 60 * 1.1515;
		dist = dist * 1.609344;//conversion en kilometre
		dist = dist * 1000;//conversion en metre

	    return dist;
	}
	
    // Lollipop and later get the separate notification icon, and earlier versions get the launcher
    // icon.
    private int getNotificationIcon() {
        boolean useWhiteIcon = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
        return useWhiteIcon ? R.drawable.icon_notification : R.drawable.ic_launcher;
    }
    
    @SuppressWarnings("deprecation")
	public void createNotification(Context context, String data, String urlpush) {
	   
        // Method to create our custom notification 

        String ns = Context.NOTIFICATION_SERVICE;

        NotificationManager nManag = (NotificationManager) context
               .getSystemService(ns);

        CharSequence from = "Geoalert";

        Intent intent = new Intent(context, MainActivity.class);
        intent.removeExtra("data");
        intent.removeExtra("urlpush");
        // The second setAction overrides the first, leaving the URL as the action. Pending intents
        // are matched by action but not by extras, so each distinct link gets its own, while a
        // repeated link reuses the existing one with its first extras.
        intent.setAction(data);
        intent.putExtra("data", data);
        intent.setAction(urlpush);
        intent.putExtra("urlpush",urlpush);

        PendingIntent pending_intent = PendingIntent.getActivity(context, 0,
                        intent, 0);

        // Before Honeycomb the notification uses the old constructor and setLatestEventInfo found
        // by reflection; any failure there is only logged and nothing is posted.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
            Notification n = new Notification(R.drawable.ic_launcher, data,
                    System.currentTimeMillis());
             n.flags |= Notification.FLAG_AUTO_CANCEL;
                n.defaults = Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE;
                    try
                    {
                        Class<?> classL = n.getClass();
                        Method method = classL.getMethod("setLatestEventInfo", Context.class,
                                CharSequence.class, CharSequence.class, PendingIntent.class);
                        method.invoke(n, context, from, data, pending_intent);
                        nManag.notify(0, n);
                    }
                    catch (Exception e)
                    {
                        Log.w("Notification", "Method not found", e);
                    }
            } else {
                    // From Honeycomb on, NotificationCompat builds it with the launcher bitmap as
                    // large icon. Sound and vibration defaults are set on the built object before
                    // notify.
                    NotificationCompat.Builder builder = new NotificationCompat.Builder(
                           context);

                    Bitmap bm = BitmapFactory.decodeResource(context.getResources(),
                            R.drawable.ic_launcher);

                    Notification n = builder.setContentIntent(pending_intent)
                            .setSmallIcon(getNotificationIcon())
                            .setTicker(data).setWhen(System.currentTimeMillis())
                            .setAutoCancel(true).setContentTitle(from)
                            .setLargeIcon(bm)
                            .setContentText(data).build();
                    n.defaults = Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE;
                    nManag.notify(0, n);

                        
                }
        intent.removeExtra(urlpush);
        intent.removeExtra(data);

   }

	// HTTP access to data
	private class HttpGetterGPS extends AsyncTask<String, Void, String> {
	                                 
	        /**
	         * Runs on the task's worker thread. Only a 200 response is read: its lines are joined
	         * with no separator, appended to the outer HTGetGPS field, and that field is returned.
	         * Any other status or exception gives "ERROR".
	         */
	        protected String doInBackground(String... urls) {                
	        	String restUrl = urls[0];
	            HttpClient httpClient = new DefaultHttpClient();
	            HttpGet request = new HttpGet(restUrl);
	           
	            try {
	                HttpResponse serverResponse = httpClient.execute(request);
	                if(serverResponse.getStatusLine().getStatusCode() == 200) {
	                    HttpEntity entity = serverResponse.getEntity();
	                    InputStream content = entity.getContent();
	                    BufferedReader reader = new BufferedReader(new InputStreamReader(content));
	                    String lineIn;
	                    while((lineIn = reader.readLine()) != null) {
	                        HTGetGPS += lineIn;
	                    }
	                    return HTGetGPS;
	                }
	                else
	                {
	                   return "ERROR";
	                }
	            } catch (ClientProtocolException e) {
	               Log.e("Getter", "ClientProtocolException", e);
	               e.printStackTrace();
	               return "ERROR";
	            } catch (IOException e) {
	               Log.e("Getter", "IOException", e);
	               e.printStackTrace();
	               return "ERROR";
	            } catch (Exception e){
	            	Log.e("RestService", "Exception", e);
					e.printStackTrace();
					return "ERROR";
				} finally {
					// Runs on every path, success or error, so each attempt releases its
					// connections.
					httpClient.getConnectionManager().shutdown();
				}
	        }
	        
	        /**
	         * Nothing is done here: the caller receives the result through get().
	         */
	        protected void onPostExecute(String result) {
	        }
	    }
}
