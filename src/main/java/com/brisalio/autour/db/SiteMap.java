package com.brisalio.autour.db;

/**
 * A map of the site (type "map").
 */
public class SiteMap extends VersionedModel {
}
