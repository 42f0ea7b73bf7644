/*
 * Shows the exhibitions as an InfiniteSpinner carousel of posters with a row of pagination dots,
 * and remembers which one is selected. The constructor drops exhibitions tagged hide-in-carousel
 * and adds one dot per remaining exhibition, so the spinner count, the dot count and every index
 * refer to the same list. The spinner calls back here as delegate for item views and selection
 * changes. On selection, the poster scales up, the matching dot is checked and the index is stored
 * in preferences, which initiallySelectedItem reads back on the next build. The index also travels
 * in the selectedExhibition URI parameter through getCurrentUri and onPrepareToShow.
 */
package com.brisalio.guggenheim;

import android.graphics.Rect;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.common.base.Supplier;
import com.brisalio.guggenheim.db.Exhibition;
import com.brisalio.guggenheim.db.GuggenheimDatastore;
import com.brisalio.threading.ImageDownloadTask;
import com.brisalio.util.Animations;
import com.brisalio.util.BasicEvent;
import com.brisalio.util.GraphicsUtil;
import com.brisalio.util.Preferences;
import com.brisalio.util.TagParser;
import com.brisalio.util.TristanLogger;
import com.brisalio.util.UriUtil;
import com.brisalio.widget.CheckableImageView;
import com.brisalio.widget.InfiniteSpinner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ExhibitionListController extends ContentController implements IGuggOmniAudioController, IGuggStateController, InfiniteSpinner.Delegate {
    /**
     * Field initializers run after super(activity), so activity is already set here.
     */
    private final Pref pref = Preferences.create(Pref.class, activity);
    private final InfiniteSpinner spinner;
    private View exhibitionListContainer;
    private List<Exhibition> exhibitions;
    private ViewGroup paginationGroup;

    public ExhibitionListController(HomeActivity activity) {
        super(activity);

        exhibitionListContainer = activity.getLayoutInflater().inflate(R.layout.layout_exhibition_list, null);

        // Collect the exhibitions that aren't tagged to be hidden from the carousel.
        exhibitions = new ArrayList<Exhibition>();
        for (Exhibition ex : GuggenheimDatastore.get().getExhibitions(true)) {
            if (!new TagParser().boolValueForTag(ex.tags, "hide-in-carousel")) {
                exhibitions.add(ex);
            }
        }

        paginationGroup = (ViewGroup)exhibitionListContainer.findViewById(R.id.pagination);
        // Dot i corresponds to spinner index i, in the same order as the filtered exhibitions.
        for (int i = 0; i < exhibitions.size(); ++i) {
            CheckableImageView iv = new CheckableImageView(activity);
            iv.setImageResource(R.drawable.selector_pagination);
            int PAD = activity.getResources().getDimensionPixelSize(R.dimen.exhibition_list_pagination_dot_margin);
            iv.setPadding(PAD, 0, PAD, 0);
            paginationGroup.addView(iv);
        }

        spinner = (InfiniteSpinner)exhibitionListContainer.findViewById(R.id.exhibition_spinner);
        spinner.setConfig(new InfiniteSpinner.Config() {
            @Override
            public int initiallySelectedItem(InfiniteSpinner spinner) {
                int index = pref.selectedIndex(0);
                // A stored index outside the current list falls back to 0. For example, a stored 5
                // with 3 exhibitions selects the first one.
                if (index < 0 || index >= exhibitions.size()) {
                    index = 0;
                }
                return index;
            }

            @Override
            public int getViewWidthMeasureSpec(InfiniteSpinner spinner, int spinnerWidth, int index, View view) {
                // Each poster is exactly 70% of the spinner's width, for example 700 pixels in a
                // 1000-pixel spinner.
                return View.MeasureSpec.makeMeasureSpec((int)(spinnerWidth * 0.7), View.MeasureSpec.EXACTLY);
            }
        });
        spinner.setDelegate(this);
        spinner.setClipChildren(false); // Allow transitioning presenters to be visible during transition.
    }

    public View getView() {
        return exhibitionListContainer;
    }

    public int getSpinnerItemCount(InfiniteSpinner spinner) {
        return exhibitions.size();
    }

    public View getSpinnerItemView(InfiniteSpinner spinner, final int index) {
        // A fresh view is inflated on each call, and its poster download is started right away at
        // full scale.
        View view = activity.getLayoutInflater().inflate(R.layout.layout_exhibition_poster, null);
        final ImageView iv = (ImageView)view.findViewById(R.id.exhibition_poster_image);
        new ImageDownloadTask<>(iv, exhibitions.get(index).card_image_id).setScale(GraphicsUtil.Scale.SCALE_FULL).start();
        // The URI is built at click time, so the rect is the poster's on-screen position at that
        // moment. It is flattened into the rect parameter of an exhibition popup URI.
        iv.setOnClickListener(activity.uriClickListener(new Supplier<Uri>() {
            @Override
            public Uri get() {
                Rect rect = new Rect();
                iv.getGlobalVisibleRect(rect);
                Exhibition ex = exhibitions.get(index);
                return UriUtil.build("exhibition://", ex.uid, new UriUtil.Qp("nav", "popup"), new UriUtil.Qp("rect", rect.flattenToString()));
            }
        }));
        return view;
    }

    public void onSpinnerItemDeselected(InfiniteSpinner spinner, int index, final View view) {
        // We need this to run after the deselection takes effect.
        view.post(new Runnable() {
            @Override
            public void run() {
                View textView = view.findViewById(R.id.container);
                // Animates the container back from the 1.2 scale applied on selection, pivoting on
                // the centre of the item view.
                Animations.scaleFrom(1.2f, view.getWidth() / 2, view.getHeight() / 2).start(textView);
            }
        });
    }

    public void onSpinnerItemSelected(InfiniteSpinner spinner, int index, final View view) {
        // Posted twice so the scale-up runs after the pending view updates.
        view.post(new Runnable() {
            @Override
            public void run() {
                view.post(new Runnable() {
                    @Override
                    public void run() {
                        View textView = view.findViewById(R.id.container);
                        // fillAfter keeps the container at 1.2 scale after the animation ends,
                        // until deselection scales it back.
                        Animations.scaleTo(1.2f, view.getWidth() / 2, view.getHeight() / 2).fillAfter().start(textView);
                    }
                });
            }
        });

        // The index is saved before the dots are updated; only the dot at this index ends up
        // checked.
        pref.setSelectedIndex(index);
        for (int i = 0; i < paginationGroup.getChildCount(); ++i) {
            CheckableImageView iv = (CheckableImageView)paginationGroup.getChildAt(i);
            iv.setChecked(i == index);
        }
    }

    public void onPrepareToShow(Uri uri) {
        String selectedString = uri.getQueryParameter("selectedExhibition");
        if (selectedString != null) {
            try {
                // A non-numeric value is ignored and the current selection stays; numeric values
                // are passed to the spinner unchecked.
                int selected = Integer.parseInt(selectedString);
                spinner.selectIndex(selected);
            } catch (NumberFormatException e) {
            }
        }

        TristanLogger.logEvent(BasicEvent.instant("Exhibition_List"));
        // The ready signal goes out before the coachmark check, so the coachmark is opened on top
        // of an already shown list, and only when it is not already on the popup stack.
        super.onPrepareToShow(uri);

        if (!GuggenheimDatastore.get().userConfig().coachmarksShown(false) && !activity.isUriWithSchemeOnPopupStack("setup-coachmark")) {
            activity.goToUri(SetupCoachmarkController.makeUri(activity.getResources().getColor(R.color.teal)));
        }
    }

    @Override
    public boolean showSponsorshipBanner() { return true; }

    public String getAnalyticsScreenName() {
        return "Exhibition_List_Screen";
    }

    public Map<String, String> getAnalyticsScreenParameters() {
        return TristanLogger.map();
    }

    public IGuggOmniAudioController.AudioPopupDisplay getAudioPopupDisplay() {
        return IGuggOmniAudioController.AudioPopupDisplay.OVERLAPPING_CONTENT;
    }

    public Uri getCurrentUri(Uri rawOriginal) {
        // Writing the current selection into the URI lets onPrepareToShow restore it when this URI
        // is shown again.
        return UriUtil.replaceQueryParameter(rawOriginal, "selectedExhibition", "" + spinner.getSelectedIndex()).build();
    }

    /**
     * Backed by Preferences.create; selectedIndex is read with 0 passed in, and setSelectedIndex
     * is written on each selection.
     */
    interface Pref {
        int selectedIndex(int def);
        void setSelectedIndex(int value);
    }
}
