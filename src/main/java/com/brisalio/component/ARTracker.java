package com.brisalio.component;

import android.content.Context;
import android.location.Location;

/* uses the device location and sensor fusion to calculate angular movement and locations within 3-space in an augmented reality view */
public class ARTracker implements LocationUpdater.Delegate, SensorFusion.Delegate {
    public interface Delegate {
        public void onARUpdate(ARTracker artracker);
    }

    private SensorFusion sensor;
    private LocationUpdater locationUpdater;
    private double heading;
    private double degreeVerticalTilt;
    private boolean portrait;

	/* pass as altitude to ignore the altitude in the calculations */
	public static final double K_IGNORE_ALTITUDE = Double.NaN;

	/* location smoothing filter */
	private Location locationOld;
	private Location locationNew;
	private boolean locationResumed = false;
	/**
	 * Default transition is 1e6*1e3 = 1e9 ns, i.e. one second.
	 */
	private long nsTransitionLocation = ((long)(1e6*1e3)); /* nanoseconds */
	private long tsLocationUpdate;

    /* optional delegate */
    private Delegate delegate = null;

    /* parameters for timing delegate update calls */
	private long[] updateTimeHistory = new long[10];
	private int historySize = 0;
	private int historyIndex = 0;
	private long tsUpdate = 0;

    public ARTracker(Context context, boolean portrait) {
    	sensor = new SensorFusion(context, this);
        locationUpdater = new LocationUpdater(context, this);
		this.portrait = portrait;
    }
    
    public boolean isARSupported() {
		return sensor.areSensorsSupported(false) && locationUpdater.isLocationSupported();

	}

	public void onPause() {
		sensor.onPause();
		locationUpdater.onPause();
	}

	public void onResume() {
		sensor.onResume();
		synchronized(this) {
			locationOld = null; /* clear the transitioning location so that it prevents animating the location when resuming */
			locationResumed = true;
		}
		locationUpdater.onResume();
	}

	public void setDelegate(Delegate delegate) {
        this.delegate = delegate;
    }
    
    /* overrides default of 1 second */
	public void setSecondsTransitionLocation(double seconds) {
		nsTransitionLocation = ((long)(seconds*1e3*1e6)); /* seconds to nanoseconds */
	}

	/* return a value between two others corresponding to the linear interpolation between value1 and value2 */
	/* if min and max are not equal, we assume that the values wrap between at this value */
	private static double lerp(double value1, double value2, double min, double max, long cts_start, long cdts_complete){
		// Returns value2 once the transition has elapsed. When cdts_complete is 0 this is
		// immediate, so the division below never sees a zero span.
		long cts_end = cts_start+cdts_complete;
		long cts_current = System.nanoTime();
		if (cts_current<cts_end) {
			/* First, path around boundary if necessary and possible */
			double distance = value2-value1;
			if (min != max) {
				// Takes the short way across the wrap point. With min -180, max 180, value1 170
				// and value2 -170, distance -340 becomes 180-170 + (-170+180) = +20.
				if (Math.abs(distance) > (max - min)/2.0) {
					if (distance<0.0)
						distance = max-value1 + (value2-min);
					else
						distance = -(value1-min + (max-value2));
				}
			}
			/* Now lerp */
			double pct=(cts_current-cts_start)/(double)(cts_end-cts_start);
			double value_interpolated = value1 + distance*pct;
			/* Correction step; wrap around if out of range */
			if (min != max) {
				// A step past the boundary wraps back into range: 170 + 20*0.75 = 185 becomes
				// 185-360 = -175.
				if (value_interpolated>max)
					value_interpolated-=(max-min);
				else if (value_interpolated<min)
					value_interpolated+=(max-min);
			}
			return value_interpolated;
		}
		else
			return value2;
	}

	/**
	 * Requires locationNew to be set, so callers check hasLocation() first. With no transition in
	 * progress, the latest fix is returned directly.
	 */
	public synchronized double getCurrentLatitude() {
		return locationOld==null ?
				locationNew.getLatitude() :
				lerp(locationOld.getLatitude(),locationNew.getLatitude(),-180.0,180.0, tsLocationUpdate,nsTransitionLocation);
	}

	public synchronized double getCurrentLongitude() {
		return locationOld==null ?
				locationNew.getLongitude() :
				lerp(locationOld.getLongitude(),locationNew.getLongitude(),-180.0,180.0,tsLocationUpdate,nsTransitionLocation);
	}
	public synchronized double getCurrentAltitude(){
		return locationOld==null ?
				locationNew.getAltitude() :
				lerp(locationOld.getAltitude(),locationNew.getAltitude(),0.0,0.0,tsLocationUpdate,nsTransitionLocation);
	}

	public synchronized boolean hasLocation(){
		return locationNew != null;
	}

	public synchronized double getCurrentHeading() {
    	return this.heading;
    }

	public synchronized double getDegreeVerticalTilt() {
    	return this.degreeVerticalTilt;
    }

	public synchronized boolean shouldUseAltitude() {
		return locationNew != null && locationNew.hasAltitude();
	}

    /**
     * Signed difference from degree_center to degree_to_center, folded into -180..180. From center
     * 350 to 10, -340 becomes +20.
     */
    private static double diffDegrees(double degree_center, double degree_to_center) {
    	double degree = degree_to_center - degree_center;
    	while (Math.abs(degree)>180.0) {
    		if (degree<0)
    			degree += 360.0;
    		else
    			degree -= 360.0;
    	}
    	return degree;
    }

    private static double degreeToRad(double degree) {
    	return degree/180.0*Math.PI;
    }

    private static double radToDegree(double rad) {
    	return 180.0*rad/Math.PI;
    }

	/* great-circle distance using the Haversine formula */
    public double radAngularDistanceToCoordinate(GeoUtil.Coordinate coordinate) {
        double radD = Double.POSITIVE_INFINITY;
        if (hasLocation() && coordinate.isValid()) {
            double dlat = degreeToRad(diffDegrees(getCurrentLatitude(), coordinate.latitude));
            double dlon = degreeToRad(diffDegrees(getCurrentLongitude(), coordinate.longitude));
            double a = Math.pow(Math.sin(dlat/2.0),2.0)
            	+ Math.pow(Math.sin(dlon/2.0),2.0)*Math.cos(degreeToRad(getCurrentLatitude()))*Math.cos(degreeToRad(coordinate.latitude));
            radD = 2.0*Math.atan2(Math.sqrt(a),Math.sqrt(1.0-a));
        }
        return radD;
    }

	/**
	 * Straight-line chord between two points at radii lenP and lenU, by the law of cosines.
	 * Passing K_IGNORE_ALTITUDE (NaN), or having no device altitude, places both points on the
	 * R_EARTH sphere.
	 */
	public double distanceToCoordinate(GeoUtil.Coordinate coordinate, double altitude) {
		/* Earth radius in meters */
		final double R_EARTH = 6378137.0;
		double distance;
		if (!hasLocation() || !coordinate.isValid()) {
			distance = Double.POSITIVE_INFINITY; /* explicitly invalid location */
		}
		else {
			double radD = radAngularDistanceToCoordinate(coordinate);
			double lenP, lenU;
			if (!Double.isNaN(altitude) && shouldUseAltitude()) {
				lenP = R_EARTH+altitude;
				lenU = R_EARTH+getCurrentAltitude();
			}
			else {
				lenP = lenU = R_EARTH;
			}
			distance = Math.sqrt(lenP*lenP + lenU*lenU - 2*lenP*lenU*Math.cos(radD));
		}
		return distance;
	}
    
	public double bearingTowardsCoordinate(GeoUtil.Coordinate coordDst) {
		double bearing;
		if (!hasLocation() || !coordDst.isValid()) {
			// -1 marks "no bearing"; valid bearings are never negative.
			bearing = -1.0;	/* explicitly invalid location */
		}
		else {
			GeoUtil.Coordinate coordSrc = new GeoUtil.Coordinate(getCurrentLatitude(), getCurrentLongitude());
			bearing = coordSrc.bearingToCoordinateRhumb(coordDst);
		}
		return bearing;
	}

    /* -180 to 180; negative is to the left */
    public double horizontalDegreeOffset(GeoUtil.Coordinate coordinate) {
    	double heading = getCurrentHeading();
		// A negative heading counts as unknown. The 180 sentinel places the point at maxX().
		return heading>=0.0 && hasLocation() && coordinate.isValid() ?
				diffDegrees(heading,bearingTowardsCoordinate(coordinate)) :
				180.0; /* explicitly invalid coordinate */
    }

	public double verticalDegreeOffset(GeoUtil.Coordinate coordinate, double altitude) {
		final double R_EARTH = 6378137.0;
		if (!hasLocation() || !coordinate.isValid())
			return 90.0; /* explicitly invalid coordinate */
		double degreeOffset = 0.0; /* level when the altitude is ignored */
		if (!Double.isNaN(altitude) && shouldUseAltitude()) {
			double lenP = R_EARTH+altitude;
			double lenU = R_EARTH+getCurrentAltitude();
			double lenD = distanceToCoordinate(coordinate, altitude);
			/* law of cosines: angle at the user between the earth's center and the point */
			degreeOffset = diffDegrees(90.0, radToDegree(Math.acos((lenU*lenU + lenD*lenD - lenP*lenP)/(2*lenU*lenD))));
		}
		// Result is tilt minus elevation, so a point above the view direction comes out negative,
		// toward the top of the screen.
		return diffDegrees(degreeOffset, getDegreeVerticalTilt());
	}

    public double screenPosFromDegreeOffset(double fov, double degreeOffset, int length) {
        /* assume a pinhole camera model, i.e., the image is planar
    	 * therefore approximately equal points per degree along the arc of view (rather than "approximately equal degrees per point"
    	 * but that equation becomes linear by assuming textural scaling is locally linear
    	 */
        double points_per_degree = length/fov;
        // Linear mapping with offset 0 at the centre. Example: length 1080, fov 43.2 gives 25
        // points per degree, so +10 degrees lands at 790. length/2 is integer division.
        return degreeOffset*points_per_degree + length/2;
    }

    public double xFromDegreeOffset(double degreeOffset, int viewWidth) {
		// Field-of-view pairs swap between axes with orientation; yFromDegreeOffset and
		// screenImageScale use the opposite value.
		return screenPosFromDegreeOffset(portrait ? 43.2 : 55.7, degreeOffset, viewWidth);
    }

    /* zero is left edge of view, negative is beyond left edge */
    public double screenX(GeoUtil.Coordinate coordinate, int viewWidth) {
        return xFromDegreeOffset(horizontalDegreeOffset(coordinate), viewWidth);
    }

    public double maxX(int viewWidth) {
        // Position of the 180 sentinel from horizontalDegreeOffset.
        return xFromDegreeOffset(180.0, viewWidth);
    }

	public double yFromDegreeOffset(double degreeOffset, int viewHeight) {
		return screenPosFromDegreeOffset(portrait ? 55.7 : 43.2, degreeOffset, viewHeight);
	}

	/* zero is top edge of view, negative is beyond top edge */
	public double screenY(GeoUtil.Coordinate coordinate, double altitude, int viewHeight) {
        return yFromDegreeOffset(verticalDegreeOffset(coordinate, altitude), viewHeight);
    }

	public double maxY(int viewHeight) {
        // Position of the 90 sentinel from verticalDegreeOffset.
        return yFromDegreeOffset(90.0, viewHeight);
    }

    public double screenImageScale(GeoUtil.Coordinate coordinate, double altitude, double imageOptimalDistanceMeters, int imageHeight, int viewHeight) {
		double fov = portrait ? 55.7 : 43.2;
		double meters = distanceToCoordinate(coordinate, altitude); /* between P and S */
		
		double radians = fov / 180. * Math.PI; /* angle of PVS */
		// Law of sines on an isosceles triangle with apex angle fov and legs of length meters;
		// this gives the base width seen by the camera. An infinite distance makes the scale 0.
		double heightCameraMeters = Math.sin(radians) / (Math.sin((Math.PI-radians)/2)/meters);
		double heightImagePixels = imageOptimalDistanceMeters/heightCameraMeters*viewHeight; /* meters/meters ratio * pixels = poi pixels */
		double scale = heightImagePixels/imageHeight; /* poi pixels/image pixels = ratio scaling of poi image */
		return scale;
    }
    
    @Override
	public void onOrientationUpdate(float[] R) {
		synchronized(this) {
			// Both values are set under the lock so the getters never mix tilt and heading from
			// different matrices.
			this.degreeVerticalTilt = sensor.calculateVerticalTilt(R);
			this.heading = sensor.calculateHeading(R);
		}
		// Delegate runs outside the lock.
		this.onUpdate();
    }

	@Override
	public void onLocationUpdate(Location location) {
		synchronized (this) {
			// On the first fix, or the first fix after onResume, locationOld stays null; otherwise it
			// becomes the previous fix. Either way there is no stale start point to animate from.
			if (locationOld == null)
				locationOld = locationResumed ? null : locationNew; /* seed the transition */
			else {
				/* use the transitional interpolated location */
				Location locationOldUpdate = new Location(locationOld);
				// These must run before locationNew and tsLocationUpdate are replaced, so a new
				// fix mid-transition starts from the position currently shown instead of jumping.
				locationOldUpdate.setLatitude(getCurrentLatitude());
				locationOldUpdate.setLongitude(getCurrentLongitude());
				locationOldUpdate.setAltitude(getCurrentAltitude());
				locationOld = locationOldUpdate;
			}
			locationResumed = false;
			locationNew = new Location(location);
			GeoUtil.Coordinate coord = GeoUtil.debugCoordinate(new GeoUtil.Coordinate(locationNew.getLatitude(), locationNew.getLongitude()));
			locationNew.setLatitude(coord.latitude);
			locationNew.setLongitude(coord.longitude);
			// Resetting the timestamp restarts the transition toward the new fix.
			tsLocationUpdate = System.nanoTime();
		}

		this.onUpdate();
	}
    
    /**
     * Returns 1.25 times the mean delegate duration over up to 10 recent calls. Example: an 8 ms
     * average gives 10 ms. Returns 0 with no history.
     */
    private long minTimeIntervalForUpdate() {
    	if (historySize==0)
    		return 0;
    	
    	double sumTimeInterval = 0;
    	for (int ihistory=0; ihistory<historySize; ihistory++)
    		sumTimeInterval += (double)updateTimeHistory[ihistory];

    	return (long)((sumTimeInterval / historySize) * 1.25);
    }

    private void onUpdate() {
    	if (delegate != null) {
    		/* limit update rate to a estimate of the minimum average time delta */
    		long tsUpdatePre = System.nanoTime();
    		// Updates arriving sooner are dropped, not deferred.
    		if (tsUpdatePre - tsUpdate >= minTimeIntervalForUpdate()) {
	    		delegate.onARUpdate(this);
	    		
	    		/* stash the time of the update */
	    		this.tsUpdate = System.nanoTime();
	    		// Records how long the delegate took, not the gap between calls. Ring buffer of
	    		// updateTimeHistory.length entries.
	    		updateTimeHistory[historyIndex] = (this.tsUpdate-tsUpdatePre); /* store the duration of the update */
	    		
	    		if (historySize<updateTimeHistory.length) {
	    			historySize++;	
	    		}
	    		historyIndex++;
	    		if (historyIndex>=updateTimeHistory.length)
	    			historyIndex = 0;
    		}
    	}
    }
}
