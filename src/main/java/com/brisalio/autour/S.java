/*
 * Static accessors that turn fixed string resource ids into localized text for the rest of the
 * app. Every method looks its string up again through the application's resources each time it is
 * called, with nothing cached, so the text follows whatever locale configuration is current at
 * that moment. Callers can therefore call these methods wherever a label is needed, with no setup
 * step beyond the application being available. Context.getString throws
 * Resources.NotFoundException if an id has no entry.
 */
package com.brisalio.autour;

/**
 * Provides convenient wrappers for localized strings
 */
public class S
{
	/**
	 * Each accessor below follows this one pattern: fetch the shared Android application object,
	 * then resolve one R.string id on it. A new string needs a matching entry in the string
	 * resources or R.string will not compile.
	 */
	public static String CANCEL() { return Autour.getAndroidApplication().getString(R.string.CANCEL); }
	/**
	 * The download messages separate mandatory from optional content and name specific failure
	 * causes, so callers pick the text that matches the failure case they detected.
	 */
	public static String DOWNLOAD_FAILED() { return Autour.getAndroidApplication().getString(R.string.DOWNLOAD_FAILED); }
	public static String DOWNLOAD_RETRY() { return Autour.getAndroidApplication().getString(R.string.DOWNLOAD_RETRY); }
	public static String DOWNLOAD_RETRY_TITLE() { return Autour.getAndroidApplication().getString(R.string.DOWNLOAD_RETRY_TITLE); }
	public static String DOWNLOAD_FAILED_MANDATORY() { return Autour.getAndroidApplication().getString(R.string.DOWNLOAD_FAILED_MANDATORY); }
	public static String DOWNLOAD_FAILED_NO_LANGUAGE() { return Autour.getAndroidApplication().getString(R.string.DOWNLOAD_FAILED_NO_LANGUAGE); }
	public static String DOWNLOAD_FAILED_NO_CONTENT() { return Autour.getAndroidApplication().getString(R.string.DOWNLOAD_FAILED_NO_CONTENT); }
	public static String DOWNLOAD_FAILED_FATAL() { return Autour.getAndroidApplication().getString(R.string.DOWNLOAD_FAILED_FATAL); }
	public static String DOWNLOAD_FAILED_INVALID_APPLICATION_LANGUAGE() { return Autour.getAndroidApplication().getString(R.string.DOWNLOAD_FAILED_INVALID_APPLICATION_LANGUAGE); }
	public static String DOWNLOAD_FAILED_VERSION_DEPRECATED() { return Autour.getAndroidApplication().getString(R.string.DOWNLOAD_FAILED_VERSION_DEPRECATED); }
	/**
	 * The disk-space messages come in mandatory and optional forms, so the caller must choose the
	 * one that matches whether the download can be skipped.
	 */
	public static String DOWNLOAD_NOT_ENOUGH_DISK_SPACE_MANDATORY() { return Autour.getAndroidApplication().getString(R.string.DOWNLOAD_NOT_ENOUGH_DISK_SPACE_MANDATORY); }
	public static String DOWNLOAD_NOT_ENOUGH_DISK_SPACE_OPTIONAL() { return Autour.getAndroidApplication().getString(R.string.DOWNLOAD_NOT_ENOUGH_DISK_SPACE_OPTIONAL); }
	public static String DOWNLOAD_IS_NEEDED() { return Autour.getAndroidApplication().getString(R.string.DOWNLOAD_IS_NEEDED); }
	public static String DOWNLOAD_IS_OPTIONAL() { return Autour.getAndroidApplication().getString(R.string.DOWNLOAD_IS_OPTIONAL); }
	/**
	 * The IAP entries cover purchase dialogs: retry and disk-space text, a free-price label,
	 * button captions and the reasons purchases are unavailable.
	 */
	public static String IAP_DOWNLOAD_RETRY() { return Autour.getAndroidApplication().getString(R.string.IAP_DOWNLOAD_RETRY); }
	public static String IAP_DOWNLOAD_NOT_ENOUGH_DISK_SPACE() { return Autour.getAndroidApplication().getString(R.string.IAP_DOWNLOAD_NOT_ENOUGH_DISK_SPACE); }
	public static String IAP_PRICE_FREE() { return Autour.getAndroidApplication().getString(R.string.IAP_PRICE_FREE); }
	/**
	 * Dialog titles are kept separate from the body text returned by the other accessors, so a
	 * title and its message are fetched with two calls.
	 */
	public static String DIALOG_TITLE_LANGUAGE() { return Autour.getAndroidApplication().getString(R.string.DIALOG_TITLE_LANGUAGE); }
	public static String DIALOG_TITLE_LANGUAGE_CHANGE_MANDATORY() { return Autour.getAndroidApplication().getString(R.string.DIALOG_TITLE_LANGUAGE_CHANGE_MANDATORY); }
	public static String DIALOG_TITLE_LANGUAGE_CHANGE_OPTIONAL() { return Autour.getAndroidApplication().getString(R.string.DIALOG_TITLE_LANGUAGE_CHANGE_OPTIONAL); }
	public static String DIALOG_TITLE_DOWNLOAD() { return Autour.getAndroidApplication().getString(R.string.DIALOG_TITLE_DOWNLOAD); }
	public static String DIALOG_TITLE_PLEASE_WAIT() { return Autour.getAndroidApplication().getString(R.string.DIALOG_TITLE_PLEASE_WAIT); }
	public static String DIALOG_ADMIN_TITLE() { return Autour.getAndroidApplication().getString(R.string.DIALOG_ADMIN_TITLE); }
	public static String DIALOG_TITLE_FAILED() { return Autour.getAndroidApplication().getString(R.string.DIALOG_TITLE_FAILED); }
	public static String CHOOSE_LANGUAGE() { return Autour.getAndroidApplication().getString(R.string.CHOOSE_LANGUAGE); }
	/**
	 * These strings are returned exactly as stored; any placeholders in them are left for the
	 * caller to fill in.
	 */
	public static String DOWNLOADING_DOTS() { return Autour.getAndroidApplication().getString(R.string.DOWNLOADING_DOTS); }
	public static String DOWNLOAD_REMAINING() { return Autour.getAndroidApplication().getString(R.string.DOWNLOAD_REMAINING); }
	public static String YES() { return Autour.getAndroidApplication().getString(R.string.YES); }
	public static String NO() { return Autour.getAndroidApplication().getString(R.string.NO); }
	public static String PLEASE_WAIT() { return Autour.getAndroidApplication().getString(R.string.PLEASE_WAIT); }
	public static String IAP_UNAVAILABLE() { return Autour.getAndroidApplication().getString(R.string.IAP_UNAVAILABLE); }
	public static String OK() { return Autour.getAndroidApplication().getString(R.string.OK); }
	public static String IAP_BUTTON_DOWNLOAD() { return Autour.getAndroidApplication().getString(R.string.IAP_BUTTON_DOWNLOAD); }
	public static String IAP_BUTTON_RESTORE() { return Autour.getAndroidApplication().getString(R.string.IAP_BUTTON_RESTORE); }
	public static String IAP_BUTTON_UNAVAILABLE() { return Autour.getAndroidApplication().getString(R.string.IAP_BUTTON_UNAVAILABLE); }
	public static String IAP_UNAVAILABLE_ERROR() { return Autour.getAndroidApplication().getString(R.string.IAP_UNAVAILABLE_ERROR); }
	public static String IAP_UNAVAILABLE_NO_GOOGLE_PLAY() { return Autour.getAndroidApplication().getString(R.string.IAP_UNAVAILABLE_NO_GOOGLE_PLAY); }
	public static String IAP_UNAVAILABLE_GOOGLE_PLAY() { return Autour.getAndroidApplication().getString(R.string.IAP_UNAVAILABLE_GOOGLE_PLAY); }
	/**
	 * Unit labels for sizes; the number they go with is formatted by the caller.
	 */
	public static String MEGABYTES() { return Autour.getAndroidApplication().getString(R.string.MEGABYTES); }
	public static String KILOBYTES() { return Autour.getAndroidApplication().getString(R.string.KILOBYTES); }

	/**
	 * These error strings are returned as plain text and are not exceptions; the caller decides
	 * how to show or log them.
	 */
	public static String ERROR_HOME_LINK_NOT_SET() { return Autour.getAndroidApplication().getString(R.string.ERROR_HOME_LINK_NOT_SET); };
	public static String ERR_MAP_IMAGE_IS_NULL() { return Autour.getAndroidApplication().getString(R.string.ERR_MAP_IMAGE_IS_NULL); };
	public static String ERR_MAP_IS_NULL() { return Autour.getAndroidApplication().getString(R.string.ERR_MAP_IS_NULL); };
	public static String ERR_INVALID_URL() { return Autour.getAndroidApplication().getString(R.string.ERR_INVALID_URL); };
	public static String ERR_ASSET_WITH_ID_DOESNT_EXIST() { return Autour.getAndroidApplication().getString(R.string.ERR_ASSET_WITH_ID_DOESNT_EXIST); };
	public static String ERR_ASSET_DOWNLOAD_FAILED() { return Autour.getAndroidApplication().getString(R.string.ERR_ASSET_DOWNLOAD_FAILED); }	
	
	/**
	 * One label per language code; the suffix matches the resource name as written and is used
	 * unchanged here.
	 */
	public static String LABEL_LANGUAGE_EN() { return Autour.getAndroidApplication().getString(R.string.LABEL_LANGUAGE_EN); }
	public static String LABEL_LANGUAGE_ZH() { return Autour.getAndroidApplication().getString(R.string.LABEL_LANGUAGE_ZH); }
	public static String LABEL_LANGUAGE_ZT() { return Autour.getAndroidApplication().getString(R.string.LABEL_LANGUAGE_ZT); }
	public static String LABEL_LANGUAGE_TW() { return Autour.getAndroidApplication().getString(R.string.LABEL_LANGUAGE_TW); }
	public static String LABEL_LANGUAGE_HK() { return Autour.getAndroidApplication().getString(R.string.LABEL_LANGUAGE_HK); }
	public static String LABEL_LANGUAGE_FR() { return Autour.getAndroidApplication().getString(R.string.LABEL_LANGUAGE_FR); }
	public static String LABEL_LANGUAGE_IT() { return Autour.getAndroidApplication().getString(R.string.LABEL_LANGUAGE_IT); }
	public static String LABEL_LANGUAGE_ES() { return Autour.getAndroidApplication().getString(R.string.LABEL_LANGUAGE_ES); }
	public static String LABEL_LANGUAGE_DE() { return Autour.getAndroidApplication().getString(R.string.LABEL_LANGUAGE_DE); }
	public static String LABEL_LANGUAGE_CS() { return Autour.getAndroidApplication().getString(R.string.LABEL_LANGUAGE_CS); }
	public static String LABEL_LANGUAGE_KO() { return Autour.getAndroidApplication().getString(R.string.LABEL_LANGUAGE_KO); }
	public static String LABEL_LANGUAGE_RU() { return Autour.getAndroidApplication().getString(R.string.LABEL_LANGUAGE_RU); }
	public static String LABEL_LANGUAGE_NL() { return Autour.getAndroidApplication().getString(R.string.LABEL_LANGUAGE_NL); }
	public static String LABEL_LANGUAGE_PL() { return Autour.getAndroidApplication().getString(R.string.LABEL_LANGUAGE_PL); }
	public static String LABEL_LANGUAGE_CY() { return Autour.getAndroidApplication().getString(R.string.LABEL_LANGUAGE_CY); }
	public static String LABEL_LANGUAGE_GA() { return Autour.getAndroidApplication().getString(R.string.LABEL_LANGUAGE_GA); }
	public static String LABEL_LANGUAGE_JA() { return Autour.getAndroidApplication().getString(R.string.LABEL_LANGUAGE_JA); }
	public static String LABEL_LANGUAGE_PT() { return Autour.getAndroidApplication().getString(R.string.LABEL_LANGUAGE_PT); }
	public static String LABEL_LANGUAGE_HI() { return Autour.getAndroidApplication().getString(R.string.LABEL_LANGUAGE_HI); }
	public static String LABEL_LANGUAGE_AR() { return Autour.getAndroidApplication().getString(R.string.LABEL_LANGUAGE_AR); }
	public static String LABEL_LANGUAGE_HE() { return Autour.getAndroidApplication().getString(R.string.LABEL_LANGUAGE_HE); }
	public static String LABEL_LANGUAGE_ID() { return Autour.getAndroidApplication().getString(R.string.LABEL_LANGUAGE_ID); }
	
	// used for the camera select dialog
	public static String LABEL_IMAGE_SOURCE_CAMERA() { return Autour.getAndroidApplication().getString(R.string.LABEL_IMAGE_SOURCE_CAMERA); }
	public static String LABEL_IMAGE_SOURCE_LIBRARY() { return Autour.getAndroidApplication().getString(R.string.LABEL_IMAGE_SOURCE_LIBRARY); }
	public static String LABEL_SELECT_IMAGE_SOURCE() { return Autour.getAndroidApplication().getString(R.string.LABEL_SELECT_IMAGE_SOURCE); }
	
	/**
	 * These three labels are looked up the same way as the others and carry no logic of their own.
	 */
	public static String HEAD() { return Autour.getAndroidApplication().getString(R.string.HEAD); }
	public static String STAGING() { return Autour.getAndroidApplication().getString(R.string.STAGING); }
	public static String PRODUCTION() { return Autour.getAndroidApplication().getString(R.string.PRODUCTION); }
	/**
	 * Returned text only; this class does not trigger any restart itself.
	 */
	public static String TEXT_CHANGE_LANGUAGE_REQUIRES_RESTART() { return Autour.getAndroidApplication().getString(R.string.TEXT_CHANGE_LANGUAGE_REQUIRES_RESTART); }
}
