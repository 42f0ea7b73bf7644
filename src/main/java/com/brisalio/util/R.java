package com.brisalio.util;

public final class R
{
	public static final class string
	{
		public static int io_fabric_android_build_id = 2131165219;
	}
}
