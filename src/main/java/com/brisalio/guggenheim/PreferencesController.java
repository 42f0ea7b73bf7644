/*
 * Builds the preferences screen as a scroll view of collapsible sections: audio language, font
 * size, messages with admin controls, Bluetooth and location when beacons are supported, and guide
 * downloads. onPrepareToShow reads which sections are expanded from the URI and adds each section
 * through addSection. getCurrentUri writes that expanded state back into the URI. Choice lists
 * come from createRadioButtons, driven by an IRadioButtonHandler that supplies labels, per-row
 * styling and the selection callback. The downloads list is computed by a background task and
 * attached in its foreground step. The controller listens for beacon availability while shown and
 * unregisters in onHide.
 */
package com.brisalio.guggenheim;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.Pair;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.TimePicker;

import com.google.common.base.Function;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.Tour;
import com.brisalio.component.AssetTypeface;
import com.brisalio.guggenheim.db.AutourBeacon;
import com.brisalio.guggenheim.db.Exhibition;
import com.brisalio.guggenheim.db.GuggenheimDatastore;
import com.brisalio.guggenheim.db.LanguageManager;
import com.brisalio.guggenheim.db.TourDownloader;
import com.brisalio.guggenheim.ui.LanguagePopup;
import com.brisalio.guggenheim.ui.TourDownloadButton;
import com.brisalio.network.DownloadSet;
import com.brisalio.threading.BackgroundTask;
import com.brisalio.util.BasicEvent;
import com.brisalio.util.TagParser;
import com.brisalio.util.TristanLogger;
import com.brisalio.util.UriUtil;
import com.brisalio.widget.AnimatedLinearLayout;
import com.brisalio.widget.TristanScrollView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;

/**
 * The preferences view
 *
 */
public class PreferencesController extends ContentController
        implements AutourBeaconManager.Listener,
                   IGuggStateController
{
    /**
     * One character per section index 0 to 4, '1' meaning expanded; the default expands only the
     * audio language section. addSection reads charAt(sectionIndex), so the string must keep at
     * least five characters.
     */
    private String sectionsOpen = "10000";
    /**
     * Saved in onPrepareToShow and read later by the exhibition loader's foreground step to choose
     * the title language.
     */
    private Uri uri;
    /**
     * Root layout inflated once; every findViewById in this class searches inside it, so
     * section_container, exhibition_list and the section ids must all be present in it.
     */
    private TristanScrollView view;

    public PreferencesController(HomeActivity activity) {
        super(activity);
        view = (TristanScrollView) activity.getLayoutInflater().inflate(R.layout.layout_prefs, null);
    }
    /**
     * Sends an instant Preference_Updated event carrying the preference key and its new value;
     * callers invoke it only when a value really changes.
     */
    protected static void logPreferenceChange(String key, String value) {
        TristanLogger.logEvent(BasicEvent.instant("Preference_Updated",
            "0.action", key,
            "4.value", value
            ));
    }

    @Override
    public void onPrepareToShow(Uri uri) {
        this.uri = uri;
        // The query value replaces the current state only when it has exactly five characters,
        // e.g. "01001" expands font size and downloads; a missing or shorter value keeps the
        // field, so addSection's charAt stays in range.
        String sectionsOpen = uri.getQueryParameter("sectionsOpen");
        if (sectionsOpen != null && sectionsOpen.length() == 5) {
            this.sectionsOpen = sectionsOpen;
        }

        // Gather all the languages on all the tours, for the audio language picker
        List<Tour> tours = new ArrayList<Tour>();
        // Only exhibitions fetched with the flag set to true are scanned here, and tour ids that
        // Datastore cannot resolve are skipped.
        for (Exhibition exhibition : GuggenheimDatastore.get().getExhibitions(true)) {
            for (long tourId : exhibition.tours) {
                Tour tour = Datastore.getTour(tourId);
                if (tour != null) {
                    tours.add(tour);
                }
            }
        }
        final List<Set<String>> itemLanguages = LanguagePopup.itemLanguagesFromTours(tours);
        final LanguageManager languageManager = LanguagePopup.languageManagerFromItemLanguages(view.getContext(), itemLanguages);
        final List<LanguageManager.Language> languages = LanguagePopup.languagesFromItemLanguages(itemLanguages);
        // If the active language is not offered by any tour, it is appended and preselected, so a
        // choice still shows as checked; with three languages, the index becomes 3 and the list
        // grows to four. With no active language the index stays -1, so no row starts selected.
        int audioLanguageIndex = languages.indexOf(languageManager.getActiveLanguage());
        if (audioLanguageIndex < 0 && languageManager.getActiveLanguage() != null) {
            audioLanguageIndex = languages.size();
            languages.add(languageManager.getActiveLanguage());
        }
        addSection(0, S.PREFERRED_AUDIO_LANGUAGE(), createRadioButtons(new IRadioButtonHandler() {
            @Override
            public List<CharSequence> getLabels() {
                // Lists.transform returns a lazy view, so each label is computed when
                // createRadioButtons reads it.
                return Lists.transform(languages, new Function<LanguageManager.Language, CharSequence>() {
                    @Nullable
                    @Override
                    public CharSequence apply(@Nullable LanguageManager.Language language) {
                        return languageManager.getButtonTextFor(language, false);
                    }
                });
            }
            // Audio rows keep the default text styling set in createRadioButtons.
            @Override
            public void updateTextView(TextView view, int index) {
            }
            @Override
            public void onRadioButtonSelected(int selectedIndex) {
                // The choice updates both the live LanguageManager and the persisted default
                // language in the user config.
                LanguageManager.Language language = languages.get(selectedIndex);
                languageManager.setActiveLanguage(language);
                NearMeController.Prefs prefs = GuggenheimDatastore.get().userConfig();
                prefs.setDefaultLanguage(language.getCode());
            }
        }, audioLanguageIndex));
        addSection(1, S.FONT_SIZE(), createRadioButtons(new IRadioButtonHandler() {
            @Override
            public List<CharSequence> getLabels() {
                return ImmutableList.<CharSequence>of(S.REGULAR_FONT(), S.LARGE_FONT());
            }
            @Override
            public void updateTextView(TextView view, int index) {
                // Each option is drawn at its own size, 14 for regular and 16 for large,
                // overriding the 14sp default applied just before this call.
                view.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
                        index == 0 ? 14 : 16);
            }
            @Override
            public void onRadioButtonSelected(int selectedIndex) {
                // Index 1 means large. toggleFontSize flips the setting rather than setting it, so
                // it is called only when the choice differs; tapping the current option changes
                // nothing.
                boolean size = selectedIndex == 1;
                if (activity.isLargeFontSize() != size) {
                    logPreferenceChange("Font_Size", size ? "Large" : "Small");
                    activity.toggleFontSize(null);
                }
            }
        }, activity.isLargeFontSize() ? 1 : 0));
        // The messages layout must be attached before updateMessages, which looks up its views by
        // id within the root view.
        addSection(2, S.MESSAGES(), activity.getLayoutInflater().inflate(R.layout.prefs_messages, null));
        updateMessages();
        final AutourBeaconManager beaconManager = AutourBeaconManager.getBeaconManager(activity);
        // On UNSUPPORTED the whole section is left out, and character 3 of sectionsOpen is simply
        // never read.
        if (beaconManager.getBeaconAvailibility() != AutourBeaconManager.Availability.UNSUPPORTED) {
            addSection(3, S.BLUETOOTH_AND_LOCATION_ANDROID(), activity.getLayoutInflater().inflate(R.layout.prefs_bluetooth, null));
            ((ImageView) view.findViewById(R.id.bluetooth_disabled_chevron)).setColorFilter(view.getResources().getColor(R.color.teal), PorterDuff.Mode.MULTIPLY);
            // Tapping the disabled-Bluetooth row starts the beacon manager's intent that asks to
            // turn Bluetooth on.
            view.findViewById(R.id.bluetooth_disabled).setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View view) {
                    activity.startActivity(beaconManager.enableBluetoothRequestIntent());
                }
            });
            // Registered only here and removed in onHide; the immediate update sets the views
            // before the first availability callback arrives.
            beaconManager.addListener(this);
            updateBluetoothViews(beaconManager.getBeaconAvailibility());
        }
        addSection(4, S.ADD_REMOVE_DOWNLOADS(), activity.getLayoutInflater().inflate(R.layout.prefs_downloads, null));
        // The downloads section header appears at once; its list is filled when the background
        // task completes.
        loadExhibitions();
        super.onPrepareToShow(uri);
    }

    @Override
    public synchronized void onHide() {
        // Removal runs even when the Bluetooth section was never added and the listener never
        // registered.
        AutourBeaconManager.getBeaconManager(activity).removeListener(this);
        super.onHide();
    }

    /**
     * Appends a header row and the given content view to section_container in call order. The
     * index picks the character of sectionsOpen used for the initial state and rewritten on each
     * tap.
     */
    public void addSection(final int sectionIndex, final String sectionTitle, final View sectionView) {
        final boolean startExpanded = (sectionsOpen.charAt(sectionIndex) == '1');
        final AnimatedLinearLayout parent = (AnimatedLinearLayout) view.findViewById(R.id.section_container);
        View header = LayoutInflater.from(parent.getContext()).inflate(R.layout.prefs_section_header, parent, false);
        final ImageView chevron = (ImageView) header.findViewById(R.id.chevron);
        chevron.setSelected(startExpanded);
        chevron.setColorFilter(parent.getResources().getColor(R.color.teal), PorterDuff.Mode.MULTIPLY);
        TextView label = (TextView) header.findViewById(R.id.header_label);
        label.setText(sectionTitle.toUpperCase());
        header.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // The chevron's selected state is the record of whether the section is expanded.
                // Collapsing animates the hide; expanding calls shouldAnimate before making the
                // content visible so the layout animates the change.
                if (chevron.isSelected()) {
                    parent.animateHide(sectionView);
                } else {
                    parent.shouldAnimate();
                    sectionView.setVisibility(View.VISIBLE);
                }
                chevron.setSelected(!chevron.isSelected());
                // Rewrites only this section's character; from "10000", expanding index 2 gives
                // "10100", which getCurrentUri then reports.
                sectionsOpen = sectionsOpen.substring(0, sectionIndex) + (chevron.isSelected() ? "1" : "0") + sectionsOpen.substring(sectionIndex + 1);
            }
        });
        parent.addView(header);
        // The content's visibility starts in step with the chevron's selected state.
        sectionView.setVisibility(startExpanded ? View.VISIBLE : View.GONE);
        parent.addView(sectionView);
    }

    @Override
    public Uri getCurrentUri(Uri uri) {
        // Replaces the sectionsOpen parameter so that reopening this URI restores the same
        // expanded sections.
        return UriUtil.replaceQueryParameter(uri, "sectionsOpen", sectionsOpen).build();
    }

    /**
     * Supplies the rows for createRadioButtons: labels in display order, a hook to restyle each
     * row after the defaults, and a callback with the tapped row's index.
     */
    protected interface IRadioButtonHandler
    {
        List<CharSequence> getLabels();
        void updateTextView(TextView tv, int labelIndex);
        void onRadioButtonSelected(int labelIndex);
    }
    /**
     * Builds a vertical list of TextViews that behave as radio buttons through their selected
     * state, with a check drawable on the right of each.
     */
    protected LinearLayout createRadioButtons(final IRadioButtonHandler handler, int initialSelection) {
        final LinearLayout layout = new LinearLayout(view.getContext());
        LayoutInflater inflater = LayoutInflater.from(view.getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        List<CharSequence> labels = handler.getLabels();
        for (int labelIndex = 0; labelIndex < labels.size(); ++labelIndex) {
            final int finalLabelIndex = labelIndex;
            CharSequence label = labels.get(labelIndex);
            TextView button = new TextView(view.getContext());
            button.setText(label);
            button.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            button.setTypeface(AssetTypeface.getTypeface(view.getContext(), R.string.font_verlag));
            Drawable checkBox = view.getResources().getDrawable(R.drawable.selector_settings_check);
            button.setCompoundDrawablesWithIntrinsicBounds(null, null, checkBox, null);
            // An initialSelection outside the label range, such as -1, leaves every row
            // unselected.
            button.setSelected(labelIndex == initialSelection);
            button.setTextColor(view.getResources().getColor(R.color.black));
            // Picks the background by position: a lone row gets the full shape, and otherwise the
            // first row is top, the last bottom and the rest middle; three labels give top,
            // middle, bottom.
            int drawableId = R.drawable.selector_list_button_middle;
            if (labels.size() == 1) {
                drawableId = R.drawable.selector_list_button;
            } else if (labelIndex == 0) {
                drawableId = R.drawable.selector_list_button_top;
            } else if (labelIndex == labels.size() - 1) {
                drawableId = R.drawable.selector_list_button_bottom;
            }
            button.setBackgroundResource(drawableId);
            button.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // Every child, separator lines included, is deselected except the tapped row,
                    // and the handler is called even if that row was already selected.
                    for (int childIndex = 0; childIndex < layout.getChildCount(); ++childIndex) {
                        View child = layout.getChildAt(childIndex);
                        child.setSelected(child == v);
                    }
                    handler.onRadioButtonSelected(finalLabelIndex);
                }
            });
            // The handler styles the row after the defaults so its settings take precedence.
            handler.updateTextView(button, labelIndex);
            // A separator line is inflated straight into the layout before each row but the first.
            if (labelIndex > 0) {
                inflater.inflate(R.layout.solid_line, layout);
            }
            layout.addView(button, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        return layout;
    }

    /**
     * The dialog takes its context from the view passed in, not from the field of the same name;
     * either runnable may be null, and then that button only dismisses.
     */
    protected AlertDialog createDialogWithView(String title, View view, final Runnable onOK, final Runnable onCancel) {
        return new AlertDialog.Builder(view.getContext())
                .setView(view)
                .setTitle(title)
                .setPositiveButton(S.OK(), new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialogInterface, int i) {
                        if (onOK != null) {
                            onOK.run();
                        }
                    }
                }).setNegativeButton(S.CANCEL(), new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialogInterface, int i) {
                        if (onCancel != null) {
                            onCancel.run();
                        }
                    }
                }).create();
    }

    /**
     * Re-reads the messaging state, rebinding every click listener and refreshing every value;
     * each change handler calls it again to refresh the section. The admin block is shown only
     * when admin options are available.
     */
    protected void updateMessages() {
        view.findViewById(R.id.messages_admin).setVisibility(MessageManager.adminOptionsAvailable() ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.messages_enabled_button).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Flips the inbox's enabled flag, logs the new value and redraws.
                boolean value = !MessageInbox.get().isEnabled();
                MessageInbox.get().setEnabled(value);
                logPreferenceChange("Messages", value ? "Enabled" : "Disabled");
                updateMessages();
            }
        });
        ((Checkable) view.findViewById(R.id.messages_enabled_checkbox)).setChecked(MessageInbox.get().isEnabled());
        view.findViewById(R.id.admin_messages_session_duration_button).setOnClickListener(new View.OnClickListener() {
            @TargetApi(11)
            @Override public void onClick(View v) {
                final NumberPicker picker = new NumberPicker(activity);
                // The maximum must be set first, otherwise the value is clamped to 0
                picker.setMaxValue(60 * 24);
                // The session length is held in seconds and shown in minutes, with a picker
                // maximum of 1440 minutes; 5430 seconds shows 90 because integer division drops
                // the remainder, and OK stores the picked minutes times 60.
                picker.setValue(MessageManager.get().getAdminSessionLength() / 60);
                createDialogWithView(S.ADMIN_MESSAGES_SESSION_DURATION() + " (minutes)",
                        picker,
                        new Runnable() {
                            @Override
                            public void run() {
                                MessageManager.get().setAdminSessionLength(picker.getValue() * 60);
                                updateMessages();
                            }
                        },
                        null)
                    .show();
            }
        });
        ((TextView) view.findViewById(R.id.admin_messages_session_duration_value)).setText((MessageManager.get().getAdminSessionLength() / 60) + " min");
        view.findViewById(R.id.admin_messages_session_start_button).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Both pickers start at the current admin system time.
                DateTime time = MessageManager.get().adminCurrentSystemTime();
                final DatePicker datePicker = new DatePicker(activity);
                // DatePicker months count from 0 while Joda months count from 1, hence the minus
                // one here and the plus one when reading back.
                datePicker.updateDate(time.getYear(), time.getMonthOfYear() - 1, time.getDayOfMonth());
                final TimePicker timePicker = new TimePicker(activity);
                timePicker.setCurrentHour(time.getHourOfDay());
                timePicker.setCurrentMinute(time.getMinuteOfHour());
                LinearLayout container = new LinearLayout(activity);
                container.setOrientation(LinearLayout.VERTICAL);
                container.addView(datePicker);
                container.addView(timePicker);
                createDialogWithView(S.ADMIN_MESSAGES_SYSTEM_TIME(),
                        container,
                        new Runnable() {
                            @Override
                            public void run() {
                                // The chosen date and time, with seconds at zero, become the admin
                                // system date.
                                DateTime newTime = new DateTime(
                                        datePicker.getYear(),
                                        datePicker.getMonth() + 1,
                                        datePicker.getDayOfMonth(),
                                        timePicker.getCurrentHour(),
                                        timePicker.getCurrentMinute());
                                MessageManager.get().setAdminSystemDate(newTime);
                                updateMessages();
                            }
                        },
                        new Runnable() {
                            @Override
                            public void run() {
                                // Cancel does more than dismiss: it clears the admin system date
                                // by passing null.
                                MessageManager.get().setAdminSystemDate(null);
                                updateMessages();
                            }
                        }).show();
            }
        });
        ((TextView) view.findViewById(R.id.admin_messages_session_start_value)).setText(dateToString(MessageManager.get().getAdminSystemDate()));
        ((TextView) view.findViewById(R.id.admin_messages_current_time_value)).setText(dateToString(MessageManager.get().adminCurrentSystemTime()));
        view.findViewById(R.id.admin_messages_reset_button).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Resets all admin options and redraws to show the restored values.
                MessageManager.get().resetAdminOptions();
                updateMessages();
            }
        });
        ((TextView) view.findViewById(R.id.admin_messages_queued_value)).setText(MessageManager.get().adminNumMessagesQueued() + "");
        ((TextView) view.findViewById(R.id.admin_messages_last_fetch)).setText(dateToString(MessageManager.get().getAdminLastSuccessfulFetch()));
    }

    /**
     * Formats as year-month-day with a 24-hour hour and minute; a null date becomes an empty
     * string so empty values show blank.
     */
    protected static String dateToString(DateTime date) {
        return date == null ? "" : date.toString(DateTimeFormat.forPattern("yyyy-MM-dd HH:mm"));
    }

    @Override
    public String getAnalyticsScreenName() {
        return "Preferences";
    }

    @Override
    public Map<String, String> getAnalyticsScreenParameters() {
        return TristanLogger.map();
    }

    /**
     * One exhibition plus the tour and language pairs to list under it; each pair becomes one
     * download button.
     */
    private static class ExhibitionItem {
        public ExhibitionItem(Exhibition exhibition) {
            this.exhibition = exhibition;
        }
        public final Exhibition exhibition;
        public final List<Pair<Tour, String>> tour_languages = new ArrayList<Pair<Tour, String>>();
    }

    /**
     * Builds the downloads list off the UI thread, then replaces the exhibition_list contents on
     * the activity's handler.
     */
    private void loadExhibitions() {
        BackgroundTask<Void, List<ExhibitionItem>> loadExhibitions =
            new BackgroundTask<Void, List<PreferencesController.ExhibitionItem>>(
                activity.getHandler(), BackgroundTask.threadExecutor, null) {
            @Override
            public List<ExhibitionItem> doInBackground(Void aVoid) {
                List<ExhibitionItem> items = new ArrayList<ExhibitionItem>();

                // Get all the current exhibitions first, then the non-current
                if (!future.isCancelled()) {
                    loadAndFilterExhibitions(items, true);
                }
                if (!future.isCancelled()) {
                    loadAndFilterExhibitions(items, false);
                }

                return items;
            }

            @Override
            public void doInForeground(List<ExhibitionItem> exhibitionItems) {
                // A fresh container is built and swapped in after removeAllViews, so repeated
                // loads replace rather than duplicate the list.
                LinearLayout exhibitionsView = new LinearLayout(view.getContext());
                exhibitionsView.setOrientation(LinearLayout.VERTICAL);
                for (ExhibitionItem item : exhibitionItems) {
                    View p = activity.getLayoutInflater().inflate(R.layout.layout_exhibition_guides_view, exhibitionsView, false);
                    exhibitionsView.addView(p);
                    TextView exhibitionTitle = (TextView)p.findViewById(R.id.exhibition_title);
                    // The exhibition's short title is chosen by the language of the saved URI and
                    // shown in upper case.
                    exhibitionTitle.setText(GuggenheimDatastore.byLanguage(item.exhibition.i18n, uri).short_title.toUpperCase());
                    LinearLayout items = (LinearLayout)p.findViewById(R.id.guide_items);
                    for (Pair<Tour, String> tour_language : item.tour_languages) {
                        final TourDownloadButton tourView = new TourDownloadButton(activity, R.layout.layout_manage_tour_button);
                        tourView.setTour(tour_language.first, tour_language.second);
                        tourView.setColor(view.getResources().getColor(R.color.teal));
                        tourView.setDeleteIfDownloaded(true);
                        tourView.getBackgroundView().setBackgroundResource(R.drawable.selector_grey_on_pressed);
                        items.addView(tourView);
                        tourView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Tapping a row hands the activity to the button's activate
                                // method.
                                tourView.activate(activity);
                            }
                        });
                    }
                }
                ViewGroup list = (ViewGroup) view.findViewById(R.id.exhibition_list);
                list.removeAllViews();
                list.addView(exhibitionsView);
            }
        };
        // Runs the task through the controller's startTask.
        startTask(loadExhibitions);
    }

    /**
     * Appends one ExhibitionItem per exhibition for the given flag, keeping only tour and language
     * pairs that pass the filter below.
     */
    protected void loadAndFilterExhibitions(List<ExhibitionItem> items, boolean current) {
        for (Exhibition e : GuggenheimDatastore.get().getExhibitions(current)) {
            ExhibitionItem item = new ExhibitionItem(e);

            for (long tourId : e.tours) {
                Tour tour = Datastore.getTour(tourId);
                if (tour != null) {
                    for (String language : GuggenheimDatastore.languages(tour.i18n)) {
                        TourDownloader tourDownloader = GuggenheimDatastore.getTourDownloader();
                        DownloadSet downloadSet = tourDownloader.getDownloadSet(tour.uid, language);
                        boolean isMandatory = new TagParser().boolValueForTag(tour.tags, "mandatory");
                        // A tour language with no download set counts as downloaded, as does one
                        // whose set is COMPLETE.
                        boolean isDownloaded = (downloadSet == null || downloadSet.getDownloadState() == DownloadSet.Status.COMPLETE);
                        // Archived tours are only listed when downloaded, so they can be removed;
                        // mandatory tours and tours without media are never listed.
                        if ((isDownloaded || current) && !isMandatory && !Iterables.isEmpty(TourDownloader.mediaFileIds(tour, language))) {
                            item.tour_languages.add(Pair.create(tour, language));
                        }
                    }
                }
            }
            // Exhibitions with no listable pairs are left out.
            if (item.tour_languages.size() > 0) {
                items.add(item);
            }
        }
    }

    @Override
    public View getView() {
        return view;
    }

    /**
     * AVAILABLE and AVAILABLE_RESETTING show the enabled row; every other state shows the disabled
     * row and its message.
     */
    protected void updateBluetoothViews(AutourBeaconManager.Availability beaconAvailibility) {
        boolean on = false;
        switch (beaconAvailibility) {
        case AVAILABLE:
        case AVAILABLE_RESETTING:
            on = true;
            break;
        default:
            break;
        }
        view.findViewById(R.id.bluetooth_disabled).setVisibility(on ? View.GONE : View.VISIBLE);
        view.findViewById(R.id.bluetooth_message).setVisibility(on ? View.GONE : View.VISIBLE);
        view.findViewById(R.id.bluetooth_enabled).setVisibility(on ? View.VISIBLE : View.GONE);
    }

    @Override
    public boolean requestForegroundScanning() {
        // This screen never asks for foreground beacon scanning.
        return false;
    }

    /**
     * Beacon list changes do not affect this screen.
     */
    @Override
    public void onBeaconsUpdated(ImmutableList<AutourBeacon> activeBeacons,
            ImmutableSet<AutourBeacon> insertions,
            ImmutableSet<AutourBeacon> deletions) {
    }

    @Override
    public void onBeaconsAvailibility(
            final com.brisalio.guggenheim.AutourBeaconManager.Availability beaconAvailibility) {
        // post queues the update on the view's UI thread, so the visibility changes run there
        // whatever thread delivers the callback.
        view.post(new Runnable() {
            @Override public void run() {
                updateBluetoothViews(beaconAvailibility);
            }
        });
    }
}
