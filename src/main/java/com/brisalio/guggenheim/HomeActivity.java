/*
 * Hosts one screen of URI-driven navigation: a content controller in the front view, an optional
 * side panel revealed by a SlidingViewGroup, and a stack of popup views on top. goToUri reads a
 * URI's "nav" query parameter and picks a mode: PUSH starts a new instance of this activity,
 * REPLACE swaps the content controller in place, SLIDE reveals a side panel, and POPUP stacks a
 * popup. A replace finishes only when contentControllerReady is called. URIs waiting to be shown
 * sit in urisToVisit, which onCreate seeds from saved state or the intent and gotoNextUri drains
 * one at a time. The navigating flag drops new requests until gotoNextUri or onResume clears it.
 * Screen push, pop and replace analytics events follow these steps, except while the activity is
 * restarting.
 */
package com.brisalio.guggenheim;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.google.common.base.Function;
import com.google.common.base.Objects;
import com.google.common.base.Predicate;
import com.google.common.base.Supplier;
import com.google.common.collect.Collections2;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.brisalio.autour.AutourActivityBase;
import com.brisalio.autour.Hosts;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.Device;
import com.brisalio.component.AnimationListenerBase;
import com.brisalio.component.BackgroundMediaHandler;
import com.brisalio.guggenheim.IGuggOmniAudioController.AudioPopupDisplay;
import com.brisalio.guggenheim.ui.HomeView;
import com.brisalio.guggenheim.ui.MessageController;
import com.brisalio.guggenheim.ui.MessageNotificationView;
import com.brisalio.guggenheim.ui.OmniAudioView;
import com.brisalio.guggenheim.ui.PopupView;
import com.brisalio.guggenheim.ui.UiUtil;
import com.brisalio.network.AssetRequestServerDelegate;
import com.brisalio.network.FileRequestServerDelegate;
import com.brisalio.network.TristanWebServer;
import com.brisalio.share.ShareUtil;
import com.brisalio.util.BasicEvent;
import com.brisalio.util.Debug;
import com.brisalio.util.ScreenEventFeature;
import com.brisalio.util.TristanLogger;
import com.brisalio.util.UriUtil;
import com.brisalio.util.ViewUtils;
import com.brisalio.widget.SlidingViewGroup;
import com.brisalio.widget.SlidingViewGroup.Side;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.List;

import javax.annotation.Nullable;

/**
 * Also acts as the slider's delegate and an OmniAudio listener; each instance holds one content
 * screen, while PUSH navigation opens a new instance that carries the earlier content URIs in its
 * URI stack.
 */
public class HomeActivity extends AutourActivityBase implements AnimationListenerBase.ITouchBlockingActivity,
		OmniAudio.Listener,
		SlidingViewGroup.PositionDelegate
{
	/**
	 * These keys serve both intent extras and the saved-state bundle, so onCreate can read the
	 * bundle first and fall back to the launching intent with the same key.
	 */
	public static final String EXTRA_CONTENT_URI = "contentUri";
	public static final String EXTRA_SLIDE_URI = "slideUri";
	public static final String EXTRA_POPUP_STACK = "popupStack";
	public static final String EXTRA_URI_STACK = "uriStack";
	/**
	 * Matched with equals in performActionForUri, so a URI only triggers photo sharing when it is
	 * exactly this value, with no added query.
	 */
	public static final Uri URI_PHOTO_SHARING = Uri.parse("internal://sharePhotos");
	/**
	 * Sent as the Intent.EXTRA_REFERRER value when external links are opened on API 17 and later.
	 */
	public static final String EXTRA_REFERRER_URL = "http://referrer.example";
	/**
	 * Set by restart(); while the flag is true, pushScreen, popScreen and replaceScreen log
	 * nothing, until gotoNextUri finds the queue empty.
	 */
	public static final String EXTRA_RESTARTING = "EXTRA_RESTARTING";
	/**
	 * Extra read from a REQUEST_URI result; a non-null value is navigated to with goToUri.
	 */
	public static final String RESULT_URI = "RESULT_URI";

	/**
	 * Chosen from the "nav" query parameter in goToUri; a missing or unknown value gives PUSH.
	 */
	public enum Nav {
		SLIDE,
		REPLACE,
		PUSH,
		POPUP
	}

	/**
	 * Request codes told apart in onActivityResult.
	 */
	public static final int REQUEST_PHOTO = 12535;
	public static final int REQUEST_URI = 12536;

	/**
	 * Static, so every instance in the process shares one server; onCreate adds its delegates only
	 * once, and onResume and onPause start and stop it.
	 */
	private static final TristanWebServer webServer = new TristanWebServer(Hosts.http_local_port());

	/**
	 * Set when goToUri begins a navigation that is not an external action; while true, later
	 * goToUri calls are dropped. gotoNextUri and onResume clear it.
	 */
	private boolean navigating;
	/**
	 * URI of the content shown now; only contentControllerReady assigns it, from transitioningUri.
	 */
	private Uri contentUri;
	/**
	 * Last URI slid to; it is persisted only while a side panel is showing.
	 */
	private Uri slideUri;
	/**
	 * Target of a REPLACE waiting for contentControllerReady; a non-null value means a replace is
	 * still in progress.
	 */
	private Uri transitioningUri;

	/**
	 * Open popups in display order; the last entry is the topmost and is the first one goBack
	 * closes.
	 */
	private Deque<Pair<IGuggController,PopupView>> popupStack = Lists.newLinkedList();
	/**
	 * Content URIs of the instances behind this one, as strings, taken from the intent; PUSH
	 * copies it, appends contentUri and hands it to the next instance.
	 */
	private Iterable<CharSequence> uriStack;
	/**
	 * Kept so that a header controller is rebuilt only when a new content controller reports a
	 * different header URI.
	 */
	private Uri currentHeaderUri = null;
	private ContentController currentContentController = null;
	private IGuggController currentHeaderController = null;
	/**
	 * Controller of the side panel now revealed; the flag below records whether its analytics pop
	 * has already been logged, so it is logged once.
	 */
	private IGuggController currentBehindSliderController = null;
	private boolean poppedBehindSliderController = false;
	/**
	 * URIs still to navigate to, in order. onCreate fills it, gotoNextUri takes from the front,
	 * and a REPLACE that arrives during another replace is put back at the front.
	 */
	private final Deque<Uri> urisToVisit = Lists.newLinkedList();
	private BroadcastReceiver inAppAlertReceiver;

	/**
	 * Font setting at creation time; onResume compares it with the stored preference and restarts
	 * when they differ.
	 */
	private boolean createdWithLargeFontSize;
	private boolean restarting;

	// interface elements
	private ViewGroup fullScreenContainer;
	private SlidingViewGroup slider;
	/**
	 * Inflated front layout holding the content area, header area, the omni audio view and the dim
	 * view.
	 */
	private ViewGroup frontView;
	private ViewGroup contentArea;
	private ViewGroup headerArea;
	private MenuController menuController;
	private WebViewController webController;
	private SearchController searchController;
	private HomeView homeView;
	public ViewGroup getFullScreenContainer() { return fullScreenContainer; }
	private OmniAudioView fullScreenOmniAudio;

	/**
	 * Full display width in pixels, not the slider's measured width.
	 */
	public int getSliderWidth() { return getResources().getDisplayMetrics().widthPixels; }

	public int getSlideMargin() {
		return slider.getSlideMargin();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Read first, so analytics stay silent for every screen rebuilt after a restart.
		restarting = getIntent().getBooleanExtra(EXTRA_RESTARTING, false);

		// The scale is written into the current configuration before super.onCreate, so views
		// inflated afterwards use it: 1.25 when the large font preference is on, 1 otherwise.
		createdWithLargeFontSize = isLargeFontSize();
		getResources().getConfiguration().fontScale = createdWithLargeFontSize ? 1.25f : 1f;
		//noinspection deprecation
		getResources().updateConfiguration(null, null);

		super.onCreate(savedInstanceState);

		// onCreate runs for every instance, but the server is static, so the delegate count keeps
		// the two path patterns from being registered twice.
		if (webServer.handlerDelegateCount() == 0)
		{
			webServer.addDelegateWithPathPattern("file", new FileRequestServerDelegate());
			webServer.addDelegateWithPathPattern("assets", new AssetRequestServerDelegate(getApplicationContext()));
		}

		// When a slide with a Uri command starts animating, the header nav controller and the
		// content controller learn the URI at once rather than only in onSlideComplete.
		slider = new SlidingViewGroup(this) {
			@Override
			protected void doAnimateSlide(final Side newSide, long duration,
					boolean resetSideAfterHiddenFront, final Object command) {
				super.doAnimateSlide(newSide, duration, resetSideAfterHiddenFront, command);
				if (command instanceof Uri) {
					if (currentHeaderController instanceof IGuggNavController)
						((IGuggNavController)currentHeaderController).setCurrentContentUri((Uri)command);
					currentContentController.setCurrentContentUri((Uri) command);
				}
			}
		};
		// Margin is a tenth of the screen width plus a fixed dimension; for example, a width of
		// 1080 px and a dimension of 24 px give 108 + 24 = 132 px.
		slider.setSlideMargin(getSliderWidth()/10 + getResources().getDimensionPixelOffset(R.dimen.slide_fixed_margin));

		// Banner for the active message notification; it starts hidden, and a tap opens the
		// matching message through showCurrentNotification.
		MessageNotificationView notificationView = new MessageNotificationView(this);
		notificationView.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(final View v) {
				showCurrentNotification(v);
			}
		});
		notificationView.setVisibility(View.GONE);

		// The container holds the slider at full size with the banner above it at the top; popups
		// are added to the window separately in goToPopup.
		fullScreenContainer = new FrameLayout(this);
		fullScreenContainer.addView(slider, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		fullScreenContainer.addView(notificationView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
		addContentView(fullScreenContainer, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		frontView = (ViewGroup)getLayoutInflater().inflate(R.layout.layout_front, null);
		contentArea = (ViewGroup)frontView.findViewById(R.id.front_content);
		headerArea = (ViewGroup)frontView.findViewById(R.id.header_content);
		homeView = new HomeView(this, frontView);
		// These three are created lazily by the *FromUri factories and then reused, which is why
		// lifecycle methods check them for null.
		menuController = null;
		webController = null;
		searchController = null;
		slider.setDelegate(this);

		Uri savedContentUri = null;
		Uri savedSlideUri = null;
		List<CharSequence> savedPopupStack = null;
		// A saved bundle takes priority; each value left null is then taken from the intent.
		if (savedInstanceState != null) {
			savedContentUri = savedInstanceState.getParcelable(EXTRA_CONTENT_URI);
			savedSlideUri = savedInstanceState.getParcelable(EXTRA_SLIDE_URI);
			savedPopupStack = savedInstanceState.getCharSequenceArrayList(EXTRA_POPUP_STACK);
		}

		// The URI stack always comes from the intent, never from the saved bundle, and is empty
		// when the extra is absent.
		uriStack = com.google.common.base.MoreObjects.firstNonNull(
				getIntent().<CharSequence>getCharSequenceArrayListExtra(EXTRA_URI_STACK),
				Lists.<CharSequence>newArrayList());

		if (savedContentUri == null) {
			savedContentUri = getIntent().getParcelableExtra(EXTRA_CONTENT_URI);
		}
		// Default first screen; nav=replace makes it load in place instead of pushing another
		// activity.
		if (savedContentUri == null) {
			savedContentUri = Uri.parse("internal://exhibition/?nav=replace");
		}
		if (savedSlideUri == null) {
			savedSlideUri = getIntent().getParcelableExtra(EXTRA_SLIDE_URI);
		}
		if (savedPopupStack == null) {
			savedPopupStack = getIntent().getCharSequenceArrayListExtra(EXTRA_POPUP_STACK);
		}
		if (savedPopupStack == null) {
			savedPopupStack = ImmutableList.of();
		}

		// Queue order is content, then slide, then popups from bottom to top, so restoring
		// rebuilds the layers in the order they were stacked; onResume starts the replay through
		// gotoNextUri.
		urisToVisit.clear();
		urisToVisit.add(savedContentUri);
		if (savedSlideUri != null) {
			urisToVisit.add(savedSlideUri);
		}
		for (CharSequence csPopupUri : savedPopupStack) {
			urisToVisit.add(Uri.parse(csPopupUri.toString()));
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Only RESULT_OK results are acted on; others just go to the superclass.
		if (resultCode == RESULT_OK)
		{
			if (requestCode == REQUEST_PHOTO) {
				// The picked photo's URI is handed to a share intent.
				startActivity(ShareUtil.intentSend(null, ShareUtil.getPhotoImageURI(this, data)));
			} else if (requestCode == REQUEST_URI) {
				Uri resultUri = (Uri)data.getParcelableExtra(RESULT_URI);
				if (resultUri != null)
					goToUri(resultUri);
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The popup stack is always written, possibly as an empty list.
		outState.putCharSequenceArrayList(EXTRA_POPUP_STACK, getPopupUriStack());
		if (null != contentUri) {
			// Passed through uriForPersisting so that a stateful controller can save its current
			// state in the URI.
			outState.putParcelable(EXTRA_CONTENT_URI, uriForPersisting(contentUri, currentContentController));
		}
		// The slide URI is saved only while a side panel is open; otherwise a restore would reopen
		// a panel the user had closed.
		if (null != slideUri && slider.getSideShowing() != Side.FRONT) {
			outState.putParcelable(EXTRA_SLIDE_URI, slideUri);
		}
	}

	/**
	 * An IGuggStateController may return a URI that reflects its current state; for any other
	 * controller the given URI comes back unchanged.
	 */
	private Uri uriForPersisting(Uri uri, IGuggController controller) {
		if (controller instanceof IGuggStateController) {
			uri = ((IGuggStateController)controller).getCurrentUri(uri);
		}
		return uri;
	}

	/**
	 * Builds the popup URIs in bottom-to-top order, the same order onCreate feeds back into
	 * urisToVisit. Collections2.transform gives a lazy view, so the copy into an ArrayList fixes
	 * the values at call time.
	 */
	protected ArrayList<CharSequence> getPopupUriStack() {
		Collection<CharSequence> popupUriStack = Collections2.transform(popupStack,
			new Function<Pair<IGuggController, PopupView>, CharSequence>() {
				@Override
				public CharSequence apply(final Pair<IGuggController, PopupView> value) {
					return uriForPersisting(value.second.getUri(), value.first).toString();
				}
			});
		return Lists.newArrayList(popupUriStack);
	}

	@Override
	public void onPause() {
		// The receiver exists only when onResume took its non-restart branch, so the null check
		// avoids unregistering one that was never registered.
		if (inAppAlertReceiver != null) {
			unregisterReceiver(inAppAlertReceiver);
			inAppAlertReceiver = null;
		}

		webServer.stop();

		if (currentContentController != null)
			currentContentController.onPause(ContentController.PauseEvent.ACTIVITY, null);
		// Audio callbacks stop while paused and are added again in onResume.
		OmniAudio.get().removeListener(this);

		BackgroundMediaHandler.onPause();

		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Hides every controller that exists; the lazily created ones may still be null.
		if (currentContentController != null)
			currentContentController.onHide();
		if (menuController != null)
			menuController.onHide();
		if (searchController != null)
			searchController.onHide();
		if (webController != null)
			webController.onHide();
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();


		// A PUSH leaves navigating true when it starts the next activity; clearing it here lets
		// this instance navigate again once the user returns.
		navigating = false;

		// If the font preference changed while this instance was away, it restarts without
		// animation and skips the rest of resuming.
		if (createdWithLargeFontSize != isLargeFontSize())
		{
			restart(false);
		}
		else
		{
			// Relays each alert broadcast to InAppAlertActivity and removes the sticky broadcast,
			// so that a later registration does not deliver it again.
			inAppAlertReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(final Context context, final Intent intent) {
					Debug.print("Received alert broadcast: " + intent);
					startActivity(
							new Intent(HomeActivity.this, InAppAlertActivity.class)
									.putExtras(intent.getExtras())
					);
					removeStickyBroadcast(intent);
				}
			};
			registerReceiver(inAppAlertReceiver, new IntentFilter(InAppAlertActivity.ACTION));

			webServer.start();

			OmniAudio.get().addListener(this);

			// Starts or continues draining urisToVisit; on the first resume this loads the content
			// URI chosen in onCreate.
			gotoNextUri();

			// Message notifications stay suspended while any popup is open.
			MessageController.get().setSuspended(popupStack.size() > 0);

			if (currentContentController != null)
				currentContentController.onResume();

			BackgroundMediaHandler.onResume();
		}
	}

	@Override
	public void onBackPressed() {
		goBack();
	}

	public void showCurrentNotification(final View v) {
		// Finds the inbox message for the active notification, logs that it was opened, and
		// navigates to its URI with the action parameter set to Notification.
		MessageManager.MessageContent msg = MessageInbox.get().getMessageMatchingContent(MessageController.get().getActiveNotification());
		if (msg != null) {
			MessageInbox.logMessage(msg, "Message_Opened", "Notification");
			goToUri(UriUtil.replaceQueryParameter(msg.getUri(), "action", "Notification").build());
		}
	}

	public void toggleFontSize(View view)
	{
		// Flips the stored preference and restarts without animation; a non-null view shows the
		// new value as its selected state.
		setLargeFontSize(!isLargeFontSize());
		if (view != null)
			view.setSelected(isLargeFontSize());
		restart(true);
	}

	public boolean isLargeFontSize()
	{
		// Stored in the "app" preferences under "large_font_size", false by default.
		return getSharedPreferences("app", MODE_PRIVATE).getBoolean("large_font_size", false);
	}

	protected void setLargeFontSize(final boolean largeFontSize) {
		// commit writes synchronously, so the instance started by restart reads the new value.
		getSharedPreferences("app", MODE_PRIVATE).edit().putBoolean("large_font_size", largeFontSize).commit();
	}

	public boolean shouldContinueAudioOnPause()
	{
		// Check if we are playing active audio in the omni player, or if the screen was off (probably audio already).
		// Otherwise we want to shut down any background audio when we hide
		if (OmniAudio.get().getActiveAudio() != null)
			return true;

		final PowerManager pm = (PowerManager)getSystemService(POWER_SERVICE);
		// With no active omni audio, playback is kept only while the screen is off.
		return !pm.isScreenOn();
	}

	public void restart(boolean dontAnimate)
	{
		// Finishes this instance, hides its controllers, then starts a copy of its own intent with
		// the current content URI, slide URI, URI stack and popup stack. A null slide URI
		// overwrites any slide URI left over from the earlier launch.
		finish();

		if (currentContentController != null)
			currentContentController.onHide();
		if (menuController != null)
			menuController.onHide();
		if (searchController != null)
			searchController.onHide();
		if (webController != null)
			webController.onHide();

		startActivity(getIntent()
				.putExtra(EXTRA_CONTENT_URI, uriForPersisting(contentUri, currentContentController))
				.putExtra(EXTRA_SLIDE_URI, slider.getSideShowing() == Side.FRONT ? null : slideUri)
				.putCharSequenceArrayListExtra(EXTRA_URI_STACK, Lists.<CharSequence>newArrayList(uriStack))
				.putCharSequenceArrayListExtra(EXTRA_POPUP_STACK, getPopupUriStack())
				.putExtra(EXTRA_RESTARTING, true)
		);

		if (dontAnimate)
		{
			// Zero resources turn off both the enter and the exit transition.
			overridePendingTransition(0, 0);
		}
	}

	public ContentController contentControllerFromUri(Uri uri) {
		try {
			if (UriUtil.uriPathsEqual(uri, "internal://exhibition/") || UriUtil.uriPathsEqual(uri, "exhibitions://current")) {
				return new ExhibitionListController(this);
			} else if (UriUtil.uriPathsEqual(uri, "internal://events/")) {
				return new WhatsOnController(this);
			} else if (UriUtil.uriPathsEqual(uri, "internal://settings/")) {
				return new PreferencesController(this);
			} else if (UriUtil.uriPathsEqual(uri, "internal://search/")) {
				if (searchController == null) {
					searchController = new SearchController(this);
				}
				return searchController;
			} else if (UriUtil.uriPathsEqual(uri, "internal://messages/")) {
				return new MessageInboxController(this);
			} else if (uri.getScheme().equals("stop")) {
				return new StopDetailController(this);
			} else if (uri.getScheme().equals("artwork")) {
				return new ArtworkDetailController(this);
			} else if (uri.getScheme().equals("artist")) {
				return new ArtistDetailController(this);
			} else if (uri.getScheme().equals("map")) {
				return new MapController(this);
			} else if (uri.getScheme().equals("nearme")) {
				return new NearMeController(this);
			} else if (uri.getScheme().equals("tour")) {
				return new TourController(this);
			} else if (UriUtil.uriPathsEqual(uri, "collection://onview") || uri.getScheme().equals("artworklist")) {
				return new ArtworkListController(this);
			} else if (uri.getScheme().equals("collection")) {
				return new BrowseByController(this);
			} else if (uri.getScheme().equals("videos")) {
				return new VideoListController(this);
			} else if (uri.getScheme().equals("video")) {
				return new VideoStopController(this);
			} else if (uri.getScheme().equals("zoom")) {
				return new ZoomImageController(this);
			} else if (uri.getScheme().equals("stories")) {
				return new StoryListController(this);
			} else if (uri.getScheme().equals("story")) {
				return new StoryCoverController(this);
			} else if (uri.getScheme().equals("chapter") || uri.getScheme().equals("timelineitem")) {
				return new ChapterController(this);
			} else if (uri.getScheme().equals("timeline")) {
				return new TimelineController(this);
			} else if (uri.getScheme().equals("timelinemap")) {
				return new TimelineMapController(this);
			} else if (UriUtil.uriPathsEqual(uri, "exhibitions://past")) {
				return new ArchivedExhibitionListController(this);
			}
		} catch (Exception e) {
			Debug.throwIfDebug(e, "Error loading content controller for: "+uri);
		}
		// Any URI that nothing above matches is shown in the shared WebViewController.
		if (webController == null)
			webController = new WebViewController(this);
		return webController;
	}

	/**
	 * Only the "toolbar" and "back" schemes give a header; null makes contentControllerReady keep
	 * the current header.
	 */
	public IGuggController headerControllerFromUri(Uri uri) {
		try {
			if (uri.getScheme().equals("toolbar")) {
				return new ToolbarController(this);
			} else if (uri.getScheme().equals("back")) {
				return new BackHeaderController(this, uri);
			}
		} catch (Exception e) {
			Debug.throwIfDebug(e, "Error loading header controller for: "+uri);
		}
		return null;
	}

	/**
	 * The menu controller is reused across reveals; keypad and related panels are built anew each
	 * time; null means no panel is revealed.
	 */
	public IGuggController sideControllerFromUri(Uri uri) {
		try {
			if (uri.getScheme().equals("menu")) {
				if (menuController == null)
					menuController = new MenuController(this);
				return menuController;
			} else if (uri.getScheme().equals("keypad")) {
				return new KeypadController(this);
			} else if (uri.getScheme().equals("related")) {
				return new RelatedContentController(this, uri);
			}
		} catch (Exception e) {
			Debug.throwIfDebug(e, "Error loading side controller for: "+uri);
		}
		return null;
	}

	/**
	 * Each popup controller is built around the given PopupView; null makes goToPopup show
	 * nothing.
	 */
	public IGuggController popupControllerFromUri(PopupView popupView, Uri uri) {
		try {
			if (uri.getScheme().equals("exhibition") || uri.getScheme().equals("exhibitions")) {
				return new ExhibitionPopupController(popupView, uri);
			} else if (uri.getScheme().equals("whatsonpopup") || uri.getScheme().equals("events") || uri.getScheme().equals("shops")) {
				return new WhatsOnDetailController(popupView, uri);
			} else if (uri.getScheme().equals("setup-coachmark")) {
				return new SetupCoachmarkController(popupView, uri);
			} else if (uri.getScheme().equals("nearme-overlay")) {
				return new NearMeOverlayController(popupView, uri);
			} else if (uri.getScheme().equals("annotation")) {
				return new MapAnnotationPopupController(popupView, uri);
			} else if (uri.getScheme().equals("timelinemapannotation")) {
				return new TimelineMapAnnotationPopupController(popupView, uri);
			} else if (uri.getScheme().equals("stop")) {
				return new StopDetailPopupController(popupView, uri);
			} else if (uri.getScheme().equals("messages")) {
				return new MessagePopupController(popupView, uri);
			}
		} catch (Exception e) {
			Debug.throwIfDebug(e, "Error loading popup controller for: "+uri);
		}
		return null;
	}

	/**
	 * Handles URIs that leave the app or open photo sharing. It returns true even when the device
	 * settings block the action, so goToUri still does not treat the URI as content.
	 */
	public boolean performActionForUri(final Uri uri) {
		boolean didPerform = false;

		if (uri.getScheme().equals("https") || uri.getScheme().equals("http") || uri.getScheme().equals("mailto") || uri.getScheme().equals("tel"))
		{
			didPerform = true;

			Device device = Datastore.get_active_device();
			if (device == null || device.enabled_links())
			{
				TristanLogger.logEvent(BasicEvent.instant("Information", "1.objectName", uri.toString()));

				Uri newUri = uri;
				// The nav parameter only means something inside this app, so it is removed before
				// the URI goes to another app.
				if (newUri.getQuery() != null) {
					newUri = UriUtil.removeQueryParameter(newUri, "nav").build();
				}
				Intent intent = new Intent(Intent.ACTION_VIEW);

				// API 17 and later pass the referrer as an extra; older versions open a redirect
				// URL with the target encoded into it, leaving "/" unencoded.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
					intent.setData(newUri);
					intent.putExtra(Intent.EXTRA_REFERRER, EXTRA_REFERRER_URL);
				} else {
					Uri referedUri = Uri.parse("http://referer-service.example/referer/1.0/?cache=0&uri="+Uri.encode(newUri.toString(), "/"));
					intent.setData(referedUri);
				}

				startActivity(intent);
			}
		}
		else if (URI_PHOTO_SHARING.equals(uri))
		{
			didPerform = true;

			Device device = Datastore.get_active_device();
			if (device == null || device.enabled_sharing())
			{
				UiUtil.beginPhotoSharing(this, REQUEST_PHOTO);
			}
		}
		return didPerform;
	}

	@Override
	public boolean sliderShouldListenForSwipeGestures(SlidingViewGroup slider, Side side) {
		// Swipes never open a side; sides open only through navigation.
		return false;
	}

	@Override
	public int sliderResourceIdForFrontShadow(SlidingViewGroup slider,
			Side side) {
		return R.drawable.sliding_view_border;
	}

	/**
	 * With fullReset the panel controller is hidden, its pop is logged once, and it is forgotten.
	 * Without fullReset only the pop is logged, and the controller is kept so that a later full
	 * reset can still hide it. poppedBehindSliderController stops a second pop log.
	 */
	private void popBehindSlider(boolean fullReset)
	{
		if (currentBehindSliderController != null)
		{
			if (fullReset && currentBehindSliderController instanceof IGuggShowHideController)
			{
				((IGuggShowHideController)currentBehindSliderController).onHide();
			}

			if (!poppedBehindSliderController)
			{
				popScreen(currentBehindSliderController);
				poppedBehindSliderController = true;
			}

			if (fullReset)
			{
				currentBehindSliderController = null;
				poppedBehindSliderController = false;
			}
		}
	}

	@Override
	public void onSlideComplete(SlidingViewGroup slider, final Side newSide, boolean resetSideAfterHiddenFront,
			Object command) {
		// Any completed slide first closes every popup.
		clearPopupStack();

		if (newSide == Side.FRONT)
		{
			// Back at the front, the side controller is torn down and any full-screen audio bar
			// added for it is removed.
			popBehindSlider(true);

			if (fullScreenOmniAudio != null)
			{
				fullScreenContainer.removeView(fullScreenOmniAudio);
				fullScreenOmniAudio = null;
			}
		}

		// if we are going back to front, and no command then it's just a cancel of some form of a swipe gesture
		if (newSide == Side.FRONT && command == null) {
			// The current content URI is treated as the command, so the nav controllers below are
			// told the current URI again.
			command = contentUri;
		}

		if (command instanceof Uri) {
			Uri uri = (Uri)command;
			// Set when the front was slid fully off with a URI, as a REPLACE does through
			// hideFrontCompletely; the side's pop is logged and the new content starts loading.
			if (resetSideAfterHiddenFront) {
				popBehindSlider(false);

				beginShowingControllerFromUri(uri);
			}

			// The header and content controllers both learn the URI now being shown.
			if (currentHeaderController instanceof IGuggNavController) {
				((IGuggNavController)currentHeaderController).setCurrentContentUri(uri);
			}
			currentContentController.setCurrentContentUri(uri);
		}
	}

	/**
	 * For the front this returns homeView. For a side with a Uri command it builds the side
	 * controller, logs its screen and wraps its view in a vertical layout, with the audio bar
	 * placed below it or laid over the bottom of the window. It returns null when the command is
	 * not a Uri or no side controller matches.
	 */
	@Override
	public View sliderViewToReveal(SlidingViewGroup slider, Side newSide,
			Object command) {
		View result = null;
		if (newSide == Side.FRONT) {
			result = homeView;
		} else if (command instanceof Uri) {
			Uri uri = (Uri)command;
			IGuggController controller = sideControllerFromUri(uri);
			if (controller != null) {
				if (controller instanceof IGuggNavController)
					((IGuggNavController)controller).setCurrentContentUri(contentUri);
				if (controller instanceof IGuggShowHideController)
					((IGuggShowHideController)controller).onPrepareToShow(uri);

				// Starts HIDDEN when the front audio view is always hidden; otherwise it is
				// BELOW_CONTENT unless the controller gives its own display mode.
				IGuggOmniAudioController.AudioPopupDisplay omniVisibility = getFrontOmniAudio().isAlwaysHidden() ? IGuggOmniAudioController.AudioPopupDisplay.HIDDEN : IGuggOmniAudioController.AudioPopupDisplay.BELOW_CONTENT;
				if (omniVisibility != IGuggOmniAudioController.AudioPopupDisplay.HIDDEN && controller instanceof IGuggOmniAudioController)
				{
					// check if this side controller says not to show the omni audio view
					omniVisibility = ((IGuggOmniAudioController)controller).getAudioPopupDisplay();
				}

				pushScreen(controller);

				currentBehindSliderController = controller;
				View v = controller.getView();

				LinearLayout wrapper = new LinearLayout(this);
				result = wrapper;
				wrapper.setOrientation(LinearLayout.VERTICAL);

				// Reused controllers such as the menu may still be attached from an earlier
				// reveal; adding a view that already has a parent would throw.
				if (v.getParent() != null)
					((ViewGroup)v.getParent()).removeView(v);

				// A height of 0 with weight 1 lets the panel fill whatever height the audio bar
				// leaves.
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);
				lp.weight = 1.0f;
				wrapper.addView(v, lp);

				if (omniVisibility != IGuggOmniAudioController.AudioPopupDisplay.HIDDEN)
				{
					if (omniVisibility == IGuggOmniAudioController.AudioPopupDisplay.BELOW_CONTENT)
					{
						wrapper.addView(new OmniAudioView(this));
					}
					else
					{
						// Any other non-hidden mode lays the bar over the bottom of the whole
						// window; onSlideComplete removes it once the front shows again.
						fullScreenOmniAudio = new OmniAudioView(this);
						FrameLayout.LayoutParams omnilp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
						omnilp.gravity = Gravity.BOTTOM;
						fullScreenContainer.addView(fullScreenOmniAudio, omnilp);
					}
				}

			}
		}
		return result;
	}

	protected void updateOmniPlayer()
	{
		// Replays the active audio, if any, through onAudioPlaying so the front layout matches the
		// current screen and popups.
		onAudioPlaying(OmniAudio.get().getActiveAudio());
	}

	@Override
	public void onAudioPlaying(OmniAudio.Metadata metadata) {
		// Decides whether the front audio bar is hidden. It is hidden when the audio's popup URI
		// equals the content controller's own, when the controller asks for HIDDEN, or when any
		// open popup has the same audio popup URI.
		if (metadata == null || currentContentController == null)
			return;

		boolean isAlwaysHide = Objects.equal(metadata.popupUri, currentContentController.getAudioPopupUri());

		AudioPopupDisplay ctrlVisibility = AudioPopupDisplay.BELOW_CONTENT;
		if (!isAlwaysHide && currentContentController instanceof IGuggOmniAudioController) {
			ctrlVisibility = ((IGuggOmniAudioController)currentContentController).getAudioPopupDisplay();
			isAlwaysHide = ctrlVisibility == AudioPopupDisplay.HIDDEN;
		}

		if (!isAlwaysHide) {
			for (Pair<IGuggController, PopupView> popup : popupStack) {
				if (popup.first instanceof IGuggAudioPopupController &&
						Objects.equal(metadata.popupUri, ((IGuggAudioPopupController) popup.first).getAudioPopupUri())) {
					isAlwaysHide = true;
					break;
				}
			}
		}
		if (!isAlwaysHide) {
			RelativeLayout.LayoutParams frontContentParams = (RelativeLayout.LayoutParams) contentArea.getLayoutParams();
			// The layout params persist between calls, so each branch removes the other rule by
			// setting it to 0. BELOW_CONTENT keeps the content above the bar; any other mode lets
			// the content reach the bottom, under the bar.
			if (ctrlVisibility == AudioPopupDisplay.BELOW_CONTENT) {
				frontContentParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
				frontContentParams.addRule(RelativeLayout.ABOVE, R.id.omni_audio);
			} else {
				frontContentParams.addRule(RelativeLayout.ABOVE, 0);
				frontContentParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
			}

			// Layout is requested through a post rather than done directly.
			ViewUtils.postRequestLayout(contentArea);
		}

		getFrontOmniAudio().setAlwaysHide(isAlwaysHide);
	}

	@Override
	public void onAudioStopped(OmniAudio.Metadata metadata) {

	}

	public OmniAudioView getFrontOmniAudio() {
		// Looked up in the front layout on every call rather than cached.
		return (OmniAudioView)frontView.findViewById(R.id.omni_audio);
	}

	public Uri getSlideUri() { return slideUri; }
	public Uri getTransitioningUri() { return transitioningUri; }

	public void goToUri(@Nullable Uri uri) {
		goToUri(uri, true);
	}

	public void goToUri(@Nullable Uri uri, boolean animate) {
		// A null URI, or a navigation already in progress, is ignored.
		if (navigating || uri == null)
			return;

		hideKeyboard();

		// External actions return here without setting navigating, so another navigation can
		// follow at once.
		if (!performActionForUri(uri)) {
			navigating = true;

			Nav nav = Nav.PUSH;
			Side side = Side.FRONT;
			// For example, "?nav=popup" gives POPUP, "?nav=slide_left" gives SLIDE to the left,
			// and a URI without nav gives PUSH.
			String navOption = uri.getQueryParameter("nav");
			if (navOption != null) {
				if (navOption.equals("slide_left")) {
					nav = Nav.SLIDE;
					side = Side.LEFT;
				} else if (navOption.equals("slide_right")) {
					nav = Nav.SLIDE;
					side = Side.RIGHT;
				} else if (navOption.equals("replace")) {
					nav = Nav.REPLACE;
				} else if (navOption.equals("popup")) {
					nav = Nav.POPUP;
				}
			}
			Log.i("gugg", "goToUri: "+uri+" -> "+nav);

			switch (nav) {
				case PUSH:
					// The new instance gets the URI with nav set to replace, so it loads the
					// content in place instead of pushing yet again.
					Uri initialUri = UriUtil.removeQueryParameter(uri, "nav").appendQueryParameter("nav", "replace").build();
					// A copy is extended with the current content URI, so that this instance's own
					// stack stays unchanged.
					ArrayList<CharSequence> uriStack = Lists.newArrayList(this.uriStack);
					if (contentUri != null)
						uriStack.add(contentUri.toString());

					if (currentContentController != null)
						currentContentController.onPause(ContentController.PauseEvent.TRANSITION, uri);
					// reorientable=true picks ReorientableHomeActivity as the class to start.
					boolean isReorientable = "true".equals(uri.getQueryParameter("reorientable"));
					Class<? extends HomeActivity> homeActivityClass = isReorientable ? ReorientableHomeActivity.class : HomeActivity.class;
					startActivity(new Intent(this, homeActivityClass)
							.putExtra(EXTRA_CONTENT_URI, initialUri)
							.putCharSequenceArrayListExtra(EXTRA_URI_STACK, uriStack));
					// navigating stays true here; onResume clears it when the user comes back.
					overridePendingTransition(animate ? R.anim.slide_in_right : 0, animate ? R.anim.slide_out_left : 0);
					break;

				case POPUP:
					// Popups open at once, so the queue continues right away.
					goToPopup(uri, animate);
					gotoNextUri();
					break;

				case REPLACE:
					// When a replace is still pending, the URI is also queued at the front, so it
					// is visited again after the pending controller reports ready.
					if (transitioningUri != null) {
						urisToVisit.addFirst(uri);
					}
					transitioningUri = uri;
					// With a side open, the front slides fully off carrying the URI, and
					// onSlideComplete starts the load; otherwise loading starts now. Both paths
					// finish in contentControllerReady.
					if (slider.getSideShowing() != Side.FRONT) {
						slider.hideFrontCompletely(uri);
					} else {
						beginShowingControllerFromUri(uri);
					}
					break;

				case SLIDE:
					// Popups close, the side is revealed with the URI as its command, and the
					// queue continues without waiting for the animation.
					clearPopupStack();
					slider.slideToRevealSide(side, uri, animate);
					slideUri = uri;
					gotoNextUri();
					break;

				default:
					break;
			}
		}
	}

	protected void goToPopup(Uri uri, boolean animate) {
		// A URI equal to the topmost popup's is ignored, so a repeated request does not stack a
		// duplicate.
		if (!popupStack.isEmpty() && uri.equals(popupStack.peekLast().second.getUri()))
			return;

		PopupView popupView = new PopupView(this, uri);

		IGuggController controller = popupControllerFromUri(popupView, uri);
		if (controller != null) {
			if (controller instanceof IGuggNavController)
				((IGuggNavController)controller).setCurrentContentUri(contentUri);
			if (controller instanceof IGuggShowHideController)
				((IGuggShowHideController)controller).onPrepareToShow(uri);

			// A popup is shown only when a controller exists and has a view; otherwise the new
			// PopupView is dropped.
			if (controller.getView() != null)
			{
				pushScreen(controller);

				popupView.setContentView(controller.getView());


				// if a rect was provided then show from there, otherwise show without animation
				String rectStr = uri.getQueryParameter("rect");
				// The rect uses the Rect.flattenToString format, such as "0 100 200 300"; it is
				// animated from only when animate is also true.
				if (animate && rectStr != null)
				{
					popupView.showAnimatedFrom(Rect.unflattenFromString(rectStr));
				}
				else
				{
					popupView.showUnanimated();
				}

				// Added to the window above the full-screen container and recorded as the new top
				// of the stack.
				addContentView(popupView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
				popupStack.addLast(new Pair<IGuggController, PopupView>(controller, popupView));

				MessageController.get().setSuspended(true);
			}
		}
	}

	/**
	 * Refreshes the audio bar, clears navigating and takes the next queued URI without animation.
	 * On the main thread it navigates right away; elsewhere it posts to the slider and checks the
	 * queue again, since it may have been drained by then. It returns false only when the queue is
	 * empty, which is also when restarting ends.
	 */
	protected boolean gotoNextUri() {
		updateOmniPlayer();

		navigating = false;
		boolean result = true;
		if (urisToVisit.isEmpty()) {
			restarting = false;
			result = false;
		} else if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
			goToUri(urisToVisit.removeFirst(), false);
		} else {
			slider.post(new Runnable() {
				@Override
				public void run() {
					if (!urisToVisit.isEmpty()) {
						goToUri(urisToVisit.removeFirst(), false);
					}
				}
			});
		}
		return result;
	}

	/**
	 * Each goBack call removes one popup while the stack is not empty, so this loop never reaches
	 * goBack's slider or finish branches.
	 */
	private void clearPopupStack() {
		while (!popupStack.isEmpty()) {
			goBack();
		}
	}

	private void beginShowingControllerFromUri(Uri uri) {
		Log.i("gugg", "showing content: "+uri);
		// The old controller is paused and the new one prepared; the view swap happens later, in
		// contentControllerReady.
		ContentController controller = contentControllerFromUri(uri);
		if (controller != null) {
			if (currentContentController != null)
				currentContentController.onPause(ContentController.PauseEvent.TRANSITION, uri);

			Log.i("gugg", "onPrepareToShow: "+controller);
			controller.onPrepareToShow(uri);

			// The sponsorship banner is shown only when the new controller asks for it.
			if (controller.showSponsorshipBanner())
				homeView.show(false);
		}
	}

	/**
	 * Closes the top popup if one is open, else slides an open side back, else logs Back, hides
	 * the content and header, logs a pop and finishes with a reverse slide.
	 */
	public void goBack() {
		if (!popupStack.isEmpty()) {
			Pair<IGuggController,PopupView> popup_view = popupStack.removeLast();
			if (popup_view.first instanceof IGuggShowHideController)
				((IGuggShowHideController)popup_view.first).onHide();
			popScreen(popup_view.first);
			popup_view.second.hide();
			// Messages resume only after the last popup closes.
			if (popupStack.isEmpty())
				MessageController.get().setSuspended(false);

			updateOmniPlayer();
		} else if (slider.getSideShowing() != Side.FRONT) {
			slider.slideToRevealSide(Side.FRONT, null);
		} else {
			TristanLogger.logEvent(BasicEvent.instant("Back"));

			if (currentContentController != null)
				currentContentController.onHide();
			if (currentHeaderController instanceof IGuggShowHideController)
				((IGuggShowHideController)currentHeaderController).onHide();
			popScreen(currentContentController);
			finish();
			overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
		}
	}

	/**
	 * Completes a REPLACE: transitioningUri becomes contentUri, the new view replaces the old, and
	 * the old controller is hidden after the new one is attached. The header is rebuilt only when
	 * the new header URI is non-null and different. Then a side is slid back or popups are
	 * cleared, and the queue continues.
	 */
	public void contentControllerReady(ContentController controller) {
		ContentController oldContentController = currentContentController;

		assert transitioningUri != null;
		Log.i("gugg", "contentControllerReady: "+transitioningUri);
		contentUri = transitioningUri;
		currentContentController = controller;
		contentArea.removeAllViews();
		contentArea.addView(controller.getView(), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		if (oldContentController != null)
			oldContentController.onHide();
		replaceScreen(controller, oldContentController);

		Uri headerUriNew = controller.getHeaderUri();
		// A null header URI, or one whose controller cannot be built, keeps the current header.
		if (headerUriNew != null && !headerUriNew.equals(currentHeaderUri)) {
			IGuggController headerController = headerControllerFromUri(headerUriNew);
			if (headerController != null) {
				if (currentHeaderController instanceof IGuggShowHideController)
					((IGuggShowHideController)currentHeaderController).onHide();
				if (headerController instanceof IGuggShowHideController)
					((IGuggShowHideController)headerController).onPrepareToShow(headerUriNew);
				currentHeaderUri = headerUriNew;
				currentHeaderController = headerController;
				setHeaderAreaView(headerController.getView());
			}
		}
		if (currentHeaderController instanceof IGuggNavController)
			((IGuggNavController) currentHeaderController).setCurrentContentUri(transitioningUri);
		currentContentController.setCurrentContentUri(transitioningUri);

		transitioningUri = null;
		// Sliding to the front clears popups in onSlideComplete; at the front they are cleared
		// here directly.
		if (slider.getSideShowing() != Side.FRONT) {
			slider.slideToRevealSide(Side.FRONT, null);
		} else {
			clearPopupStack();
		}

		gotoNextUri();
	}

	private void pushScreen(IGuggController controller)
	{
		// Only screen controllers are logged, and nothing is logged while restarting.
		if (!restarting && controller instanceof IGuggScreenController)
		{
			TristanLogger.logEvent(
					BasicEvent.noEvent(((IGuggScreenController)controller).getAnalyticsScreenParameters())
							.screen(ScreenEventFeature.ScreenAction.push(((IGuggScreenController) controller).getAnalyticsScreenName()))
			);
		}
	}

	private void popScreen(IGuggController controller)
	{
		if (!restarting && controller instanceof IGuggScreenController)
		{
			TristanLogger.logEvent(
					BasicEvent.noEvent(((IGuggScreenController)controller).getAnalyticsScreenParameters())
							.screen(ScreenEventFeature.ScreenAction.pop())
			);
		}
	}

	private void replaceScreen(IGuggController controller, IGuggController oldController)
	{
		if (!restarting)
		{
			// An old controller that is not a screen means a plain push, and pushScreen itself
			// skips a new controller that is not a screen. A screen replaced by a non-screen is
			// logged as a pop; two screens log a replace.
			if (!(oldController instanceof IGuggScreenController))
			{
				pushScreen(controller);
			}
			else if (!(controller instanceof IGuggScreenController))
			{
				TristanLogger.logEvent(
						BasicEvent.noEvent()
								.screen(ScreenEventFeature.ScreenAction.pop())
				);
			}
			else
			{
				TristanLogger.logEvent(
						BasicEvent.noEvent(((IGuggScreenController)controller).getAnalyticsScreenParameters())
								.screen(ScreenEventFeature.ScreenAction.replace(((IGuggScreenController) controller).getAnalyticsScreenName()))
				);
			}
		}
	}

	private void setHeaderAreaView(View v) {
		headerArea.removeAllViews();
		// Header content fills the width and takes its own height.
		headerArea.addView(v, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	public boolean isUriWithSchemeOnContentStack(final String uriScheme) {
		// True when any earlier instance's content URI has the scheme; this instance's own
		// contentUri is not in uriStack.
		return !FluentIterable.from(uriStack).transform(new Function<CharSequence, Uri>() {
			@Override
			public Uri apply(CharSequence uriChars) {
				return Uri.parse(uriChars.toString());
			}
		}).filter(new Predicate<Uri>() {
			@Override
			public boolean apply(Uri uri) {
				return uri.getScheme().equals(uriScheme);
			}
		}).isEmpty();
	}

	public boolean isUriWithSchemeOnPopupStack(final String scheme) {
		// Checks the open popups; scheme.equals returns false for a popup whose URI has no scheme.
		return FluentIterable.from(popupStack)
				.anyMatch(new Predicate<Pair<IGuggController, PopupView>>() {
					@Override
					public boolean apply(@Nullable final Pair<IGuggController, PopupView> iGuggControllerPopupViewPair)
					{
						return scheme.equals(iGuggControllerPopupViewPair.second.getUri().getScheme());
					}
				});
	}

	public int colorFromUri(Uri uri, int defaultColorResId) {
		// Reads the color query as an integer. A missing or non-numeric value makes parseInt throw
		// NumberFormatException, leaving 0, and 0 then falls back to the default resource when one
		// is given. For example, "abc" with a default of 0 returns 0.
		int result = 0;
		try {
			result = Integer.parseInt(uri.getQueryParameter("color"));
		} catch (NumberFormatException e) {
			// ignored
		}
		if (result == 0 && defaultColorResId != 0) {
			result = getResources().getColor(defaultColorResId);
		}
		return result;
	}

	public OnClickListener uriClickListener(final Uri uri) {
		// A null URI gives a null listener, so the view gets no click handler.
		return uri == null ? null : new OnClickListener() {
			@Override
			public void onClick(View v) {
				goToUri(uri);
			}
		};
	}

	public OnClickListener uriClickListener(final Supplier<Uri> uri) {
		// The supplier is read on each tap, so the URI is resolved at click time; a null result is
		// ignored by goToUri.
		return uri == null ? null : new OnClickListener() {
			@Override
			public void onClick(View v) {
				goToUri(uri.get());
			}
		};
	}

	public OnClickListener goBackClickListener() {
		return new OnClickListener() {
			@Override
			public void onClick(View v) {
				goBack();
			}
		};
	}

	void hideKeyboard()
	{
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		// Hides the soft keyboard using the front view's window token.
		imm.hideSoftInputFromWindow(frontView.getWindowToken(), 0);
	}

	public static Uri buildFromUri(Uri base, String scheme, Object... paths) {
		// Builds a URI from the scheme and paths, then passes the base URI's lang and color
		// through ensureQueryParameter.
		Uri result = UriUtil.build(scheme, paths);
		// add lang and color from the base URI
		result = UriUtil.ensureQueryParameter(result, "lang", base);
		result = UriUtil.ensureQueryParameter(result, "color", base);
		return result;
	}

	public static Uri buildUri(int color, String lang, String scheme, Object... paths) {
		Uri result = UriUtil.build(scheme, paths);
		// add lang and color to URI
		if ((color != 0)) {
			result = UriUtil.ensureQueryParameter(result, "color", ""+color);
		}
		if (lang != null) {
			result = UriUtil.ensureQueryParameter(result, "lang", lang);
		}
		return result;
	}

	/**
	 * Position at which the last dim animation started, kept so the next animation begins from the
	 * alpha where that one ended.
	 */
	private int lastFrontX = 0;

	@Override
	public void onFrontViewMoved(final SlidingViewGroup slider, final View frontView, final int xPos)
	{
		// Dims the front in proportion to how far it has moved, up to 0.7 darker. With a width of
		// 1000, a move from 0 to 500 animates alpha from 1 to 1 - 0.5 * 0.7 = 0.65 over 200 * 500
		// / 1000 = 100 ms. The fill is kept only while the target alpha is below 1.
		if (xPos != lastFrontX)
		{
			float absXPos = Math.abs(xPos);
			float absLastXPos = Math.abs(lastFrontX);
			float frontWpx = slider.getWidth();
			float maxDarkAlpha = 0.7f;

			float fromAlpha = 1.f - (Math.min(absLastXPos/frontWpx, 1.0f) * maxDarkAlpha);
			float toAlpha = 1.f - (Math.min(absXPos/frontWpx, 1.0f) * maxDarkAlpha);
			int duration = (int)(200 * (Math.abs(absLastXPos - absXPos) / frontWpx));

			AlphaAnimation anim = new AlphaAnimation(fromAlpha, toAlpha);
			anim.setFillAfter(toAlpha < 1.);
			anim.setDuration(duration);

			lastFrontX = xPos;

			frontView.findViewById(R.id.dim_view).startAnimation(anim);
		}

		// The front counts as showing while x stays within the width minus the margin on either
		// side; with a width of 1000 and a margin of 132 that is -868 < x < 868. Controllers are
		// told only when this changes.
		boolean frontIsNow = xPos < (frontView.getWidth()-slider.getSlideMargin()) && xPos > (slider.getSlideMargin() - frontView.getWidth());

		if (frontShowing != frontIsNow)
		{
			frontShowing = frontIsNow;
			if (currentContentController != null)
			{
				currentContentController.onSlidFront(frontShowing);
			}
			if (currentHeaderController != null && currentHeaderController instanceof IGuggNavController)
			{
				((IGuggNavController)currentHeaderController).onSlidFront(frontShowing);
			}
		}
	}

	/**
	 * Starts true because the front is showing at creation.
	 */
	private boolean frontShowing = true;
}
