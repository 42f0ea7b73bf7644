/*
 * Exposes the app's string resources as static no-argument methods that look up their text on
 * demand. Every method follows one pattern: it asks Autour.getAndroidApplication() for the object
 * that owns the resources, then calls getString with an id from the generated R.string class,
 * usually the id whose name matches the method. No field exists and nothing is cached, so methods
 * share no state and can be called in any order. The one ordering need is that
 * Autour.getAndroidApplication() must already return a non-null object before the first call;
 * otherwise the dereference throws NullPointerException. Callers get plain, unformatted text and
 * insert any values themselves.
 */
package com.brisalio.guggenheim;

import com.brisalio.autour.Autour;

/**
 * S is a simple string-accessor class. This class is Guggenheim specific.
 */
public class S {

    /**
     * The id is resolved at call time against the current resource configuration, not when the
     * class loads. A caller that keeps the returned String keeps the wording that was active at
     * that moment, while a fresh call picks up whatever configuration the resources hold then.
     */
    public static String ABOUT_THE_ARTIST() {
        // Android's getString returns a plain String, so any styling spans written into the
        // resource entry are dropped here. A caller that needs styled text must read the resource
        // through another API, because this accessor cannot carry the spans.
        return Autour.getAndroidApplication().getString(R.string.ABOUT_THE_ARTIST);
    }

    /**
     * R.string fields are integer constants that the Android build generates from the resource
     * files. If this entry is renamed or deleted there, compilation fails on this line, so a
     * missing id shows up at build time rather than as a runtime lookup error.
     */
    public static String ADDED_TO_CALENDAR() {
        return Autour.getAndroidApplication().getString(R.string.ADDED_TO_CALENDAR);
    }

    /**
     * Android chooses the resource variant that best matches the device configuration and falls
     * back to the default entry when a qualified one lacks the id. For example, on a
     * French-configured device whose French resources omit this id, the default text is returned.
     * If no default entry exists, the lookup throws Resources.NotFoundException at runtime.
     */
    public static String ADDITIONAL_CONTENT() {
        return Autour.getAndroidApplication().getString(R.string.ADDITIONAL_CONTENT);
    }

    /**
     * Each call repeats both the getAndroidApplication() call and the resource lookup. Code that
     * shows this text many times, such as once per list row, can read it once into a local
     * variable and reuse it without changing the result.
     */
    public static String ADD_REMOVE_DOWNLOADS() {
        return Autour.getAndroidApplication().getString(R.string.ADD_REMOVE_DOWNLOADS);
    }

    /**
     * The ADMIN_ accessors are ordinary lookups like the rest. They take no argument and compute
     * nothing, so any duration, time or count shown beside this text must come from the caller.
     */
    public static String ADMIN_CURRENT_SESSION_LENGTH() {
        return Autour.getAndroidApplication().getString(R.string.ADMIN_CURRENT_SESSION_LENGTH);
    }

    public static String ADMIN_CURRENT_TIME() {
        return Autour.getAndroidApplication().getString(R.string.ADMIN_CURRENT_TIME);
    }

    public static String ADMIN_LAST_FETCH() {
        return Autour.getAndroidApplication().getString(R.string.ADMIN_LAST_FETCH);
    }

    public static String ADMIN_MESSAGES_RESET() {
        return Autour.getAndroidApplication().getString(R.string.ADMIN_MESSAGES_RESET);
    }

    public static String ADMIN_MESSAGES_SESSION_DURATION() {
        return Autour.getAndroidApplication().getString(R.string.ADMIN_MESSAGES_SESSION_DURATION);
    }

    public static String ADMIN_MESSAGES_SYSTEM_TIME() {
        return Autour.getAndroidApplication().getString(R.string.ADMIN_MESSAGES_SYSTEM_TIME);
    }

    /**
     * Only the label text is returned. The queued number that may appear next to it is never read
     * or formatted here.
     */
    public static String ADMIN_QUEUED_COUNT() {
        return Autour.getAndroidApplication().getString(R.string.ADMIN_QUEUED_COUNT);
    }

    /**
     * Compare results with equals rather than ==. Nothing in this code promises that two calls
     * return the same String instance.
     */
    public static String APPLICATION_TITLE() {
        return Autour.getAndroidApplication().getString(R.string.APPLICATION_TITLE);
    }

    /**
     * The returned text is a single word-level fragment. Joining it with other names, including
     * choosing where spaces go, is up to the caller, because no concatenation happens here.
     */
    public static String ARTIST_AND() {
        return Autour.getAndroidApplication().getString(R.string.ARTIST_AND);
    }

    /**
     * No String.format call is made and no argument is accepted, so the resource is returned
     * verbatim. If the entry holds format specifiers, the caller must merge values itself, for
     * example String.format(S.ARTIST_BORN_X(), value). Passing too few arguments to such a pattern
     * throws MissingFormatArgumentException in the caller, not here.
     */
    public static String ARTIST_BORN_X() {
        return Autour.getAndroidApplication().getString(R.string.ARTIST_BORN_X);
    }

    public static String ARTIST_DIED_X() {
        return Autour.getAndroidApplication().getString(R.string.ARTIST_DIED_X);
    }

    public static String ARTWORK() {
        return Autour.getAndroidApplication().getString(R.string.ARTWORK);
    }

    public static String ARTWORKS() {
        return Autour.getAndroidApplication().getString(R.string.ARTWORKS);
    }

    /**
     * When a caller formats this text with two values, the argument order must follow the
     * specifiers in each translated entry, not the order the method name suggests. A translation
     * that uses positional specifiers such as %2$s can swap the two values without any change to
     * this method.
     */
    public static String ARTWORK_X_BY_ARTIST_Y() {
        return Autour.getAndroidApplication().getString(R.string.ARTWORK_X_BY_ARTIST_Y);
    }

    public static String AUDIO() {
        return Autour.getAndroidApplication().getString(R.string.AUDIO);
    }

    public static String AUDIO_TRANSCRIPT() {
        return Autour.getAndroidApplication().getString(R.string.AUDIO_TRANSCRIPT);
    }

    /**
     * The plain and _ANDROID variants read separate ids, so editing one entry leaves the other as
     * it was. A wording change meant for both must be made in both resource entries.
     */
    public static String BLUETOOTH_AND_LOCATION() {
        return Autour.getAndroidApplication().getString(R.string.BLUETOOTH_AND_LOCATION);
    }

    public static String BLUETOOTH_AND_LOCATION_ANDROID() {
        return Autour.getAndroidApplication().getString(R.string.BLUETOOTH_AND_LOCATION_ANDROID);
    }

    public static String BLUETOOTH_ENABLED() {
        return Autour.getAndroidApplication().getString(R.string.BLUETOOTH_ENABLED);
    }

    public static String BLUETOOTH_MESSAGE() {
        return Autour.getAndroidApplication().getString(R.string.BLUETOOTH_MESSAGE);
    }

    public static String BLUETOOTH_MESSAGE_ANDROID() {
        return Autour.getAndroidApplication().getString(R.string.BLUETOOTH_MESSAGE_ANDROID);
    }

    /**
     * The _RENTAL entry is also independent of BLUETOOTH_MESSAGE. Which of the three message
     * variants appears is decided wherever these accessors are called, because this class makes no
     * choice between them.
     */
    public static String BLUETOOTH_MESSAGE_RENTAL() {
        return Autour.getAndroidApplication().getString(R.string.BLUETOOTH_MESSAGE_RENTAL);
    }

    /**
     * The BROWSE_BY_ accessors return labels only. No sorting or grouping logic lives here, so
     * changing their text never changes how content is ordered.
     */
    public static String BROWSE_BY_ARTIST() {
        return Autour.getAndroidApplication().getString(R.string.BROWSE_BY_ARTIST);
    }

    public static String BROWSE_BY_DATE() {
        return Autour.getAndroidApplication().getString(R.string.BROWSE_BY_DATE);
    }

    public static String BROWSE_BY_ON_VIEW() {
        return Autour.getAndroidApplication().getString(R.string.BROWSE_BY_ON_VIEW);
    }

    public static String BROWSE_BY_TYPE() {
        return Autour.getAndroidApplication().getString(R.string.BROWSE_BY_TYPE);
    }

    /**
     * The BUTTON_ group returns caption text only. Behaviour tied to a button, such as adding an
     * event to a calendar, belongs to the caller, and changing this resource affects only the
     * wording.
     */
    public static String BUTTON_ADD_TO_CALENDAR() {
        return Autour.getAndroidApplication().getString(R.string.BUTTON_ADD_TO_CALENDAR);
    }

    public static String BUTTON_CLOSED_CAPTIONS() {
        return Autour.getAndroidApplication().getString(R.string.BUTTON_CLOSED_CAPTIONS);
    }

    public static String BUTTON_FONT_SIZE() {
        return Autour.getAndroidApplication().getString(R.string.BUTTON_FONT_SIZE);
    }

    public static String BUTTON_HIDE_TRANSCRIPT() {
        return Autour.getAndroidApplication().getString(R.string.BUTTON_HIDE_TRANSCRIPT);
    }

    public static String BUTTON_REGISTER() {
        return Autour.getAndroidApplication().getString(R.string.BUTTON_REGISTER);
    }

    public static String BUTTON_SHARE() {
        return Autour.getAndroidApplication().getString(R.string.BUTTON_SHARE);
    }

    public static String BUTTON_SHOW_ON_MAP() {
        return Autour.getAndroidApplication().getString(R.string.BUTTON_SHOW_ON_MAP);
    }

    public static String BUTTON_SHOW_TRANSCRIPT() {
        return Autour.getAndroidApplication().getString(R.string.BUTTON_SHOW_TRANSCRIPT);
    }

    /**
     * An error message for a failed access is just text here. This method checks no permission and
     * cannot tell whether access was actually denied.
     */
    public static String CALENDAR_NO_ACCESS() {
        return Autour.getAndroidApplication().getString(R.string.CALENDAR_NO_ACCESS);
    }

    /**
     * CANCEL, SETTINGS_CANCEL and SHARE_CANCEL read three different ids. A translation fixed in
     * one of them stays unfixed in the others until each entry is edited.
     */
    public static String CANCEL() {
        return Autour.getAndroidApplication().getString(R.string.CANCEL);
    }

    public static String CHOOSE_LANGUAGE() {
        return Autour.getAndroidApplication().getString(R.string.CHOOSE_LANGUAGE);
    }

    public static String COLLECTION_ARTWORKS_ON_VIEW() {
        return Autour.getAndroidApplication().getString(R.string.COLLECTION_ARTWORKS_ON_VIEW);
    }

    /**
     * The DIALOG_ accessors supply title text only. Building and showing a dialog happens in the
     * caller, so these can be called before any dialog exists.
     */
    public static String DIALOG_ADMIN_TITLE() {
        return Autour.getAndroidApplication().getString(R.string.DIALOG_ADMIN_TITLE);
    }

    public static String DIALOG_TITLE_DOWNLOAD() {
        return Autour.getAndroidApplication().getString(R.string.DIALOG_TITLE_DOWNLOAD);
    }

    public static String DIALOG_TITLE_FAILED() {
        return Autour.getAndroidApplication().getString(R.string.DIALOG_TITLE_FAILED);
    }

    public static String DIALOG_TITLE_LANGUAGE() {
        return Autour.getAndroidApplication().getString(R.string.DIALOG_TITLE_LANGUAGE);
    }

    public static String DIALOG_TITLE_LANGUAGE_CHANGE_MANDATORY() {
        return Autour.getAndroidApplication().getString(R.string.DIALOG_TITLE_LANGUAGE_CHANGE_MANDATORY);
    }

    public static String DIALOG_TITLE_LANGUAGE_CHANGE_OPTIONAL() {
        return Autour.getAndroidApplication().getString(R.string.DIALOG_TITLE_LANGUAGE_CHANGE_OPTIONAL);
    }

    /**
     * DIALOG_TITLE_PLEASE_WAIT and PLEASE_WAIT are separate ids that can hold different wording in
     * each language. Swapping one call for the other in a caller can change the visible text even
     * when the English versions match.
     */
    public static String DIALOG_TITLE_PLEASE_WAIT() {
        return Autour.getAndroidApplication().getString(R.string.DIALOG_TITLE_PLEASE_WAIT);
    }

    public static String DONE() {
        return Autour.getAndroidApplication().getString(R.string.DONE);
    }

    public static String DOWNLOADING_DOTS() {
        return Autour.getAndroidApplication().getString(R.string.DOWNLOADING_DOTS);
    }

    /**
     * The DOWNLOAD_FAILED family holds several distinct messages, each with its own id. The
     * decision about which failure case applies is made by the caller, because this accessor
     * receives no error code or state.
     */
    public static String DOWNLOAD_FAILED() {
        return Autour.getAndroidApplication().getString(R.string.DOWNLOAD_FAILED);
    }

    public static String DOWNLOAD_FAILED_FATAL() {
        return Autour.getAndroidApplication().getString(R.string.DOWNLOAD_FAILED_FATAL);
    }

    public static String DOWNLOAD_FAILED_INVALID_APPLICATION_LANGUAGE() {
        return Autour.getAndroidApplication().getString(R.string.DOWNLOAD_FAILED_INVALID_APPLICATION_LANGUAGE);
    }

    public static String DOWNLOAD_FAILED_MANDATORY() {
        return Autour.getAndroidApplication().getString(R.string.DOWNLOAD_FAILED_MANDATORY);
    }

    public static String DOWNLOAD_FAILED_NO_CONTENT() {
        return Autour.getAndroidApplication().getString(R.string.DOWNLOAD_FAILED_NO_CONTENT);
    }

    public static String DOWNLOAD_FAILED_NO_LANGUAGE() {
        return Autour.getAndroidApplication().getString(R.string.DOWNLOAD_FAILED_NO_LANGUAGE);
    }

    /**
     * Version checks do not happen here. The method returns the same text whatever the installed
     * or required version is, since it reads no version data.
     */
    public static String DOWNLOAD_FAILED_VERSION_DEPRECATED() {
        return Autour.getAndroidApplication().getString(R.string.DOWNLOAD_FAILED_VERSION_DEPRECATED);
    }

    public static String DOWNLOAD_IS_NEEDED() {
        return Autour.getAndroidApplication().getString(R.string.DOWNLOAD_IS_NEEDED);
    }

    public static String DOWNLOAD_IS_OPTIONAL() {
        return Autour.getAndroidApplication().getString(R.string.DOWNLOAD_IS_OPTIONAL);
    }

    /**
     * The MANDATORY and OPTIONAL disk-space variants are separate entries. Free space is never
     * measured here, so the caller picks the variant and supplies any sizes.
     */
    public static String DOWNLOAD_NOT_ENOUGH_DISK_SPACE_MANDATORY() {
        return Autour.getAndroidApplication().getString(R.string.DOWNLOAD_NOT_ENOUGH_DISK_SPACE_MANDATORY);
    }

    public static String DOWNLOAD_NOT_ENOUGH_DISK_SPACE_OPTIONAL() {
        return Autour.getAndroidApplication().getString(R.string.DOWNLOAD_NOT_ENOUGH_DISK_SPACE_OPTIONAL);
    }

    /**
     * Any remaining amount shown with this text is computed by the caller. The method returns only
     * the resource string and does no arithmetic.
     */
    public static String DOWNLOAD_REMAINING() {
        return Autour.getAndroidApplication().getString(R.string.DOWNLOAD_REMAINING);
    }

    public static String DOWNLOAD_RETRY() {
        return Autour.getAndroidApplication().getString(R.string.DOWNLOAD_RETRY);
    }

    public static String DOWNLOAD_RETRY_TITLE() {
        return Autour.getAndroidApplication().getString(R.string.DOWNLOAD_RETRY_TITLE);
    }

    public static String ENABLE_MESSAGES() {
        return Autour.getAndroidApplication().getString(R.string.ENABLE_MESSAGES);
    }

    public static String ENTER_THE_EXHIBITION() {
        return Autour.getAndroidApplication().getString(R.string.ENTER_THE_EXHIBITION);
    }

    public static String ERROR_HOME_LINK_NOT_SET() {
        return Autour.getAndroidApplication().getString(R.string.ERROR_HOME_LINK_NOT_SET);
    }

    /**
     * The ERR_ texts go through the same localized lookup as user-facing text, so they come back
     * in the current language. Code that writes them to logs or compares them will see different
     * strings on devices set to different languages.
     */
    public static String ERR_ASSET_DOWNLOAD_FAILED() {
        return Autour.getAndroidApplication().getString(R.string.ERR_ASSET_DOWNLOAD_FAILED);
    }

    public static String ERR_ASSET_WITH_ID_DOESNT_EXIST() {
        return Autour.getAndroidApplication().getString(R.string.ERR_ASSET_WITH_ID_DOESNT_EXIST);
    }

    public static String ERR_INVALID_URL() {
        return Autour.getAndroidApplication().getString(R.string.ERR_INVALID_URL);
    }

    /**
     * The message text alone is returned. No map or image object is touched or null-checked here,
     * despite the name.
     */
    public static String ERR_MAP_IMAGE_IS_NULL() {
        return Autour.getAndroidApplication().getString(R.string.ERR_MAP_IMAGE_IS_NULL);
    }

    public static String ERR_MAP_IS_NULL() {
        return Autour.getAndroidApplication().getString(R.string.ERR_MAP_IS_NULL);
    }

    public static String EXHIBITION_CLOSED() {
        return Autour.getAndroidApplication().getString(R.string.EXHIBITION_CLOSED);
    }

    public static String FONT_SIZE() {
        return Autour.getAndroidApplication().getString(R.string.FONT_SIZE);
    }

    /**
     * FOR_KIDS and its suffixed versions are seven independent ids. The suffix selects a different
     * resource entry, not a different locale, and each entry is still resolved against the
     * device's current configuration.
     */
    public static String FOR_KIDS() {
        return Autour.getAndroidApplication().getString(R.string.FOR_KIDS);
    }

    public static String FOR_KIDS_DE() {
        return Autour.getAndroidApplication().getString(R.string.FOR_KIDS_DE);
    }

    public static String FOR_KIDS_EN() {
        return Autour.getAndroidApplication().getString(R.string.FOR_KIDS_EN);
    }

    public static String FOR_KIDS_ES() {
        return Autour.getAndroidApplication().getString(R.string.FOR_KIDS_ES);
    }

    public static String FOR_KIDS_FR() {
        return Autour.getAndroidApplication().getString(R.string.FOR_KIDS_FR);
    }

    public static String FOR_KIDS_IT() {
        return Autour.getAndroidApplication().getString(R.string.FOR_KIDS_IT);
    }

    /**
     * Suffixes such as ZT are used only as parts of resource names here. Nothing in this class
     * maps them to a locale, so any link between suffix and language lives in the resource files
     * and the callers.
     */
    public static String FOR_KIDS_ZT() {
        return Autour.getAndroidApplication().getString(R.string.FOR_KIDS_ZT);
    }

    /**
     * This accessor takes no parameter and reads exactly one resource, the same as every other
     * method in this class.
     */
    public static String HEAD() {
        return Autour.getAndroidApplication().getString(R.string.HEAD);
    }

    /**
     * The IAP_ accessors return labels and messages only. No purchase state, price or store
     * connection is queried, so the text is identical whether or not a purchase is possible.
     */
    public static String IAP_BUTTON_DOWNLOAD() {
        return Autour.getAndroidApplication().getString(R.string.IAP_BUTTON_DOWNLOAD);
    }

    public static String IAP_BUTTON_RESTORE() {
        return Autour.getAndroidApplication().getString(R.string.IAP_BUTTON_RESTORE);
    }

    public static String IAP_BUTTON_UNAVAILABLE() {
        return Autour.getAndroidApplication().getString(R.string.IAP_BUTTON_UNAVAILABLE);
    }

    public static String IAP_DOWNLOAD_NOT_ENOUGH_DISK_SPACE() {
        return Autour.getAndroidApplication().getString(R.string.IAP_DOWNLOAD_NOT_ENOUGH_DISK_SPACE);
    }

    public static String IAP_DOWNLOAD_RETRY() {
        return Autour.getAndroidApplication().getString(R.string.IAP_DOWNLOAD_RETRY);
    }

    /**
     * The free-price label is fixed text. It is not derived from a price value, so a caller that
     * shows it must have decided on its own that the price is zero.
     */
    public static String IAP_PRICE_FREE() {
        return Autour.getAndroidApplication().getString(R.string.IAP_PRICE_FREE);
    }

    public static String IAP_UNAVAILABLE() {
        return Autour.getAndroidApplication().getString(R.string.IAP_UNAVAILABLE);
    }

    public static String IAP_UNAVAILABLE_ERROR() {
        return Autour.getAndroidApplication().getString(R.string.IAP_UNAVAILABLE_ERROR);
    }

    /**
     * The two store-availability messages read separate ids. Detecting whether the store service
     * is present is the caller's job, because this method inspects no device state.
     */
    public static String IAP_UNAVAILABLE_GOOGLE_PLAY() {
        return Autour.getAndroidApplication().getString(R.string.IAP_UNAVAILABLE_GOOGLE_PLAY);
    }

    public static String IAP_UNAVAILABLE_NO_GOOGLE_PLAY() {
        return Autour.getAndroidApplication().getString(R.string.IAP_UNAVAILABLE_NO_GOOGLE_PLAY);
    }

    public static String IMAGE() {
        return Autour.getAndroidApplication().getString(R.string.IMAGE);
    }

    /**
     * INFO_BLUETOOTH_STEP_1 and STEP_2 are separate entries. The order in which they are displayed
     * is set by the caller, and neither method knows about the other.
     */
    public static String INFO_BLUETOOTH_STEP_1() {
        return Autour.getAndroidApplication().getString(R.string.INFO_BLUETOOTH_STEP_1);
    }

    public static String INFO_BLUETOOTH_STEP_2() {
        return Autour.getAndroidApplication().getString(R.string.INFO_BLUETOOTH_STEP_2);
    }

    public static String INFO_BLUETOOTH_TEXT() {
        return Autour.getAndroidApplication().getString(R.string.INFO_BLUETOOTH_TEXT);
    }

    public static String INFO_FONTS() {
        return Autour.getAndroidApplication().getString(R.string.INFO_FONTS);
    }

    /**
     * The _ENABLE entries are independent of their base entries, for example INFO_FONTS at 399. A
     * change to one does not carry over to the other.
     */
    public static String INFO_FONTS_ENABLE() {
        return Autour.getAndroidApplication().getString(R.string.INFO_FONTS_ENABLE);
    }

    public static String INFO_HELP_ENTER() {
        return Autour.getAndroidApplication().getString(R.string.INFO_HELP_ENTER);
    }

    public static String INFO_HELP_EXHIBITIONS() {
        return Autour.getAndroidApplication().getString(R.string.INFO_HELP_EXHIBITIONS);
    }

    public static String INFO_HELP_MAP() {
        return Autour.getAndroidApplication().getString(R.string.INFO_HELP_MAP);
    }

    public static String INFO_HELP_MESSAGES() {
        return Autour.getAndroidApplication().getString(R.string.INFO_HELP_MESSAGES);
    }

    public static String INFO_HELP_NEAR_ME() {
        return Autour.getAndroidApplication().getString(R.string.INFO_HELP_NEAR_ME);
    }

    public static String INFO_HELP_NUMBER() {
        return Autour.getAndroidApplication().getString(R.string.INFO_HELP_NUMBER);
    }

    /**
     * Each INFO_LANGUAGE_CAVEAT_ method reads one fixed id. Calling the _DE accessor on a device
     * set to another language still returns whatever that device's configuration resolves for this
     * id, which may be a default entry rather than a German one.
     */
    public static String INFO_LANGUAGE_CAVEAT_DE() {
        return Autour.getAndroidApplication().getString(R.string.INFO_LANGUAGE_CAVEAT_DE);
    }

    public static String INFO_LANGUAGE_CAVEAT_ES() {
        return Autour.getAndroidApplication().getString(R.string.INFO_LANGUAGE_CAVEAT_ES);
    }

    public static String INFO_LANGUAGE_CAVEAT_FR() {
        return Autour.getAndroidApplication().getString(R.string.INFO_LANGUAGE_CAVEAT_FR);
    }

    public static String INFO_LANGUAGE_CAVEAT_IT() {
        return Autour.getAndroidApplication().getString(R.string.INFO_LANGUAGE_CAVEAT_IT);
    }

    public static String INFO_LANGUAGE_CAVEAT_ZT() {
        return Autour.getAndroidApplication().getString(R.string.INFO_LANGUAGE_CAVEAT_ZT);
    }

    public static String INFO_LANGUAGE_TITLE() {
        return Autour.getAndroidApplication().getString(R.string.INFO_LANGUAGE_TITLE);
    }

    public static String INFO_MESSAGES() {
        return Autour.getAndroidApplication().getString(R.string.INFO_MESSAGES);
    }

    public static String INFO_MESSAGES_ENABLE() {
        return Autour.getAndroidApplication().getString(R.string.INFO_MESSAGES_ENABLE);
    }

    public static String INFO_MESSAGES_TEXT() {
        return Autour.getAndroidApplication().getString(R.string.INFO_MESSAGES_TEXT);
    }

    /**
     * Permission-related text only. No permission is checked or requested, so these can be called
     * whether or not the permission has been granted.
     */
    public static String INFO_NO_PERMISSION_BLUETOOTH() {
        return Autour.getAndroidApplication().getString(R.string.INFO_NO_PERMISSION_BLUETOOTH);
    }

    public static String INFO_NO_PERMISSION_LOCATION() {
        return Autour.getAndroidApplication().getString(R.string.INFO_NO_PERMISSION_LOCATION);
    }

    public static String INFO_PERMISSION_BLUETOOTH() {
        return Autour.getAndroidApplication().getString(R.string.INFO_PERMISSION_BLUETOOTH);
    }

    public static String INFO_PERMISSION_LOCATION() {
        return Autour.getAndroidApplication().getString(R.string.INFO_PERMISSION_LOCATION);
    }

    public static String INFO_PERMISSION_TEXT() {
        return Autour.getAndroidApplication().getString(R.string.INFO_PERMISSION_TEXT);
    }

    /**
     * The _ANDROID variants of the permission text and title are separate ids from their plain
     * versions, so the two can differ in any language.
     */
    public static String INFO_PERMISSION_TEXT_ANDROID() {
        return Autour.getAndroidApplication().getString(R.string.INFO_PERMISSION_TEXT_ANDROID);
    }

    public static String INFO_PERMISSION_TITLE() {
        return Autour.getAndroidApplication().getString(R.string.INFO_PERMISSION_TITLE);
    }

    public static String INFO_PERMISSION_TITLE_ANDROID() {
        return Autour.getAndroidApplication().getString(R.string.INFO_PERMISSION_TITLE_ANDROID);
    }

    public static String INFO_SKIP() {
        return Autour.getAndroidApplication().getString(R.string.INFO_SKIP);
    }

    public static String INFO_WELCOME_TEXT() {
        return Autour.getAndroidApplication().getString(R.string.INFO_WELCOME_TEXT);
    }

    public static String INFO_WELCOME_TITLE() {
        return Autour.getAndroidApplication().getString(R.string.INFO_WELCOME_TITLE);
    }

    /**
     * Keypad labels are plain strings. Stop-number entry and tour selection are handled by the
     * caller, and nothing is validated here.
     */
    public static String KEYPAD_ADULT() {
        return Autour.getAndroidApplication().getString(R.string.KEYPAD_ADULT);
    }

    public static String KEYPAD_ENTER_STOP_NUMBER() {
        return Autour.getAndroidApplication().getString(R.string.KEYPAD_ENTER_STOP_NUMBER);
    }

    public static String KEYPAD_KIDS() {
        return Autour.getAndroidApplication().getString(R.string.KEYPAD_KIDS);
    }

    public static String KEYPAD_SELECT_TOUR() {
        return Autour.getAndroidApplication().getString(R.string.KEYPAD_SELECT_TOUR);
    }

    /**
     * KILOBYTES and MEGABYTES return unit text only. The caller converts sizes, for example
     * turning 2048 bytes into 2 when it counts in 1024-byte units, and then attaches this label.
     */
    public static String KILOBYTES() {
        return Autour.getAndroidApplication().getString(R.string.KILOBYTES);
    }

    public static String LABEL_IMAGE_SOURCE_CAMERA() {
        return Autour.getAndroidApplication().getString(R.string.LABEL_IMAGE_SOURCE_CAMERA);
    }

    public static String LABEL_IMAGE_SOURCE_LIBRARY() {
        return Autour.getAndroidApplication().getString(R.string.LABEL_IMAGE_SOURCE_LIBRARY);
    }

    /**
     * The LABEL_LANGUAGE_ accessors each read one fixed id. Which label a language code maps to is
     * decided by the caller, so adding a language means adding both a resource entry and a method
     * here.
     */
    public static String LABEL_LANGUAGE_AR() {
        return Autour.getAndroidApplication().getString(R.string.LABEL_LANGUAGE_AR);
    }

    public static String LABEL_LANGUAGE_CS() {
        return Autour.getAndroidApplication().getString(R.string.LABEL_LANGUAGE_CS);
    }

    public static String LABEL_LANGUAGE_CY() {
        return Autour.getAndroidApplication().getString(R.string.LABEL_LANGUAGE_CY);
    }

    public static String LABEL_LANGUAGE_DE() {
        return Autour.getAndroidApplication().getString(R.string.LABEL_LANGUAGE_DE);
    }

    public static String LABEL_LANGUAGE_EN() {
        return Autour.getAndroidApplication().getString(R.string.LABEL_LANGUAGE_EN);
    }

    public static String LABEL_LANGUAGE_ES() {
        return Autour.getAndroidApplication().getString(R.string.LABEL_LANGUAGE_ES);
    }

    public static String LABEL_LANGUAGE_FR() {
        return Autour.getAndroidApplication().getString(R.string.LABEL_LANGUAGE_FR);
    }

    public static String LABEL_LANGUAGE_GA() {
        return Autour.getAndroidApplication().getString(R.string.LABEL_LANGUAGE_GA);
    }

    public static String LABEL_LANGUAGE_HE() {
        return Autour.getAndroidApplication().getString(R.string.LABEL_LANGUAGE_HE);
    }

    public static String LABEL_LANGUAGE_HI() {
        return Autour.getAndroidApplication().getString(R.string.LABEL_LANGUAGE_HI);
    }

    /**
     * HK, TW, ZH and ZT are four distinct ids. Their names are used exactly as they stand in the
     * resource files.
     */
    public static String LABEL_LANGUAGE_HK() {
        return Autour.getAndroidApplication().getString(R.string.LABEL_LANGUAGE_HK);
    }

    public static String LABEL_LANGUAGE_ID() {
        return Autour.getAndroidApplication().getString(R.string.LABEL_LANGUAGE_ID);
    }

    public static String LABEL_LANGUAGE_IT() {
        return Autour.getAndroidApplication().getString(R.string.LABEL_LANGUAGE_IT);
    }

    public static String LABEL_LANGUAGE_JA() {
        return Autour.getAndroidApplication().getString(R.string.LABEL_LANGUAGE_JA);
    }

    public static String LABEL_LANGUAGE_KO() {
        return Autour.getAndroidApplication().getString(R.string.LABEL_LANGUAGE_KO);
    }

    public static String LABEL_LANGUAGE_NL() {
        return Autour.getAndroidApplication().getString(R.string.LABEL_LANGUAGE_NL);
    }

    public static String LABEL_LANGUAGE_PL() {
        return Autour.getAndroidApplication().getString(R.string.LABEL_LANGUAGE_PL);
    }

    public static String LABEL_LANGUAGE_PT() {
        return Autour.getAndroidApplication().getString(R.string.LABEL_LANGUAGE_PT);
    }

    public static String LABEL_LANGUAGE_RU() {
        return Autour.getAndroidApplication().getString(R.string.LABEL_LANGUAGE_RU);
    }

    public static String LABEL_LANGUAGE_TW() {
        return Autour.getAndroidApplication().getString(R.string.LABEL_LANGUAGE_TW);
    }

    public static String LABEL_LANGUAGE_ZH() {
        return Autour.getAndroidApplication().getString(R.string.LABEL_LANGUAGE_ZH);
    }

    public static String LABEL_LANGUAGE_ZT() {
        return Autour.getAndroidApplication().getString(R.string.LABEL_LANGUAGE_ZT);
    }

    /**
     * These image-source labels are independent of the SHARE_PHOTO_SOURCE_ entries at 991 and
     * onward. Both sets must be edited if their wording should stay in step.
     */
    public static String LABEL_SELECT_IMAGE_SOURCE() {
        return Autour.getAndroidApplication().getString(R.string.LABEL_SELECT_IMAGE_SOURCE);
    }

    /**
     * Returns the option label only. The actual font size is applied elsewhere, so changing this
     * text does not change any size.
     */
    public static String LARGE_FONT() {
        return Autour.getAndroidApplication().getString(R.string.LARGE_FONT);
    }

    public static String LIST() {
        return Autour.getAndroidApplication().getString(R.string.LIST);
    }

    /**
     * Loader texts carry no progress value. Any count or percentage shown with them is added by
     * the caller.
     */
    public static String LOADER_CONTINUE() {
        return Autour.getAndroidApplication().getString(R.string.LOADER_CONTINUE);
    }

    public static String LOADER_DOWNLOADING() {
        return Autour.getAndroidApplication().getString(R.string.LOADER_DOWNLOADING);
    }

    public static String LOADER_MANDATORY_CONTENT() {
        return Autour.getAndroidApplication().getString(R.string.LOADER_MANDATORY_CONTENT);
    }

    public static String LOADER_SELECT_GUIDES_MESSAGE() {
        return Autour.getAndroidApplication().getString(R.string.LOADER_SELECT_GUIDES_MESSAGE);
    }

    /**
     * Returned verbatim. If the entry contains a placeholder, the caller fills it in, because this
     * accessor takes no argument.
     */
    public static String LOADER_X_DOWNLOAD() {
        return Autour.getAndroidApplication().getString(R.string.LOADER_X_DOWNLOAD);
    }

    /**
     * Status text only. Whether location is actually on is never checked here.
     */
    public static String LOCATION_ENABLED() {
        return Autour.getAndroidApplication().getString(R.string.LOCATION_ENABLED);
    }

    public static String MAP() {
        return Autour.getAndroidApplication().getString(R.string.MAP);
    }

    public static String MAPS() {
        return Autour.getAndroidApplication().getString(R.string.MAPS);
    }

    public static String MEGABYTES() {
        return Autour.getAndroidApplication().getString(R.string.MEGABYTES);
    }

    public static String MENU_CHANGE_FONT_SIZE() {
        return Autour.getAndroidApplication().getString(R.string.MENU_CHANGE_FONT_SIZE);
    }

    public static String MENU_SEARCH() {
        return Autour.getAndroidApplication().getString(R.string.MENU_SEARCH);
    }

    public static String MESSAGES() {
        return Autour.getAndroidApplication().getString(R.string.MESSAGES);
    }

    public static String MORE() {
        return Autour.getAndroidApplication().getString(R.string.MORE);
    }

    public static String MORE_ARTWORK() {
        return Autour.getAndroidApplication().getString(R.string.MORE_ARTWORK);
    }

    public static String MORE_INFORMATION() {
        return Autour.getAndroidApplication().getString(R.string.MORE_INFORMATION);
    }

    /**
     * The NEARME_ texts are separate from NEAR_ME at 731 and from the MISSING_NEAR_ME_ entries,
     * each with its own id. Editing one leaves the others unchanged.
     */
    public static String NEARME_BLUETOOTH_TEXT() {
        return Autour.getAndroidApplication().getString(R.string.NEARME_BLUETOOTH_TEXT);
    }

    public static String NEARME_BLUETOOTH_TITLE() {
        return Autour.getAndroidApplication().getString(R.string.NEARME_BLUETOOTH_TITLE);
    }

    public static String NEARME_DISABLED_RENTAL_TEXT() {
        return Autour.getAndroidApplication().getString(R.string.NEARME_DISABLED_RENTAL_TEXT);
    }

    public static String NEARME_LOCATION_TEXT() {
        return Autour.getAndroidApplication().getString(R.string.NEARME_LOCATION_TEXT);
    }

    public static String NEARME_LOCATION_TITLE() {
        return Autour.getAndroidApplication().getString(R.string.NEARME_LOCATION_TITLE);
    }

    public static String NEARME_OPEN_SETTINGS() {
        return Autour.getAndroidApplication().getString(R.string.NEARME_OPEN_SETTINGS);
    }

    public static String NEARME_UNSUPPORTED_TEXT() {
        return Autour.getAndroidApplication().getString(R.string.NEARME_UNSUPPORTED_TEXT);
    }

    public static String NEARME_UNSUPPORTED_TITLE() {
        return Autour.getAndroidApplication().getString(R.string.NEARME_UNSUPPORTED_TITLE);
    }

    public static String NEAR_ME() {
        return Autour.getAndroidApplication().getString(R.string.NEAR_ME);
    }

    public static String NEW() {
        return Autour.getAndroidApplication().getString(R.string.NEW);
    }

    public static String NEXT() {
        return Autour.getAndroidApplication().getString(R.string.NEXT);
    }

    /**
     * NMI_INTRO_TEXT and NMI_INTRO_TITLE are two separate ids. The name prefix is used as it
     * stands.
     */
    public static String NMI_INTRO_TEXT() {
        return Autour.getAndroidApplication().getString(R.string.NMI_INTRO_TEXT);
    }

    public static String NMI_INTRO_TITLE() {
        return Autour.getAndroidApplication().getString(R.string.NMI_INTRO_TITLE);
    }

    public static String NML_LANGUAGE() {
        return Autour.getAndroidApplication().getString(R.string.NML_LANGUAGE);
    }

    /**
     * NO, OK and YES read base ids distinct from the suffixed variants further down. Callers
     * decide which variant to use, and the suffix does not override the device locale during
     * resolution.
     */
    public static String NO() {
        return Autour.getAndroidApplication().getString(R.string.NO);
    }

    public static String OK() {
        return Autour.getAndroidApplication().getString(R.string.OK);
    }

    public static String OPEN_SETTINGS() {
        return Autour.getAndroidApplication().getString(R.string.OPEN_SETTINGS);
    }

    public static String PLEASE_WAIT() {
        return Autour.getAndroidApplication().getString(R.string.PLEASE_WAIT);
    }

    public static String PREFERRED_AUDIO_LANGUAGE() {
        return Autour.getAndroidApplication().getString(R.string.PREFERRED_AUDIO_LANGUAGE);
    }

    /**
     * PRODUCTION and STAGING return label text only. Selecting an environment happens elsewhere,
     * so these methods never affect which server is used.
     */
    public static String PRODUCTION() {
        return Autour.getAndroidApplication().getString(R.string.PRODUCTION);
    }

    public static String REGULAR_FONT() {
        return Autour.getAndroidApplication().getString(R.string.REGULAR_FONT);
    }

    /**
     * Each RELATED_ label has its own id. The list of related items shown under it is built by the
     * caller.
     */
    public static String RELATED_ADDITIONAL_CONTENT() {
        return Autour.getAndroidApplication().getString(R.string.RELATED_ADDITIONAL_CONTENT);
    }

    public static String RELATED_ARTWORK() {
        return Autour.getAndroidApplication().getString(R.string.RELATED_ARTWORK);
    }

    public static String RELATED_AUDIO() {
        return Autour.getAndroidApplication().getString(R.string.RELATED_AUDIO);
    }

    public static String RELATED_CONTENT() {
        return Autour.getAndroidApplication().getString(R.string.RELATED_CONTENT);
    }

    public static String RELATED_GUIDES() {
        return Autour.getAndroidApplication().getString(R.string.RELATED_GUIDES);
    }

    public static String RELATED_IMAGE() {
        return Autour.getAndroidApplication().getString(R.string.RELATED_IMAGE);
    }

    public static String RELATED_IMAGES() {
        return Autour.getAndroidApplication().getString(R.string.RELATED_IMAGES);
    }

    public static String RELATED_TEXT() {
        return Autour.getAndroidApplication().getString(R.string.RELATED_TEXT);
    }

    public static String RELATED_VIDEO() {
        return Autour.getAndroidApplication().getString(R.string.RELATED_VIDEO);
    }

    /**
     * SEARCH_ labels return text only. The search itself, including the number of results, is
     * handled by callers.
     */
    public static String SEARCH_ARTISTS() {
        return Autour.getAndroidApplication().getString(R.string.SEARCH_ARTISTS);
    }

    public static String SEARCH_ARTIST_BIO() {
        return Autour.getAndroidApplication().getString(R.string.SEARCH_ARTIST_BIO);
    }

    public static String SEARCH_ARTWORKS() {
        return Autour.getAndroidApplication().getString(R.string.SEARCH_ARTWORKS);
    }

    public static String SEARCH_DIFFERENT_SEARCH() {
        return Autour.getAndroidApplication().getString(R.string.SEARCH_DIFFERENT_SEARCH);
    }

    public static String SEARCH_DIFFERENT_SEARCH_OR_CATEGORY() {
        return Autour.getAndroidApplication().getString(R.string.SEARCH_DIFFERENT_SEARCH_OR_CATEGORY);
    }

    public static String SEARCH_ENTER_TEXT() {
        return Autour.getAndroidApplication().getString(R.string.SEARCH_ENTER_TEXT);
    }

    public static String SEARCH_EVENTS() {
        return Autour.getAndroidApplication().getString(R.string.SEARCH_EVENTS);
    }

    public static String SEARCH_MULTIMEDIA() {
        return Autour.getAndroidApplication().getString(R.string.SEARCH_MULTIMEDIA);
    }

    /**
     * Which of the two no-results texts appears is the caller's choice. The _IN variant is
     * returned unformatted, so any category name must be merged in after the call.
     */
    public static String SEARCH_SORRY_NO_RESULTS() {
        return Autour.getAndroidApplication().getString(R.string.SEARCH_SORRY_NO_RESULTS);
    }

    public static String SEARCH_SORRY_NO_RESULTS_IN() {
        return Autour.getAndroidApplication().getString(R.string.SEARCH_SORRY_NO_RESULTS_IN);
    }

    public static String SEARCH_VISITOR_INFORMATION() {
        return Autour.getAndroidApplication().getString(R.string.SEARCH_VISITOR_INFORMATION);
    }

    /**
     * SECTION_TYPE_ and STOP_SECTION_TYPE_ are parallel but independent sets of ids. The same
     * content type can therefore be labelled differently in the two places.
     */
    public static String SECTION_TYPE_AUDIO() {
        return Autour.getAndroidApplication().getString(R.string.SECTION_TYPE_AUDIO);
    }

    public static String SECTION_TYPE_IMAGE() {
        return Autour.getAndroidApplication().getString(R.string.SECTION_TYPE_IMAGE);
    }

    public static String SECTION_TYPE_IMAGES() {
        return Autour.getAndroidApplication().getString(R.string.SECTION_TYPE_IMAGES);
    }

    public static String SECTION_TYPE_IMAGES_AND_AUDIO() {
        return Autour.getAndroidApplication().getString(R.string.SECTION_TYPE_IMAGES_AND_AUDIO);
    }

    public static String SECTION_TYPE_IMAGE_AND_AUDIO() {
        return Autour.getAndroidApplication().getString(R.string.SECTION_TYPE_IMAGE_AND_AUDIO);
    }

    public static String SECTION_TYPE_TEXT() {
        return Autour.getAndroidApplication().getString(R.string.SECTION_TYPE_TEXT);
    }

    public static String SECTION_TYPE_VIDEO() {
        return Autour.getAndroidApplication().getString(R.string.SECTION_TYPE_VIDEO);
    }

    /**
     * Static access means no S instance is needed. The class holds no fields, so creating an
     * instance adds nothing to what these calls return.
     */
    public static String SERIES() {
        return Autour.getAndroidApplication().getString(R.string.SERIES);
    }

    public static String SETTINGS_ARCHIVE_HEADER() {
        return Autour.getAndroidApplication().getString(R.string.SETTINGS_ARCHIVE_HEADER);
    }

    public static String SETTINGS_CANCEL() {
        return Autour.getAndroidApplication().getString(R.string.SETTINGS_CANCEL);
    }

    public static String SETTINGS_DELETE() {
        return Autour.getAndroidApplication().getString(R.string.SETTINGS_DELETE);
    }

    /**
     * This confirmation text is only a string. Deletion is carried out by whatever code shows it.
     */
    public static String SETTINGS_DELETE_MESSAGE() {
        return Autour.getAndroidApplication().getString(R.string.SETTINGS_DELETE_MESSAGE);
    }

    public static String SETTINGS_EDIT() {
        return Autour.getAndroidApplication().getString(R.string.SETTINGS_EDIT);
    }

    public static String SETTINGS_HEADER() {
        return Autour.getAndroidApplication().getString(R.string.SETTINGS_HEADER);
    }

    /**
     * The SHARE_ group supplies every label and message of the sharing flow as separate ids. None
     * of these methods contacts a sharing service.
     */
    public static String SHARE_CANCEL() {
        return Autour.getAndroidApplication().getString(R.string.SHARE_CANCEL);
    }

    public static String SHARE_CLOSE() {
        return Autour.getAndroidApplication().getString(R.string.SHARE_CLOSE);
    }

    public static String SHARE_COULD_NOT_LOGIN() {
        return Autour.getAndroidApplication().getString(R.string.SHARE_COULD_NOT_LOGIN);
    }

    public static String SHARE_COULD_NOT_POST() {
        return Autour.getAndroidApplication().getString(R.string.SHARE_COULD_NOT_POST);
    }

    public static String SHARE_DEFAULT_LINK() {
        return Autour.getAndroidApplication().getString(R.string.SHARE_DEFAULT_LINK);
    }

    public static String SHARE_ERROR_TIMEOUT() {
        return Autour.getAndroidApplication().getString(R.string.SHARE_ERROR_TIMEOUT);
    }

    public static String SHARE_ERROR_TITLE() {
        return Autour.getAndroidApplication().getString(R.string.SHARE_ERROR_TITLE);
    }

    /**
     * Service-specific error messages are plain lookups. Detecting the condition from a service
     * response is done by the caller.
     */
    public static String SHARE_ERROR_TWITTER_DUPLICATE_POST() {
        return Autour.getAndroidApplication().getString(R.string.SHARE_ERROR_TWITTER_DUPLICATE_POST);
    }

    public static String SHARE_ERROR_TWITTER_TOO_LONG() {
        return Autour.getAndroidApplication().getString(R.string.SHARE_ERROR_TWITTER_TOO_LONG);
    }

    public static String SHARE_EVENT_TEXT() {
        return Autour.getAndroidApplication().getString(R.string.SHARE_EVENT_TEXT);
    }

    public static String SHARE_EVENT_TEXT_MAIN() {
        return Autour.getAndroidApplication().getString(R.string.SHARE_EVENT_TEXT_MAIN);
    }

    public static String SHARE_FLICKR_NO_PHOTO() {
        return Autour.getAndroidApplication().getString(R.string.SHARE_FLICKR_NO_PHOTO);
    }

    public static String SHARE_FLICKR_NO_TITLE() {
        return Autour.getAndroidApplication().getString(R.string.SHARE_FLICKR_NO_TITLE);
    }

    /**
     * Returned verbatim. If the entry has a slot for an error detail, the caller inserts it, since
     * no detail is passed in.
     */
    public static String SHARE_LOGIN_ERROR_X() {
        return Autour.getAndroidApplication().getString(R.string.SHARE_LOGIN_ERROR_X);
    }

    public static String SHARE_LOGOUT() {
        return Autour.getAndroidApplication().getString(R.string.SHARE_LOGOUT);
    }

    public static String SHARE_OAUTH_CLOCK() {
        return Autour.getAndroidApplication().getString(R.string.SHARE_OAUTH_CLOCK);
    }

    public static String SHARE_OAUTH_TOO_MANY_REQUESTS() {
        return Autour.getAndroidApplication().getString(R.string.SHARE_OAUTH_TOO_MANY_REQUESTS);
    }

    public static String SHARE_OK() {
        return Autour.getAndroidApplication().getString(R.string.SHARE_OK);
    }

    public static String SHARE_PHOTO_SOURCE_CAMERA() {
        return Autour.getAndroidApplication().getString(R.string.SHARE_PHOTO_SOURCE_CAMERA);
    }

    public static String SHARE_PHOTO_SOURCE_CAMERA_ROLL() {
        return Autour.getAndroidApplication().getString(R.string.SHARE_PHOTO_SOURCE_CAMERA_ROLL);
    }

    public static String SHARE_PHOTO_SOURCE_NONE() {
        return Autour.getAndroidApplication().getString(R.string.SHARE_PHOTO_SOURCE_NONE);
    }

    public static String SHARE_PHOTO_SOURCE_TITLE() {
        return Autour.getAndroidApplication().getString(R.string.SHARE_PHOTO_SOURCE_TITLE);
    }

    public static String SHARE_POST() {
        return Autour.getAndroidApplication().getString(R.string.SHARE_POST);
    }

    /**
     * Like SHARE_LOGIN_ERROR_X, this is unformatted, and the caller supplies any error detail.
     */
    public static String SHARE_POST_ERROR_X() {
        return Autour.getAndroidApplication().getString(R.string.SHARE_POST_ERROR_X);
    }

    public static String SHARE_POST_SUCCESS() {
        return Autour.getAndroidApplication().getString(R.string.SHARE_POST_SUCCESS);
    }

    /**
     * The SHARE_SERVICE_ accessors return display names only. Service availability is not checked,
     * so each name comes back even when that service cannot be used.
     */
    public static String SHARE_SERVICE_EMAIL() {
        return Autour.getAndroidApplication().getString(R.string.SHARE_SERVICE_EMAIL);
    }

    public static String SHARE_SERVICE_FACEBOOK() {
        return Autour.getAndroidApplication().getString(R.string.SHARE_SERVICE_FACEBOOK);
    }

    public static String SHARE_SERVICE_FLICKR() {
        return Autour.getAndroidApplication().getString(R.string.SHARE_SERVICE_FLICKR);
    }

    public static String SHARE_SERVICE_INSTAGRAM() {
        return Autour.getAndroidApplication().getString(R.string.SHARE_SERVICE_INSTAGRAM);
    }

    public static String SHARE_SERVICE_MORE() {
        return Autour.getAndroidApplication().getString(R.string.SHARE_SERVICE_MORE);
    }

    public static String SHARE_SERVICE_TWITTER() {
        return Autour.getAndroidApplication().getString(R.string.SHARE_SERVICE_TWITTER);
    }

    public static String SHARE_TITLE() {
        return Autour.getAndroidApplication().getString(R.string.SHARE_TITLE);
    }

    public static String SHOW_ON_MAP_TITLE() {
        return Autour.getAndroidApplication().getString(R.string.SHOW_ON_MAP_TITLE);
    }

    public static String STAGING() {
        return Autour.getAndroidApplication().getString(R.string.STAGING);
    }

    /**
     * STOP_MULTIMEDIA_GUIDE and STOP_SECTION_TYPE_MULTIMEDIA read different ids, so they can
     * diverge in any translation.
     */
    public static String STOP_MULTIMEDIA_GUIDE() {
        return Autour.getAndroidApplication().getString(R.string.STOP_MULTIMEDIA_GUIDE);
    }

    public static String STOP_SECTION_TYPE_AUDIO() {
        return Autour.getAndroidApplication().getString(R.string.STOP_SECTION_TYPE_AUDIO);
    }

    public static String STOP_SECTION_TYPE_IMAGE() {
        return Autour.getAndroidApplication().getString(R.string.STOP_SECTION_TYPE_IMAGE);
    }

    public static String STOP_SECTION_TYPE_MULTIMEDIA() {
        return Autour.getAndroidApplication().getString(R.string.STOP_SECTION_TYPE_MULTIMEDIA);
    }

    public static String STOP_SECTION_TYPE_TEXT() {
        return Autour.getAndroidApplication().getString(R.string.STOP_SECTION_TYPE_TEXT);
    }

    public static String STOP_SECTION_TYPE_VIDEO() {
        return Autour.getAndroidApplication().getString(R.string.STOP_SECTION_TYPE_VIDEO);
    }

    /**
     * Returned as stored. A caller showing a position such as 3 of 12 must format those numbers
     * into the text itself.
     */
    public static String STOP_X_OF_Y_OF() {
        return Autour.getAndroidApplication().getString(R.string.STOP_X_OF_Y_OF);
    }

    public static String STORIES() {
        return Autour.getAndroidApplication().getString(R.string.STORIES);
    }

    public static String STORY() {
        return Autour.getAndroidApplication().getString(R.string.STORY);
    }

    /**
     * Text only. Any restart after a language change is carried out by the caller.
     */
    public static String TEXT_CHANGE_LANGUAGE_REQUIRES_RESTART() {
        return Autour.getAndroidApplication().getString(R.string.TEXT_CHANGE_LANGUAGE_REQUIRES_RESTART);
    }

    public static String THEME() {
        return Autour.getAndroidApplication().getString(R.string.THEME);
    }

    public static String THEMES() {
        return Autour.getAndroidApplication().getString(R.string.THEMES);
    }

    public static String TIMELINES() {
        return Autour.getAndroidApplication().getString(R.string.TIMELINES);
    }

    /**
     * TIMELINE_INTRODUCTION is independent of TIMELINES, and both are read fresh on each call.
     */
    public static String TIMELINE_INTRODUCTION() {
        return Autour.getAndroidApplication().getString(R.string.TIMELINE_INTRODUCTION);
    }

    public static String TITLE_ARTIST() {
        return Autour.getAndroidApplication().getString(R.string.TITLE_ARTIST);
    }

    public static String TITLE_ARTWORK() {
        return Autour.getAndroidApplication().getString(R.string.TITLE_ARTWORK);
    }

    /**
     * VERBAL_DESCRIPTION and its six suffixed versions follow the FOR_KIDS layout: seven fixed
     * ids, with the caller choosing which one to use.
     */
    public static String VERBAL_DESCRIPTION() {
        return Autour.getAndroidApplication().getString(R.string.VERBAL_DESCRIPTION);
    }

    public static String VERBAL_DESCRIPTION_DE() {
        return Autour.getAndroidApplication().getString(R.string.VERBAL_DESCRIPTION_DE);
    }

    public static String VERBAL_DESCRIPTION_EN() {
        return Autour.getAndroidApplication().getString(R.string.VERBAL_DESCRIPTION_EN);
    }

    public static String VERBAL_DESCRIPTION_ES() {
        return Autour.getAndroidApplication().getString(R.string.VERBAL_DESCRIPTION_ES);
    }

    public static String VERBAL_DESCRIPTION_FR() {
        return Autour.getAndroidApplication().getString(R.string.VERBAL_DESCRIPTION_FR);
    }

    public static String VERBAL_DESCRIPTION_IT() {
        return Autour.getAndroidApplication().getString(R.string.VERBAL_DESCRIPTION_IT);
    }

    public static String VERBAL_DESCRIPTION_ZT() {
        return Autour.getAndroidApplication().getString(R.string.VERBAL_DESCRIPTION_ZT);
    }

    public static String VIDEOS() {
        return Autour.getAndroidApplication().getString(R.string.VIDEOS);
    }

    /**
     * The VIEW_ALL_ accessors return label text. Where a name must be inserted into one, the
     * caller formats the returned string.
     */
    public static String VIEW_ALL() {
        return Autour.getAndroidApplication().getString(R.string.VIEW_ALL);
    }

    public static String VIEW_ALL_ARTWORKS_BY() {
        return Autour.getAndroidApplication().getString(R.string.VIEW_ALL_ARTWORKS_BY);
    }

    public static String VIEW_ALL_ARTWORKS_IN() {
        return Autour.getAndroidApplication().getString(R.string.VIEW_ALL_ARTWORKS_IN);
    }

    public static String VIEW_ALL_MAPS_IN() {
        return Autour.getAndroidApplication().getString(R.string.VIEW_ALL_MAPS_IN);
    }

    public static String VIEW_ALL_SERIES_IN() {
        return Autour.getAndroidApplication().getString(R.string.VIEW_ALL_SERIES_IN);
    }

    public static String VIEW_ALL_STORIES_IN() {
        return Autour.getAndroidApplication().getString(R.string.VIEW_ALL_STORIES_IN);
    }

    public static String VIEW_ALL_THEMES_IN() {
        return Autour.getAndroidApplication().getString(R.string.VIEW_ALL_THEMES_IN);
    }

    public static String VIEW_ALL_TIMELINES_IN() {
        return Autour.getAndroidApplication().getString(R.string.VIEW_ALL_TIMELINES_IN);
    }

    /**
     * Label only. Opening any calendar view is the caller's job.
     */
    public static String VIEW_CALENDAR() {
        return Autour.getAndroidApplication().getString(R.string.VIEW_CALENDAR);
    }

    /**
     * The VOICEOVER_ texts are looked up like any other string, so they are localized. Whatever
     * the caller hands to accessibility services is whatever this lookup returns under the current
     * configuration.
     */
    public static String VOICEOVER_ACCORDION_COLLAPSED() {
        return Autour.getAndroidApplication().getString(R.string.VOICEOVER_ACCORDION_COLLAPSED);
    }

    public static String VOICEOVER_ACCORDION_EXPANDED() {
        return Autour.getAndroidApplication().getString(R.string.VOICEOVER_ACCORDION_EXPANDED);
    }

    public static String VOICEOVER_AUDIO_PAUSE() {
        return Autour.getAndroidApplication().getString(R.string.VOICEOVER_AUDIO_PAUSE);
    }

    public static String VOICEOVER_AUDIO_PLAY() {
        return Autour.getAndroidApplication().getString(R.string.VOICEOVER_AUDIO_PLAY);
    }

    public static String VOICEOVER_AUDIO_SEEKBAR() {
        return Autour.getAndroidApplication().getString(R.string.VOICEOVER_AUDIO_SEEKBAR);
    }

    /**
     * No beacon data is read here. Any count or state spoken with this text is added by the
     * caller.
     */
    public static String VOICEOVER_BEACONS_RANGED() {
        return Autour.getAndroidApplication().getString(R.string.VOICEOVER_BEACONS_RANGED);
    }

    public static String VOICEOVER_BLE() {
        return Autour.getAndroidApplication().getString(R.string.VOICEOVER_BLE);
    }

    public static String VOICEOVER_CAPTION_COLLAPSE() {
        return Autour.getAndroidApplication().getString(R.string.VOICEOVER_CAPTION_COLLAPSE);
    }

    public static String VOICEOVER_CAPTION_EXPAND() {
        return Autour.getAndroidApplication().getString(R.string.VOICEOVER_CAPTION_EXPAND);
    }

    public static String VOICEOVER_EXHIBITION() {
        return Autour.getAndroidApplication().getString(R.string.VOICEOVER_EXHIBITION);
    }

    public static String VOICEOVER_EXHIBITION_ANNOUNCEMENT() {
        return Autour.getAndroidApplication().getString(R.string.VOICEOVER_EXHIBITION_ANNOUNCEMENT);
    }

    public static String VOICEOVER_EXHIBITION_CAROUSEL_ITEM() {
        return Autour.getAndroidApplication().getString(R.string.VOICEOVER_EXHIBITION_CAROUSEL_ITEM);
    }

    public static String VOICEOVER_INFO() {
        return Autour.getAndroidApplication().getString(R.string.VOICEOVER_INFO);
    }

    public static String VOICEOVER_KEYPAD() {
        return Autour.getAndroidApplication().getString(R.string.VOICEOVER_KEYPAD);
    }

    public static String VOICEOVER_KEYPAD_NO_CODE() {
        return Autour.getAndroidApplication().getString(R.string.VOICEOVER_KEYPAD_NO_CODE);
    }

    public static String VOICEOVER_LESS() {
        return Autour.getAndroidApplication().getString(R.string.VOICEOVER_LESS);
    }

    public static String VOICEOVER_MAP() {
        return Autour.getAndroidApplication().getString(R.string.VOICEOVER_MAP);
    }

    public static String VOICEOVER_MENU() {
        return Autour.getAndroidApplication().getString(R.string.VOICEOVER_MENU);
    }

    public static String VOICEOVER_MESSAGE_NOTIFICATION_SHOWN() {
        return Autour.getAndroidApplication().getString(R.string.VOICEOVER_MESSAGE_NOTIFICATION_SHOWN);
    }

    public static String VOICEOVER_MORE() {
        return Autour.getAndroidApplication().getString(R.string.VOICEOVER_MORE);
    }

    public static String VOICEOVER_NAVIGATION_BACK() {
        return Autour.getAndroidApplication().getString(R.string.VOICEOVER_NAVIGATION_BACK);
    }

    public static String VOICEOVER_NAVIGATION_NEXT() {
        return Autour.getAndroidApplication().getString(R.string.VOICEOVER_NAVIGATION_NEXT);
    }

    public static String VOICEOVER_NAVIGATION_PREVIOUS() {
        return Autour.getAndroidApplication().getString(R.string.VOICEOVER_NAVIGATION_PREVIOUS);
    }

    public static String VOICEOVER_NEARME_NEW_CONTENT() {
        return Autour.getAndroidApplication().getString(R.string.VOICEOVER_NEARME_NEW_CONTENT);
    }

    /**
     * VOICEOVER_NEW_MESSAGE and VOICEOVER_NEW_MESSAGES are two plain ids, not an Android plurals
     * resource. getString cannot pick a form by count, so the caller must choose, for example the
     * first for a count of 1 and the second for 3.
     */
    public static String VOICEOVER_NEW_MESSAGE() {
        return Autour.getAndroidApplication().getString(R.string.VOICEOVER_NEW_MESSAGE);
    }

    public static String VOICEOVER_NEW_MESSAGES() {
        return Autour.getAndroidApplication().getString(R.string.VOICEOVER_NEW_MESSAGES);
    }

    public static String VOICEOVER_OAP_TITLE() {
        return Autour.getAndroidApplication().getString(R.string.VOICEOVER_OAP_TITLE);
    }

    public static String VOICEOVER_ON_VIEW() {
        return Autour.getAndroidApplication().getString(R.string.VOICEOVER_ON_VIEW);
    }

    public static String VOICEOVER_OVERLAY_OPENED() {
        return Autour.getAndroidApplication().getString(R.string.VOICEOVER_OVERLAY_OPENED);
    }

    public static String VOICEOVER_PLAY_VIDEO() {
        return Autour.getAndroidApplication().getString(R.string.VOICEOVER_PLAY_VIDEO);
    }

    public static String VOICEOVER_POPUP_CLOSE() {
        return Autour.getAndroidApplication().getString(R.string.VOICEOVER_POPUP_CLOSE);
    }

    public static String VOICEOVER_SEARCH() {
        return Autour.getAndroidApplication().getString(R.string.VOICEOVER_SEARCH);
    }

    public static String VOICEOVER_SLIDING_VIEW_CLOSE() {
        return Autour.getAndroidApplication().getString(R.string.VOICEOVER_SLIDING_VIEW_CLOSE);
    }

    public static String VOICEOVER_STOP_IMAGE_CAROUSEL_ITEM() {
        return Autour.getAndroidApplication().getString(R.string.VOICEOVER_STOP_IMAGE_CAROUSEL_ITEM);
    }

    public static String VOICEOVER_TEXTFIELD_CLEAR() {
        return Autour.getAndroidApplication().getString(R.string.VOICEOVER_TEXTFIELD_CLEAR);
    }

    public static String VOICEOVER_TOUR_ANNOUNCEMENT() {
        return Autour.getAndroidApplication().getString(R.string.VOICEOVER_TOUR_ANNOUNCEMENT);
    }

    /**
     * Also a fixed string. Unread state is never examined here.
     */
    public static String VOICEOVER_UNREAD_MESSAGE() {
        return Autour.getAndroidApplication().getString(R.string.VOICEOVER_UNREAD_MESSAGE);
    }

    public static String VOICEOVER_WHATS_ON_CATEGORY() {
        return Autour.getAndroidApplication().getString(R.string.VOICEOVER_WHATS_ON_CATEGORY);
    }

    public static String VOICEOVER_ZOOM() {
        return Autour.getAndroidApplication().getString(R.string.VOICEOVER_ZOOM);
    }

    /**
     * The WHATS_ON_ group returns labels and status text only. Loading, connectivity and schedules
     * are handled by callers.
     */
    public static String WHATS_ON_CLOSED() {
        return Autour.getAndroidApplication().getString(R.string.WHATS_ON_CLOSED);
    }

    public static String WHATS_ON_EVENTS() {
        return Autour.getAndroidApplication().getString(R.string.WHATS_ON_EVENTS);
    }

    public static String WHATS_ON_EXHIBITIONS() {
        return Autour.getAndroidApplication().getString(R.string.WHATS_ON_EXHIBITIONS);
    }

    public static String WHATS_ON_LOADING_SUBTITLE() {
        return Autour.getAndroidApplication().getString(R.string.WHATS_ON_LOADING_SUBTITLE);
    }

    public static String WHATS_ON_LOADING_TITLE() {
        return Autour.getAndroidApplication().getString(R.string.WHATS_ON_LOADING_TITLE);
    }

    /**
     * Returned whether or not a connection exists. The caller decides when the no-connection state
     * applies.
     */
    public static String WHATS_ON_NO_CONNECTION() {
        return Autour.getAndroidApplication().getString(R.string.WHATS_ON_NO_CONNECTION);
    }

    public static String WHATS_ON_NO_EVENTS_SCHEDULED() {
        return Autour.getAndroidApplication().getString(R.string.WHATS_ON_NO_EVENTS_SCHEDULED);
    }

    /**
     * Returned unformatted. If the entry has a slot for a closing time, the caller supplies the
     * time.
     */
    public static String WHATS_ON_OPEN_UNTIL_X() {
        return Autour.getAndroidApplication().getString(R.string.WHATS_ON_OPEN_UNTIL_X);
    }

    public static String WHATS_ON_REFRESH() {
        return Autour.getAndroidApplication().getString(R.string.WHATS_ON_REFRESH);
    }

    public static String WHATS_ON_SHOPS() {
        return Autour.getAndroidApplication().getString(R.string.WHATS_ON_SHOPS);
    }

    public static String WHATS_ON_TITLE() {
        return Autour.getAndroidApplication().getString(R.string.WHATS_ON_TITLE);
    }

    public static String WHATS_ON_TODAY_TITLE() {
        return Autour.getAndroidApplication().getString(R.string.WHATS_ON_TODAY_TITLE);
    }

    /**
     * X_ARTWORKS and X_VIDEOS return one form regardless of quantity, because getString has no
     * count input. Any number and grammatical agreement are the caller's concern.
     */
    public static String X_ARTWORKS() {
        return Autour.getAndroidApplication().getString(R.string.X_ARTWORKS);
    }

    public static String X_TOUR() {
        return Autour.getAndroidApplication().getString(R.string.X_TOUR);
    }

    public static String X_VIDEOS() {
        return Autour.getAndroidApplication().getString(R.string.X_VIDEOS);
    }

    /**
     * YES at this line and the YES_ variants from 1459 onward are independent entries.
     */
    public static String YES() {
        return Autour.getAndroidApplication().getString(R.string.YES);
    }

    public static String ZOOM() {
        return Autour.getAndroidApplication().getString(R.string.ZOOM);
    }

    /**
     * The NO_ variants are six fixed ids. Each still resolves through the device configuration, so
     * the suffix names an entry rather than forcing a language.
     */
    public static String NO_DE() {
        return Autour.getAndroidApplication().getString(R.string.NO_DE);
    }

    public static String NO_EN() {
        return Autour.getAndroidApplication().getString(R.string.NO_EN);
    }

    public static String NO_ES() {
        return Autour.getAndroidApplication().getString(R.string.NO_ES);
    }

    public static String NO_FR() {
        return Autour.getAndroidApplication().getString(R.string.NO_FR);
    }

    public static String NO_IT() {
        return Autour.getAndroidApplication().getString(R.string.NO_IT);
    }

    public static String NO_ZT() {
        return Autour.getAndroidApplication().getString(R.string.NO_ZT);
    }

    /**
     * The OK_ variants behave like NO_ and YES_: one fixed id each, and the caller selects the
     * variant.
     */
    public static String OK_DE() {
        return Autour.getAndroidApplication().getString(R.string.OK_DE);
    }

    public static String OK_EN() {
        return Autour.getAndroidApplication().getString(R.string.OK_EN);
    }

    public static String OK_ES() {
        return Autour.getAndroidApplication().getString(R.string.OK_ES);
    }

    public static String OK_FR() {
        return Autour.getAndroidApplication().getString(R.string.OK_FR);
    }

    public static String OK_IT() {
        return Autour.getAndroidApplication().getString(R.string.OK_IT);
    }

    public static String OK_ZT() {
        return Autour.getAndroidApplication().getString(R.string.OK_ZT);
    }

    public static String YES_DE() {
        return Autour.getAndroidApplication().getString(R.string.YES_DE);
    }

    public static String YES_EN() {
        return Autour.getAndroidApplication().getString(R.string.YES_EN);
    }

    public static String YES_ES() {
        return Autour.getAndroidApplication().getString(R.string.YES_ES);
    }

    public static String YES_FR() {
        return Autour.getAndroidApplication().getString(R.string.YES_FR);
    }

    public static String YES_IT() {
        return Autour.getAndroidApplication().getString(R.string.YES_IT);
    }

    public static String YES_ZT() {
        return Autour.getAndroidApplication().getString(R.string.YES_ZT);
    }

    /**
     * The brace on its own line does not change behaviour. The body is the same single lookup as
     * in every other accessor.
     */
    public static String WAITING_DE()
    {
        return Autour.getAndroidApplication().getString(R.string.WAITING_DE);
    }

    public static String WAITING_EN()
    {
        return Autour.getAndroidApplication().getString(R.string.WAITING_EN);
    }

    public static String WAITING_ES()
    {
        return Autour.getAndroidApplication().getString(R.string.WAITING_ES);
    }

    public static String WAITING_FR()
    {
        return Autour.getAndroidApplication().getString(R.string.WAITING_FR);
    }

    public static String WAITING_IT()
    {
        return Autour.getAndroidApplication().getString(R.string.WAITING_IT);
    }

    public static String WAITING_ZT()
    {
        return Autour.getAndroidApplication().getString(R.string.WAITING_ZT);
    }

    /**
     * The FAILED_DOWNLOAD_ ids are separate from DOWNLOAD_FAILED at 215 and its family. Wording
     * fixed in one set is not reflected in the other.
     */
    public static String FAILED_DOWNLOAD_DE()
    {
        return Autour.getAndroidApplication().getString(R.string.FAILED_DOWNLOAD_DE);
    }

    public static String FAILED_DOWNLOAD_EN()
    {
        return Autour.getAndroidApplication().getString(R.string.FAILED_DOWNLOAD_EN);
    }

    public static String FAILED_DOWNLOAD_ES()
    {
        return Autour.getAndroidApplication().getString(R.string.FAILED_DOWNLOAD_ES);
    }

    public static String FAILED_DOWNLOAD_FR()
    {
        return Autour.getAndroidApplication().getString(R.string.FAILED_DOWNLOAD_FR);
    }

    public static String FAILED_DOWNLOAD_IT()
    {
        return Autour.getAndroidApplication().getString(R.string.FAILED_DOWNLOAD_IT);
    }

    public static String FAILED_DOWNLOAD_ZT()
    {
        return Autour.getAndroidApplication().getString(R.string.FAILED_DOWNLOAD_ZT);
    }

    /**
     * The MB_ variants, like KILOBYTES and MEGABYTES, return unit text only. The caller does all
     * size arithmetic before attaching one of them.
     */
    public static String MB_DE()
    {
        return Autour.getAndroidApplication().getString(R.string.MB_DE);
    }

    public static String MB_EN()
    {
        return Autour.getAndroidApplication().getString(R.string.MB_EN);
    }

    public static String MB_ES()
    {
        return Autour.getAndroidApplication().getString(R.string.MB_ES);
    }

    public static String MB_FR()
    {
        return Autour.getAndroidApplication().getString(R.string.MB_FR);
    }

    public static String MB_IT()
    {
        return Autour.getAndroidApplication().getString(R.string.MB_IT);
    }

    public static String MB_ZT()
    {
        return Autour.getAndroidApplication().getString(R.string.MB_ZT);
    }

    /**
     * KB_ entries are independent of KILOBYTES at 527, so both sets must be edited for a
     * consistent unit label.
     */
    public static String KB_DE()
    {
        return Autour.getAndroidApplication().getString(R.string.KB_DE);
    }

    public static String KB_EN()
    {
        return Autour.getAndroidApplication().getString(R.string.KB_EN);
    }

    public static String KB_ES()
    {
        return Autour.getAndroidApplication().getString(R.string.KB_ES);
    }

    public static String KB_FR()
    {
        return Autour.getAndroidApplication().getString(R.string.KB_FR);
    }

    public static String KB_IT()
    {
        return Autour.getAndroidApplication().getString(R.string.KB_IT);
    }

    public static String KB_ZT()
    {
        return Autour.getAndroidApplication().getString(R.string.KB_ZT);
    }

    /**
     * Text only. Whether a download is actually required is decided by the caller.
     */
    public static String REQUIRES_DOWNLOAD_DE()
    {
        return Autour.getAndroidApplication().getString(R.string.REQUIRES_DOWNLOAD_DE);
    }

    public static String REQUIRES_DOWNLOAD_EN()
    {
        return Autour.getAndroidApplication().getString(R.string.REQUIRES_DOWNLOAD_EN);
    }

    public static String REQUIRES_DOWNLOAD_ES()
    {
        return Autour.getAndroidApplication().getString(R.string.REQUIRES_DOWNLOAD_ES);
    }

    public static String REQUIRES_DOWNLOAD_FR()
    {
        return Autour.getAndroidApplication().getString(R.string.REQUIRES_DOWNLOAD_FR);
    }

    public static String REQUIRES_DOWNLOAD_IT()
    {
        return Autour.getAndroidApplication().getString(R.string.REQUIRES_DOWNLOAD_IT);
    }

    public static String REQUIRES_DOWNLOAD_ZT()
    {
        return Autour.getAndroidApplication().getString(R.string.REQUIRES_DOWNLOAD_ZT);
    }

    /**
     * NML_MORE_ entries are distinct from MORE at 687. The NML prefix is used exactly as it
     * appears in the resource names.
     */
    public static String NML_MORE_DE() {
        return Autour.getAndroidApplication().getString(R.string.NML_MORE_DE);
    }

    public static String NML_MORE_EN() {
        return Autour.getAndroidApplication().getString(R.string.NML_MORE_EN);
    }

    public static String NML_MORE_ES() {
        return Autour.getAndroidApplication().getString(R.string.NML_MORE_ES);
    }

    public static String NML_MORE_FR() {
        return Autour.getAndroidApplication().getString(R.string.NML_MORE_FR);
    }

    public static String NML_MORE_IT() {
        return Autour.getAndroidApplication().getString(R.string.NML_MORE_IT);
    }

    public static String NML_MORE_ZT() {
        return Autour.getAndroidApplication().getString(R.string.NML_MORE_ZT);
    }

    /**
     * Each NML_WITH_ENGLISH_ accessor reads its own id, and the caller chooses among them.
     */
    public static String NML_WITH_ENGLISH_DE() {
        return Autour.getAndroidApplication().getString(R.string.NML_WITH_ENGLISH_DE);
    }

    public static String NML_WITH_ENGLISH_ES() {
        return Autour.getAndroidApplication().getString(R.string.NML_WITH_ENGLISH_ES);
    }

    public static String NML_WITH_ENGLISH_FR() {
        return Autour.getAndroidApplication().getString(R.string.NML_WITH_ENGLISH_FR);
    }

    public static String NML_WITH_ENGLISH_IT() {
        return Autour.getAndroidApplication().getString(R.string.NML_WITH_ENGLISH_IT);
    }

    public static String NML_WITH_ENGLISH_ZT() {
        return Autour.getAndroidApplication().getString(R.string.NML_WITH_ENGLISH_ZT);
    }

    /**
     * The MISSING_NEAR_ME_ variants are plain lookups. The missing condition is never evaluated
     * here.
     */
    public static String MISSING_NEAR_ME_DE() {
        return Autour.getAndroidApplication().getString(R.string.MISSING_NEAR_ME_DE);
    }

    public static String MISSING_NEAR_ME_EN() {
        return Autour.getAndroidApplication().getString(R.string.MISSING_NEAR_ME_EN);
    }

    public static String MISSING_NEAR_ME_ES() {
        return Autour.getAndroidApplication().getString(R.string.MISSING_NEAR_ME_ES);
    }

    public static String MISSING_NEAR_ME_FR() {
        return Autour.getAndroidApplication().getString(R.string.MISSING_NEAR_ME_FR);
    }

    public static String MISSING_NEAR_ME_IT() {
        return Autour.getAndroidApplication().getString(R.string.MISSING_NEAR_ME_IT);
    }

    /**
     * The last accessor has the same precondition as every other method:
     * Autour.getAndroidApplication() must return a usable object, or the call fails before any
     * lookup takes place.
     */
    public static String MISSING_NEAR_ME_ZT() {
        return Autour.getAndroidApplication().getString(R.string.MISSING_NEAR_ME_ZT);
    }
}
