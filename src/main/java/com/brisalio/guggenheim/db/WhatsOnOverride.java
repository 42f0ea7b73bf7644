/*
 * Holds the what's-on override document: replacement text, images and links per shop, event and
 * exhibition, plus a warning threshold. A lazily loaded singleton is read from the cached
 * whats_on_override.json. updateInstance fetches a fresh copy over HTTP, swaps it in and rewrites
 * that cache file. Item getters read only the "en" entry of an item's i18n map and turn empty
 * strings into null, so callers can fall back with a plain null check.
 */
package com.brisalio.guggenheim.db;

import com.brisalio.autour.Autour;
import com.brisalio.autour.db.Model;
import com.brisalio.autour.db.VersionedModel;
import com.brisalio.guggenheim.MessageManager;
import com.brisalio.util.FileCache;
import com.brisalio.util.HTTP;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.type.TypeReference;
import org.joda.time.Duration;

import static com.google.common.base.Strings.isNullOrEmpty;
import static com.brisalio.autour.Autour.getConfig;
import static com.brisalio.util.Debug.throwIfDebug;
import static com.brisalio.util.StringUtils.strf;

public class WhatsOnOverride extends VersionedModel {
    static class Item {
        static class I18n {
            static class Size {

            }
            @JsonProperty
            String content;
            @JsonProperty
            String title;
            @JsonProperty
            String thumbnail;
            @JsonProperty
            String href;
            @JsonProperty
            String href_text;
            @JsonProperty
            String time;
        }

        /**
         * Keyed by language code; only "en" is read by the getters below.
         */
        @JsonProperty
        Map<String, I18n> i18n;

        @Nullable
        public String getTitle() {
            String ret = null;
            // A missing map and a missing "en" key both give null, just as an empty title does.
            if (i18n != null && i18n.containsKey("en")) {
                ret = i18n.get("en").title;
            }
            return isNullOrEmpty(ret) ? null : ret;
        }

        @Nullable
        public String getContent() {
            String ret = null;
            if (i18n != null && i18n.containsKey("en")) {
                ret = i18n.get("en").content;
            }
            return isNullOrEmpty(ret) ? null : ret;
        }

        @Nullable
        public String getImageURL() {
            String ret = null;
            if (i18n != null && i18n.containsKey("en")) {
                ret = i18n.get("en").thumbnail;
            }
            return isNullOrEmpty(ret) ? null : ret;
        }

        @Nullable
        public String getOpenURL() {
            String ret = null;
            if (i18n != null && i18n.containsKey("en")) {
                ret = i18n.get("en").href;
            }
            return isNullOrEmpty(ret) ? null : ret;
        }

        @Nullable
        public String getOpenText() {
            String ret = null;
            if (i18n != null && i18n.containsKey("en")) {
                ret = i18n.get("en").href_text;
            }
            return isNullOrEmpty(ret) ? null : ret;
        }

        @Nullable
        public String getTime() {
            String ret = null;
            if (i18n != null && i18n.containsKey("en")) {
                ret = i18n.get("en").time;
            }
            return isNullOrEmpty(ret) ? null : ret;
        }
    }

    /**
     * Minutes; getWarningThreshold converts it and applies the default.
     */
    @JsonProperty
    int warning_threshold;
    /**
     * Keyed by a shop's location_type.
     */
    @JsonProperty
    Map<String, Item> shops;
    /**
     * Keyed by event slug.
     */
    @JsonProperty
    Map<String, Item> events;
    /**
     * Keyed by exhibition uid as a decimal string.
     */
    @JsonProperty
    Map<String, Item> exhibitions;

    @Nullable
    public Item getEvent(WhatsOnEvent e) {
        return events == null ? null : events.get(e.getSlug());
    }

    @Nullable
    public Item getExhibition(WhatsOnExhibitions.ExhibitionItem e) {
        // String.valueOf turns uid 42 into the key "42".
        return exhibitions == null ? null : exhibitions.get(String.valueOf(e.getID()));
    }

    @Nullable
    public Item getShop(WhatsOnShop s) {
        return shops == null ? null : shops.get(s.location_type);
    }

    public WhatsOnOverride() {

    }

    public Duration getWarningThreshold() {
        // Negative or zero values fall back to 30 minutes (1,800,000 ms); otherwise minutes become
        // milliseconds, e.g. 45 gives 2,700,000.
        int lt = Math.max(warning_threshold, 0);
        if (lt == 0) return new Duration(30*60*1000L);
        else return new Duration(lt * 60 * 1000);
    }

    /**
     * Null until a cache load or an update succeeds.
     */
    static private WhatsOnOverride instance;

    @Nonnull
    static public WhatsOnOverride getInstance() {
        // A null load is not stored, so each call retries the cache until it succeeds.
        if (instance == null) {
            instance = GuggenheimDatastore.get().loadFromCache("whats_on_override.json", new TypeReference<WhatsOnOverride>() {});
        }
        // Without a loaded instance, an empty override is returned, so every lookup gives null and
        // items use their own data.
        return instance == null ? new WhatsOnOverride() : instance;
    }

    static public void updateInstance() {
        try {
            // When admin options are available, the staging JSON path replaces the live one; the
            // server address and site id come from the app config.
            HTTP.Response response = HTTP.to(strf("%s/a/%s/head/file/name/%s", getConfig().getServerAddress(), getConfig().getSiteIdentifier(), MessageManager.adminOptionsAvailable() ? "assets/json/staging/whats_on.json" : "assets/json/whats_on.json")).get();
            // On a failed response, neither the singleton nor the cache file changes.
            if (response.isSuccess()) {
                byte[] bytes = response.getContent().read();
                // The parsed document replaces the singleton before anything is written. A parse
                // failure therefore leaves both the old instance and the cache untouched, and a
                // write failure still keeps the new data in memory.
                instance = Model.objectmapper.reader(new TypeReference<WhatsOnOverride>() {}).<WhatsOnOverride>readValue(bytes);
                // Writes the raw bytes under the file name getInstance loads, so later loads use
                // the new copy.
                FileOutputStream inStream = new FileOutputStream(new File(FileCache.cacheDir(Autour.getAndroidApplication()).getAbsolutePath() + "/whats_on_override.json"));
                try {
                    inStream.write(bytes);
                } finally {
                    // The finally block closes the stream even when the write throws.
                    inStream.close();
                }
            }
        } catch (JsonProcessingException e) {
            // Parse and I/O failures are handed to throwIfDebug instead of being declared by this
            // method.
            throwIfDebug(e);
        } catch (IOException e) {
            throwIfDebug(e);
        }

    }
}
