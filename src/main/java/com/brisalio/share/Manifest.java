package com.brisalio.share;

/**
 * The Manifest class defines a public class that contains permission entries
 * in a similar way the Android R class contains resource entries.
 */
public final class Manifest
{

	/**
	 * Defines permission constants.
	 */
	public static final class permission
	{
		
		/**
		 * The package prefix is part of the permission name, so it differs from this class's
		 * package.
		 */
		public static final String C2D_MESSAGE= "com.brisalio.guggenheim.permission.C2D_MESSAGE";
	
	} // public static final class permission
}
