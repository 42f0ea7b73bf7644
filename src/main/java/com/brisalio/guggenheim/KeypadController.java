/*
 * Runs a numeric keypad screen where visitors type a stop code of up to three digits and see the
 * matching stops. The constructor inflates one container plus two swappable panes, the digit
 * buttons and the result page, and the keypad_content slot holds exactly one of them through
 * putContentView. Each digit press looks up stops for the current code. A match leads through
 * showResult to the result pane, with a language popup and one tour button per stop, while
 * clearing or a failed full code animates back to the buttons. The showingButtons flag records
 * which pane is up and gates animateToContent.
 */
package com.brisalio.guggenheim;

import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;
import com.brisalio.autour.db.Artwork;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.Stop;
import com.brisalio.component.AnimationListenerBase;
import com.brisalio.guggenheim.db.GuggenheimDatastore;
import com.brisalio.guggenheim.db.LanguageManager;
import com.brisalio.guggenheim.ui.LanguagePopup;
import com.brisalio.guggenheim.ui.TourDownloadButton;
import com.brisalio.threading.ImageDownloadTask;
import com.brisalio.util.BasicEvent;
import com.brisalio.util.GraphicsUtil;
import com.brisalio.util.Platform;
import com.brisalio.util.TagParser;
import com.brisalio.util.TristanLogger;
import com.brisalio.util.UriUtil;
import com.brisalio.util.ViewUtils;
import com.brisalio.widget.TristanTextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

public class KeypadController implements IGuggController, IGuggOmniAudioController, IGuggScreenController, IGuggShowHideController {
    private static int MAX_CODE_LENGTH = 3;

    private final HomeActivity
        activity;

    private final View
        keypadContainer,
        keypadButtonView,
        keypadResultView;

    private LanguagePopup popup;
    private boolean showingButtons;

    public KeypadController(HomeActivity activity)
    {
        this.activity = activity;
        // The container is padded on the left by the activity's slide margin.
        int slideMargin = activity.getSlideMargin();

        keypadContainer = activity.getLayoutInflater().inflate(R.layout.layout_keypad, null);
        ViewUtils.viewop(keypadContainer)
            .setPaddingLeft(slideMargin)
            ;

        final TristanTextView codeTextView = (TristanTextView) keypadContainer.findViewById(R.id.text_code);
        final View clearButtonView = keypadContainer.findViewById(R.id.button_clear);
        clearButtonView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearKeypadText(codeTextView, v);
            }
        });

        this.keypadButtonView = activity.getLayoutInflater().inflate(R.layout.layout_keypad_buttons, null);

        // One listener serves all ten digit buttons; each button's tag supplies the character it
        // appends.
        final View.OnClickListener buttonListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String code = codeTextView.getText().toString();
                // Digits are appended only below three characters, but the lookup below still runs
                // on every press, so pressing again with a full code repeats the same search.
                if (code.length() < MAX_CODE_LENGTH) {
                    code += v.getTag();
                    codeTextView.setText(code);
                    clearButtonView.setVisibility(View.VISIBLE);
                }

                List<GuggenheimDatastore.StopResult> stops = GuggenheimDatastore.get()
                    .findStopsByCode(code)
                    ;

                if (stops != null) {
                    // hide stops without a tour or exhibition, and stops of archived exhibitions
                    stops = new ArrayList<>(Collections2.filter(stops, new Predicate<GuggenheimDatastore.StopResult>() {
                        @Override
                        public boolean apply(@Nullable GuggenheimDatastore.StopResult input) {
                            // Keeps only stops linked to both a tour and an exhibition whose
                            // exhibition is not archived; a null result list is left as null.
                            return input.tour != null && input.exhibition != null && !input.exhibition.isArchived();
                        }
                    }));
                }

                boolean doLog = true;
                // Three outcomes: a match shows results at any length; no match at full length
                // shakes the code field and clears it when the shake ends; no match on a shorter
                // code does nothing and is not logged. Example: "1", "12" unmatched stay silent,
                // and an unmatched "123" shakes, logs and clears.
                if (stops != null && stops.size() > 0) {
                    showResult(stops);
                } else if (code.length() == MAX_CODE_LENGTH) {
                    // shake animation if a 3-character code hasn't returned a result.
                    Animation shake = AnimationUtils.loadAnimation(activity, R.anim.keypad_shake);
                    shake.setAnimationListener(new AnimationListenerBase(activity) {
                        @Override
                        public void onAnimationEnd(Animation animation) {
                            super.onAnimationEnd(animation);
                            clearKeypadText(codeTextView, clearButtonView);
                        }
                    });
                    codeTextView.startAnimation(shake);
                } else {
                    // don't log at all
                    doLog = false;
                }

                if (doLog) {
                    TristanLogger.logEvent(BasicEvent.instant("Keypad_Search", "1.Keypad_Code", code));
                }
            }
        };

        int[] buttonViewIDs = {
            R.id.button_0,
            R.id.button_1,
            R.id.button_2,
            R.id.button_3,
            R.id.button_4,
            R.id.button_5,
            R.id.button_6,
            R.id.button_7,
            R.id.button_8,
            R.id.button_9
        };

        for (int buttonViewID : buttonViewIDs) {
            keypadButtonView.findViewById(buttonViewID).setOnClickListener(buttonListener);
        }

        keypadResultView = activity.getLayoutInflater().inflate(R.layout.layout_keypad_result, null);

        // Puts the keypad into its initial state: button pane visible, empty code, hidden clear
        // button.
        reset();
    }

    public void reset()
    {
        putContentView(keypadButtonView);
        
        View clearButtonView = keypadContainer.findViewById(R.id.button_clear);
        // INVISIBLE rather than GONE keeps the clear button's space in the layout, so the code
        // text does not shift when it appears.
        clearButtonView.setVisibility(View.INVISIBLE);
        TristanTextView codeTextView = (TristanTextView) keypadContainer.findViewById(R.id.text_code);
        codeTextView.setText("");
        putContentView(keypadButtonView);
        // Set directly without animation, so a later animateToContent(true) is a no-op until
        // results have been shown.
        showingButtons = true;
    }

    public void showResult(List<GuggenheimDatastore.StopResult> stops) {
        GuggenheimDatastore store = GuggenheimDatastore.get();
        // Summary text and image come only from the first stop and always in English, whichever
        // language is active.
        final Stop stop = stops.get(0).stop;
        Artwork artwork = Datastore.getArtworkById(stop.getArtworkID());
        CharSequence summaryText = store.summaryTextFromStop(stop, artwork, "en");
        TristanTextView textLabel = (TristanTextView) keypadResultView.findViewById(R.id.result_text);
        textLabel.setText(summaryText);

        long imageID = 0;
        TagParser parser = new TagParser();
        // Stops tagged hide_on_more_panel keep imageID at 0, which hides the image below.
        if (!parser.boolValueForTag(stop.tags, "hide_on_more_panel")) {
            imageID = store.imageIdFromStop(
                stop,
                artwork,
                "en"
            );
        }

        ImageView imageView = (ImageView) keypadResultView.findViewById(R.id.result_image);
        if (imageID > 0) {
            // Start loading the image.
            new ImageDownloadTask<>(imageView, imageID).setScale(GraphicsUtil.Scale.SCALE_256x256).start();
            imageView.setVisibility(View.VISIBLE);
        } else {
            imageView.setImageDrawable(null);
            // GONE removes the image from the layout so the text takes its space.
            imageView.setVisibility(View.GONE);
        }

        // map a list of all the languages in the given stop list to use as a popup datasource.
        if (popup != null) {
            // The previous popup is unconfigured before being replaced, so two popups never stay
            // attached to the language button.
            popup.unconfigure();
        }
        popup = new LanguagePopup(
            activity,
            Lists.transform(stops, new Function<GuggenheimDatastore.StopResult, Set<String>>() {
                @Nullable
                @Override
                public Set<String> apply(@Nullable GuggenheimDatastore.StopResult input) {
                    // Each stop contributes its own set of language codes, taken from its i18n
                    // keys, to the popup's data.
                    return input.stop.i18n.keySet();
                }
            })
        );
        popup.configureInitialSelectorButton(
            (TextView) keypadResultView.findViewById(R.id.language_button),
            activity.getResources().getColor(R.color.teal),
            activity.getFullScreenContainer());
        popup.setDelegate(new LanguagePopup.Delegate() {
            @Override
            public void onLanguageChanged(LanguageManager.Language languageCode) {
                // Changing the language rebuilds the whole list of tour buttons for the new
                // language.
                createTourButtons(stops, popup);
            }
        });
        createTourButtons(stops, popup);

        // false means show the result pane; the switch only animates if the buttons are currently
        // showing.
        animateToContent(false);
    }

    protected void createTourButtons(List<GuggenheimDatastore.StopResult> stops, LanguagePopup popup) {
        // Add them all to a list on the results page.
        LinearLayout buttonsList = (LinearLayout) keypadResultView.findViewById(R.id.tour_result_list);
        // The list is emptied first so repeated calls, such as after a language change, do not
        // pile up buttons.
        buttonsList.removeAllViews();
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TourDownloadButton button = (TourDownloadButton) v;
                // The button's activate result is passed to the activity as the URI to navigate
                // to.
                activity.goToUri(button.activate(activity));
            }
        };
        String activeLanguage = popup.getLanguageManager().getActiveLanguage().getCode();
        for (GuggenheimDatastore.StopResult result: stops) {
            String language = activeLanguage;
            // Falls back to "en" when the active language has no entry for this stop. Example:
            // active "es" and a stop with en and fr gets an English button, while a stop with only
            // fr gets no button.
            if (result.stop.i18n.get(language) == null) {
                // only show tours that have content for the currently active language.
                // default to english if no selected language is found.
                language = "en";
            }
            if (result.stop.i18n.containsKey(language)) {
                TourDownloadButton button = new TourDownloadButton(activity);
                button.setColor(activity.getResources().getColor(R.color.teal));
                button.setStop(
                    result.stop,
                    language
                );
                button.setOnClickListener(listener);
                LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                );
                // Ten dp, converted to pixels, of top margin separates consecutive buttons.
                buttonParams.setMargins(0, Platform.pxFromDp(10, activity), 0, 0);

                buttonsList.addView(
                    button,
                    buttonParams
                );
            }
        }
    }

    public boolean showSponsorshipBanner() {
        return false;
    }

    private void fade(View view, boolean fadein, Animation.AnimationListener listener) {
        // Alpha runs 0 to 1 when fading in and 1 to 0 when fading out, over 200 ms; the listener
        // may be null.
        AlphaAnimation animation = new AlphaAnimation(fadein ? 0f : 1f, fadein ? 1f : 0f);
        animation.setDuration(200);
        animation.setAnimationListener(listener);
        view.startAnimation(animation);
    }

    private void animateCover(boolean up) {
        View view = keypadResultView.findViewById(R.id.result_cover);
        // Moves the cover vertically by a fraction of its parent's height: true goes from 0 to 1,
        // pushing it one parent height down, and false brings it back from there to 0.
        TranslateAnimation animation = new TranslateAnimation(
            TranslateAnimation.RELATIVE_TO_PARENT,
            0, TranslateAnimation.RELATIVE_TO_PARENT,
            0, TranslateAnimation.RELATIVE_TO_PARENT,
            up ? 0 : 1, TranslateAnimation.RELATIVE_TO_PARENT,
            up ? 1 : 0);
        // Fill-after keeps the cover at its end position once the animation finishes, since view
        // animations do not move the view itself.
        animation.setFillEnabled(true);
        animation.setFillAfter(true);
        animation.setDuration(200);
        view.startAnimation(animation);
    }

    private void animateToContent(boolean buttons) {
        // Does nothing when the requested pane is already showing.
        if (buttons != showingButtons) {
            if (buttons) {
                // start state: showing the result
                animateCover(false);
                fade(keypadResultView, false, new AnimationListenerBase(activity) {
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        super.onAnimationEnd(animation);
                        // The pane swap happens only after the fade-out ends, and showingButtons
                        // changes then too, so until that point the flag still reports the old
                        // pane.
                        putContentView(keypadButtonView);
                        fade(keypadButtonView, true, null);
                        showingButtons = true;
                    }
                });
            } else {
                // start state: showing the keypad
                fade(keypadButtonView, false, new AnimationListenerBase(activity) {
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        super.onAnimationEnd(animation);
                        putContentView(keypadResultView);
                        // The cover slides away as the result pane fades in.
                        animateCover(true);
                        fade(keypadResultView, true, null);
                        showingButtons = false;
                    }
                });
            }
        }
    }

    private void putContentView(View view) {
        // The keypad_content slot is emptied each time, so it always holds exactly the one pane
        // just added.
        ViewGroup contentContainer = (ViewGroup) keypadContainer.findViewById(R.id.keypad_content);
        contentContainer.removeAllViews();
        contentContainer.addView(view);
    }

    public static Uri makeUri() {
        return HomeActivity.buildUri(
            0, null, "keypad://",
            new UriUtil.Qp("nav", "slide_right")
        );
    }

    @Override
    public View getView() {
        return keypadContainer;
    }

    private void clearKeypadText(TristanTextView codeTextView, View clearButtonView) {
        // clear if x is pressed
        codeTextView.setText("");
        clearButtonView.setVisibility(View.INVISIBLE);
        // Also returns to the button pane, with animation, when results are showing.
        animateToContent(true);
    }

    @Override
    public void onPrepareToShow(Uri uri) {
        // Logs a Keypad event each time the screen is about to be shown.
        TristanLogger.logEvent(BasicEvent.instant("Keypad"));
    }

    @Override
    public void onHide() {
        // Detaches the language popup when the screen is hidden; popup is null until a result has
        // been shown.
        if (popup != null) {
            popup.unconfigure();
        }
    }

    @Override
    public String getAnalyticsScreenName() {
        return "Keypad_Screen";
    }

    @Override
    public Map<String, String> getAnalyticsScreenParameters() {
        return TristanLogger.map();
    }

    @Override
    public AudioPopupDisplay getAudioPopupDisplay() {
        // The shared audio popup stays hidden while the keypad is on screen.
        return AudioPopupDisplay.HIDDEN;
    }
}
