// Stand-in for the Facebook SDK 3.x session: no Facebook sign-in can be had here.
package com.facebook;

public class Session {
	public interface StatusCallback {
	}
}
