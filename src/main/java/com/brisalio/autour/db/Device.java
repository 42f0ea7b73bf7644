/*
 * Holds a device's unique id and a tags string, and reads every setting by parsing that string
 * through TagParser with a tag name and defaults. Nothing is cached, so each accessor call parses
 * tags again and reflects the string's current content. equals and hashCode are built from these
 * parsed results rather than the raw fields. device_id and the notifications value take no part in
 * either.
 */
package com.brisalio.autour.db;

import com.brisalio.util.TagParser;

import java.util.Arrays;

import org.codehaus.jackson.annotate.JsonProperty;

public class Device extends Model {
    
    /**
     * Both defaults are the string "60" because the period accessors return the value as text.
     */
    public static final String DEFAULT_UPDATE_FREQ_WHEN_CHARGING = "60";
    public static final String DEFAULT_UPDATE_FREQ_WHEN_NOT_CHARGING = "60";
        
    /**
     * Read from and written to the JSON key "unique_id".
     */
    @JsonProperty("unique_id")
    public String device_id = "";
    /**
     * Starts empty rather than null, so the accessors always have a string to parse.
     */
    public String tags = "";
    
    /**
     * A single parser shared by every accessor; the class keeps no parsed state of its own.
     */
    private TagParser tagparser = new TagParser();
    
    public boolean is_auto_update() {
        return tagparser.boolValueForTag(tags, "auto_update");
    }
    
    public boolean is_cache_all() {
        return tagparser.boolValueForTag(tags, "cache_all");
    }
    
    public boolean is_disabled() {
        return tagparser.boolValueForTag(tags, "disabled");
    }
    
    public boolean is_force_language_selection() {
        return tagparser.boolValueForTag(tags, "force_language_selection");
    }
    
    public boolean can_access_head() {
        return tagparser.boolValueForTag(tags, "head");
    }

    public boolean can_access_staging() {
        return tagparser.boolValueForTag(tags, "staging");
    }
    
    public int custom_snapshot_pointer_uid() {
        return tagparser.intValueForTag(tags, "snapshot");
    }
    
    public boolean does_post_headers() {
        return tagparser.boolValueForTag(tags, "posts_headers");
    }
    
    public boolean is_free_iap() {
        return tagparser.boolValueForTag(tags, "free_iap");
    }
    
    public String custom_gps_center() {
        // Passes "0" for both defaults and a pattern string that matches two signed decimal
        // numbers joined by x, such as 12.5x-3.
        return tagparser.valueForTag(tags, "gps_center_on", "0", "0", "[-0123456789.]+x[-01234567890.]+");
    }
    
    public boolean enabled_alerts_on_unplug() {
        return tagparser.boolValueForTag(tags, "show_alerts_on_unplug");
    }
    
    public boolean enabled_links() {
        // Like the other update and feature calls that follow, this one passes true for both extra
        // arguments, unlike the two-argument boolean calls above.
        return tagparser.boolValueForTag(tags, "links", true, true);
    }
    
    public boolean enabled_sharing() {
        return tagparser.boolValueForTag(tags, "sharing", true, true);
    }
    
    public boolean enabled_zoom() {
        return tagparser.boolValueForTag(tags, "zoom", true, true);
    }
    
    public boolean is_update_on_startup() {
        return tagparser.boolValueForTag(tags, "update_on_startup", true, true);
    }
    
    public boolean is_update_on_resume() {
        return tagparser.boolValueForTag(tags, "update_on_resume");
    }
    
    public boolean is_update_on_start_charge() {
        return tagparser.boolValueForTag(tags, "update_on_start_charge", true, true);
    }
    
    public boolean is_update_on_stop_charge() {
        return tagparser.boolValueForTag(tags, "update_on_stop_charge");
    }
    
    public String get_update_period_when_charging() {
        // The same constant is passed for both default arguments; the not-charging accessor below
        // follows the same pattern with its own constant.
        return tagparser.valueForTag(tags, "update_period_when_charging", DEFAULT_UPDATE_FREQ_WHEN_CHARGING, DEFAULT_UPDATE_FREQ_WHEN_CHARGING, null);
    }
    
    public String get_update_period_when_not_charging() {
        return tagparser.valueForTag(tags, "update_period_when_not_charging", DEFAULT_UPDATE_FREQ_WHEN_NOT_CHARGING, DEFAULT_UPDATE_FREQ_WHEN_NOT_CHARGING, null);
    }
    
    public String get_notification_environment() {
        // Uses the overload with a single null default; this value is not compared in equals or
        // hashCode.
        return tagparser.valueForTag(tags, "notifications", null);
    }
    
    public String get_dev_flag() {
        // Passes empty strings as defaults, the same way the period accessors pass their
        // constants.
        return tagparser.valueForTag(tags, "dev_flag", "", "", null);
    }
    
    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (o == null || !(o instanceof Device)) {
            return false;
        }
        Device d = (Device)o;
        return d.is_auto_update() == is_auto_update()
                && d.is_cache_all() == is_cache_all()
                && d.is_disabled() == is_disabled()
                && d.is_force_language_selection() == is_force_language_selection()
                && d.is_free_iap() == is_free_iap()
                && d.is_update_on_resume() == is_update_on_resume()
                && d.is_update_on_start_charge() == is_update_on_start_charge()
                && d.is_update_on_startup() == is_update_on_startup()
                && d.is_update_on_stop_charge() == is_update_on_stop_charge()
                && d.can_access_head() == can_access_head()
                && d.can_access_staging() == can_access_staging()
                && d.custom_snapshot_pointer_uid() == custom_snapshot_pointer_uid()
                && d.does_post_headers() == does_post_headers()
                && d.enabled_alerts_on_unplug() == enabled_alerts_on_unplug()
                && d.enabled_links() == enabled_links()
                && d.enabled_sharing() == enabled_sharing()
                && d.enabled_zoom() == enabled_zoom()
                && d.custom_gps_center().equals(custom_gps_center())
                && d.get_dev_flag().equals(get_dev_flag())
                && d.get_update_period_when_charging().equals(get_update_period_when_charging())
                && d.get_update_period_when_not_charging().equals(get_update_period_when_not_charging());
    }
    
    @Override
    public int hashCode() {
        // Built from the same parsed values that equals() compares.
        return Arrays.hashCode(new Object[] {
                is_auto_update(),
                is_cache_all(),
                is_disabled(),
                is_force_language_selection(),
                is_free_iap(),
                is_update_on_resume(),
                is_update_on_start_charge(),
                is_update_on_startup(),
                is_update_on_stop_charge(),
                can_access_head(),
                can_access_staging(),
                custom_snapshot_pointer_uid(),
                does_post_headers(),
                enabled_alerts_on_unplug(),
                enabled_links(),
                enabled_sharing(),
                enabled_zoom(),
                custom_gps_center(),
                get_dev_flag(),
                get_update_period_when_charging(),
                get_update_period_when_not_charging()
        });
    }
    
}
