/*
 * Persisted beacon record that pairs stored identifiers and reference ids with runtime state from
 * ranging. The datastore maps the "beacon" type name to this class, and allBeacons iterates the
 * stored instances. getRefs lazily resolves the stored reference ids into models. rangedByBeacon
 * and notRanged record what the ranging loop sees, while setHidden carries the decision made by
 * BeaconRelationship.
 */
package com.brisalio.guggenheim.db;

import com.google.common.base.Function;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.VersionedModel;
import com.brisalio.util.CachingList;

import java.util.Collection;
import java.util.Date;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.altbeacon.beacon.Beacon;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.type.TypeReference;

public class AutourBeacon extends VersionedModel {
    public static void register() {
        // Maps the stored type name "beacon" to this class in the datastore.
        Datastore.registerTypeNameOverride("beacon", new TypeReference<AutourBeacon>() { });
    }

    public static Collection<AutourBeacon> allBeacons() {
        return Datastore.iterate(new TypeReference<AutourBeacon>() {});
    }

    @JsonProperty @Nullable private String uuid;
    @JsonProperty @Nullable private Integer major;
    @JsonProperty @Nullable private Integer minor;
    @JsonProperty @Nullable private List<Long> refs;
    private transient Beacon rangedBeacon;
    private transient Date rangedTime;
    private transient boolean hidden;

    /**
     * A missing uuid is reported as an empty string, so callers never receive null.
     */
    @Nonnull public String getUUID() { return uuid == null ? "" : uuid; }
    @Nullable public Integer getMajor() { return major; }
    @Nullable public Integer getMinor() { return minor; }

    private transient List<VersionedModel> _refs;
    @Nonnull
    public List<VersionedModel> getRefs() {
        // The list is built once and then cached, so later changes to refs are not reflected. Each
        // id resolves through Datastore.getVersionById, and a null id becomes a null entry. A null
        // refs list yields an immutable empty list.
        if (_refs == null) {
            _refs = refs == null ? ImmutableList.<VersionedModel>of()
                    : new CachingList<VersionedModel>(FluentIterable.from(refs).transform(new Function<Long, VersionedModel>() {
                        @Nullable
                        @Override
                        public VersionedModel apply(@Nullable Long uid) {
                            return uid == null ? null : Datastore.<VersionedModel>getVersionById(uid);
                        }
                    }), refs.size());
        }
        return _refs;
    }

    public void rangedByBeacon(@Nonnull Beacon rangedBeacon, @Nonnull Date rangedTime) {
        this.rangedBeacon = rangedBeacon;
        this.rangedTime = rangedTime;
    }

    public void notRanged() {
        // Only the beacon is cleared; rangedTime keeps the last ranging time, so getRangedTime
        // still returns it.
        rangedBeacon = null;
    }

    @Nullable public Beacon getRangedBeacon() { return rangedBeacon; }
    @Nullable public Date getRangedTime() { return rangedTime; }

    public boolean setHidden(boolean hidden) {
        boolean didUpdate;
        // Returns true only when the flag actually changes, so callers can detect updates. For
        // example, false to true returns true, and true to true returns false.
        if (this.hidden == hidden) {
            didUpdate = false;
        } else {
            this.hidden = hidden;
            didUpdate = true;
        }
        return didUpdate;
    }

    public boolean isHidden() {
        return this.hidden;
    }
}
