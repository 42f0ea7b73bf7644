/*
 * Extends the loader mediator to log analytics events around its download dialogs and snapshot
 * changes. It builds the required download set from mandatory-tagged tours and runs a two-stage
 * download. showDownloadSetFilterDialog queues the mandatory-tagged snapshot items (stage TOURS).
 * onDownloadComplete then queues every stop of every tour in the snapshot (stage STOPS), and after
 * that second download it hands off to the base dialog. snapshot_id and state are shared between
 * these calls, so the stages depend on that call order. When loading completes it also logs a
 * group name parsed from the device flags and whether the current Wi-Fi network is a known
 * in-museum network.
 */
package com.brisalio.guggenheim.loader;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.brisalio.autour.Autour;
import com.brisalio.autour.Loader;
import com.brisalio.autour.LoaderMediator;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.Device;
import com.brisalio.autour.db.Model;
import com.brisalio.autour.db.Snapshot;
import com.brisalio.autour.db.SnapshotItem;
import com.brisalio.autour.db.Tour;
import com.brisalio.guggenheim.db.TourDownloader;
import com.brisalio.network.DownloadSet;
import com.brisalio.util.BasicEvent;
import com.brisalio.util.TagParser;
import com.brisalio.util.TristanLogger;

import java.io.File;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.codehaus.jackson.type.TypeReference;

public class GuggLoaderMediator extends LoaderMediator implements DownloadSet.IOnDownloadCompleteListener {

	/**
	 * Set by showDownloadSetFilterDialog and read again in onDownloadComplete to build the stop
	 * set.
	 */
	private long snapshot_id;
	/**
	 * Active snapshot captured before an init or update, compared in loaderIsUpdated to detect the
	 * first time a snapshot becomes set.
	 */
	private Snapshot fromSnapshot;

	/**
	 * Compared against the connected SSID after its surrounding quotes are stripped.
	 */
	public static final String K_WIFI_NETWORK_NAME_DEFAULT = "Guggenheim WIFI";

	/**
	 * Download stages: first the mandatory tours, then their stops.
	 */
	private enum State {
		TOURS,
		STOPS
	}
	/**
	 * Null until showDownloadSetFilterDialog runs, and while it is null onDownloadComplete does
	 * nothing.
	 */
	private GuggLoaderMediator.State state;

	@Override
	public void showConfirmDownloadDialog() {
		// Flurry

		TristanLogger.logEvent(
                BasicEvent.instant("Loader",
                        "0.Action", "Download_Request_Optional",
                        "1.Label", formatDownloadSize("%.0f%s")));
		// The event is logged before the base dialog, with the download size formatted with no
		// decimal places followed by its unit text.
		super.showConfirmDownloadDialog();
	}

	@Override
	public void showMandatoryConfirmDownloadDialog() {
		// Flurry

		TristanLogger.logEvent(
                BasicEvent.instant("Loader",
                        "0.Action", "Download_Request_Mandatory",
                        "1.Label", formatDownloadSize("%.0f%s")));
        TristanLogger.flush(); //ensure events get saved
		super.showMandatoryConfirmDownloadDialog();

	}

	@Override
	public void showRetryDialog() {
		// Flurry

		TristanLogger.logEvent(
                BasicEvent.instant("Loader",
                        "0.Action", "Fail_OK"));
		// Logs the failure event and then shows the base retry dialog.
		super.showRetryDialog();
	}

	@Override
	public void showFailDialog(String message) {
		// Flurry

		TristanLogger.logEvent(
                BasicEvent.instant("Loader",
                        "0.Action", "Fail",
                        "1.Message", message));
		// The failure message is recorded in the event before the base dialog shows it.
		super.showFailDialog(message);

	}

	@Override
	public void showDownloadSetFilterDialog(long snapshot_id) {

		Snapshot s = Datastore.get_snapshot(snapshot_id);
		this.snapshot_id = snapshot_id;
		// Resetting to TOURS means every call restarts the two-stage sequence for the given
		// snapshot.
		state = State.TOURS;

		// Only downloads items tagged as mandatory and nothing else.
		DownloadSet ds = DownloadSet.fromSnapshot(s, new DownloadSet.IDownloadPred() {
			@Override
			public boolean shouldDownload(SnapshotItem si) {
				return si.hasTag("mandatory");
			}
		}, new DownloadSet.IDownloadPred() {
			@Override
			public boolean shouldDownload(SnapshotItem si) {
				// The second predicate rejects every item.
				return false;
			}
		});

		// startDownload registers this object as listener, so completion comes back to
		// onDownloadComplete.
		startDownload(ds);
	}

	private void startDownload(DownloadSet ds) {

		// Set ourselves as the handler
		ds.addOnDownloadCompleteListener(this);

		// Save the download state
		DownloadSet.Status status = ds.getDownloadState();

		// Start the file download
		if (!ds.isDownloadComplete()) {
			// The listener was added first, so the completion of the queued files is delivered
			// here.
			ds.queueDownloads();
		} else {
			// All downloads already downloaded
			onDownloadComplete(status == DownloadSet.Status.FAILURE);
		}
	}

	@Override
	protected DownloadSet getRequiredDownloadset(long snapshot_id) {
		// Called with a snapshot ID; the device flag decides between the fixed test set and the
		// mandatory-tour set.
		DownloadSet downloadSet;

		Device dev = Datastore.get_active_device();
		// A substring check, so any flag string that contains "test_mandatory" selects the fixed
		// set.
		if(dev.get_dev_flag().contains("test_mandatory")) {
			// Download a fixed set of files
			downloadSet = getFakeMinimalRequiredDownloadSet(snapshot_id);
		} else {
			// Regular, mandatory tour behavior

			// First get the required downloads from the base.
			downloadSet = super.getRequiredDownloadset(snapshot_id);

			// Get the objects associated with the tours
			for(Tour tour : new Datastore.VersionedObjectCollection<Tour>(snapshot_id, new TypeReference<Tour>() {})) {
				// Only the mandatory tours are added.

				TagParser tagParser = new TagParser();
				// Tours without a true "mandatory" tag add nothing beyond the base downloads.
				if(tagParser.boolValueForTag(tour.tags, "mandatory")) {
					// Tour is mandatory, download it and its stops

					// Get the languages available for this tour
					for(String lang : tour.i18n.keySet()) {
						// Each language key in the tour's i18n map adds that language's files, so
						// a tour with two languages is added twice, once per language.
						TourDownloader.addToDownloadSet(downloadSet, tour, lang);
					}

				}
			}
		}
		return downloadSet;
	}

	protected DownloadSet getFakeMinimalRequiredDownloadSet(long snapshot_id) {
		DownloadSet downloadSet;
		Snapshot snapshot = Datastore.get_snapshot(snapshot_id);

		// This grabs everything within a snapshot
		downloadSet = DownloadSet.fromSnapshot(snapshot, new DownloadSet.IDownloadPred() {
			@Override
			public boolean shouldDownload(SnapshotItem snapshotItem) {
				return true;
			}
		}, new DownloadSet.IDownloadPred() {
			@Override
			public boolean shouldDownload(SnapshotItem snapshotItem) {
				return false;
			}
		});

		downloadSet.queueFile(110466L);
		downloadSet.queueFile(112473L);
		downloadSet.queueFile(110461L);
		downloadSet.queueFile(109646L);
		downloadSet.queueFile(111132L);
		downloadSet.queueFile(110458L);
		downloadSet.queueFile(110459L);
		downloadSet.queueFile(110460L);
		downloadSet.queueFile(116403L);

		return downloadSet;
	}

	private static boolean userIsInMuseum() {
		boolean isInMuseum = false;

		WifiManager wifiManager = (WifiManager) Autour.getAndroidApplication().getSystemService(Context.WIFI_SERVICE);
		if(wifiManager == null) {
			isInMuseum = false;
		}
		else {
			WifiInfo wifiInfo = wifiManager.getConnectionInfo();
			if(wifiInfo == null) {
				isInMuseum = false;
			}
			else {
				String SSID = wifiInfo.getSSID();
				// Android reports an SSID wrapped in double quotes when it decodes as UTF-8, so
				// one leading and one trailing quote are removed before comparing.
				if(SSID != null && SSID.length() >= 2 && SSID.startsWith("\"") && SSID.endsWith("\"")) {
					SSID = SSID.substring(1, SSID.length() - 1);
				}
				if(SSID == null) {
					isInMuseum = false;
				}
				else if (SSID.equals(K_WIFI_NETWORK_NAME_DEFAULT)) {
					isInMuseum = true;
				}
				else {
					// Networks other than the default name are checked against a JSON list of SSID
					// strings in config/network.json.
					File networkFile = Datastore.getFile("config/network.json");
					if(networkFile == null) {
						isInMuseum = false;
					}
					else {
						try {
							List<String> SSIDList = Model.objectmapper.readValue(networkFile, new TypeReference<List<String>>() {});
							isInMuseum = false;
							for(String ssidFromConfig : SSIDList) {
								if(SSID.equals(ssidFromConfig)) {
									isInMuseum = true;
									break;
								}
							}
						}
						catch(Exception ex) {
							// A read or parse failure leaves isInMuseum false.
							ex.printStackTrace();
						}
					}
				}
			}
		}

		return isInMuseum;
	}

    public static void reportLocationToFlurry() {

        String groupName = "N/A";
        Device dev = Datastore.get_active_device();
        if( dev != null ) {
            String devFlags = dev.get_dev_flag();
            // Captures the letters, digits, underscores and hyphens after "gagroup-", so flags "x
            // gagroup-team_A y" give "team_A"; with no match the name stays "N/A".
            Pattern p = Pattern.compile(".*gagroup-([a-zA-Z0-9_-]*).*");
            Matcher m = p.matcher(devFlags);
            if ( m.find() ) {
                groupName = m.group(1);
            }
        }

        // Set before the location event is logged; the event itself records "1" or "0" for the
        // in-museum check.
        TristanLogger.set("SPECIAL_GROUP", groupName);

        TristanLogger.logEvent(
                BasicEvent.instant(
                        "Basic_Location",
                        "2.Location_In_Museum",
                        userIsInMuseum() ? "1" : "0"));
    }

	@Override
	public void loaderDidInit() {
		// Captured before the base init runs, and a missing snapshot is logged as unset.
		fromSnapshot = Datastore.get_active_snapshot();
		if( fromSnapshot == null) {
			// Log the case where a snapshot was unavailable
			TristanLogger.logEvent(BasicEvent.instant("Loader",
                    "0.Action", "Initial_Snapshot_Unset"));
		}

		super.loaderDidInit();
	}

	@Override
	public void loaderWillUpdate() {
		// Captured before the base update so that loaderIsUpdated can compare it with the snapshot
		// that follows.
		fromSnapshot = Datastore.get_active_snapshot();
		if( fromSnapshot == null ) {
			// Log the case where a snapshot was unavailable
			TristanLogger.logEvent(BasicEvent.instant("Loader",
                    "0.Action", "Initial_Snapshot_Loading"));
		}

		super.loaderWillUpdate();
	}

	@Override
	synchronized public void loaderIsUpdated() {
		Snapshot toSnapshot = Datastore.get_active_snapshot();
		// Only the change from no snapshot to a snapshot is logged, with the new snapshot's uid.
		if( fromSnapshot == null && toSnapshot != null ) {
			// We went from unset to set. Record the snapshot that was set
			TristanLogger.logEvent(BasicEvent.instant("Loader",
                    "0.Action", "Initial_Snapshot_Set",
                    "1.Snapshot", toSnapshot.uid));
		}

		// The current snapshot becomes the baseline for the next comparison.
		fromSnapshot = toSnapshot;

		super.loaderIsUpdated();
	}

	@Override
	public void loaderIsComplete(Loader.LoaderTask task) {
		super.loaderIsComplete(task);
		// Runs after the base completion handling, once per completed loader task.
		reportLocationToFlurry();
	}

	@Override
	public void onDownloadComplete(boolean failure)
	{
		// The failure flag is not consulted; this stage queues the stops of every tour in the
		// snapshot, not only the mandatory ones.
		if(state == State.TOURS)
		{
			// Assemble a list of stops
            DownloadSet ds = new DownloadSet(snapshot_id);

			for(Tour tour : new Datastore.VersionedObjectCollection<Tour>(snapshot_id, new TypeReference<Tour>() {})) {
				for (long uid : tour.stops) {
					ds.queueObject(uid);
				}
			}

			// Set the next state
            state = GuggLoaderMediator.State.STOPS;

			// Start the next download action
			startDownload(ds);
		}

		else if(state == State.STOPS)
		{
			// Calls the base implementation, not this override, so the stages are not restarted.
			super.showDownloadSetFilterDialog(snapshot_id);
		}
	}

}
