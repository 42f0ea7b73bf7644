/*
 * Shows a popup overlay for a set of nearby tours, stops and exhibitions whose uids travel in a
 * URI's "items" parameter; makeUri joins the uids with commas and onPrepareToShow splits them back
 * and loads each model. onPrepareToShow inflates the layout, groups stops by the languages they
 * are translated into, picks an active language and builds a language menu from those groups. It
 * then calls rebuildStopsList and rebuildMoreList to render the list and the "more" grid for the
 * active language, and each language-menu click runs both again. The view and languageManager
 * fields are set only in onPrepareToShow, so every other instance method needs it to have run
 * first.
 */
package com.brisalio.guggenheim;

import android.graphics.Color;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Predicate;
import com.google.common.base.Splitter;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.brisalio.autour.db.Artwork;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.FileVersion;
import com.brisalio.autour.db.Stop;
import com.brisalio.autour.db.Tour;
import com.brisalio.autour.db.VersionedModel;
import com.brisalio.guggenheim.db.Exhibition;
import com.brisalio.guggenheim.db.GuggenheimDatastore;
import com.brisalio.guggenheim.db.LanguageManager;
import com.brisalio.guggenheim.ui.PopupView;
import com.brisalio.guggenheim.ui.TourDownloadButton;
import com.brisalio.threading.ImageDownloadTask;
import com.brisalio.util.Animations;
import com.brisalio.util.BasicEvent;
import com.brisalio.util.ObjectUtils;
import com.brisalio.util.Platform;
import com.brisalio.util.TagParser;
import com.brisalio.util.TristanLogger;
import com.brisalio.util.UriUtil;
import com.brisalio.util.ViewOperator;
import com.brisalio.util.ViewUtils;
import com.brisalio.widget.IrregularGridView;
import com.brisalio.widget.TristanButton;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

public class NearMeOverlayController implements IGuggScreenController, IGuggShowHideController
{
	private final HomeActivity activity;
	private final PopupView popupView;
	
	private View view;
	private IrregularGridView moreGrid;
	
	private int color;
	/**
	 * Models decoded from the URI, in URI order; both rebuild methods walk this list.
	 */
	private ImmutableList<VersionedModel> items;
	/**
	 * First decoded item, or null when there are none; it feeds the analytics parameters.
	 */
	private VersionedModel firstModel;
	
	private LanguageManager languageManager;
	
	/**
	 * Uids already placed in the grid as text items, shared by exhibitions and artworks so each
	 * uid appears once per rebuild.
	 */
	private final Set<Long> moreItems = Sets.newHashSet();
	/**
	 * Keys of the form "stopUid/sectionIndex" for section tiles already placed in the grid.
	 */
	private final Set<String> moreSections = Sets.newHashSet();
	private final TagParser tagParser = new TagParser();
	
	public NearMeOverlayController(PopupView popupView, Uri uri)
	{
		this.activity = popupView.getActivity();
		this.popupView = popupView;
	}

	/**
	 * Encodes each item as its uid, joined with commas; for example, uids 12 and 40 give
	 * items=12,40.
	 */
	public static Uri makeUri(int color, String language, Iterable<? extends VersionedModel> items)
	{
		return HomeActivity.buildUri(color, language, "nearme-overlay://",
			new UriUtil.Qp("nav", "popup"),
			new UriUtil.Qp("items", Joiner.on(',').join(FluentIterable.from(items).transform(new Function<VersionedModel, Long>()
			{
				@Override
				public @Nullable Long apply(@Nullable VersionedModel input)
				{
					return input == null ? null : input.uid;
				}
			})))
		);
	}

	@Override
	public void onPrepareToShow(Uri uri)
	{
		view = activity.getLayoutInflater().inflate(R.layout.layout_nearme_overlay, popupView, false);
		
		moreGrid = (IrregularGridView) view.findViewById(R.id.more_grid);
		
		view.findViewById(R.id.close_button).setOnClickListener(activity.goBackClickListener());
		view.findViewById(R.id.language_menu_shade).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				view.findViewById(R.id.language_button).setSelected(false);
				updateLanguageMenu();
			}
		});
		
		popupView.setCloseButtonVisible(false);
		
		color = activity.colorFromUri(uri, R.color.nearme_color);
		// Parses each comma-separated uid with Long.parseLong and looks up its model.
		items = FluentIterable.from(Splitter.on(',').split(uri.getQueryParameter("items")))
			.transform(new Function<String, VersionedModel>()
			{
				@Override
				public @Nullable VersionedModel apply(@Nullable String uid)
				{
					return uid == null ? null : Datastore.getVersionById(Long.parseLong(uid));
				}
			})
			.toList();

		final ViewGroup langMenu = (ViewGroup) ViewUtils.viewop(view, R.id.language_menu).get();
		
		// Maps each language to the stops with a translation in it; allStops counts every Stop, so
		// the two can be compared.
		final Multimap<LanguageManager.Language, VersionedModel> translatedStopsByLanguage = HashMultimap.create();
		final List<VersionedModel> allStops = Lists.newLinkedList();
		
		for (VersionedModel item : items)
		{
			addItemTranslations(item, translatedStopsByLanguage, allStops);
		}

		final String defaultLanguage = ObjectUtils.ifNotNullElse(uri.getQueryParameter("lang"), "en");
		languageManager = new LanguageManager(activity, defaultLanguage, new Predicate<LanguageManager.Language>()
		{
			@Override
			public boolean apply(@Nullable LanguageManager.Language input)
			{
				// True only for a language that covers some but not all stops; for example, with
				// three stops and German covering two, 2 < 3 gives true.
				return input != null && translatedStopsByLanguage.get(input).size() < allStops.size();
			}
		});
		// When no stop is translated into the active language, English is preferred, then an
		// arbitrary translated language from the hash multimap; with no translations at all, the
		// active language stays unchanged.
		if (!translatedStopsByLanguage.keySet().contains(languageManager.getActiveLanguage()))
		{
			if (translatedStopsByLanguage.keySet().contains(LanguageManager.Language.EN))
			{
				languageManager.setActiveLanguage(LanguageManager.Language.EN);
			}
			else if (!translatedStopsByLanguage.isEmpty())
			{
				languageManager.setActiveLanguage(translatedStopsByLanguage.keySet().iterator().next());
			}
		}
		
		// A tree set sorts the Language enum values by declaration order, and the default language
		// is always listed even if no stop uses it.
		Set<LanguageManager.Language> menuLanguages = Sets.newTreeSet();
		menuLanguages.add(LanguageManager.Language.of(defaultLanguage));
		menuLanguages.addAll(translatedStopsByLanguage.keySet());
		
		final View languageMenuButton = ViewUtils.viewop(view, R.id.language_button).get();
		languageMenuButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				v.setSelected(!v.isSelected());
				updateLanguageMenu();
			}
		});
		// The menu button is shown only when stops exist in at least two languages.
		languageMenuButton.setVisibility(translatedStopsByLanguage.keySet().size() > 1 ? View.VISIBLE : View.GONE);
		
		Iterator<LanguageManager.Language> menuIterator = menuLanguages.iterator();
		while (menuIterator.hasNext())
		{
			final LanguageManager.Language menuLanguage = menuIterator.next();
			TristanButton langButton = new TristanButton(activity);
			langButton.setTag(menuLanguage);
			// Languages with no translated stop stay in the menu but are disabled and get
			// different button text.
			langButton.setText(languageManager.getButtonTextFor(menuLanguage, translatedStopsByLanguage.containsKey(menuLanguage)));
			langButton.setGravity(Gravity.START);
			langButton.setEnabled(translatedStopsByLanguage.containsKey(menuLanguage));
			
			langButton.setBackgroundColor(Color.TRANSPARENT);
			langButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.selector_language_check, 0);
			langButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Stores the choice as the user's default language, closes the menu and
					// redraws both lists in the new language.
					languageManager.setActiveLanguage(menuLanguage);
					languageMenuButton.setSelected(false);
					GuggenheimDatastore.get().userConfig().setDefaultLanguage(menuLanguage.getCode());
					updateLanguageMenu();
					rebuildStopsList();
					rebuildMoreList();
				}
			});
			langMenu.addView(langButton);
			
			// Separator line between menu entries
			if (menuIterator.hasNext())
			{
				// A separator goes after every entry except the last, so lines fall only between
				// entries.
				LayoutInflater.from(activity).inflate(R.layout.solid_line, langMenu);
			}
		}

		updateLanguageMenu();
		
		rebuildStopsList();
		rebuildMoreList();
		
		// Set after the lists are built and before the event below reads it through
		// getAnalyticsScreenParameters.
		this.firstModel = (items.size() > 0) ? items.get(0) : null;
		TristanLogger.logEvent(BasicEvent.instant("Stop_Overlay", getAnalyticsScreenParameters()));
	}

	@Override
	public void onHide()
	{
	}
	
	@Override
	public String getAnalyticsScreenName()
	{
		return "Stop_Overlay";
	}
	
	@Override
	public Map<String, String> getAnalyticsScreenParameters()
	{
		// With no first item, the name is empty and the id is 0.
		return TristanLogger.map(
			"1.NearMe_Name", (firstModel != null) ? firstModel.name : "",
			"3.NearMe_ID", (firstModel != null) ? firstModel.uid : 0L,
			"5.OriginBeacon_Names", NearMeController.originBeaconNames()
		);
	}
	
	@Override
	public View getView()
	{
		return view;
	}
	
	/**
	 * The selected state of the language button decides whether the menu is open; this method
	 * syncs the shade, the menu and the button labels to that state and to the active language.
	 */
	private void updateLanguageMenu()
	{
		final LanguageManager.Language activeLanguage = languageManager.getActiveLanguage();
		((TextView) ViewUtils.viewop(view, R.id.more_text).get()).setText(activeLanguage.getMore(activity));

		final ViewOperator langMenuOp = ViewUtils.viewop(view, R.id.language_menu);
		
		// Deselect all the language menu buttons and then re-select the one corresponding to the active language.
		for (View langButton : langMenuOp.children())
		{
			// Each menu button carries its Language as its tag, so exactly the matching entry
			// becomes selected.
			langButton.setSelected(activeLanguage.equals(langButton.getTag()));
		}

		final ViewOperator languageMenuOp = ViewUtils.viewop(view, R.id.language_button);
		View languageMenuButton = languageMenuOp.get();
		if (languageMenuButton.isSelected())
		{
			Animations.fadeIn().start(view.findViewById(R.id.language_menu_shade));
			Animations.fadeIn().start(langMenuOp.get());
			
			// While the menu is open, the button shows a generic label and no subtext; when it is
			// closed, it shows the active language's name and subtext.
			languageMenuOp.subview(R.id.text).setText(S.NML_LANGUAGE());
			((TextView) languageMenuOp.subview(R.id.subtext).get()).setText(null);
		}
		else
		{
			Animations.fadeOut().start(view.findViewById(R.id.language_menu_shade));
			Animations.fadeOut().start(langMenuOp.get());

			languageMenuOp.subview(R.id.text).setText(activeLanguage.getName(activity));
			((TextView) languageMenuOp.subview(R.id.subtext).get()).setText(languageManager.getSubtextFor(activeLanguage));
		}
	}

	/**
	 * Rebuilds the tour/stop rows from scratch for the active language.
	 */
	private void rebuildStopsList()
	{
		final String language = languageManager.getActiveLanguage().getCode();
		
		boolean isFirst = true;
		
		final ViewGroup tourList = (ViewGroup) ViewUtils.viewop(view, R.id.tour_list).get();
		tourList.removeAllViews();

		TourDownloadButton lastItemButton = null;
		
		for (VersionedModel item : items)
		{
			// Only the first row actually added gets isFirst, because the flag is cleared only
			// after a non-null button; for items [Exhibition, Stop], the exhibition yields null
			// and the Stop becomes first.
			TourDownloadButton itemButton = createItemButton(color, language, item, isFirst);
			if (itemButton != null)
			{
				if (lastItemButton != null)
				{
					// The divider is attached to the bottom of the previous row once a following
					// row exists, so the last row gets no divider.
					View solidLine = LayoutInflater.from(activity).inflate(R.layout.solid_line, lastItemButton, false);
					FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) solidLine.getLayoutParams();
					lp.leftMargin = lp.rightMargin = Platform.pxFromDp(1.0f, activity);
					lp.gravity = Gravity.BOTTOM;
					lastItemButton.addView(solidLine);
				}
				lastItemButton = itemButton;
				
				tourList.addView(itemButton);
				isFirst = false;
			}
		}
		
		if (lastItemButton != null)
		{
			// The last row's background is swapped to the bottom variant; every other row keeps
			// the middle background from createItemButton.
			lastItemButton.findViewById(R.id.background).setBackgroundResource(R.drawable.selector_list_button_bottom);
		}
	}

	private void rebuildMoreList()
	{
		final String language = languageManager.getActiveLanguage().getCode();
		
		// Clearing both dedup sets together with the grid lets a rebuild in another language
		// re-add the same items.
		moreGrid.removeAllGridViews();
		
		moreItems.clear();
		moreSections.clear();

		for (VersionedModel item : items)
		{
			if (item instanceof Stop)
			{
				final Stop stop = (Stop) item;
				addMoreItems(stop, moreGrid, language);
			}
			else if (item instanceof Exhibition)
			{
				addMoreItems((Exhibition) item, moreGrid, language);
			}
		}

		// The "more" heading and its line are hidden when no grid entries were added.
		ViewUtils.viewop(view, R.id.more_text).setVisible(moreGrid.getGridViewCount() > 0);
		ViewUtils.viewop(view, R.id.more_line).setVisible(moreGrid.getGridViewCount() > 0);
	}

	/**
	 * Adds grid tiles for every section after the first and essay tiles for related artworks;
	 * stops tagged "kids" add nothing.
	 */
	private void addMoreItems(final Stop stop, IrregularGridView moreGrid, final String language)
	{
		if (!tagParser.boolValueForTag(stop.tags, "kids"))
		{
			List<Long> artworkIDs = new ArrayList<Long>();
			
			// The stop's own artwork, when it has a positive id, comes first in the essay order.
			if (stop.getArtworkID() > 0)
			{
				artworkIDs.add(stop.getArtworkID());
			}
			
			List<Stop.StopSectionByLanguage> sections = GuggenheimDatastore.byLanguage(stop.i18n, language).sections;
			for (int s = 0, len = sections.size(); s < len; s++)
			{
				final Stop.StopSectionByLanguage section = sections.get(s);
				final int isection = s;
				
				// Section 0 gets no tile; later sections get one keyed by stop uid and index, for
				// example stop 42 section 2 gives "42/2".
				if (s > 0)
				{
					// Section keys are derived from the stop id so they stay unique across stops
					if (moreSections.add(stop.uid + "/" + s))
					{
						View sectionView = createStopSectionView(activity, section, language);
						sectionView.setOnClickListener(new View.OnClickListener()
						{
							@Override
							public void onClick(View v)
							{
								// A temporary download button is used only to work out the stop's
								// activation URI; the section index is then appended as a path
								// segment.
								TourDownloadButton tourDownloadButton = new TourDownloadButton(activity);
								tourDownloadButton.setStop(stop, language);
								tourDownloadButton.setColor(color);
								
								Uri activateUri = tourDownloadButton.activate(activity);
								if (activateUri != null)
								{
									activity.goToUri(activateUri.buildUpon()
										.appendPath(Integer.toString(isection))
										.build());
								}
							}
						});
						moreGrid.addGridView(sectionView);
					}
				}

				// Only the first reference of an audio-with-artworks section is used, and ids
				// already listed are skipped, so each artwork gets one essay tile per stop.
				if (section.type == StopDetailController.STOP_TYPE_AUDIO_WITH_ARTWORKS && !section.references.isEmpty())
				{
					long artworkID = section.references.get(0).ref_id;
					if (!artworkIDs.contains(artworkID))
					{
						artworkIDs.add(artworkID);
					}
				}
			}
			
			for (long artworkID : artworkIDs)
			{
				addArtworkEssayItem(Datastore.getVersionById(artworkID, Artwork.class), moreGrid, language);
			}
		}
	}
	
	/**
	 * Builds a section tile that stays invisible until its thumbnail load succeeds; on failure it
	 * stays hidden.
	 */
	public static View createStopSectionView(final HomeActivity activity, final Stop.StopSectionByLanguage section, String language)
	{
		final View sectionView = activity.getLayoutInflater().inflate(R.layout.layout_nearme_overlay_item, null);
		sectionView.setVisibility(View.INVISIBLE);
		sectionView.setTag(section);

		FileVersion imageFile = Datastore.get_file(GuggenheimDatastore.get().thumbnailIdFromSection(section, language));
		final ImageView imageView = (ImageView) ViewUtils.viewop(sectionView, R.id.image).get();
		// The direct executor runs the callback on whichever thread completes the load future.
		Futures.addCallback(ImageDownloadTask.loadImage(imageView, imageFile), new FutureCallback<File>()
		{
			@Override
			public void onSuccess(@Nullable File file)
			{
				// Fall back to a placeholder thumbnail when the section has no image
				if (file == null)
				{
					// When no file is returned, types 5 and 1 get a text or audio placeholder;
					// other types keep the view's existing image.
					if (section.type == 5)
					{
						imageView.setImageResource(R.drawable.nearme_text_thumb);
					}
					else if (section.type == 1)
					{
						imageView.setImageResource(R.drawable.nearme_audio_thumb);
					}
				}
				sectionView.setVisibility(View.VISIBLE);
			}

			@Override
			public void onFailure(Throwable throwable)
			{
			}
		}, com.google.common.util.concurrent.MoreExecutors.directExecutor());
		ViewUtils.viewop(sectionView, R.id.icon_video).setVisible(section.type == 2);
		// The audio badge shows for type 1, or for audio-with-artworks sections whose media id is
		// positive.
		ViewUtils.viewop(sectionView, R.id.icon_audio).setVisible(section.type == 1 || (section.type == StopDetailController.STOP_TYPE_AUDIO_WITH_ARTWORKS && section.media > 0));

		return sectionView;
	}

	/**
	 * Adds a text-thumbnail tile with no media badges, only if the id is not yet in moreItems.
	 */
	private void addTextItem(IrregularGridView moreGrid, long id, View.OnClickListener clickListener)
	{
		if (moreItems.add(id))
		{
			View textView = activity.getLayoutInflater().inflate(R.layout.layout_nearme_overlay_item, null);
			((ImageView) ViewUtils.viewop(textView, R.id.image).get()).setImageResource(R.drawable.nearme_text_thumb);
			ViewUtils.viewop(textView, R.id.icon_video).setVisible(false);
			ViewUtils.viewop(textView, R.id.icon_audio).setVisible(false);
			textView.setOnClickListener(clickListener);
			moreGrid.addGridView(textView);
		}
	}
	
	private void addMoreItems(final Exhibition exhibition, IrregularGridView moreGrid, final String language)
	{
		addTextItem(moreGrid, exhibition.uid, new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				FileVersion moreInfoFile = Datastore.get_file(GuggenheimDatastore.byLanguage(exhibition.i18n, language).page_id);
				if (moreInfoFile != null)
				{
					// Opens the exhibition's page file in the language; OR-ing with 0xff000000
					// forces full alpha, so 0x336699 becomes 0xff336699. Nothing happens when the
					// file is not found.
					activity.goToUri(UriUtil.build("internal://", moreInfoFile.name,
						new UriUtil.Qp("title", S.MORE_INFORMATION()),
						new UriUtil.Qp("color", Integer.valueOf(exhibition.color | 0xff000000)),
						new UriUtil.Qp("lang", language)));
				}
			}
		});
	}

	/**
	 * Adds an essay tile only when the artwork exists and has a short or long description in the
	 * language.
	 */
	private void addArtworkEssayItem(final Artwork artwork, IrregularGridView moreGrid, final String language)
	{
		if (artwork != null)
		{
			Artwork.ArtworkByLanguage i18n = GuggenheimDatastore.byLanguage(artwork.i18n, language);
			if (i18n != null && (!TextUtils.isEmpty(i18n.description) || !TextUtils.isEmpty(i18n.long_description)))
			{
				addTextItem(moreGrid, artwork.uid, activity.uriClickListener(ArtworkDetailController.makeEssayUri(artwork.uid, language, color)));
			}
		}
	}
	
	/**
	 * Records only Stops; every other model type adds nothing to either collection.
	 */
	private void addItemTranslations(VersionedModel item, Multimap<LanguageManager.Language, VersionedModel> translatedItemsByLanguage,
		List<VersionedModel> allItems)
	{
		if (item instanceof Stop)
		{
			Stop stop = (Stop) item;
			allItems.add(item);
			for (String lang : stop.i18n.keySet())
			{
				for (LanguageManager.Language language : LanguageManager.Language.values())
				{
					// Each i18n key is tested against every Language, so one key can map to
					// several languages if more than one claims that code.
					if (language.hasCode(lang))
					{
						translatedItemsByLanguage.put(language, item);
					}
				}
			}
		}
	}

	/**
	 * Returns null for models other than Tour and Stop, and callers skip those.
	 */
	@Nullable
	private TourDownloadButton createItemButton(int color, final String language, final VersionedModel item, boolean isFirst)
	{
		final TourDownloadButton itemButton = new TourDownloadButton(activity);
		if (item instanceof Tour)
		{
			final Tour tour = (Tour) item;
			itemButton.setTour(tour, language);
			itemButton.setTitleProvider(new TourTitleProvider(tour, language, isFirst));
		}
		else if (item instanceof Stop)
		{
			final Stop stop = (Stop) item;
			itemButton.setStop(stop, language);
			itemButton.setTitleProvider(new StopTitleProvider(stop, language, isFirst));
			// Only stop rows get an explicit URI; tour rows rely on what setTour gives the button.
			itemButton.setUri(NearMeController.makeStopUri(stop.uid, language, color));
		}
		else
		{
			return null;
		}
		
		itemButton.findViewById(R.id.background).setBackgroundResource(R.drawable.selector_list_button_middle);
		itemButton.setColor(color);
		itemButton.setShowStopImage(isFirst);
		itemButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The click navigates to whatever activate returns for this row.
				activity.goToUri(itemButton.activate(activity));
			}
		});
		
		return itemButton;
	}
	
	private static class TourTitleProvider implements TourDownloadButton.TitleProvider
	{
		private final Tour tour;
		private final String language;
		private final boolean isFirst;

		public TourTitleProvider(Tour tour, String language, boolean isFirst)
		{
			this.tour = tour;
			this.language = language;
			this.isFirst = isFirst;
		}

		@Override
		public CharSequence get(long tourId, long stopId)
		{
			// Looks up the tour by the tourId passed in and returns its HTML title in this
			// provider's language.
			return GuggenheimDatastore.html(GuggenheimDatastore.byLanguage(Datastore.getTour(tourId).i18n, language).title);
		}
	}

	private static class StopTitleProvider implements TourDownloadButton.TitleProvider
	{
		private final Stop stop;
		private final String language;
		private final boolean isFirst;

		public StopTitleProvider(Stop stop, String language, boolean isFirst)
		{
			this.stop = stop;
			this.language = language;
			this.isFirst = isFirst;
		}

		@Override
		public CharSequence get(long tourId, long stopId)
		{
			// The first row, or a stop with no tour (tourId <= 0), shows the stop's own title;
			// other rows show the title of the tour they belong to.
			if (isFirst || tourId <= 0)
			{
				CharSequence stopTitle = GuggenheimDatastore.get().titleFromStop(stop, language);

				// An empty stop title falls back to the summary of the stop's artwork when one
				// exists.
				Artwork artwork = (TextUtils.isEmpty(stopTitle) && stop.getArtworkID() > 0) ? Datastore.getArtworkById(stop.getArtworkID()) : null;
				if (artwork != null)
					stopTitle = GuggenheimDatastore.get().summaryTextFromArtwork(artwork, language, true);

				return stopTitle;
			}
			else
			{
				return GuggenheimDatastore.html(GuggenheimDatastore.byLanguage(Datastore.getTour(tourId).i18n, language).title);
			}
		}
	}
}
