package com.brisalio.autour;

import com.brisalio.autour.db.FileVersion;

/**
 * Every content-server URL, under the configured server address (e.g. "http://host/api/3.0"):
 * /a/SITE the site, /d the device, /s/UID a snapshot, /v a batch of versions, /v/UID/VERSION one
 * version and /f/UID/VERSION a file's content.
 */
public class Hosts {

	private static String server() {
		return Autour.getConfig().getServerAddress();
	}

	// The app's own web server, which serves downloaded files to WebViews.
	public static String http_local_host() {
		return "http://127.0.0.1";
	}

	public static int http_local_port() {
		return 48080;
	}

	public static String address_for_application_version(String site_identifier) {
		return server() + "/a/" + site_identifier;
	}

	// The Loader appends "?application_id=..&udid=..".
	public static String address_for_device_id() {
		return server() + "/d";
	}

	public static String address_for_snapshot(long uid) {
		return server() + "/s/" + uid;
	}

	// The newest, unpublished snapshot of a site, for admin devices.
	public static String address_for_head_snapshot(long site_uid) {
		return server() + "/a/" + site_uid + "/head/snapshot";
	}

	public static String address_for_version(long uid, long version_id) {
		return server() + "/v/" + uid + "/" + version_id;
	}

	public static String address_for_batch_versions() {
		return server() + "/v";
	}

	public static String address_for_blob(long uid, long version_id) {
		return server() + "/f/" + uid + "/" + version_id;
	}

	public static String address_for_video_stream(FileVersion file) {
		return address_for_blob(file.uid, file.version_id);
	}
}
