package com.brisalio.autour;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.common.base.Charsets;
import com.brisalio.autour.db.ApplicationConfiguration;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.Device;
import com.brisalio.autour.db.Model;
import com.brisalio.autour.db.Site;
import com.brisalio.autour.db.Snapshot;
import com.brisalio.autour.dialogs.DownloadSetFilterDialog;
import com.brisalio.autour.dialogs.IAutourDialog;
import com.brisalio.network.DownloadSet;
import com.brisalio.network.WebConnection;
import com.brisalio.network.WebConnection.Request;
import com.brisalio.network.WebConnection.Response;
import com.brisalio.network.WebConnectionManager;
import com.brisalio.threading.Flag;
import com.brisalio.threading.Mailbox;
import com.brisalio.threading.Notifier;
import com.brisalio.util.Debug;
import com.brisalio.util.Platform;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Runs the content loading state machine on its own thread. The mediator is driven from here;
 * dialog results and network responses come back through the mailboxes, and each state is handled
 * once per entry.
 */
public class Loader implements 
	DownloadSet.IOnDownloadCompleteListener, 
	DownloadSet.IOnDownloadProgressListener,
	Runnable
	{
	// Mediator interface:

	LoaderMediator mediator;

	// Loading state:

	LoadState state;
	Snapshot snapshot;
	Site site;
	Device device;
	DownloadSet downloadset;

	// Thread state:

	Thread thread;
	Notifier notifier;
	Flag exit;

	// Mailbox:

	Mailbox<IAutourDialog> dismissed_dialogs;
	Mailbox<WebConnection.Response> receiver;
	
	// User configurations:

	boolean force_language_selection_to_show_once;

	public enum BundleType {PRODUCTION, STAGING, HEAD, CUSTOM};
	/**
	 * Defaults to PRODUCTION. Changed by the admin dialog and reset to PRODUCTION when the device
	 * has no admin access.
	 */
	BundleType bundle;

	/***********************************************************************
	************************************************************************
	************************************************************************
	************************************************************************
	**
	** CTOR
	**	
	************************************************************************
	************************************************************************
	************************************************************************
	**********************************************************************/

	private static final LoadState DEBUG_TRACE_STATE = LoadState.VERIFY_SNAPSHOT_DATA;

	public Loader(LoaderMediator mediator) {
		this.mediator = mediator;

		this.notifier = new Notifier();
		// Dialog results hold up to 10 entries and responses up to 500. Both share the notifier
		// that wakes the loader thread.
		this.dismissed_dialogs = new Mailbox<IAutourDialog>(10, this.notifier);
		this.receiver = new Mailbox<WebConnection.Response>(500, this.notifier);

		this.bundle = BundleType.PRODUCTION;
		this.state = LoadState.IDLE;
		this.exit = new Flag(this.notifier);
	}

	/**
	 * Null site or snapshot always means mandatory. The switch uses the loader's current bundle:
	 * PRODUCTION and STAGING are optional only when the snapshot uid meets that bundle's minimum
	 * and the language matches; HEAD and CUSTOM are never mandatory.
	 */
	public boolean update_is_mandatory(Site application, Snapshot snapshot, BundleType bundletype, String language) {

		if (application == null || snapshot == null) {
			return true;
		}

		boolean is_mandatory = true;
		switch (this.bundle) {
			case PRODUCTION:
				if (snapshot.uid >= application.production_id_min && snapshot.language.equals(language)) {
					is_mandatory = false;
				}
				break;
			case STAGING:
				if (snapshot.uid >= application.staging_id_min && snapshot.language.equals(language)) {
					is_mandatory = false;
				}
				break;
			case HEAD:
			case CUSTOM:
				is_mandatory = false;
				break;
			default:
				break;
			}
		return is_mandatory;
	}

	/***********************************************************************
	************************************************************************
	************************************************************************
	************************************************************************
	**
	** API
	**	
	************************************************************************
	************************************************************************
	************************************************************************
	**********************************************************************/

	

	public enum LoaderTask {
		ENSURE_SNAPSHOT,
		ENSURE_SNAPSHOT_PROMPTING_LANGUAGE,
		ENSURE_UPDATED_DEVICE,
		ENSURE_UPDATE
	}

	public enum LoadState {
		IDLE,
		INIT,
		LANGUAGE,
		START,
		CHECK_FOR_UPDATE,
		SITE,
		DEVICE,
		ADMIN,
		SNAPSHOT,
		CONFIGURATION,
		REVERT_AND_VERIFY,
		VERIFY,
		VERIFY_LANGUAGE,
		VERIFY_SNAPSHOT_DATA,
		FILTER_DOWNLOAD_SET,
		LANGUAGE2,
		CONFIRM,
		PREPARE_DOWNLOAD,
		DOWNLOAD,
		CLEAN,
		UPDATED,
		POSTPONED,
		COMPLETE,
		RETRY,
		FAILED,
		FAILED_NO_BUNDLE,
		FAILED_NO_DEFAULT_LANGUAGE,
		FAILED_DECLINED_MANDATORY_UPDATE,
		FAILED_LANGUAGE_NOT_SUPPORTED,
		FAILED_FATAL,
		FAILED_INVALID_APPLICATION_LANGUAGE,
		KILLED
	}

	public synchronized void startTask(LoaderTask task) {
		if(this.thread == null) {
			this.exit.set(false);
			this.thread = new Thread(this, "loader");
			// The first task's state is set before the thread starts, so run() already has a
			// non-IDLE state to handle. The thread is created only once and is reused for later
			// tasks.
			this.doStartTask(task);
			this.thread.start();
		}
		else {
			// A new task may start only from IDLE. Every flow reaches IDLE through COMPLETE or
			// through dismissal of a failure dialog.
			if(false == this.isTaskRunning()) {
				this.doStartTask(task);
			} 
			else {
				// It's a programming error if this happens. 
				// Fail fast in debugging.  
				assert(false): "tried to start a new loader task when one was already running";
			}
		}
	}

	private boolean isTaskRunning() {
		return this.state != LoadState.IDLE; 
	} 

	private LoaderTask currentTask;

	private void doStartTask(LoaderTask task) {
		Debug.print("Loader: Starting task " + task);
		assert(!this.isTaskRunning());

		this.force_language_selection_to_show_once = false;

		LoadState new_state;

		switch(task) {
			// Falls through on purpose: this task is ENSURE_SNAPSHOT with the one-shot language
			// prompt flag set.
			case ENSURE_SNAPSHOT_PROMPTING_LANGUAGE:
				this.force_language_selection_to_show_once = true;
			case ENSURE_SNAPSHOT:
				new_state = LoadState.INIT;
				break;
			case ENSURE_UPDATE:
			case ENSURE_UPDATED_DEVICE:
			default:
				new_state = LoadState.CHECK_FOR_UPDATE;
				break;
		}
		this.currentTask = task;
		this.goto_state(new_state);
	}

	public LoadState get_state()
		{
		return this.state;
		}

	public void goto_state(LoadState new_state)
		{
		if (Debug.DEBUG) {
    		Debug.print("goto_state(" + new_state + ") called at " + System.currentTimeMillis() + " from: " + Debug.caller(), false);
		}

		LoadState old_state = this.state;
		this.state = new_state;
		// Clearing state_handled and waking the notifier is what makes run() handle the new state.
		// Every transition must go through here, because assigning state directly would leave the
		// new state unhandled.
		this.state_handled = false;
		this.notifier.wakeUp();

		switch (new_state) {
			case DEVICE:
			// DEVICE, COMPLETE, SNAPSHOT and VERIFY_SNAPSHOT_DATA hold the wake lock and show the
			// loading dialog. DOWNLOAD holds only the wake lock. Every other state releases the
			// wake lock and leaves the loading dialog as it is.
			case COMPLETE:
				this.mediator.setWakeLock(true);
				this.mediator.setLoadingDialogVisible(true);
				break;
			case SNAPSHOT:
			case VERIFY_SNAPSHOT_DATA:
				this.mediator.setWakeLock(true);
				this.mediator.setLoadingDialogVisible(true);
				break;
			case DOWNLOAD:
				this.mediator.setWakeLock(true);
				break;
			default:
				this.mediator.setWakeLock(false);
				break;
			}
		}

	public long get_download_size()
		{
		// Both download accessors report 0 when no download set exists.
		return this.downloadset == null ? 0 : this.downloadset.getDownloadSize();
		}

	public long get_download_progress()
		{
		return this.downloadset == null ? 0 : this.downloadset.getDownloadProgress();
		}

	/***********************************************************************
	************************************************************************
	************************************************************************
	************************************************************************
	**
	** Thread Methods.
	**	
	************************************************************************
	************************************************************************
	************************************************************************
	**********************************************************************/

	@Override
	public void run()
		{
		while (!this.exit.get())
			{
			// Both mailboxes and the exit flag share this notifier, so a pushed dialog, a network
			// response, an exit request or a goto_state call all end this wait.
			this.notifier.block();

			if (this.exit.get())
				{
				// Exit was requested while we were blocked waiting.
				return;
				}

			// Loop until processed all request:

			while (true)
				{
				// Dismissed dialogs take precedence over responses:

				this.notify_dismissed_dialog();

				// Then run the current state, optionally performing an async action
				// which will fill the responses box when completed:

				if (!this.state_handled)
					{
					// handle_state may call goto_state, which clears state_handled again. A state
					// entered with no response pending is picked up on a later pass after
					// goto_state's wakeUp.
					this.handle_state(this.state);
					}

				// Also check for responses:

				if (!this.notify_response())
					{
					// No response, back to waiting:
					break;
					}
				}
			}
		Debug.print("[Loader#run()]: exiting...", false);
		}

	/***********************************************************************
	************************************************************************
	************************************************************************
	************************************************************************
	**
	** Task Handling:
	**	
	************************************************************************
	************************************************************************
	************************************************************************
	**********************************************************************/

	@Override
	public void onDownloadProgress(long downloaded_bytes, long total_bytes)
		{
		this.mediator.updateDownloadProgressDialog();
		}

	@Override
	public void onDownloadComplete(boolean failed)
		{
		// Only a completion that arrives while still in DOWNLOAD re-enters the state; a callback
		// that arrives after leaving it is dropped. Whether to continue is decided by DOWNLOAD's
		// isDownloadComplete check, not by the failed argument.
		if (this.state == LoadState.DOWNLOAD)
			{
			// Mark the DOWNLOAD state as unhandled so it is handled again.
			this.goto_state(LoadState.DOWNLOAD);
			}
		}

	/** 
	 * Set by handle_state and cleared by goto_state, so that a newly
	 * entered state is handled on the next loop.
	 */
	boolean state_handled;

	/** 
	 * Number of times snapshot data verification has been attempted. 
	 */
	int retry_count;

	/**
	 * Set to true if the device record changed, so the snapshot
	 * state is reset on verification.
	 */
	boolean device_record_updated;

	/** 
	 * Used by the language handling code to ensure the user is not presented with language
	 * selection multiple times for the same single update. Set this to true when language
	 * is handled, and false when language selection must be shown to the user. 
	 */
	boolean language_state_handled;

	private void handle_state(LoadState state)
		{
  		Debug.print("handling state " + state, false);

		this.state_handled = true;

		switch (state)
			{
			/*******************************************************************
			********************************************************************
			**
			** INIT
			**
			********************************************************************
			*******************************************************************/

			case INIT: // App * -> Loader.Init
			{
			this.site = Datastore.get_active_site();
			this.snapshot = Datastore.get_active_snapshot();
			this.device = Datastore.get_active_device();
			this.mediator.loaderDidInit();

			// Show language selection only if user has
			// not specified their language yet:
			this.goto_state(LoadState.LANGUAGE);
			break;
			}

			/*******************************************************************
			********************************************************************
			**
			** LANGUAGE
			** Set the application language based on available languages
			**
			** This is only called from INIT
			********************************************************************
			*******************************************************************/

			case LANGUAGE:
			{
			SharedPreferences preferences = Autour.getAndroidApplication().getSharedPreferences("com.brisalio.autour", Context.MODE_PRIVATE);
			// The stored choice wins; the device language is the default when none was saved.
			String language = preferences.getString("ActiveLanguage", Platform.getDeviceLanguage());

			// determine if we support the user's language
			if (Platform.isLanguageSupported(language))
				{
				this.mediator.setApplicationLanguage(language);
				}
			else
				{
				// Set language to the default language of the device
				language = Platform.getDefaultLanguage();

				// determine if we support the device's default language
				if (Platform.isLanguageSupported(language))
					{
					this.mediator.setApplicationLanguage(language);
					}
				else
					{
					// See if a fallback language was defined for this application:
					language = Autour.getConfig().getSupportedLanguages()[0];
					if (language == null)
						{
						// Last resort, English:
						language = "en";
						}
					this.mediator.setApplicationLanguage(language);
					}
				}

			// Just start if no current snapshot available:
			// App has no content.
			if((this.site == null) || (this.snapshot == null))
				{
				this.goto_state(LoadState.START);
				break;
				}

			// Check available snapshot languages if available:
			// App has content.
			ApplicationConfiguration config = Datastore.get_application_configuration(
				this.snapshot.configuration_id, this.snapshot.configuration_version_id);
			if(config == null)
				{
				// No cached configuration, just start:
				this.goto_state(LoadState.START);
				break;
				}

			// Fail if there are no languages defined at all.
			if (config.languages.size() == 0)
				{
				this.goto_state(LoadState.FAILED_NO_DEFAULT_LANGUAGE);
				break;
				}

			// Collect available languages:
			List<String> languages = new ArrayList<String>();
			boolean language_supported = false;
			for (int i = 0; i < config.languages.size(); i++)
				{
				String lang = config.languages.get(i);
				if (Platform.isLanguageSupported(lang))
					{
					languages.add(lang);
					if (language.equals(lang))
						{
						language_supported = true;
						}
					}
				}

			// If the language is not present in the snapshot and
			// there is only one language, that IS the language:
			if (!language_supported && languages.size() == 1)
				{
				language = languages.get(0);
				language_supported = true;
				}

			// Optionally present on first load dialog (language) unless 
			// only one available language. Otherwise, go directly on to start:

			boolean show_language_selection = false;

			// Always show language selection if language not set
			if (!language_supported)
				{
				show_language_selection = true;
				}

			// If more than one language, optionally show language selection:
			if (languages.size() > 1)
				{
				// Admin option to always show language selection:
				if ((this.device != null) && this.device.is_force_language_selection())
					{
					show_language_selection = true;
					}

				// Task option to show language selection once:
				if (this.force_language_selection_to_show_once)
					{
					show_language_selection = true;
					}

				// Config option to always show language selection:
				if (Autour.getConfig().forceLanguageSelection())
					{
					show_language_selection = true;
					}
				}

			if (!show_language_selection)
				{
				this.mediator.setApplicationLanguage(language);
				this.goto_state(LoadState.START);
				}
			else 
				{
				this.mediator.showLanguageDialog(new ArrayList<String>(languages));
				}

			// VERIFY_LANGUAGE and LANGUAGE2 read this flag so the user is not asked again for the
			// same update; it is set true only here and in LANGUAGE2.
			this.language_state_handled = true;
			break;
			}
			/*******************************************************************
			********************************************************************
			**
			** START
			** Could be language_state_handled or not
			********************************************************************
			*******************************************************************/

			case START:
			{
			boolean postponed = false;

			if (this.snapshot != null)
				{
				// Completed content (state 2) in the current language skips the network check
				// entirely.
				if (this.snapshot.language.equals(this.mediator.getApplicationLanguage()) && 
					this.snapshot.state == 2)
					{
					postponed = true;
					}
				}

			if (postponed)
				{
				this.goto_state(LoadState.POSTPONED);
				break;
				}

			// Always check for update on load:
			this.goto_state(LoadState.CHECK_FOR_UPDATE);
			break;
			}

			/*******************************************************************
			********************************************************************
			**
			** CHECK_FOR_UPDATE
			**
			********************************************************************
			*******************************************************************/

			case CHECK_FOR_UPDATE:
			{
			this.retry_count = 0;
			this.goto_state(LoadState.SITE);
			break;
			}

			/*******************************************************************
			********************************************************************
			**
			** SITE
			** Try to fetch the application version:
			**
			********************************************************************
			*******************************************************************/

			case SITE:
			{
			// Offline with a cached site, the kill checks run first. The request is still
			// attempted, and if it cannot be sent the flow continues to DEVICE on cached data.
			if (!WebConnectionManager.hasNetworkConnection())
				{
				if (this.site == null)
					{
   					Debug.print("failing due to no site and no network", false);
					this.goto_state(LoadState.FAILED);
					break;
					}
				if (this.site.min_version != null && Platform.compareVersions(this.site.min_version, Platform.getApplicationVersion()) > 0)
					{
					this.goto_state(LoadState.KILLED);
					break;
					}
				if (this.site.is_disabled())
					{
					this.goto_state(LoadState.KILLED);
					break;
					}
				}

			Request request = new Request(
				this.receiver,
				Hosts.address_for_application_version(Autour.getConfig().getSiteIdentifier()));
			// A false return means the request was not sent, so no response will arrive and the
			// state must move on here.
			if (!this.sendRequest(request))
				{
				// Pass through to DEVICE
				if (this.site != null)
					{
					this.goto_state(LoadState.DEVICE);
					}
				else 
					{
					this.goto_state(LoadState.FAILED);
   					Debug.print("failing due to no site and send request failed", false);
					}
				}
			break;
			}

			/*******************************************************************
			********************************************************************
			**
			** DEVICE
			** request for device record
			**
			**
			********************************************************************
			*******************************************************************/

			case DEVICE:
			{
			// Offline, only a cached disabled device kills the app. Otherwise the request is
			// tried, and a failed send skips straight to SNAPSHOT with the current bundle.
			if (!WebConnectionManager.hasNetworkConnection() && this.device != null && this.device.is_disabled()) 
				{
				this.goto_state(LoadState.KILLED);
				break;
				}

			String device_id = Platform.getDeviceID();
			String url = "?";

			// Locale.US keeps the id in ASCII digits whatever the device locale is, e.g.
			// "?application_id=12&udid=abc". site is non-null here because SITE reaches DEVICE
			// only with a cached or downloaded site.
			url += String.format(Locale.US, "application_id=%d", this.site.uid);
			url += "&";
			url += String.format(Locale.US, "udid=%s", device_id);

			Request request = new Request(this.receiver, 
				new StringBuilder()
					.append(Hosts.address_for_device_id())
					.append(url)
					.toString()
					);
			if (!this.sendRequest(request))
				{
				// Pass through to SNAPSHOT, circumventing admin options
				this.goto_state(LoadState.SNAPSHOT);
				}
			break;
			}
			/*******************************************************************
			********************************************************************
			**
			** ADMIN
			**
			********************************************************************
			*******************************************************************/

			case ADMIN:
			{
			Map<String, Integer> options = new HashMap<String, Integer>(3);
			// device is set by the DEVICE response before ADMIN is entered. The three options are
			// 0/1 flags plus the custom uid.
			options.put("staging", this.device.can_access_staging() ? 1 : 0);
			options.put("head", this.device.can_access_head() ? 1 : 0);
			options.put("custom", this.device.custom_snapshot_pointer_uid());
      		this.mediator.showAdminDialogWithOptions(options);
			break;
			}
			/*******************************************************************
			********************************************************************
			**
			** SNAPSHOT
			**
			********************************************************************
			*******************************************************************/

			case SNAPSHOT:
			{
			// Should we allow devices with custom snapshots to launch without network?
			if (!WebConnectionManager.hasNetworkConnection())
				{
				if (this.device != null && this.device.is_disabled())
					{
					this.goto_state(LoadState.KILLED);
					break;
					}
				if (this.site.is_disabled())
					{
					this.goto_state(LoadState.KILLED);
					break;
					}
				}
			
			// If the user selected the head snapshot bundle, have to go
			// to the network for it regardless of what may be cached. Otherwise just
			// check the cache before sending any requests over the network.
			String address;
			// HEAD always goes to the network. Other bundles first resolve a uid and use a locally
			// cached snapshot when one exists.
			if (this.bundle == BundleType.HEAD)
				{
				address = Hosts.address_for_head_snapshot(this.site.uid);
				}
			else
				{
				long uid = 0;
				switch (this.bundle)
					{
					case PRODUCTION:
						uid = this.site.production_id;
						break;
					case STAGING:
						uid = this.site.staging_id;
						break;
					case CUSTOM:
						if (this.device != null)
							{
							uid = this.device.custom_snapshot_pointer_uid();
							}
						break;
					default:
						break;
					}

				// A missing or zero id for the chosen bundle means there is no content to load.
				if (uid <= 0)
					{
					this.goto_state(LoadState.FAILED_NO_BUNDLE);
					break;
					}

				// Ensure that the snapshot is not already cached locally:
				Snapshot snapshot = Datastore.get_snapshot(uid);
				if (snapshot != null)
					{
					// Succesfully fetched the snapshot remotely before, grab it:
					this.snapshot = snapshot;
 
					// Go straight to configuration:
					this.goto_state(LoadState.CONFIGURATION);
					break;
					}

				// Fetch the snapshot if it was not already cached:
				address = Hosts.address_for_snapshot(uid);
				}

			Request request = new Request(this.receiver, address);
			if (!this.sendRequest(request))
				{
				// if there's an active site and a snapshot, then use it.
				if ((this.site != null) && (this.snapshot != null))
					{
					// Skip the remaining steps
					this.goto_state(LoadState.CONFIGURATION);
					}
				else 
					{
  					Debug.print("failing due to no site or snapshot " + this.site + " " + this.snapshot, false);
					this.goto_state(LoadState.FAILED);
					}
				}
			break;
			}

			/*******************************************************************
			********************************************************************
			**
			** VERIFY_SNAPSHOT_DATA
			**
			********************************************************************
			*******************************************************************/

			case VERIFY_SNAPSHOT_DATA:
			{   
			// If the device record changed, reset the snapshot state
			// and clear the flag so it is not reset again
			if (this.device_record_updated)
				{
				this.device_record_updated = false;
				this.snapshot.state = 0;
				Datastore.put_snapshot(this.snapshot);
				}

			// Too many attempts:
			if (this.retry_count++ >= 3)
				{
				// device update is mandatory
    			if (this.device != null && this.device.is_auto_update())
    				{
    				// with the content already on hand, and
					if (this.snapshot != null
							// in the current language, and
							&& this.snapshot.language.equals(this.mediator.getApplicationLanguage())
							// already updated
							&& this.snapshot.state == 2)
    					{
    					// Then use the application as it was downloaded:
    					this.goto_state(LoadState.POSTPONED);
    					}
    				else
    					{
    					// Otherwise, the only other option is to fail hard.
    					this.goto_state(LoadState.FAILED);
    					}
    				}
    			else
    				{
					this.goto_state(LoadState.RETRY);
    				}
				break;
				}

			// If there is no site or no snapshot then failure
			if ((this.site == null) || (this.snapshot == null))
				{
   				Debug.print("failing could not verify snapshot data " + this.site + " " + this.snapshot, false);
				this.goto_state(LoadState.FAILED);
				break;
				}

			// Any non-zero state in the current language (1, 2 or 3) skips filtering and goes to
			// CLEAN.
			if (this.snapshot.language.equals(this.mediator.getApplicationLanguage()) &&
				this.snapshot.state != 0)
				{
				// The snapshot is in the current application language
				// and its state is not idle, so clean and go.
				this.goto_state(LoadState.CLEAN);
				break;
				}

			if (this.snapshot.language.equals(this.mediator.getApplicationLanguage()) && this.downloadset != null)
				{
				// A download set exists for the current language; cancel
				// its downloads and clean.
				this.downloadset.cancelDownloads();
				this.downloadset = null;
				this.goto_state(LoadState.CLEAN);
				break;
				}

			assert(this.downloadset == null);

			// Let the user filter the download set, then continue.
			
			this.goto_state(LoadState.FILTER_DOWNLOAD_SET);

			break;
			}

			/*******************************************************************
			********************************************************************
			**
			** CONFIGURATION - Downloading ApplicationConfiguration
			**
			********************************************************************
			*******************************************************************/

			case CONFIGURATION: 
			{
			if (!WebConnectionManager.hasNetworkConnection() && this.snapshot == null)
				{
				this.goto_state(LoadState.KILLED);
				break;
				}

			long configuration_id = this.snapshot.configuration_id;
			long configuration_version_id = this.snapshot.configuration_version_id;
			ApplicationConfiguration configuration = Datastore.get_application_configuration(configuration_id, configuration_version_id);
			// A configuration already cached for this id and version needs no request.
			if (configuration != null)
				{
				this.goto_state(LoadState.VERIFY);
				break;
				}

			Request request = new Request(this.receiver, Hosts.address_for_version(configuration_id, configuration_version_id));
			if (!this.sendRequest(request))
				{
				// Fail softly, use what we have:
				this.goto_state(LoadState.REVERT_AND_VERIFY);
				}
			break;
			}

			/*******************************************************************
			********************************************************************
			**
			** REVERT_AND_VERIFY
			** Reload the active records and verify them
			**
			********************************************************************
			*******************************************************************/

			case REVERT_AND_VERIFY:
			{
			// Discards the site, snapshot and device picked up during this run and reloads the
			// active records, so verification runs against what is already installed.
			this.site = Datastore.get_active_site();
			this.snapshot = Datastore.get_active_snapshot();
			this.device = Datastore.get_active_device();
			this.goto_state(LoadState.VERIFY);
			break;
			}

			/*******************************************************************
			********************************************************************
			**
			** VERIFY
			**
			********************************************************************
			*******************************************************************/

			case VERIFY:
			{
			this.goto_state(LoadState.VERIFY_LANGUAGE);

			break;
			}

			/*******************************************************************
			********************************************************************
			**
			** VERIFY_LANGUAGE
			** See if a language is available
			**
			********************************************************************
			*******************************************************************/

			case VERIFY_LANGUAGE:
			{
			// If there is no site or no snapshot then failure
			if ((this.site == null) || (this.snapshot == null))
				{
   				Debug.print("failing could not verify language " + this.site + " " + this.snapshot, false);
				this.goto_state(LoadState.FAILED);
				break;
				}

			// Get the languages for the application
			ApplicationConfiguration configuration = Datastore.get_application_configuration(this.snapshot.configuration_id, this.snapshot.configuration_version_id);

			// Fail if there is no configuration:
			if (configuration == null)
				{
				this.goto_state(LoadState.FAILED_FATAL);
				break;
				}

			// Fail if there are no languages
			if (configuration.languages == null || configuration.languages.size() == 0)
				{
				this.goto_state(LoadState.FAILED_NO_DEFAULT_LANGUAGE);
				break;
				}

			// Find a language for rendering
			String app_language = this.mediator.getApplicationLanguage();

			// See if we support the user selected language
			boolean app_language_supported = false;
			// Matched against every configured language without a Platform check; LANGUAGE2 adds
			// that check.
			for (int i = 0; i < configuration.languages.size(); i++)
				{
				if (app_language.equals(configuration.languages.get(i)))
					{
					app_language_supported = true;
					break;
					}
				}

			Snapshot snapshot = Datastore.get_active_snapshot();
			if (snapshot == null)
				{
				// Ensure that language selection has been shown at least once:
				
				if (!this.language_state_handled)
					{
					this.goto_state(LoadState.LANGUAGE2);
					break;
					}
				
				// Verify language was supplied
				if (app_language_supported)
					{
					this.goto_state(LoadState.VERIFY_SNAPSHOT_DATA);
					}
				else 
					{
					// Seemingly impossible situation
					this.goto_state(LoadState.FAILED_FATAL);
					}
				break;
				}

			// Alert the user the language of the content will change and
			// offer them a choice to remedy:
			if (!app_language_supported)
				{
				if (this.update_is_mandatory(this.site, snapshot, this.bundle, app_language))
					{
					this.mediator.showLanguageChangeMandatoryDialog();
					}
				else
					{
					this.mediator.showLanguageChangeOptionalDialog();
					}
				break;
				}

			// Ensure that language selection has been shown at least once:
			
			if (!this.language_state_handled)
				{
				this.goto_state(LoadState.LANGUAGE2);
				break;
				}

			// Verify language was supplied
			if (app_language_supported)
				{
				this.goto_state(LoadState.VERIFY_SNAPSHOT_DATA);
				}
			else 
				{
				// Seemingly impossible situation, verify failed.
				this.goto_state(LoadState.FAILED_FATAL);
				}
			break;
			}

			/*******************************************************************
			********************************************************************
			**
			** FILTER_DOWNLOAD_SET
			**
			********************************************************************
			*******************************************************************/

			case FILTER_DOWNLOAD_SET:
			{

			// show download set filter dialog
			this.mediator.showDownloadSetFilterDialog(this.snapshot.uid);
			break;
			}

			/*******************************************************************
			********************************************************************
			**
			** LANGUAGE2
			** Verify the application language against the configuration,
			** optionally showing language selection.
			********************************************************************
			*******************************************************************/

			case LANGUAGE2:
			{
			// Ensure we have a site and snapshot
			if ((this.site == null) || (this.snapshot == null))
				{
				this.goto_state(LoadState.FAILED_FATAL);
				break;
				}

			// Get the languages for the application
			ApplicationConfiguration configuration = Datastore.get_application_configuration(this.snapshot.configuration_id, this.snapshot.configuration_version_id);

			// Fail if there is no configuration:
			if (configuration == null)
				{
				this.goto_state(LoadState.FAILED_FATAL);
				break;
				}

			// Fail if there are no languages
			if (configuration.languages == null || configuration.languages.size() == 0)
				{
				this.goto_state(LoadState.FAILED_NO_DEFAULT_LANGUAGE);
				break;
				}

			// Find a language for rendering
			String app_language = this.mediator.getApplicationLanguage();

			// See if we support the preset language
			boolean app_language_supported = false;
			for (int i = 0; i < configuration.languages.size(); i++)
				{
				if (app_language.equals(configuration.languages.get(i)))
					{
					app_language_supported = true;
					break;
					}
				}

			// If the language is not present in the config and
			// there is only one language, that IS the language:
			if (!app_language_supported && (configuration.languages.size() == 1))
				{
				app_language = configuration.languages.get(0);
				app_language_supported = true;
				}

			// Edge case: the language is present in the configuration
			// but is not supported by the app version.
			if (app_language_supported && !Platform.isLanguageSupported(app_language))
				{
				this.goto_state(LoadState.FAILED_INVALID_APPLICATION_LANGUAGE);
				break;
				}

			// Show the language dialog if the current selected language is not in the application
			// or you forced the language dialog to show.
			boolean show_language_selection = false;

			// Always show language selection if language not set
			if (!app_language_supported)
				{
				show_language_selection = true;
				}

			// If more than one language, optionally show language selection:
			if (configuration.languages != null && configuration.languages.size() > 1)
				{
				// Admin option to always show language selection:
				if ((this.device != null) && this.device.is_force_language_selection())
					{
					show_language_selection = true;
					}

				// Task option to show language selection once:
				if (this.force_language_selection_to_show_once)
					{
					show_language_selection = true;
					}

				// Config option to always show language selection:
				if (Autour.getConfig().forceLanguageSelection())
					{
					show_language_selection = true;
					}
				}

			if (!show_language_selection)
				{
				// Update the application language if it changed
				if (!app_language.equals(this.mediator.getApplicationLanguage()))
					{
					this.mediator.loaderWillChangeLanguage();
						this.mediator.setApplicationLanguage(app_language);
					}

				// Continue:
				this.goto_state(LoadState.VERIFY);
				}
			else 
				{
				// turn control over to the language dialog and wait for it to be closed
				this.mediator.showLanguageDialog(new ArrayList<String>(configuration.languages));

				// Only force the selection once:
				this.force_language_selection_to_show_once = false;
				}
				
			// Set even while the dialog is open, so VERIFY_LANGUAGE does not send the flow back
			// here after the selection.
			this.language_state_handled = true;
			break;
			}

			/*******************************************************************
			********************************************************************
			**
			** CONFIRM
			**
			********************************************************************
			*******************************************************************/

			case CONFIRM:
			{
			boolean is_mandatory = true;
			Snapshot existing_snapshot = Datastore.get_active_snapshot();
			if (existing_snapshot == null)
				{
				is_mandatory = true;
				}
			else
				{
				// Same rule as the SITE response: no active snapshot always means a mandatory
				// download.
				is_mandatory = this.update_is_mandatory(this.site, existing_snapshot, this.bundle, this.mediator.getApplicationLanguage());
				}

			// Present the user with a dialog telling them we are going to download the content,
			// either mandatory or optional.
			if (is_mandatory)
				{
				this.mediator.showMandatoryConfirmDownloadDialog();
				}
			else
				{
				this.mediator.showConfirmDownloadDialog();
				}
			break;
			}

			/*******************************************************************
			********************************************************************
			**
			** PREPARE_DOWNLOAD
			**
			********************************************************************
			*******************************************************************/

			case PREPARE_DOWNLOAD:
			{
			// If there's no connection give up.
			if (!WebConnectionManager.hasNetworkConnection())
				{
				this.goto_state(LoadState.FAILED);
				break;
				}

			this.mediator.loaderWillUpdate();

			// Show the download progress dialog:
			this.mediator.showDownloadProgressDialog();

			// Finally, start the download by switching to the download state.
			this.goto_state(LoadState.DOWNLOAD);

			break;
			}
			/*******************************************************************
			********************************************************************
			**
			** DOWNLOAD
			** Queue file downloads; the completion callback
			** re-enters DOWNLOAD when they are done.
			********************************************************************
			*******************************************************************/

			case DOWNLOAD:
			{
			
			// Each entry into DOWNLOAD either finishes or queues the remaining files. Completion
			// callbacks and any response that arrives in this state both re-enter it.
			if (this.downloadset.isDownloadComplete())
				{
				this.mediator.hideDownloadProgressDialog();
				// Dropping the set here means the later VERIFY_SNAPSHOT_DATA pass does not take
				// the cancel-and-clean branch.
				this.downloadset = null;

				this.goto_state(LoadState.VERIFY);
				break;
				}

			this.downloadset.queueDownloads();

			break;
			}
			/*******************************************************************
			********************************************************************
			**
			** CLEAN
			** Move the latest download into the snapshot
			** and remove other downloads for the application
			********************************************************************
			*******************************************************************/

			case CLEAN:
			{
			// Return if there's already a completed snapshot
			if (this.snapshot.state == 2)
				{
				this.goto_state(LoadState.UPDATED);
				break;
				}

			// Update the database caches and config pointers:
			Datastore.set_active_site(this.site);
			Datastore.set_active_snapshot(this.snapshot);
			Datastore datastore = new Datastore();
			// cache_all is true when either the app config or the device record asks for data in
			// every language to be preserved.
			boolean cache_all = Autour.getConfig().preserveDataForAllLanguages() || (this.device != null && this.device.is_cache_all());
			try
				{
				datastore.clean_non_active(cache_all);
				}
			finally
				{
				datastore.finish();
				}

			// Language and state 2 are written only after cleaning. START and VERIFY_SNAPSHOT_DATA
			// rely on the pair (current language, state 2) to skip updating.
			this.snapshot.language = this.mediator.getApplicationLanguage();
			this.snapshot.state = 2;
			Datastore.put_snapshot(this.snapshot);

			this.goto_state(LoadState.UPDATED);
			break;
			}

			/*******************************************************************
			********************************************************************
			**
			** RETRY
			**
			********************************************************************
			*******************************************************************/

			case RETRY:
			{
			this.mediator.showRetryDialog();
			break;
			}
			/*******************************************************************
			********************************************************************
			**
			** FAILED_*
			**
			********************************************************************
			*******************************************************************/

			case FAILED_FATAL:
				this.mediator.showFailDialog(S.DOWNLOAD_FAILED_FATAL());
				break;
			case FAILED_INVALID_APPLICATION_LANGUAGE:
			
				this.mediator.showFailDialog(S.DOWNLOAD_FAILED_INVALID_APPLICATION_LANGUAGE());
				break;
			case FAILED_NO_DEFAULT_LANGUAGE:
				
				this.mediator.showFailDialog(S.DOWNLOAD_FAILED_NO_LANGUAGE());
				break;
			case FAILED_LANGUAGE_NOT_SUPPORTED:
				
				this.mediator.showFailDialog(S.DOWNLOAD_FAILED_NO_LANGUAGE());
				break;
			case FAILED_DECLINED_MANDATORY_UPDATE:
				
				this.mediator.showFailDialog(S.DOWNLOAD_FAILED_MANDATORY());
				break;
			case FAILED_NO_BUNDLE:
				
				this.mediator.showFailDialog(S.DOWNLOAD_FAILED_NO_CONTENT());
				break;
			case FAILED:
				
				this.mediator.showFailDialog(S.DOWNLOAD_FAILED());
				break;
			case KILLED:
				
				this.mediator.showFailDialog(S.DOWNLOAD_FAILED_VERSION_DEPRECATED());
				break;

			/*******************************************************************
			********************************************************************
			**
			** COMPLETE STATES
			**
			********************************************************************
			*******************************************************************/

			case IDLE:
				// App * -> Loader.Idle
				if (this.downloadset != null)
					{
					// There could be a downloadset still running in the background
					// (created after FILTER_DOWNLOAD_SET), so cancel it here.
					this.downloadset.cancelDownloads();
					this.downloadset = null;
					}

				this.mediator.loaderIsIdle();
				break;

			case POSTPONED:
				// App * -> Loader.Postponed, 
				// the existing snapshot is used as it is.
				this.mediator.loaderIsPostponed();
				this.goto_state(LoadState.COMPLETE);
				break;

			case UPDATED:
				// App * -> Loader.Updated, 
				// once all data has been fetched for a snapshot.
				this.mediator.loaderIsUpdated();
				this.goto_state(LoadState.COMPLETE);
				break;

			// Moving to IDLE before calling loaderIsComplete means isTaskRunning is already false,
			// so the mediator can start the next task from inside the callback and doStartTask's
			// assert holds.
			case COMPLETE:
				// App <- Loader.?
				// runs after Updated or Postponed
				this.goto_state(LoadState.IDLE);
				this.mediator.loaderIsComplete(this.currentTask);
				break;

			/*******************************************************************
			********************************************************************
			**
			** END STATES
			**
			********************************************************************
			*******************************************************************/

			default:
				// Reached only for a LoadState constant with no case above.
				throw new RuntimeException(state.toString());
			}
		}
	private boolean sendRequest(Request request) {
		// DownloadSet headers are added to every loader request.
		DownloadSet.addHeadersToRequest(request);
		return WebConnectionManager.sendRequest(request);
	}

	private void handle_state_response(Response response) {
		Debug.print("handling state response " + this.state, false);

		// Responses that arrive in a state with no case here are dropped.
		switch (this.state)
			{
			/*******************************************************************
			********************************************************************
			**
			** DEVICE state response
			**
			** Device is the device record for the application install.
			** A 404 means no record exists; otherwise the response is
			** parsed as JSON.
			**
			********************************************************************
			*******************************************************************/

			case DEVICE:
			{
			Device device = null;

			// A 404 means no record exists. A default Device is stored and made active, and the
			// flow continues with it.
			if (response.code == HttpURLConnection.HTTP_NOT_FOUND)
				{
				// No device record exists, use a default one
				device = new Device();
				}
			else 
				{
				device = this.parseJSON(Device.class, response);

				// The response could not be parsed as a device record
				if (device == null)
					{
					// An unparseable record leaves the cached device in place.
					// ENSURE_UPDATED_DEVICE ends there; other tasks continue to SNAPSHOT without
					// admin options.
					if (this.currentTask == LoaderTask.ENSURE_UPDATED_DEVICE)
						{
						this.goto_state(LoadState.COMPLETE);
						}
					else 
						{
						this.goto_state(LoadState.SNAPSHOT);
						}
					break;
					}
				}

			// The change flag is copied to the field only after the ENSURE_UPDATED_DEVICE and
			// disabled exits. Only a flow that continues to verification resets the snapshot
			// state.
			boolean device_record_updated = true;

			if (this.device != null && this.device.equals(device))
				{
				device_record_updated = false;
				}

			Datastore.set_active_device(device);

			this.device = device;

			// ENSURE_UPDATED_DEVICE completes before the disabled check, so only the record
			// refresh runs for that task.
			if (this.currentTask == LoaderTask.ENSURE_UPDATED_DEVICE)
				{
				this.goto_state(LoadState.COMPLETE);
				break;
				}

			// Disabled devices cannot participate in the application
			if (this.device.is_disabled())
				{
				this.goto_state(LoadState.KILLED);
				break;
				}

			this.device_record_updated = device_record_updated;

			// Devices with access to staging, head or a custom snapshot
			// get to pick their bundle

			if (this.device.can_access_staging() || this.device.can_access_head() || this.device.custom_snapshot_pointer_uid() != 0)
				{
				// a dialog is shown so the user can pick their test bundle
				this.goto_state(LoadState.ADMIN);
				break;
				}

			// lets get the latest snapshot
			this.bundle = BundleType.PRODUCTION;
			this.goto_state(LoadState.SNAPSHOT);
			break;
			}

			/*******************************************************************
			********************************************************************
			**
			** SITE state response
			** Application version downloaded.
			**
			********************************************************************
			*******************************************************************/

			case SITE:
			{
			Site dlsite = this.parseJSON(Site.class, response);
			if (dlsite == null)
				{
				// Fall back to cached data:
				this.goto_state(LoadState.REVERT_AND_VERIFY);
				break;
				}
			else
				{
				if (this.site == null)
					{
  					Debug.print("putting dlsite " + dlsite, false);	
					// The downloaded site becomes active only when none was cached. Otherwise it
					// is stored when its version_id differs but is not made active yet; CLEAN
					// activates it later.
					Datastore.put_site(dlsite);
					Datastore.set_active_site(dlsite);
					}
				else if (this.site.version_id != dlsite.version_id)
					{
					Datastore.put_site(dlsite);
					}

				// Kill mandatory cut off for application:
				if (dlsite.min_version != null && Platform.compareVersions(dlsite.min_version, Platform.getApplicationVersion()) > 0)
					{
					// The site is made active before KILLED so that a later offline launch finds
					// the cut-off in SITE's no-network checks.
					Datastore.set_active_site(dlsite);
					this.goto_state(LoadState.KILLED);
					break;
					}
				if (dlsite.is_disabled())
					{
					Datastore.set_active_site(dlsite);
					this.goto_state(LoadState.KILLED);
					break;
					}

				// Mark the active snapshot if the update is mandatory
				Snapshot current = Datastore.get_active_snapshot();
				if (current != null)
					{
					boolean is_mandatory = this.update_is_mandatory(dlsite, current, this.bundle, this.mediator.getApplicationLanguage());
					if (is_mandatory)
						{
						// State 3 marks the active snapshot as needing confirmation. The snapshot
						// states used here are 0 (reset), 1 (nothing to download), 2 (cleaned and
						// complete) and 3.
						current.state = 3; // requires confirmation
						Datastore.put_snapshot(current);
						}
					}

				// Pass the success onto to the next state:
				this.site = dlsite;
				this.goto_state(LoadState.DEVICE);
				break;
				}
			}

			/*******************************************************************
			********************************************************************
			**
			** SNAPSHOT state response
			**
			********************************************************************
			*******************************************************************/

			case SNAPSHOT:
			{
			if(response.code == HttpURLConnection.HTTP_OK)
			{
				Datastore datastore = new Datastore();
				try
				{
					Snapshot snapshot = new Snapshot();

					switch(this.bundle)
					{
						// With CUSTOM and no device, uid stays at the Snapshot default.
						case PRODUCTION:
							snapshot.uid = this.site.production_id;
							break;
						case STAGING:
							snapshot.uid = this.site.staging_id;
							break;
						case HEAD:
							// HEAD snapshots get the current time as uid, so each head fetch is
							// stored as a new snapshot and is never matched by SNAPSHOT's cache
							// lookup.
							snapshot.uid = System.currentTimeMillis();
							break;
						case CUSTOM:
							if(this.device != null)
							{
								snapshot.uid = this.device.custom_snapshot_pointer_uid();
							}
						break;
					}

					long t1 = System.currentTimeMillis();

					Debug.print("STARTING SNAPSHOT PARSING at " + t1, false);

					boolean success = Datastore.load_snapshot_entries(snapshot, response.data);
					snapshot.language = this.mediator.getApplicationLanguage();
					success = success && Datastore.put_snapshot(snapshot);

					long t2 = System.currentTimeMillis();

					long delta = t2 - t1;

					Debug.print("FINISHED SNAPSHOT PARSING at " + t2 + " delta " + delta + " success " + success, false);

					this.snapshot = success ? snapshot : null;

				}
				catch(Exception e)
				{
					Debug.error("EXCEPTION READING SNAPSHOT");
					e.printStackTrace();

					throw new RuntimeException(e);
				}
				finally{
					// finish runs on both success and failure. The exception is rethrown unchecked
					// after finish has run.
					datastore.finish();
				}

				if(this.snapshot != null)
				{
					this.goto_state(LoadState.CONFIGURATION);
				}
				else
				{
					// Soft fail over to cached data:
					this.goto_state(LoadState.REVERT_AND_VERIFY);
				}
				break;
			}
			else
			{
				// Fall back to cached data:
				this.goto_state(LoadState.REVERT_AND_VERIFY);
				break;
			}
			}

			/*******************************************************************
			********************************************************************
			**
			** CONFIGURATION state response
			**
			********************************************************************
			*******************************************************************/

			case CONFIGURATION:
			{
			ApplicationConfiguration configuration = this.parseJSON(ApplicationConfiguration.class, response);
			if (configuration == null)
				{
				// The configuration could not be downloaded, fall back to cached data:
				this.goto_state(LoadState.REVERT_AND_VERIFY);
				break;
				}
			else
				{
				if (!Datastore.put_application_configuration(configuration))
					{
					// Fall back to cached data:
					this.goto_state(LoadState.REVERT_AND_VERIFY);
					break;
					}

				this.goto_state(LoadState.VERIFY);
				}
			break;
			}

			/*******************************************************************
			********************************************************************
			**
			** DOWNLOAD state response
			**
			********************************************************************
			*******************************************************************/

			case DOWNLOAD:
			{
			Debug.print("remaining in state download", false);
			this.goto_state(LoadState.DOWNLOAD);
			break;
			}
			}
		}

	private <T extends Model> T parseJSON(Class<T> clazz, Response response)
		{
		T result = null;
		try
			{
			// Non-200 codes, a non-JSON content type and any exception thrown during reading all
			// give null. A missing content-type header ends in the catch as well.
			if (response.code != HttpURLConnection.HTTP_OK)
				{
				return null;
				}

			String type = response.getHeader("content-type");
			if (!type.contains("application/json"))
				{
				return null;
				}

			// The body is decoded as UTF-8 before mapping.
			String s = new String(response.data, Charsets.UTF_8);
			result = Model.objectmapper.readValue(s, clazz);

			Debug.print("deserialized:\n" + result, false);
			}
		catch (Exception ex)
			{
			Debug.error(ex.toString());
			}
		return result;
		}

	private void handle_state_dialog_dismissal(IAutourDialog dialog)
	{
		Debug.print("handling state dialog dismissal: state " + this.state + " dialog " + dialog, false);
		switch (this.state)
		{
			case LANGUAGE:
			{
				// Language selected during LANGUAGE:
				if (dialog.getContext().equals("language-dialog"))
				{
					String code = ((IAutourDialog.Language) dialog).getSelectedLanguageCode();
					if (!Platform.isLanguageSupported(code))
					{
						this.goto_state(LoadState.FAILED_INVALID_APPLICATION_LANGUAGE);
						return;
					}
					this.mediator.setApplicationLanguage(code);

					this.goto_state(LoadState.START);
				}
				break;
			}
			case ADMIN:
			{
				// The admin dialog selects the snapshot bundle
				if (dialog.getContext().equals("admin-dialog"))
				{
					int button = ((IAutourDialog.Message) dialog).getSelectedButton();
					// Button indices map to bundles as 0 HEAD, 1 STAGING, 2 PRODUCTION, 3 CUSTOM;
					// any other index keeps the current bundle.
					if (button == 2)
					{
						this.bundle = BundleType.PRODUCTION;
					}
					else if (button == 1)
					{
						this.bundle = BundleType.STAGING;
					}
					else if (button == 0)
					{
						this.bundle = BundleType.HEAD;
					}
					else if (button == 3)
					{
						this.bundle = BundleType.CUSTOM;
					}
					this.goto_state(LoadState.SNAPSHOT);
				}
				break;
			}
			case VERIFY_LANGUAGE:
			{
				if (dialog.getContext().equals("language-change-mandatory-dialog"))
				{
					switch (((IAutourDialog.Message) dialog).getSelectedButton())
					{
						case 0:
							this.force_language_selection_to_show_once = true;
							this.goto_state(LoadState.LANGUAGE2);
							break;
						case 1:
							this.goto_state(LoadState.FAILED_LANGUAGE_NOT_SUPPORTED);
							break;
					}
				}

				if (dialog.getContext().equals("language-change-optional-dialog"))
				{
					switch (((IAutourDialog.Message) dialog).getSelectedButton())
					{
						case 0:
							this.force_language_selection_to_show_once = true;
							this.goto_state(LoadState.LANGUAGE2);
							break;
						case 1:
							this.goto_state(LoadState.REVERT_AND_VERIFY);
							break;
					}
				}
				break;
			}
			case FILTER_DOWNLOAD_SET:
			{
				if (dialog instanceof DownloadSetFilterDialog)
				{
					this.downloadset = ((DownloadSetFilterDialog) dialog).getDownloadSet();

					// Nothing to download, go straight to clean:
					if (this.downloadset == null || this.downloadset.isDownloadComplete())
					{
						this.downloadset = null;
						this.snapshot.state = 1;
						Datastore.put_snapshot(this.snapshot);

						this.goto_state(LoadState.CLEAN);
						break;
					}

					// Listeners are registered only for a set that still has downloads;
					// onDownloadComplete relies on this to resume DOWNLOAD.
					this.downloadset.addOnDownloadProgressListener(this);
					this.downloadset.addOnDownloadCompleteListener(this);

					// Present the user with the modal about downloading new content
					this.goto_state(LoadState.CONFIRM);
				}
				break;
			}
			case LANGUAGE2:
			{
				// Language selected during LANGUAGE2:
				if (dialog.getContext().equals("language-dialog"))
				{
					String code = ((IAutourDialog.Language) dialog).getSelectedLanguageCode();
					if (!Platform.isLanguageSupported(code))
					{
						this.goto_state(LoadState.FAILED_INVALID_APPLICATION_LANGUAGE);
						return;
					}
					this.mediator.setApplicationLanguage(code);
					this.goto_state(LoadState.VERIFY);
				}
				break;
			}

			case CONFIRM:
			{
				if (dialog.getContext().equals("confirm-dialog-optional"))
				{
					switch (((IAutourDialog.Message) dialog).getSelectedButton())
					{
						case 0:
							this.goto_state(LoadState.PREPARE_DOWNLOAD);
							break;
						case 1:
							this.goto_state(LoadState.REVERT_AND_VERIFY);
							break;
						default:
							throw new RuntimeException("invalid button: " + ((IAutourDialog.Message) dialog).getSelectedButton());
					}
				}
				else if (dialog.getContext().equals("confirm-dialog-mandatory"))
				{
					switch (((IAutourDialog.Message) dialog).getSelectedButton())
					{
						case 0:
							this.goto_state(LoadState.PREPARE_DOWNLOAD);
							break;
						case 1:
							this.goto_state(LoadState.FAILED_DECLINED_MANDATORY_UPDATE);
							break;
						default:
							throw new RuntimeException("invalid button: " + ((IAutourDialog.Message) dialog).getSelectedButton());
					}
				}
				break;
			}

			case RETRY:
			{
				if (dialog.getContext().equals("retry-dialog"))
				{
					switch (((IAutourDialog.Message) dialog).getSelectedButton())
					{
						case 0: // RETRY
							// Allow one more verification attempt
							this.retry_count = 2;
							this.goto_state(LoadState.VERIFY);
							break;
						case 1: // DECLINED
							Debug.print("failing retry declined", false);
							this.goto_state(LoadState.FAILED);
							break;
						default:
							throw new RuntimeException("invalid button: " + ((IAutourDialog.Message) dialog).getSelectedButton());
					}
				}
				break;
			}
			case FAILED:
			case FAILED_NO_BUNDLE:
			case FAILED_NO_DEFAULT_LANGUAGE:
			case FAILED_DECLINED_MANDATORY_UPDATE:
			case FAILED_LANGUAGE_NOT_SUPPORTED:
			case FAILED_FATAL:
			case FAILED_INVALID_APPLICATION_LANGUAGE:
			case KILLED:
			{
				// Any dialog dismissed in these states returns to IDLE before the mediator is told
				// about the failure, so a new task can be started from loaderFailed.
				this.goto_state(LoadState.IDLE);

				// Unwind device configuration if there were any problems
				boolean unwind_device = false;
				// Auto-update devices ask the mediator to unwind device configuration after a
				// failure.
				if ((this.device != null) && this.device.is_auto_update())
				{
					unwind_device = true;
				}
				this.mediator.loaderFailed(unwind_device);
				break;
			}
		}
	}

	private void handle_dialog_dismissal(IAutourDialog dialog)
	{
		this.handle_state_dialog_dismissal(dialog);
	}

	void push_dismissed_dialog(IAutourDialog dialog)
	{
		this.dismissed_dialogs.push(dialog);
	}

	private void notify_dismissed_dialog()
	{
		IAutourDialog dialog;
		// Drains every queued dismissal before the current state is handled.
		while ((dialog = this.dismissed_dialogs.pop()) != null)
		{
			this.handle_dialog_dismissal(dialog);
		}
	}

	private boolean notify_response()
		{
		WebConnection.Response response = this.receiver.pop();
		if (null == response)
			{
			//No items in the queue
			return false;
			}
		
		this.handle_state_response(response);
		return true;
		}
	}
