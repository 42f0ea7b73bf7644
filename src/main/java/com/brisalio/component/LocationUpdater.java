package com.brisalio.component;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

/**
 * Simplifies the boilerplate of registering your android activity for location
 * updates. Use a LocationUpdater instance in your activity's onResume and
 * onPause to receive location updates via a delegate protocol.
 * 
 */
public class LocationUpdater {

	private LocationManager locationManager;
	private AutourLocationListener locationListener;
	private Location location;
	private Delegate delegate;

	// the time of the last processed geolocation fix
	private long locationTime;

	/**
	 * Delegate notified of location updates.
	 */
	public interface Delegate {
		public void onLocationUpdate(Location location);
	}

	public LocationUpdater(Context context, Delegate delegate) {
		this.locationManager = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);
		this.locationListener = new AutourLocationListener();
		// A placeholder with provider "null" marks that no fix has been received; hasLocation
		// checks for it.
		this.location = new Location("null");
		this.delegate = delegate;
	}

	/**
	 * Determines if both the network and GPS location providers are available.
	 * 
	 * @return true if both providers exist
	 */
	public boolean isLocationSupported() {
		return (locationManager.getProvider(LocationManager.NETWORK_PROVIDER) != null && locationManager
				.getProvider(LocationManager.GPS_PROVIDER) != null);
	}

	public boolean hasLocation() {
		return !location.getProvider().equals("null");
	}

	public Location getLocation() {
		return location;
	}

	public void onResume() {
		// Default minimum time between updates is 10000 ms (10 s).
		onResume(10000);
	}

	/**
	 * Call this method from your onResume method to register for location
	 * updates from the controller.
	 */
	public void onResume(int minTime) {
		// The back-reference is set before registering so the first callback is not dropped.
		locationListener.updater = this;
		// register with every available provider, then seed with the last
		// known GPS fix, falling back to the last known network fix.
		if (locationManager.getProvider(LocationManager.NETWORK_PROVIDER) != null)
			locationManager.requestLocationUpdates(
					LocationManager.NETWORK_PROVIDER, minTime, 0,
					locationListener);

		if (locationManager.getProvider(LocationManager.GPS_PROVIDER) != null)
			locationManager.requestLocationUpdates(
					LocationManager.GPS_PROVIDER, minTime, 0, locationListener);

		Location location = locationManager
				.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		if (location != null) {
			loadLocation(location);
		} else {
			location = locationManager
					.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

			if (location != null)
				loadLocation(location);
		}
	}

	/**
	 * Call this method from your onPause method to un-register for location
	 * updates from the controller.
	 */
	public void onPause() {
		locationManager.removeUpdates(locationListener);
		// Cleared so callbacks arriving after removal are ignored.
		locationListener.updater = null;
	}

	private void loadLocation(Location location) {

		// a network fix only replaces a GPS fix once the GPS fix is older than five minutes
		boolean usingGeneric = LocationManager.NETWORK_PROVIDER.equals(location
				.getProvider());
		boolean usingGPS = LocationManager.GPS_PROVIDER.equals(this.location
				.getProvider());
		// locationTime starts at 0, so this is true until the first fix; 5 * 60 * 1000 = 300000
		// ms.
		boolean expiredGPS = System.currentTimeMillis() - locationTime >= 5 * 60 * 1000;

		if (!hasLocation() || !usingGeneric || !usingGPS || expiredGPS) {

			this.location.set(location);
			locationTime = location.getTime();
			// The delegate receives the incoming Location, not the internal copy returned by
			// getLocation.
			delegate.onLocationUpdate(location);
		}
	}

	/**
	 * Handles receiving location updates as registered in the
	 * LocationUpdater.
	 */
	private static class AutourLocationListener implements LocationListener {

		private LocationUpdater updater = null;

		@Override
		public void onLocationChanged(Location location) {
			if (updater != null) {
				updater.loadLocation(location);
			}
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}
	};
}
