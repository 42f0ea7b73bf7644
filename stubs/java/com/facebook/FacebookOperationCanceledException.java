// Stand-in for the Facebook SDK 3.x: no Facebook service can be had here.
package com.facebook;

public class FacebookOperationCanceledException extends FacebookException {
}
