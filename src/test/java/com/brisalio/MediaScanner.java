package com.brisalio;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaStore;

import java.io.File;

/** The host's part of the media provider, which Robolectric lacks: scanning a file (as a camera intent's output is) registers it as an image. */
@Implements(MediaStore.class)
public class MediaScanner extends ShadowMediaStore
{
	@Implementation
	protected static Uri scanFile(ContentResolver resolver, File file)
	{
		return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1);
	}
}
