package com.brisalio.component;

public class GeoUtil {

	/** A latitude/longitude pair in degrees. */
	public static class Coordinate {
		public double latitude;
		public double longitude;

		public Coordinate(double latitude, double longitude) {
			this.latitude = latitude;
			this.longitude = longitude;
		}

		/** Latitude within -90..90 and longitude within -180..180 (NaN is invalid). */
		public boolean isValid() {
			return Math.abs(latitude) <= 90.0 && Math.abs(longitude) <= 180.0;
		}

		/**
		 * The constant bearing (rhumb line) from here to the destination, in degrees 0..360
		 * clockwise from north.
		 */
		public double bearingToCoordinateRhumb(Coordinate dst) {
			double lat1 = Math.toRadians(latitude);
			double lat2 = Math.toRadians(dst.latitude);
			double dlon = Math.toRadians(dst.longitude - longitude);
			// take the short way across the antimeridian
			if (Math.abs(dlon) > Math.PI)
				dlon = dlon > 0 ? dlon - 2 * Math.PI : dlon + 2 * Math.PI;
			double dphi = Math.log(Math.tan(Math.PI / 4 + lat2 / 2) / Math.tan(Math.PI / 4 + lat1 / 2));
			return (Math.toDegrees(Math.atan2(dlon, dphi)) + 360.0) % 360.0;
		}
	}

	/**
	 * Hook for substituting a test location for the device's; the location is used as given.
	 */
	public static Coordinate debugCoordinate(Coordinate coordinate) {
		return coordinate;
	}
}
