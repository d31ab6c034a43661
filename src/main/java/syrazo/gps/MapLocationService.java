/*
 * A started, unbound service that registers one CameraAlertListener for location updates from the
 * network and GPS providers when it is created, and removes it when destroyed. The listener is
 * built with this service and its LocationManager before the permission check, so onDestroy
 * removes the same object that was registered. If neither fine nor coarse location permission is
 * granted, no updates are requested. Any exception during setup is logged and the service stays
 * alive.
 */
package syrazo.gps;

import android.Manifest;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.IBinder;
import android.util.Log;

import androidx.core.content.ContextCompat;

import app.alerts.CameraAlertListener;

public class MapLocationService extends Service
{
	public LocationManager locationManager;
	public CameraAlertListener locationListener;
	public Location lastLocation = null;
	
	int retryCount = 0;
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		try
		{
			locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			locationListener = new CameraAlertListener(this,locationManager);
			// The service only returns early when both permissions are missing; either one alone
			// lets both requests go ahead.
			if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
			{
				return;
			}
			
			// Both providers feed one listener every 5 seconds with no minimum distance. If the
			// network request throws, it is logged and the GPS request still goes ahead.
			try
			{
				locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 5000, 0, locationListener);
			} catch(Exception e)
			{
				Log.e("OSMListener",e.toString());
			}
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000, 0, locationListener);
		} catch(Exception e)
		{
			Log.e("OSMListener",e.toString());
		}
		
		
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return null; // not used
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// The guard covers the case where onCreate's try failed before the manager was obtained.
		if(locationManager!=null)
			locationManager.removeUpdates(locationListener);
	}
}
