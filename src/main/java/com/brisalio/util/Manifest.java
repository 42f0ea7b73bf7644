/*
 * Exposes one permission name string as a constant nested under a permission class.
 */
package com.brisalio.util;

/**
 * @consumed.permission com.brisalio.guggenheim.permission.C2D_MESSAGE
 */
public final class Manifest
{
	public static final class permission
	{
		public static final String C2D_MESSAGE = "com.brisalio.guggenheim.permission.C2D_MESSAGE";
	}
}
