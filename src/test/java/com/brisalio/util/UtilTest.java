/*
 * Checks two helpers: Util.byLanguage picks the entry for Datastore's current language, and
 * parseInt32 and parseInt64 give zero for null or unparsable text.
 */
package com.brisalio.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.brisalio.autour.db.Datastore;
import com.google.common.collect.ImmutableMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

// Robolectric because Datastore's class init reaches the Android db layer.
@RunWith(RobolectricTestRunner.class)
public class UtilTest {

    @Test
    public void byLanguageTakesOnlyTheCurrentLanguage() {
        Map<String, String> i18n = ImmutableMap.of("en", "Hello", "es", "Hola");
        Datastore.set_language("es");
        assertEquals("Hola", Util.byLanguage(i18n));
        Datastore.set_language("fr");
        // fr is missing from the map, and byLanguage gives null rather than falling back to en or
        // es.
        assertNull(Util.byLanguage(i18n));
    }

    @Test
    public void parseIntGivesZeroForMissingOrBadText() {
        assertEquals(0, Util.parseInt32(null));
        assertEquals(0L, Util.parseInt64("x1"));
        assertEquals(12, Util.parseInt32("12"));
    }
}
