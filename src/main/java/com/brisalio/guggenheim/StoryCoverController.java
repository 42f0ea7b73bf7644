/*
 * Builds the detail screen for one story, resolved from a URI whose path holds a story type and
 * id, with the exhibition id and color in its query. onLoadUri loads the story and its localized
 * text, merges artwork and story images, builds chapter grid items on the UI thread and returns a
 * loader that the inherited MediaDetailController setup reads from. setupTitleAndCaption then puts
 * those chapter views into two grids and registers this controller as a scroll listener. onScroll
 * shows or hides the top and bottom chapter headers and fades an overlay as the chapter section
 * nears the viewport.
 */
package com.brisalio.guggenheim;

import android.net.Uri;
import android.view.View;
import android.widget.ScrollView;

import com.brisalio.autour.db.Datastore;
import com.brisalio.component.RichTextUtil;
import com.brisalio.guggenheim.db.GuggenheimDatastore;
import com.brisalio.guggenheim.db.Image;
import com.brisalio.guggenheim.db.Story;
import com.brisalio.guggenheim.ui.AdditionalContentHeaderView;
import com.brisalio.guggenheim.ui.ChapterGridItem;
import com.brisalio.guggenheim.ui.UiUtil;
import com.brisalio.util.BasicEvent;
import com.brisalio.util.Platform;
import com.brisalio.util.TristanLogger;
import com.brisalio.util.UriUtil;
import com.brisalio.util.Util;
import com.brisalio.util.ViewUtils;
import com.brisalio.widget.IrregularGridView;
import com.brisalio.widget.OnScrollListener;
import com.brisalio.widget.ScrollHost;
import com.brisalio.widget.TristanRelativeLayout;
import com.brisalio.widget.TristanScrollView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class StoryCoverController extends MediaDetailController<MediaDetailController.IStoryLoader> implements OnScrollListener {
	
	public StoryCoverController(HomeActivity activity) {
		super(activity);
	}

	@Override
	protected View createView() {
		return activity.getLayoutInflater().inflate(R.layout.layout_story_detail, null);
	}
	
	@Override
	protected TristanRelativeLayout findRootListenableLayout() {
		return (TristanRelativeLayout)this.view;
	}

	private Story story;
	
	
	@Override
	protected IStoryLoader onLoadUri(final Uri uri) {
		// The first path segment must name a Story.StoryType constant and the second must be a
		// numeric id; otherwise valueOf or parseLong throws.
		List<String> parts = UriUtil.splitUriPath(uri);
		
		final Story.StoryType type = Story.StoryType.valueOf(parts.get(0));
		
		long storyId = Long.parseLong(parts.get(1));
		final long exhibitionId = Util.parseInt64(uri.getQueryParameter("exhibition"));

		final int color = this.activity.colorFromUri(uri, 0);
		
		//note that this is the BACK, i.e. previous page.
		this.headerUri = BackHeaderController.makeUri(uri, color, type.getName(false));
		
		
		
		// Returning null for a missing story or a missing translation tells the caller there is
		// nothing to show.
		this.story = Datastore.getVersionById(storyId, Story.class);
		if (this.story == null)
			return null;
		
		final Story.ByLanguage i18n = GuggenheimDatastore.byLanguage(this.story.i18n, uri);
		final String language = GuggenheimDatastore.language(uri);
		
		if (i18n == null) return null;
		
		final List<Image> images = imagesFromImageList(i18n.images, language);
		
		// Artwork images are inserted at increasing indexes from zero, so they come first in their
		// own order, ahead of the story's images.
		if (this.story.artwork_id != 0) {
			int imageIndex = 0;
			for (Image image : Image.imagesFromArtwork(Datastore.getArtworkById(this.story.artwork_id), language)) {
				images.add(imageIndex++, image);
			}
		}
		
		int chapterCount = (this.story.chapters == null) ? 0 : this.story.chapters.size();
		
		final List<View> chapterViews = new ArrayList<View>(chapterCount);
		final List<View> chapterFooterViews = new ArrayList<View>();
		
		// Each chapter view carries its position as its tag, and the click handler passes that tag
		// into the chapter URI along with the story type, id and exhibition.
		View.OnClickListener chapterListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Uri uriChapter = HomeActivity.buildFromUri(uri, "chapter://", type, storyId, v.getTag(), new UriUtil.Qp("exhibition", exhibitionId));
				StoryCoverController.this.activity.goToUri(uriChapter);
			}
		};
		
		//allocate views in the UI thread
		final int chapterCountF = chapterCount;
		// The footer gets separate ChapterGridItem instances for at most the first two chapters,
		// because one view cannot sit in two parents at once.
		this.activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				for (int ichapter=0; ichapter<chapterCountF; ichapter++) {
					ChapterGridItem chapterGridItem = new ChapterGridItem(StoryCoverController.this.activity, StoryCoverController.this.story.chapters.get(ichapter), language, color);
					chapterGridItem.setTag(ichapter);
					chapterGridItem.setOnClickListener(chapterListener);
					chapterViews.add(chapterGridItem);
					
					if (ichapter < 2) {
						ChapterGridItem chapterGridItemC = new ChapterGridItem(StoryCoverController.this.activity, StoryCoverController.this.story.chapters.get(ichapter), language, color);
						chapterFooterViews.add(chapterGridItemC);
					}
				}
			}
		});
		
		return new StubStoryLoader() {
			@Override
			public boolean hasFixedFocalHeight() {
				// A fixed focal height is only requested when there is more than one image.
				return images != null && images.size() > 1;
			}
			
			@Override
			public int focusHeightMarginExtra() {
				// The extra margin is 140dp when chapters exist and 60dp otherwise, converted to
				// pixels for this screen.
				return Platform.pxFromDp((chapterCountF > 0) ? 140 : 60, StoryCoverController.this.activity);
			}

			@Override
			public CharSequence getMediaTitle() {
				return RichTextUtil.spanned(GuggenheimDatastore.html(i18n.title), GuggenheimDatastore.get().getFontStyler().spanBold());
			}

			@Override
			public CharSequence getDetailText() {
				return GuggenheimDatastore.html(i18n.text);
			}

			@Override
			public CharSequence getTranscriptText() {
				return null;
			}

			@Override
			public int getColor() {
				return color;
			}

			@Override
			public void onScreenLoaded() {
				TristanLogger.logEvent(BasicEvent.instant("Visit_Story", StoryCoverController.this.getAnalyticsScreenParameters()));
			}

			@Override
			public long getID() {
				return storyId;
			}

			@Override
			public CharSequence getTopText() {
				return images != null && imageIndex < images.size() ? 
						GuggenheimDatastore.html(images.get(imageIndex).title) : 
							null;
			}

			@Override
			public Boolean isZT() { return language.startsWith("zt"); }
			
			@Override
			public CharSequence getCaptionText() {
				return images != null && imageIndex < images.size() ? 
						GuggenheimDatastore.html(images.get(imageIndex).caption) : 
							null;
			}

			@Override
			public View getFocalView() {
				return createFocalViewFromImages(images);
			}

			@Override
			public List<View> getAdditionalContent() {
				return chapterViews;
			}
			
			@Override
			public List<View> getAdditionalContentFooter() {
				return chapterFooterViews;
			}
		};
	}

	
	@Override
	public String getAnalyticsScreenName() {
		return "Story";
	}

	@Override
	public Map<String, String> getAnalyticsScreenParameters() {
		return TristanLogger.map(
				"1.Story_Name", this.story.name,
				"3.Story_ID", this.story.uid,
				"5.OriginBeacon_Names", NearMeController.originBeaconNames()
			);
	}

	@Override
	protected void setupTitleAndCaption(IStoryLoader loader, View contentView) {
		super.setupTitleAndCaption(loader, contentView);
		List<View> additionalContent = loader.getAdditionalContent();
		if (additionalContent == null || additionalContent.size() == 0) {
			ViewUtils.viewop(this.view, R.id.additional_content_container).setVisible(false);
			ViewUtils.viewop(this.view, R.id.additional_content_bottom).setVisible(false);
		}
		else {
			List<View> additionalContentFooter = loader.getAdditionalContentFooter();
			
			// The top header scrolls back to the start of the page, while the main and bottom
			// headers scroll to the chapter section.
			setupAdditionalContentView(R.id.additional_content, R.id.additional_content, false);
			setupAdditionalContentView(R.id.additional_content_view_top, R.id.additional_content_top, true);
			
			setupAdditionalContentView(R.id.additional_content_view_bottom, R.id.additional_content_bottom, false);
				
			IrregularGridView irregularGridView = (IrregularGridView)this.view.findViewById(R.id.chapter_grid);
			
			for (View additionalContentView : additionalContent) {
				irregularGridView.addGridView(additionalContentView);
			}
			
			IrregularGridView irregularGridViewB = (IrregularGridView)this.view.findViewById(R.id.chapter_grid_bottom);
			
			for (View additionalContentViewB : additionalContentFooter) {
				irregularGridViewB.addGridView(additionalContentViewB);
			}
			
			((TristanScrollView)this.findScrollContainer()).addOnScrollListener(this);
		}
	}

	public void setupAdditionalContentView(int id, int containerId, final boolean scrollUp) {
		// The second argument is the inverse of scrollUp, so the top header gets false and the
		// other two get true.
		AdditionalContentHeaderView additionalContentHeaderView = (AdditionalContentHeaderView)this.view.findViewById(id);
		additionalContentHeaderView.setColor(this.color, !scrollUp);
		
		this.view.findViewById(containerId).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View experiencesHeader) {
				ScrollView scrollView = findScrollContainer();
				int yExperiencesHeader = UiUtil.yRelativeTo(view.findViewById(R.id.additional_content), scrollView);
				scrollView.smoothScrollTo(0, scrollUp ? 0 : yExperiencesHeader);
			}
		});
	}
	
	/**
	 * These flags cache the last visibility that was set, so onScroll only calls setVisibility
	 * when the state actually changes. The top header starts hidden and the bottom one starts
	 * shown.
	 */
	boolean topHeaderHidden = true;
	boolean bottomHeaderHidden = false;

	@Override
	public void onScroll(ScrollHost scrollHost) {
		TristanScrollView scrollView = (TristanScrollView) scrollHost;
		int yExperiencesHeader = UiUtil.yRelativeTo(this.view.findViewById(R.id.additional_content), scrollView);

		// The top header appears once the scroll offset reaches the chapter section's y position
		// inside the scroll view.
		boolean shouldBeHidden = scrollView.getScrollY() < yExperiencesHeader;
		if (this.topHeaderHidden != shouldBeHidden) {
			this.view.findViewById(R.id.additional_content_top).setVisibility(shouldBeHidden ? View.GONE : View.VISIBLE);
			this.topHeaderHidden = shouldBeHidden;
		}
		
		//bottom
		View additionalContentBottom = view.findViewById(R.id.additional_content_bottom);
		int buttonHeight = Platform.pxFromDp(74, this.activity);
		
		// With a 1000px viewport, a 148px button and the section at y=2000, the bottom header
		// hides once scrollY passes 2000-1000+148=1148.
		boolean shouldBeHiddenBottom = scrollView.getScrollY() > yExperiencesHeader - scrollView.getHeight() + buttonHeight;
		if (this.bottomHeaderHidden != shouldBeHiddenBottom) {
			additionalContentBottom.setVisibility((!shouldBeHiddenBottom) ? View.VISIBLE : View.GONE);
			this.bottomHeaderHidden = shouldBeHiddenBottom;
		}
		
		
		//adjust fade
		float alpha = Math.min(1, Math.max(0, (float)(scrollView.getScrollY() + scrollView.getHeight() - yExperiencesHeader) / (float)(scrollView.getHeight() - buttonHeight)));
		// The alpha is scaled to 0..255 and moved into the top byte; ORing in 0xffffff makes the
		// overlay white at that opacity.
		int alphaByte = (((int)(alpha * 255)) << 24);
		
		int overlayColor = alphaByte | 0xffffff;
		
		View fade = view.findViewById(R.id.media_fade_overlay);
		fade.setBackgroundColor(overlayColor);
	}
}
