/*
 * Beacon visibility rules read from a JSON config. When any beacon named in sentinel is among the
 * beacons, every beacon named in denies is hidden. applyRelationships first clears the hidden flag
 * on all beacons, then applies each triggered relationship once.
 */
package com.brisalio.guggenheim.db;

import com.google.common.collect.ImmutableList;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.Model;
import com.brisalio.util.Debug;

import java.util.List;

import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.type.TypeReference;

public class BeaconRelationship {
    public boolean isTriggeredByBeacon(AutourBeacon beacon) {
        return sentinel.contains(beacon.name);
    }

    public void applyRules(Iterable<AutourBeacon> allBeacons) {
        for(AutourBeacon beacon : allBeacons) {
            if (denies.contains(beacon.name)) {
                beacon.setHidden(true);
            }
        }
    }

    @JsonProperty private List<String> sentinel;
    @JsonProperty private List<String> denies;

    public static Iterable<BeaconRelationship> loadBeaconRelationships() {
        Iterable<BeaconRelationship> rels;
        try {
            // Any read or parse failure is logged and replaced by an empty list, so no rules
            // apply.
            rels = Model.objectmapper.readValue(Datastore.getFile("config/beacon_relationships.json"), new TypeReference<List<BeaconRelationship>>(){});
        } catch (Exception e) {
            Debug.log(e);
            rels = ImmutableList.of();
        }
        return rels;
    }

    public static void applyRelationships(Iterable<BeaconRelationship> relationships, Iterable<AutourBeacon> beacons) {
// Reset hidden states
        for (AutourBeacon beacon : beacons) {
            // Clearing first means a beacon stays hidden only if a relationship triggered in this
            // pass denies it.
            beacon.setHidden(false);
        }

// Apply Rules
        for (BeaconRelationship relationship : relationships) {
            for (AutourBeacon beacon : beacons) {
                // Example: with sentinel ["a"] and denies ["b"], the presence of "a" hides "b".
                // Null relationships are skipped. beacons is iterated once per relationship, so it
                // must be re-iterable.
                if (relationship != null && relationship.isTriggeredByBeacon(beacon)) {
                    relationship.applyRules(beacons);
                    break; // only need to apply once
                }
            }
        }
    }
}
