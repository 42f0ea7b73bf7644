/*
 * Holds a permission name string as a constant for other code.
 */
package com.brisalio.widget;

public final class Manifest {
	public static final class permission {
		public static final String C2D_MESSAGE="com.brisalio.guggenheim.permission.C2D_MESSAGE";
	}
}
