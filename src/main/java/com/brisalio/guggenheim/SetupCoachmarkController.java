/*
 * Runs a setup popup whose pages are welcome, Bluetooth permissions (left out when Bluetooth is
 * unsupported), language, messages and font size, and a final page, shown in a non-repeating
 * InfiniteSpinner. The spinner asks this controller for the page count and views, and its
 * selection callback records the current page so updateContent can switch the shared next button
 * between advancing and finishing. Beacon availability changes re-render the current page. The
 * chosen language is held in memory and saved, with the coachmarks-shown flag, only in onHide,
 * while getCurrentUri stores page and language in the URI so onPrepareToShow can restore both.
 */
package com.brisalio.guggenheim;

import android.graphics.Color;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.Tour;
import com.brisalio.guggenheim.db.AutourBeacon;
import com.brisalio.guggenheim.db.Exhibition;
import com.brisalio.guggenheim.db.GuggenheimDatastore;
import com.brisalio.guggenheim.db.LanguageManager;
import com.brisalio.guggenheim.ui.PopupView;
import com.brisalio.util.BasicEvent;
import com.brisalio.util.TristanLogger;
import com.brisalio.util.UriUtil;
import com.brisalio.util.Util;
import com.brisalio.util.ViewOperator;
import com.brisalio.util.ViewUtils;
import com.brisalio.widget.InfiniteSpinner;
import com.brisalio.widget.TristanButton;

import java.util.HashSet;
import java.util.List;

import javax.annotation.Nullable;

public class SetupCoachmarkController implements View.OnClickListener, AutourBeaconManager.Listener, IGuggShowHideController, IGuggStateController, InfiniteSpinner.Delegate {

	private final HomeActivity activity;
	private final PopupView popupView;
	private View view;
	private int color;
	private TristanButton btn_next;
	private InfiniteSpinner page_content;

	/**
	 * Order is page order; both lists end with the final page, whose button finishes instead of
	 * advancing, so advancing by one never runs past the end.
	 */
	private final ImmutableList<Integer> items = ImmutableList.of(
			R.layout.layout_coachmark_welcome,
			R.layout.layout_coachmark_permissions,
			R.layout.layout_coachmark_language,
			R.layout.layout_coachmark_messagefonts,
			R.layout.layout_coachmark_final
	);

	private final ImmutableList<Integer> itemsNoBluetooth = ImmutableList.of(
			R.layout.layout_coachmark_welcome,
			R.layout.layout_coachmark_language,
			R.layout.layout_coachmark_messagefonts,
			R.layout.layout_coachmark_final
	);

	/** The page list that this popup shows: one of the two above. */
	private ImmutableList<Integer> shownItems;

	/**
	 * Starts from the URI or the stored default, is changed by language buttons, and is compared
	 * with the stored default in onHide.
	 */
	private LanguageManager.Language activeLanguage;

	/**
	 * Creates a new URI for the setup coachmark popup with the specified initial color.
	 */
	public static Uri makeUri(int initColor) {
		return HomeActivity.buildUri(initColor, null, "setup-coachmark://",
				new UriUtil.Qp("nav", "popup"));
    }

	/**
	 * Only keeps references; views are inflated in onPrepareToShow, so getView returns null before
	 * it.
	 */
	public SetupCoachmarkController(PopupView popupView, Uri uri) {
		this.activity = popupView.getActivity();
		this.popupView = popupView;
	}

	@Override
	public void onPrepareToShow(Uri uri) {
		view =  activity.getLayoutInflater().inflate(R.layout.layout_coachmark_popup, popupView, false);

		color = activity.colorFromUri(uri, R.color.nearme_color);
		// The close button is hidden; the done button on the final page calls activity.goBack.
		popupView.setCloseButtonVisible(false);

		btn_next = ViewUtils.viewop(view, R.id.btn_next).color(color).get();
		page_content = ViewUtils.viewop(view, R.id.page_content).get();
		String selectedCoachmark = uri.getQueryParameter("selectedCoachmark");

		// Page 0 when the URI has no selectedCoachmark; a value is present after getCurrentUri has
		// stored one.
		final int pageno = (selectedCoachmark == null) ? 0
				: Util.parseInt32(selectedCoachmark);

		page_content.setConfig(new SpinnerConfig(pageno));
		page_content.setDelegate(this);

		// A language picked before the activity restarted comes back in the uri.
		String defaultLanguage = uri.getQueryParameter("selectedLanguage");
		// Falls back to "en" when no default language is stored.
		if (defaultLanguage == null)
			defaultLanguage = GuggenheimDatastore.get().userConfig().defaultLanguage("en");
		activeLanguage = LanguageManager.Language.of(defaultLanguage);

		// Removed in onHide; until then availability changes reach onBeaconsAvailibility.
		AutourBeaconManager.getBeaconManager(activity).addListener(this);


		final ViewGroup pagination = (ViewGroup) ViewUtils.viewop(view, R.id.pagination).get();

		// Drops trailing dots until their count matches the page list, e.g. five dots with the
		// four-page list lose one.
		for(int cc=pagination.getChildCount(); cc>getItems().size(); cc--) {
			pagination.removeViewAt(pagination.getChildCount() - 1);
		}
	}

	/**
	 * Pages do not wrap from the last to the first, and the first page shown is the restored
	 * index.
	 */
	private class SpinnerConfig extends InfiniteSpinner.Config {
		private final int initialItem;

		public SpinnerConfig(int initialItem) {
			this.initialItem = initialItem;
		}

		@Override
		public boolean shouldRepeatItems(InfiniteSpinner spinner) {
			return false;
		}

		@Override
		public int initiallySelectedItem(InfiniteSpinner spinner) {
			return initialItem;
		}
	}

	@Override
	public void onHide() {
		AutourBeaconManager.getBeaconManager(activity).removeListener(this);

		NearMeController.Prefs config = GuggenheimDatastore.get().userConfig();

		// The "" fallback makes an unset stored default count as a change, so such a pick is saved
		// and logged.
		if (activeLanguage != null && !config.defaultLanguage("").equals(activeLanguage.getCode())) {
			TristanLogger.logEvent(BasicEvent.instant("Language_Changed", "1.Language", activeLanguage.getCode()));
			config.setDefaultLanguage(activeLanguage.getCode());
		}

		// Set on every hide, whatever page the popup closed on.
		config.setCoachmarksShown(true);
    }

	@Override
	public View getView() {
		return view;
	}

	@Override
	public void onBeaconsAvailibility(AutourBeaconManager.Availability beaconAvailibility) {
		// Re-applies the selected page so the Bluetooth button reflects the new availability. The
		// popup of a finished activity (a restart shows a new one) is never hidden and still hears
		// of changes: its pages are gone, so it leaves them.
		ViewUtils.postOrCleanup(view, new Runnable() {
			@Override
			public void run() {
				if (!activity.isFinishing())
					updateSelectedContent();
			}
		});
	}

	@Override
	public void onBeaconsUpdated(ImmutableList<AutourBeacon> activeBeacons, ImmutableSet<AutourBeacon> newBeacons, ImmutableSet<AutourBeacon> expiredBeacons) {
		// Do nothing.
	}

	@Override
	public boolean requestForegroundScanning() {
		return false;
	}

	@Override
	public int getSpinnerItemCount(InfiniteSpinner spinner) {
		return getItems().size();
	}

	@Override
	public View getSpinnerItemView(InfiniteSpinner spinner, int index) {
		// Views are filled as soon as they are built; the next button is left alone here unless
		// this view is already the selected one.
		View view = ViewUtils.viewop(spinner).inflate(getItems().get(index)).get();
		updateContent(view, index);
		return view;
	}

	@Override
	public void onSpinnerItemDeselected(InfiniteSpinner spinner, int index, View view) {
	}

	/**
	 * The view last reported selected; updateContent compares against it to decide whether to
	 * touch the shared next button.
	 */
	private View selectedItemView;

	@Override
	public void onSpinnerItemSelected(InfiniteSpinner spinner, int index, View view) {
		List<View> dots = ViewUtils.viewop(SetupCoachmarkController.this.view, R.id.pagination).children();
		for(int cc=0; cc<dots.size(); cc++) {
			// Dot cc is marked selected when cc equals the page index, so the dots must be in page
			// order.
			ViewUtils.viewop(dots.get(cc)).color(Color.WHITE).get().setSelected(cc == index);
		}

		// Must be set before updateContent, which only updates the next button for the selected
		// view.
		selectedItemView = view;
		updateContent(view, index);
	}

	@Override
	public void onClick(View v) {
		// Advances one page; on the final page this listener is replaced by the done handler.
		page_content.selectIndex(page_content.getSelectedIndex() + 1);
	}

	private void updateSelectedContent() {
		updateContent(selectedItemView, page_content.getSelectedIndex());
	}

	/**
	 * Page-specific setup is keyed on the layout id rather than the index, so the same code serves
	 * both page lists.
	 */
	private void updateContent(@Nullable View view, int index) {
		if (view == null) return;

		final boolean selected = (view == selectedItemView);

		int layout = getItems().get(index);

		if (selected) {
			// Every page but the final one gets NEXT with this controller as click handler; the
			// final one gets DONE, which starts a new message session before going back.
			if (layout != R.layout.layout_coachmark_final) {
				btn_next.setText(S.NEXT());
				btn_next.setOnClickListener(this);
			} else {
				btn_next.setText(S.DONE());
				btn_next.setOnClickListener(new View.OnClickListener() {
					@Override public void onClick(View v) {
						MessageManager.get().startNewSession();
						activity.goBack();
					}
				});
			}
		}

		if (layout == R.layout.layout_coachmark_language) {
			final ViewOperator languages_menu = ViewUtils.viewop(view,  R.id.languages_menu);

			// The tag marks a menu already filled, so later passes only update the selection and
			// never add duplicate buttons.
			if (languages_menu.get().getTag() == null) {
				languages_menu.get().setTag("initialized");

				// Update the list of views corresponding to Languages
				HashSet<String> media_languages = new HashSet<String>();

				// Offered languages are the union of the languages of every tour in the
				// exhibitions returned for true; ids with no stored tour are skipped.
				for(Exhibition exhibition : GuggenheimDatastore.get().getExhibitions(true)) {
					for(long tour_id : exhibition.tours) {
						Tour tour = Datastore.getTour(tour_id);
						if (tour != null) {
							media_languages.addAll(tour.i18n.keySet());
						}
					}
				}

				// Buttons follow LanguageManager.Language.values() order, and each holds its
				// Language in its tag.
				for(final LanguageManager.Language language : LanguageManager.Language.values()) {
					if (media_languages.contains(language.getCode())) {
						ViewOperator language_button = languages_menu.inflateAndAttach(R.layout.view_language_button);
						language_button.subview(R.id.label).setText(language.getName(activity));
						language_button.subview(R.id.caveat).setText(language.getCaveat(activity));
						language_button.get().setTag(language);

						language_button.get().setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								activeLanguage = language;
								updateSelectedContent();
							}
						});
					}
				}
			}

			// Runs on every pass: selection compares each tag with activeLanguage by identity, and
			// a caveat shows only on the selected button and only when its text is non-empty;
			// children without a caveat view are left alone.
			for(View language_btn : languages_menu.children()) {
				ViewOperator caveat = ViewUtils.viewop(language_btn, R.id.caveat);
				if (caveat.found()) {
					language_btn.setSelected(language_btn.getTag() == activeLanguage);
					caveat.setVisible(language_btn.isSelected() && !TextUtils.isEmpty(((TextView)caveat.get()).getText()));
				}
			}
		}

		if (layout == R.layout.layout_coachmark_permissions) {
			final TristanButton btn_bluetooth = ViewUtils.viewop(view, R.id.btn_bluetooth).get();
			btn_bluetooth.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					activity.startActivity(AutourBeaconManager.getBeaconManager(activity).enableBluetoothRequestIntent());
				}
			});

			// The Bluetooth state can change at any time, so it is checked every time.
			switch (AutourBeaconManager.getBeaconManager(activity).getBeaconAvailibility()) {
				// Available or resetting leaves nothing to request, so the button is disabled;
				// unsupported or disabled enables it to open the system request; other states
				// leave it as it was.
				case AVAILABLE:
				case AVAILABLE_RESETTING:
					btn_bluetooth.setEnabled(false);
					btn_bluetooth.setText(S.INFO_PERMISSION_BLUETOOTH());
					break;
				case UNSUPPORTED:
				case DISABLED:
					btn_bluetooth.setEnabled(true);
					btn_bluetooth.setText(S.INFO_NO_PERMISSION_BLUETOOTH());
					break;
				default:
					// do nothing
			}
		}

		if (layout == R.layout.layout_coachmark_messagefonts) {
			final TristanButton btn_messages = ViewUtils.viewop(view, R.id.btn_messages).get();
			// The checked state is re-read after each toggle, so the button mirrors the inbox's
			// actual state.
			btn_messages.setChecked(MessageInbox.get().isEnabled());
			btn_messages.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v) {
					MessageInbox.get().setEnabled(!MessageInbox.get().isEnabled());
					btn_messages.setChecked(MessageInbox.get().isEnabled());
				}
			});

			final TristanButton btn_fontsize = ViewUtils.viewop(view, R.id.btn_fontsize).get();
			// The font toggle goes through the activity, and the check is re-read from
			// isLargeFontSize after each click.
			btn_fontsize.setChecked(activity.isLargeFontSize());
			btn_fontsize.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v) {
					activity.toggleFontSize(v);
					btn_fontsize.setChecked(activity.isLargeFontSize());
				}
			});
		}
	}

	private ImmutableList<Integer> getItems() {
		// Chosen by the availability at the first call and kept while the popup shows, so a page
		// index keeps naming the page, and the dots, that the spinner was built with.
		if (shownItems == null)
			shownItems = AutourBeaconManager.getBeaconManager(activity).getBeaconAvailibility() == AutourBeaconManager.Availability.UNSUPPORTED
					? itemsNoBluetooth
					: items;
		return shownItems;
	}

	@Override
	public Uri getCurrentUri(Uri uriPrev) {
		// Stores the page index and the picked language so onPrepareToShow can reopen the same page.
		Uri uri = UriUtil.replaceQueryParameter(uriPrev, "selectedCoachmark", ""+page_content.getSelectedIndex()).build();
		return UriUtil.replaceQueryParameter(uri, "selectedLanguage", activeLanguage.getCode()).build();
	}
}
