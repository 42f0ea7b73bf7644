package com.brisalio.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.StatFs;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import com.brisalio.autour.Autour;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Class providing utility functions for the currently running platform.
 */
public class Platform
{
	/**
	 * A new formatter is built on each call because SimpleDateFormat is not thread-safe. Locale.US
	 * keeps the digits and pattern fixed whatever the device locale is.
	 */
	public static SimpleDateFormat dateTimeFormatter()
	{
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
	}

	public static SimpleDateFormat dateFormatter()
	{
		return new SimpleDateFormat("yyyy-MM-dd", Locale.US);
	}

	public static String dateToString(Date date)
	{
		SimpleDateFormat dt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

		return dt.format(date);
	}

	public static Date stringToDateTime(String str) throws ParseException
	{
		SimpleDateFormat dt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

		return dt.parse(str);
	}

	/**
	 * Any parse failure returns null instead of throwing, so an empty, malformed or null string
	 * also gives null.
	 */
	public static Date stringToDateTimeOrNull(String str)
	{
		Date dateOrTime = null;
		try
		{
			dateOrTime = dateTimeFormatter().parse(str);
		}
		catch (Exception ignored)
		{
		}
		return dateOrTime;
	}

	/**
	 * Same as the date-time variant, but it expects the date-only pattern and also returns null on
	 * any failure.
	 */
	public static Date stringToDateOrNull(String str)
	{
		Date dateOnly = null;
		try
		{
			dateOnly = dateFormatter().parse(str);
		}
		catch (Exception ignored)
		{
		}
		return dateOnly;
	}

	/**
	 * Returns the current high-precision clock value.
	 *
	 * @return the current high-precision clock value.
	 */
	public static long currentTick()
	{
		return System.currentTimeMillis();
	}

	/**
	 * Returns the current time, in seconds since the Unix epoch.
	 *
	 * @return the current time, in seconds since the Unix epoch.
	 */
	public static long getCurrentTimeSeconds()
	{
		// Integer division drops the milliseconds, so 1999 ms gives 1 second.
		return System.currentTimeMillis() / 1000;
	}

	/**
	 * Returns the current time, in milliseconds since the Unix epoch.
	 *
	 * @return the current time, in milliseconds since the Unix epoch.
	 */
	public static long getCurrentTimeMillis()
	{
		return System.currentTimeMillis();
	}

	/**
	 * Returns the amount of free disk space available to the application
	 *
	 * @return the amount of free disk space
	 */
	public static long getFreeDiskSpace()
	{
		final StatFs stat = new StatFs(
			Autour.getAndroidApplication().getFilesDir().getAbsolutePath());

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
		{
			// getAvailableBytes is only available from API 18
			return stat.getAvailableBytes();
		}
		else
		{
			// Both values are held as long before multiplying, so the product cannot overflow int
			// on large volumes.
			final long blockCount = stat.getAvailableBlocks();
			final long blockSize = stat.getBlockSize();
			return blockCount * blockSize;
		}
	}

	/**
	 * Each '/' becomes "__", which turns a path into one flat name in the files directory. For
	 * example, "media/a.mp3" becomes "media__a.mp3", and "a/b" and "a__b" name the same file. The
	 * buffer is twice the input length to cover an input made only of slashes. A null input
	 * returns null.
	 */
	private static String cleanFilename(String filename) {
		if (filename != null) {
			int length = filename.length();
			char[] buffer = new char[length * 2];		//2x length because slashes could be doubled
			int bufferIndex = 0;

			for(int i = 0; i < length; i++)
			{
				char c = filename.charAt(i);

				if(c == '/')
				{
					buffer[bufferIndex++] = '_';
					buffer[bufferIndex++] = '_';
				}
				else
				{
					buffer[bufferIndex++] = c;
				}
			}

			return new String(buffer, 0, bufferIndex);
		}
		
		return null;
	}

	public static FileOutputStream openFileOutput(String filename)
		throws FileNotFoundException
	{
		// Context file methods accept only a plain name, so path-like names must be flattened
		// first. MODE_PRIVATE replaces any existing file.
		filename = cleanFilename(filename);

		Context context = Autour.getAndroidApplication();
		return context.openFileOutput(filename, Context.MODE_PRIVATE);
	}

	public static FileInputStream openFileInput(String filename)
		throws FileNotFoundException
	{
		filename = cleanFilename(filename);

		Context context = Autour.getAndroidApplication();
		return context.openFileInput(filename);
	}

	public static File getFile(String filename)
	{
		filename = cleanFilename(filename);
		Context context = Autour.getAndroidApplication();
		return context.getFileStreamPath(filename);
	}

	public static boolean fileExists(String filename)
	{
		try
		{
			// Any exception while resolving the file reports false rather than propagating.
			final File f = getFile(filename);
			return f != null && f.exists();
		}
		catch (Exception error)
		{
			return false;
		}
	}

	public static boolean deleteFile(String filename)
	{
		try
		{
			final File f = getFile(filename);
			// A missing file returns false without trying to delete it.
			return f.exists() && f.delete();
		}
		catch (Exception error)
		{
			return false;
		}
	}

	// These use big endian order because that is the JRE's default.

	public static short readShort(DataInputStream inputStream)
		throws IOException
	{
		// Bytes are read high first, so 0x01 0x02 gives 258. Masking with 0xff stops a negative
		// byte from sign-extending over the high bits.
		byte high = inputStream.readByte();
		byte low = inputStream.readByte();

		return (short)(((high & 0xff) << 8) | ((low & 0xff)));
	}

	/**
	 * The caller supplies temp, which must hold at least 4 bytes, so repeated reads can reuse one
	 * buffer.
	 */
	public static int readInt(DataInputStream inputStream, byte[] temp)
		throws IOException
	{
		inputStream.readFully(temp, 0, 4);

		return (
			((temp[0] & 0xff) << 24) |
			((temp[1] & 0xff) << 16) |
			((temp[2] & 0xff) << 8) |
			((temp[3] & 0xff)));
	}

	public static long readLong(DataInputStream inputStream, byte[] temp)
		throws IOException
	{
		inputStream.readFully(temp, 0, 8);

		// Masking with 0xffL widens each byte to long before the shift. With an int, a shift of 32
		// or more would wrap modulo 32.
		return (
			((temp[0] & 0xffL) << 56) |
			((temp[1] & 0xffL) << 48) |
			((temp[2] & 0xffL) << 40) |
			((temp[3] & 0xffL) << 32) |
			((temp[4] & 0xffL) << 24) |
			((temp[5] & 0xffL) << 16) |
			((temp[6] & 0xffL) << 8)  |
			((temp[7] & 0xffL)));
	}

	/**
	 * Reads a string from the specified Datainput stream. Strings are expected to be prefixed by 2
	 * bytes indicating the byte length of the UTF-8 encoded string. The string data follows the header
	 * and is encoded in UTF-8.
	 *
	 * @param inputStream the Datainput stream to read the string from.
	 * @return the string as read from the data input stream.
	 */
	public static String readString(DataInputStream inputStream)
		throws IOException
	{
		// The length header is a signed 16-bit value, so the longest accepted string is 32767
		// bytes. Larger headers read as negative and are rejected.
		short bytes = inputStream.readShort();

		// don't make hugely bad decisions about data.
		if(bytes < 0)
			throw new IOException();

		byte[] data = new byte[bytes];

		int offset = 0;
		int numberRead;

		while(offset < data.length)
		{
			// read may return fewer bytes than requested, so the loop continues until the buffer
			// is full.
			numberRead = inputStream.read(data, offset, data.length - offset);

			// if no data, or just no data left, typically end of stream
			if(numberRead <= 0)
				break;

			offset += numberRead;
		}

		// A stream that ends early raises an IOException instead of returning a truncated string.
		if(offset != data.length)
			throw new IOException();

		return new String(data);
	}

	public static byte[] md5(byte[] str)
	{
		try
		{
			// MD5 and SHA-1 are required on every Java platform, so the checked exception is only
			// rethrown as unchecked.
			MessageDigest messageDigest = MessageDigest.getInstance("MD5");
			return messageDigest.digest(str);
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new RuntimeException(e);
		}
	}

	public static byte[] sha1(byte[] str)
	{
		try
		{
			MessageDigest messageDigest = MessageDigest.getInstance("SHA-1");
			return messageDigest.digest(str);
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new RuntimeException(e);
		}
	}

	public static String getApplicationVersion()
	{
		try
		{
			Context context = Autour.getAndroidApplication();

			PackageInfo packageInfo =
				context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			return packageInfo.versionName;
		}
		catch (PackageManager.NameNotFoundException exception)
		{
			Debug.print("couldn't find manifest packageinfo: " + exception.getMessage());
			// An empty string is returned when the package info cannot be found.
			return "";
		}
	}

	/** 
	 * Compare two versions component by component
	 *@param versionA first version
	 *@param versionB second version
	 *@return a negative number if version A is less than version B, 0 if both are equal, or a positive number if version A is greater than version B
	 */
	public static int compareVersions(String versionA, String versionB)
	{
		// split takes a regex, so the dot must be escaped.
		String[] vals1 = versionA.split("\\.");
		String[] vals2 = versionB.split("\\.");

		for (int i = 0; i < vals1.length && i < vals2.length; i++)
		{
			// Components are compared numerically, so "1.2.10" vs "1.2.9" gives 10 - 9 = 1.
			int diff = Util.parseInt32(vals1[i]) - Util.parseInt32(vals2[i]);
			if (diff != 0)
			{
				return diff;
			}
		}

		// When one version is a prefix of the other, the shorter one is lower: "1.2" vs "1.2.0"
		// gives -1.
		return vals1.length - vals2.length;
	}

	public static String getApplicationRevision()
	{
		return Autour.getAndroidApplication().getResources().getString(com.brisalio.autour.R.string.build_revision);
	}

	public static String getApplicationConfiguration()
	{
		return Autour.getAndroidApplication().getResources().getString(com.brisalio.autour.R.string.build_configuration);
	}

	public static String getApplicationDate()
	{
		return Autour.getAndroidApplication().getResources().getString(com.brisalio.autour.R.string.build_date);
	}

	public static String getApplicationID()
	{
		return Autour.getConfig().getSiteIdentifier();
	}

	public static String getDeviceLanguage()
	{
		return Locale.getDefault().getLanguage();
	}

	public static String getDefaultLanguage()
	{
		return Autour.getConfig().getDefaultLanguage();
	}

	public static boolean isLanguageSupported(String language)
	{
		String[] languages = Autour.getConfig().getSupportedLanguages();
		for (int i = 0, s = languages.length; i < s; i++)
		{
			if (language.equals(languages[i]))
				return true;
		}
		return false;
	}

	private static String getIMEI()
	{
		TelephonyManager tm = (TelephonyManager) 
				Autour.getAndroidApplication().getSystemService(Context.TELEPHONY_SERVICE); 
		return tm.getDeviceId();
	}

	public static String getDeviceID()
	{
		String deviceID = "";
		// These product names identify the emulator, so every emulator reports the same fixed ID.
		if ("google_sdk".equals(Build.PRODUCT) 
				|| "sdk".equals(Build.PRODUCT) 
				|| "google_sdk_x86".equals(Build.PRODUCT) 
				|| "sdk_x86".equals(Build.PRODUCT))
		{
			deviceID = "android-simulator";
		}
		else
		{
			String deviceIMEI = getIMEI();
			if (deviceIMEI != null)
			{	
				// The prefix records which source the ID came from, so IDs from different sources
				// cannot collide.
				deviceID = "android-imei-"+deviceIMEI;	
			}
			else
			{
				String ANDROID_ID = Settings.Secure.getString(
						Autour.getAndroidApplication().getContentResolver(),
						Settings.Secure.ANDROID_ID);
				deviceID = "android-id-"+ANDROID_ID;
			}
		}

		return deviceID;
	}

	public static String getDeviceMacAddress()
	{
		WifiManager wimanager = (WifiManager) 
				Autour.getActivityContext().getSystemService(Context.WIFI_SERVICE); 
		return wimanager.getConnectionInfo().getMacAddress();
	}

	// convert DP to pixel, same as pxFromDp
	@Deprecated
	public static int diPixels(int i, Context context)
	{
		return pxFromDp(i, context);
	}

	public static int pxFromDp(float dp, Context context)
	{
		return (int)pxFromDpF(dp, context);
	}

	public static int pxFromSp(float sp, Context context)
	{
		return (int)pxFromSpF(sp, context);
	}

	public static float pxFromDpF(float dp, Context context)
	{
		// The result is dp times the display density, so 16 dp at density 2.0 gives 32 px. The int
		// variants truncate, so 10.7 px becomes 10.
		return TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP,
				dp,
				context.getResources().getDisplayMetrics());
	}

	public static float pxFromSpF(float sp, Context context)
	{
		return TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_SP,
				sp,
				context.getResources().getDisplayMetrics());
	}

	public static boolean isTabletDevice(Context context) {
	    // A device counts as a tablet if its screen diagonal exceeds 6 inches
	    DisplayMetrics dm = context.getResources().getDisplayMetrics();
	    // Pixels divided by dpi gives inches. For example, 1080x1920 at 480 dpi is 2.25 x 4 in, a
	    // diagonal of about 4.6, which is not a tablet.
	    float screenWidth  = (float)dm.widthPixels / dm.densityDpi;
	    float screenHeight = (float)dm.heightPixels / dm.densityDpi;
	    double size = Math.sqrt(screenWidth * screenWidth + screenHeight * screenHeight);
	    return (size > 6);
	}

	public static boolean isHighDensityDevice(Context context)
	{
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		// DENSITY_XHIGH is 320 dpi.
		return dm.densityDpi >= DisplayMetrics.DENSITY_XHIGH;
	}
	
	public static String getFilePathOnDisk(String localUrlPath)
	{
		// This is the same mapping the file methods use, so a URL path resolves to the stored
		// name.
		return cleanFilename(localUrlPath);
	}
}
