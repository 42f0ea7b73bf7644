/*
 * Builds a language selector: a TextView button that, when more than one language is available,
 * opens an overlay menu added to a parent ViewGroup, with one checkable entry per language. The
 * language list and the LanguageManager can be derived from per-item sets of language codes, such
 * as each tour's i18n keys. The list is the sorted union of recognized codes, and the manager gets
 * a predicate that flags any language missing from at least one item. Picking an entry sets the
 * active language, stores it as the default in user config, updates the button and notifies the
 * delegate. A preference listener registered by configureInitialSelectorButton follows changes
 * made elsewhere until unconfigure removes it.
 */
package com.brisalio.guggenheim.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.Lists;
import com.brisalio.autour.db.Tour;
import com.brisalio.component.AssetTypeface;
import com.brisalio.guggenheim.NearMeController;
import com.brisalio.guggenheim.R;
import com.brisalio.guggenheim.db.GuggenheimDatastore;
import com.brisalio.guggenheim.db.LanguageManager;
import com.brisalio.util.Platform;
import com.brisalio.util.Preferences;
import com.brisalio.widget.TristanButton;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

public class LanguagePopup {

    /**
     * Called after the active language changes, either from a tap in the overlay menu or from a
     * stored default picked up by the preference listener.
     */
    public interface Delegate {
        void onLanguageChanged(LanguageManager.Language language);
    }

    private Delegate delegate;

    private final List<LanguageManager.Language> languages;
    private final LanguageManager languageManager;

    /**
     * These three are set by show and read by hide, which removes the overlay and makes the real
     * button visible again.
     */
    private TextView languageButton;
    private View popup;
    private ViewGroup parent;

    /**
     * Kept so that reconfiguring or unconfigure can unregister the listener from user config.
     */
    private Preferences.PrefChangedListener prefChangedListener;
    /**
     * When true, a click anywhere on the overlay dismisses it; when false, only the overlay's copy
     * of the language button does.
     */
    private boolean touchOutsideToDismiss = true;

    public LanguagePopup(List<LanguageManager.Language> languages, LanguageManager languageManager) {
        this.languages = languages;
        this.languageManager = languageManager;
    }

    /**
     * Derives both the language list and the manager from the same item sets; the manager's
     * starting language is the stored default, or "en".
     */
    public LanguagePopup(Context context, List<Set<String>> itemLanguages) {
        this(languagesFromItemLanguages(itemLanguages), languageManagerFromItemLanguages(context, itemLanguages));
    }

    public void setDelegate(Delegate delegate) {
        this.delegate = delegate;
    }

    public LanguageManager getLanguageManager() {
        return languageManager;
    }

    public List<LanguageManager.Language> getLanguages() {
        return languages;
    }

    /**
     * Removes the pref listener.
     */
    public void unconfigure() {
        if (prefChangedListener != null) {
            Preferences.unregister(prefChangedListener);
        }
    }

    public void configureInitialSelectorButton(final TextView languageSelector, final int color, final ViewGroup parent) {
        // Drops any listener from an earlier call, so a reconfigured button is not updated by two
        // listeners.
        if (prefChangedListener != null) {
            Preferences.unregister(prefChangedListener);
            prefChangedListener = null;
        }
        // With zero or one language there is nothing to choose, so the button is hidden and no
        // listener or click handler is set.
        if (languages.size() > 1) {
            languageSelector.setVisibility(View.VISIBLE);
            languageSelector.setText(languageManager.getButtonTextFor(languageManager.getActiveLanguage(), true));

            // mutate() gives this button its own drawable state, so the colour filter does not
            // tint other uses of the same chevron resource.
            Drawable chevronDown = languageSelector.getResources().getDrawable(R.drawable.chevron_white_down).mutate();
            chevronDown.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
            languageSelector.setCompoundDrawablesWithIntrinsicBounds(null, null, chevronDown, null);
            languageSelector.setTextColor(color);
            languageSelector.setGravity(Gravity.RIGHT);

            prefChangedListener = new Preferences.PrefChangedListener() {
                @Override
                public void onPreferenceChanged(SharedPreferences preferences) {
                    NearMeController.Prefs prefs = GuggenheimDatastore.get().userConfig();
                    String oldLanguageCode = LanguagePopup.this.languageManager.getActiveLanguage().getCode();
                    // Falls back to the current code when no default is stored, so an unrelated
                    // preference change compares equal and does nothing.
                    String newLanguageCode = prefs.defaultLanguage(oldLanguageCode);
                    LanguageManager.Language newLanguage = LanguageManager.Language.of(newLanguageCode);
                    // Switches only to a language this popup offers: with active "en", stored "es"
                    // and languages [EN, FR], nothing changes.
                    if (!oldLanguageCode.equals(newLanguageCode) &&
                            LanguagePopup.this.languages.contains(newLanguage)) {
                        LanguagePopup.this.languageManager.setActiveLanguage(newLanguage);
                        languageSelector.setText(LanguagePopup.this.languageManager.getButtonTextFor(LanguagePopup.this.languageManager.getActiveLanguage(), true));
                        if (delegate != null) {
                            delegate.onLanguageChanged(newLanguage);
                        }
                    }
                }
            };
            GuggenheimDatastore.get().userConfig().observe(prefChangedListener);

            languageSelector.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    show(parent, languageSelector);
                }
            });
        } else {
            languageSelector.setVisibility(View.GONE);
        }
    }

    public void setTouchOutsideToDismiss(boolean touchOutsideToDismiss) {
        this.touchOutsideToDismiss = touchOutsideToDismiss;
    }

    public void show(ViewGroup parent, final TextView languageButton) {
        this.parent = parent;
        this.languageButton = languageButton;
        this.languageButton.setVisibility(View.INVISIBLE);

        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        popup = inflater.inflate(R.layout.layout_language_popup, parent, false);
        View overlayLanguageButton = popup.findViewById(R.id.language_button);
        View.OnClickListener hideListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
            }
        };
        if (touchOutsideToDismiss) {
            popup.setOnClickListener(hideListener);
        } else {
            overlayLanguageButton.setOnClickListener(hideListener);
        }
        // measure(0, 0) measures with unspecified size, so the overlay button's height is known
        // before the overlay is laid out.
        overlayLanguageButton.measure(0, 0);

        // Starts with the offset that centres the overlay's button vertically on the real button.
        int top = (languageButton.getHeight() - overlayLanguageButton.getMeasuredHeight()) / 2;
        int right = 0;

        // Walks from the button up to parent, adding each view's top (less its scroll) and its gap
        // to its parent's right edge; a button at top 10 in a row at top 40 adds 50, and a row
        // ending at 290 in a 300-wide parent adds 10 on the right.
        for (View v = languageButton; v != null && v != parent; v = (View)v.getParent()) {
            top += v.getTop() - v.getScrollY();
            right += ((View)v.getParent()).getWidth() - v.getRight();
        }

        // The padding moves the overlay's menu so its button sits where the real, now invisible,
        // button was.
        popup.setPadding(0, top, right, 0);

        ViewGroup langMenu = (ViewGroup)popup.findViewById(R.id.language_menu);

        for (final LanguageManager.Language language : languages) {
            TristanButton langButton = new TristanButton(parent.getContext());
            langButton.setTag(language);
            langButton.setText(languageManager.getButtonTextFor(language, true));
            langButton.setTypeface(AssetTypeface.getTypeface(parent.getContext(), R.string.font_verlag));
            langButton.setGravity(Gravity.START);
            langButton.setSelected(language == languageManager.getActiveLanguage());
            langButton.setBackgroundColor(Color.TRANSPARENT);
            langButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.selector_language_check, 0);
            langButton.setCompoundDrawablePadding(Platform.pxFromDp(20.0F, parent.getContext()));
            langButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The active language is set before the default is stored, so if storing it
                    // triggers the preference listener, that listener sees equal codes and does
                    // not notify the delegate a second time.
                    languageManager.setActiveLanguage(language);
                    NearMeController.Prefs prefs = GuggenheimDatastore.get().userConfig();
                    prefs.setDefaultLanguage(language.getCode());
                    languageButton.setText(languageManager.getButtonTextFor(language, true));
                    hide();
                    if (delegate != null) {
                        delegate.onLanguageChanged(language);
                    }
                }
            });
            langMenu.addView(langButton);
            // Adds a divider after every entry except the last; the test compares by reference
            // with the list's last element.
            if (language != languages.get(languages.size() - 1)) {
                inflater.inflate(R.layout.solid_line, langMenu);
            }
        }

        // The overlay fills the parent, so clicks outside the menu land on it when
        // touchOutsideToDismiss is set.
        parent.addView(popup, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    private void hide() {
        parent.removeView(popup);
        languageButton.setVisibility(View.VISIBLE);
    }

    public static List<Set<String>> itemLanguagesFromTours(List<Tour> tours) {
        // Lists.transform returns a lazy view, so each tour's key set is read when the element is
        // accessed, not copied here.
        return Lists.transform(tours, new Function<Tour, Set<String>>() {
            @Nullable
            @Override
            public Set<String> apply(@Nullable Tour tour) {
                return tour.i18n.keySet();
            }
        });
    }

    /**
     * Example: sets {"fr", "en"} and {"zz", "fr"} give EN and FR once each if "zz" falls back to
     * EN and is skipped, ordered by Language's natural ordering.
     */
    public static List<LanguageManager.Language> languagesFromItemLanguages(List<Set<String>> itemLanguages) {
        List<LanguageManager.Language> languages = new ArrayList<>();
        for (Set<String> languageStrings : itemLanguages) {
            for (String languageString : languageStrings) {
                LanguageManager.Language language = LanguageManager.Language.of(languageString);
                if (language == LanguageManager.Language.EN && !"en".equals(languageString)) {
                    // Unrecognized codes map to EN; skip them
                    continue;
                }
                if (!languages.contains(language)) {
                    languages.add(language);
                }
            }
        }
        Collections.sort(languages);
        return languages;
    }

    public static LanguageManager languageManagerFromItemLanguages(Context context, final List<Set<String>> itemLanguages) {
        NearMeController.Prefs prefs = GuggenheimDatastore.get().userConfig();
        String defaultLanguage = prefs.defaultLanguage("en");
        return new LanguageManager(context, defaultLanguage, new Predicate<LanguageManager.Language>() {
            @Override
            public boolean apply(@Nullable LanguageManager.Language language) {
                // Returns true as soon as one item's set lacks the code; returns false for null,
                // when every item has it, or when there are no items.
                if (language != null) {
                    // If any item lacks this language, we hide it
                    for (Set<String> languages : itemLanguages) {
                        if (!languages.contains(language.getCode())) {
                            return true;
                        }
                    }
                    return false;
                } else {
                    return false;
                }
            }
        });
    }
}
