/*
 * Maps a fixed set of six provider names to new provider instances and to their localized titles,
 * so both methods must list the same names. Matching is exact and case-sensitive, and an unknown
 * or null name gives null from either method.
 */
package com.brisalio.share;

import android.app.Activity;
import android.content.Context;

/**
 * Sharing services are implemented by:
 * 
 * 	1. Adding a new subclass of IShareProvider that implements the required methods
 * 	2. Providing a new case in the createProviderFromName and localizedProviderTitle methods
 */
public class ProviderFactory
{
  public IShareProvider createProviderFromName(Activity activity, String providerName)
  {
    // Each call builds a new provider bound to the given activity; "twitter" in lower case does
    // not match.
    if ("Twitter".equals(providerName))
      return new TwitterProvider(activity);
    else if ("Facebook".equals(providerName))
      return new FacebookProvider(activity);
    else if ("Email".equals(providerName))
      return new EmailProvider(activity);
    else if ("Flickr".equals(providerName))
      return new FlickrProvider(activity);
    else if ("Instagram".equals(providerName))
      return new InstagramProvider(activity);
    else if ("Native".equals(providerName))
      return new NativeProvider(activity);
    else
      return null;
  }
  public String localizedProviderTitle(Context context, String providerName)
  {
    // Stays 0 for an unmatched name, and the check below turns that into a null title; "Native" is
    // shown with the SHARE_SERVICE_MORE string.
    int identifier = 0;
    if ("Twitter".equals(providerName))
      identifier = R.string.SHARE_SERVICE_TWITTER;
    else if ("Facebook".equals(providerName))
      identifier = R.string.SHARE_SERVICE_FACEBOOK;
    else if ("Email".equals(providerName))
      identifier = R.string.SHARE_SERVICE_EMAIL;
    else if ("Flickr".equals(providerName))
      identifier = R.string.SHARE_SERVICE_FLICKR;
    else if ("Instagram".equals(providerName))
      identifier = R.string.SHARE_SERVICE_INSTAGRAM;
    else if ("Native".equals(providerName))
      identifier = R.string.SHARE_SERVICE_MORE;
    
    if (identifier > 0)
      return context.getResources().getString(identifier);
    else
      return null;
  }
}
