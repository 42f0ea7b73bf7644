/*
 * A compound view that stands for one tour, or one stop within a tour, in a chosen language, and
 * shows its download state through a four-child ViewAnimator and a progress bar. setTour or
 * setStop fixes the ids and language and then calls update. update loads the optional stop image
 * and the title, then redraws the download state. While attached, the view listens to the shared
 * TourDownloader, so each state change redraws it. activate turns a tap into a download prompt, a
 * delete prompt, or the Uri to open next.
 */
package com.brisalio.guggenheim.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.FileVersion;
import com.brisalio.autour.db.Stop;
import com.brisalio.autour.db.Tour;
import com.brisalio.component.AssetTypeface;
import com.brisalio.guggenheim.R;
import com.brisalio.guggenheim.S;
import com.brisalio.guggenheim.StopDetailController;
import com.brisalio.guggenheim.TourController;
import com.brisalio.guggenheim.db.GuggenheimDatastore;
import com.brisalio.guggenheim.db.TourDownloader;
import com.brisalio.network.DownloadSet;
import com.brisalio.threading.ImageDownloadTask;
import com.brisalio.util.ViewOperator;
import com.brisalio.util.ViewUtils;

import javax.annotation.Nullable;

public class TourDownloadButton extends FrameLayout implements TourDownloader.Listener {

    /**
     * Supplies the title text for a tour id and stop id, where the stop id is 0 for a tour;
     * returning null makes update fall back to the built-in title from the datastore.
     */
    public interface TitleProvider {
        CharSequence get(long tourId, long stopId);
    }

    /**
     * Keys for the few strings this view localises itself; each language map in i18n holds all
     * five of them.
     */
    private static enum KString {
        YES,NO,MB,KB,DOWNLOAD
    }

    /**
     * Localised strings keyed by language code; str falls back to the "en" map for a null or
     * unlisted code. The DOWNLOAD text takes one %s, which activate fills with the output of
     * sizeString.
     */
    private static final ImmutableMap<String,ImmutableMap<KString,String>> i18n = new ImmutableMap.Builder<String,ImmutableMap<KString,String>>()
            .put("en", ImmutableMap.of(
                    KString.YES,"Yes",
                    KString.NO,"No",
                    KString.MB,"MB",
                    KString.KB,"KB",
                    KString.DOWNLOAD,"This guide requires a %s download. Would you like to continue?"
            ))
            .put("fr", ImmutableMap.of(
                    KString.YES,"Oui",
                    KString.NO,"Non",
                    KString.MB,"Mo",
                    KString.KB,"Ko",
                    KString.DOWNLOAD,"Ce guide nécessite un téléchargement de %s. Désirez-vous continuer?"
            ))
            .put("es", ImmutableMap.of(
                    KString.YES,"Sí",
                    KString.NO,"No",
                    KString.MB,"Mb",
                    KString.KB,"Kb",
                    KString.DOWNLOAD,"Esta guía requiere una descarga de %s. ¿Desea continuar?"
            ))
            .put("de", ImmutableMap.of(
                    KString.YES,"Ja",
                    KString.NO,"Nein",
                    KString.MB,"MB",
                    KString.KB,"kB",
                    KString.DOWNLOAD,"Diese Führung erfordert einen %s-Download. Möchten Sie fortfahren?"
            ))
            .put("it", ImmutableMap.of(
                    KString.YES,"Sì",
                    KString.NO,"No",
                    KString.MB,"MB",
                    KString.KB,"KB",
                    KString.DOWNLOAD,"Questa guida richiede un download di %s. Desidera continuare?"
            ))
            .put("zt", ImmutableMap.of(
                    KString.YES,"是",
                    KString.NO,"否",
                    KString.MB,"Mb",
                    KString.KB,"Kb",
                    KString.DOWNLOAD,"這個導覽文件需要下載 %s，您是否要繼續進行？"
            ))
            .build();

    /**
     * Built-in title: the HTML-rendered title of the tour in the current language, or the literal
     * "<null>" if the tour or that translation is missing. It ignores stopId, so a stop shows its
     * tour's title unless a TitleProvider is set.
     */
    private final TitleProvider defaultTitleProvider = new TitleProvider() {
        @Override
        public CharSequence get(long tourId, long stopId) {
            Tour tour = Datastore.getTour(tourId);
            Tour.TourByLanguage i18n = tour != null ? tour.i18n.get(language) : null;
            return i18n != null ? GuggenheimDatastore.html(i18n.title) : "<null>";
        }
    };

    /**
     * A stopId of 0 means the view stands for a whole tour; update and activate branch on that.
     */
    private long tourId;
    private long stopId;
    /**
     * When set, activate returns this Uri instead of building a stop or tour Uri.
     */
    private Uri uri;
    private String language;
    private int color = 0;
    private TitleProvider titleProvider;
    /**
     * When true, activate on a downloaded tour offers deletion instead of navigation.
     */
    private boolean deleteIfDownloaded;

    public TourDownloadButton(Context context) {
        super(context);
        init();
    }

    /**
     * The caller-chosen layout must still provide the animator and progress ids read on every
     * state update. It also needs download_size and download_remaining whenever a download is
     * pending or running; title, image and content_size are optional.
     */
    public TourDownloadButton(Context context, int layoutId) {
        super(context);
        init(layoutId);
    }

    public TourDownloadButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TourDownloadButton(Context context, AttributeSet attrs, int defaultStyle) {
        super(context, attrs, defaultStyle);
        init();
    }

    public void setColor(int color) {
        setColor(color, true);
    }

    /**
     * The download icon is always retinted, while passing false leaves the accessory's current
     * tint. MULTIPLY scales each pixel's channels by color, so white areas of an icon become
     * color.
     */
    public void setColor(int color, boolean updateAccessory) {
        this.color = color;
        if (updateAccessory) updateImageTint(R.id.accessory);
        updateImageTint(R.id.download_icon);
    }

    public View getBackgroundView() {
        return findViewById(R.id.background);
    }

    public void setAccessory(int resource) {
        ((ImageView)findViewById(R.id.accessory)).setImageResource(resource);
    }

    private void updateImageTint(int id) {
        ImageView imageView = (ImageView)findViewById(id);
        imageView.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
    }

    public void setTour(Tour tour, String language) {
        this.tourId = tour.uid;
        this.stopId = 0;
        // Falls back when the tour lacks the requested language: "en" if present, else the first
        // key in the tour's language set, else "en" when the set is empty.
        if (!tour.i18n.containsKey(language)) {
            language = tour.i18n.containsKey("en") ? "en" : Iterables.getFirst(tour.i18n.keySet(), "en");
        }
        this.language = language;
        update();
    }

    public void setStop(Stop stop, String language) {
        // The tour id is looked up from the stop, so download state and tour navigation use the
        // stop's owning tour.
        this.tourId = GuggenheimDatastore.get().tourIdFromStopId(stop.uid);
        this.stopId = stop.uid;
        // Same language fallback as setTour, but judged on the stop's own translations.
        if (!stop.i18n.containsKey(language)) {
            language = stop.i18n.containsKey("en") ? "en" : Iterables.getFirst(stop.i18n.keySet(), "en");
        }
        this.language = language;
        update();
    }

    public void setUri(Uri uri) {
        this.uri = uri;
    }

    public void setTitleProvider(@Nullable TitleProvider titleProvider) {
        this.titleProvider = titleProvider;
        update();
    }

    public void setShowStopImage(boolean showStopImage) {
        // Visibility is set before update because update only loads the stop image when the image
        // view is visible.
        ViewUtils.viewop(this, R.id.image).setVisibility(showStopImage ? VISIBLE : GONE);
        update();
    }

    public void setDeleteIfDownloaded(boolean deleteIfDownloaded) {
        this.deleteIfDownloaded = deleteIfDownloaded;
    }

    public String getLanguage() {
        return language;
    }

    /**
     * Language must already be set by setTour or setStop, since the title step calls startsWith on
     * it.
     */
    private void update() {
        ViewOperator imageView = ViewUtils.viewop(this, R.id.image);
        // Only stops get an image; the lookup is skipped for tours, for layouts without an image
        // view, and while that view is hidden.
        if (stopId != 0 && imageView.found() && imageView.get().getVisibility() == VISIBLE) {
            Stop stop = Datastore.getStopById(stopId);
            FileVersion fileVersion = Datastore.get_file(GuggenheimDatastore.get().imageIdFromStop(stop, null, language));
            ImageDownloadTask.loadImage((ImageView)imageView.get(), fileVersion);
        }
        TextView titleView = (TextView)findViewById(R.id.title);
        if (titleView != null) {
            CharSequence text = null;
            if (titleProvider != null) {
                text = titleProvider.get(tourId, stopId);
            }
            // A provider may return null to defer to the built-in title.
            if (text == null) {
                text = defaultTitleProvider.get(tourId, stopId);
            }
            titleView.setText(text);
            // Any language code starting with "zt" gets the font from the font_zt string resource.
            if (language.startsWith("zt")) {
                titleView.setTypeface(AssetTypeface.getTypeface(getContext(), R.string.font_zt));
            }
        }
        // Ends by redrawing the download state, so any change of tour, stop or language also
        // refreshes the animator.
        onTourDownloadStateUpdated(GuggenheimDatastore.getTourDownloader());
    }

    /**
     * When you activate a button, either:
     *
     * - it notifies a download is necessary, and null is returned
     * - it notifies the user that they can delete the tour, and null is returned
     * - it returns the uri you should go to next
     */
    @Nullable
    public Uri activate(Activity activity) {
        Uri retval = null;
        final DownloadSet downloadSet = GuggenheimDatastore.getTourDownloader().getDownloadSet(tourId, language);
        DownloadSet.Status downloadStatus;
        if (downloadSet != null) {
            downloadStatus = downloadSet.getDownloadState();
        } else {
            // With no download set, a positive tour id counts as still downloading, so the tap
            // does nothing; a tourId of 0 or less counts as complete and navigates. Hence
            // INCOMPLETE and FAILURE below only arise with a non-null downloadSet.
            downloadStatus = tourId > 0 ? DownloadSet.Status.DOWNLOADING : DownloadSet.Status.COMPLETE;
        }
        switch (downloadStatus) {
            case INCOMPLETE:
            case FAILURE:
                // Example: a download size of 5,000,000 bytes becomes, in "en", "This guide
                // requires a 4MB download. Would you like to continue?"
                String sizeString = String.format(str(KString.DOWNLOAD), sizeString(downloadSet.getDownloadSize()));
                new AlertDialog.Builder(activity)
                        .setMessage(sizeString)
                        .setPositiveButton(str(KString.YES), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // The tap itself returns null; the download is queued only if the
                                // user confirms.
                                downloadSet.queueDownloads();
                            }
                        })
                        .setNegativeButton(str(KString.NO), null)
                        .show();
                break;
            case COMPLETE:
                // Navigation target, in priority order: the explicit uri, then the stop detail for
                // a stop, then the tour screen, which also receives the tint colour.
                if (!deleteIfDownloaded) {
                    if (this.uri != null) {
                        retval = uri;
                    } else if (stopId != 0) {
                        retval = StopDetailController.makeUri(stopId, language);
                    } else {
                        retval = TourController.makeUri(tourId, language, color);
                    }
                } else {// Delete tour option
                    // Deletion happens only after the user confirms, and activate still returns
                    // null.
                    AlertDialog alertDialog = new AlertDialog.Builder(activity)
                            .setTitle(S.SETTINGS_DELETE())
                            .setMessage(S.SETTINGS_DELETE_MESSAGE())
                            .setNegativeButton(S.CANCEL(), null)
                            .setPositiveButton(S.OK(), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The tour is re-read by id when the user confirms, not when
                                    // the dialog opens.
                                    Tour tour = Datastore.getTour(tourId);
                                    GuggenheimDatastore.getTourDownloader().deleteTour(tour, language);
                                }
                            })
                            .create();
                    alertDialog.show();
                }
                break;
            // DOWNLOADING and any other status ignore the tap and return null.
            default: break;
        }
        return retval;
    }

    private void init() {
        init(R.layout.layout_tour_download_button);
    }

    /**
     * Inflates with this view as the root, so the layout's children become children of this
     * FrameLayout.
     */
    private void init(int layoutId) {
        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(layoutId, this);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registers for downloader callbacks and redraws at once, so changes made while detached
        // are shown.
        GuggenheimDatastore.getTourDownloader().addListener(this);
        onTourDownloadStateUpdated(GuggenheimDatastore.getTourDownloader());
    }

    @Override
    protected void onDetachedFromWindow() {
        // Unregisters so a detached view no longer receives state changes.
        GuggenheimDatastore.getTourDownloader().removeListener(this);
        super.onDetachedFromWindow();
    }

    private String str(KString key) {
        // A null or unlisted language code falls back to the English strings.
        ImmutableMap<KString,String> dict = language == null ? null : i18n.get(language);
        if (dict == null) {
            dict = i18n.get("en");
        }
        return dict.get(key);
    }

    private String sizeString(long raw) {
        // Integer division by 1024 per unit, truncating. 500,000 bytes gives 488, so "488KB".
        // 2,000,000 bytes gives 1953 KB, which is over 1024, so 1953/1024 gives "1MB". Exactly
        // 1024 KB still prints as KB.
        long kilobytes = raw / 1024;
        return kilobytes > 1024
                ? (kilobytes/1024)+str(KString.MB)
                : kilobytes+str(KString.KB);
    }

    @Override
    public void onTourDownloadStateUpdated(TourDownloader sender) {
        // Picks one animator child. Child 0 is for a tour with no download set, child 1 when the
        // download is complete or tourId is 0 or less, child 2 before any bytes arrive, and child
        // 3 while downloading.
        DownloadSet downloadSet = sender.getDownloadSet(tourId,language);
        ViewAnimator animator = (ViewAnimator)findViewById(R.id.animator);
        boolean showProgress = false;
        if (downloadSet == null) {
            animator.setDisplayedChild(tourId > 0 ? 0 : 1);
        } else {
            DownloadSet.Status state = downloadSet.getDownloadState();
            if (state == DownloadSet.Status.COMPLETE) {
                animator.setDisplayedChild(1);
                TextView contentSize = (TextView)findViewById(R.id.content_size);
                if (contentSize != null) {
                    // Complete tours show the full media size rather than the download size.
                    contentSize.setText(sizeString(sender.getFullMediaSize(tourId,language)));
                }
            } else if (downloadSet.getDownloadProgress() == 0) {
                ((TextView)findViewById(R.id.download_size)).setText(sizeString(downloadSet.getDownloadSize()));
                // Child 2 shows the total download size while progress is still zero.
                animator.setDisplayedChild(2);
            } else {
                showProgress = true;
                ProgressBar progress = (ProgressBar)findViewById(R.id.progress);
                progress.setIndeterminate(false);
                // The bar's range is the whole positive int range. The ratio is computed in double
                // so the product cannot overflow int; for example, 25 of 100 bytes sets about a
                // quarter of MAX_VALUE.
                progress.setMax(Integer.MAX_VALUE);
                progress.setProgress((int)((double)Integer.MAX_VALUE * downloadSet.getDownloadProgress() / downloadSet.getDownloadSize()));
                ((TextView)findViewById(R.id.download_remaining)).setText(sizeString(downloadSet.getDownloadSize() - downloadSet.getDownloadProgress()));
                animator.setDisplayedChild(3);
            }
        }
        // INVISIBLE rather than GONE keeps the bar's layout space when no download is running.
        findViewById(R.id.progress).setVisibility(showProgress ? VISIBLE : INVISIBLE);
    }
}
