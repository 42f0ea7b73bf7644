/*
 * Builds the popup for one annotation on a timeline map. The URI path gives the timeline id, the
 * year index and the annotation index. The popup lists the annotation's items, each with a
 * thumbnail, a type icon tinted with the annotation color and a title. Items with something to
 * open also get a chevron linking to the item's screen. Each call to onPrepareToShow inflates a
 * new view, and getView returns the latest one.
 */
package com.brisalio.guggenheim;

import android.graphics.PorterDuff;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.brisalio.autour.db.Datastore;
import com.brisalio.guggenheim.db.GuggenheimDatastore;
import com.brisalio.guggenheim.db.Media;
import com.brisalio.guggenheim.db.Timeline;
import com.brisalio.guggenheim.db.TimelineMap;
import com.brisalio.guggenheim.ui.PopupView;
import com.brisalio.threading.ImageDownloadTask;
import com.brisalio.util.GraphicsUtil;
import com.brisalio.util.UriUtil;
import com.brisalio.util.ViewUtils;

import java.util.List;

public class TimelineMapAnnotationPopupController implements IGuggController, IGuggShowHideController {
	protected View view;
	protected PopupView popupView;

	/**
	 * Only the popup is stored, and the URI is read again in onPrepareToShow.
	 */
	public TimelineMapAnnotationPopupController(PopupView popup, Uri uri) {
		popupView = popup;
	}

	@Override
	public void onPrepareToShow(Uri uri) {
		HomeActivity activity = popupView.getActivity();
		List<String> params = UriUtil.splitUriPath(uri);
		long timeline_id = Long.parseLong(params.get(0));
		int iyear = Integer.parseInt(params.get(1));
		int iannotation = Integer.parseInt(params.get(2));
		// The exhibition parameter is required: Long.parseLong throws NumberFormatException when
		// it is missing or not numeric.
		long exhibitionId = Long.parseLong(uri.getQueryParameter("exhibition"));

		String filter = uri.getQueryParameter("filter");

		TimelineMap timeline = Datastore.getVersionById(timeline_id, TimelineMap.class);
		TimelineMap.ByLanguage i18n = GuggenheimDatastore.byLanguage(timeline.i18n, uri);

		TimelineMap.Annotation annotation = i18n.years.get(iyear).annotations.get(iannotation);
		// A filter given in the URI takes precedence over the annotation's own filter, and the
		// chosen filter sets both the label and the color.
		if (filter == null) {
			filter = annotation.filter;
		}

		view = LayoutInflater.from(activity).inflate(R.layout.timeline_map_popup, popupView, false);

		ViewUtils.viewop(view, R.id.filter_name).setText(filter);
		// The separator is hidden when the filter is null or empty.
		ViewUtils.viewop(view, R.id.filter_separator).setVisible(!TextUtils.isEmpty(filter));

		int color = TimelineMapController.colorForAnnotation(filter, timeline, activity.colorFromUri(uri, 0));
		popupView.setStrokeColor(color);

		popupView.setBackgroundColor(0);

		popupView.setCloseButtonVisible(false);

		ViewGroup itemViewGroup = (ViewGroup) view.findViewById(R.id.annotation_items);

		for (int iitem = 0; iitem < annotation.items.size(); ++iitem) {
			Timeline.Item item = annotation.items.get(iitem);
			Media.Thumbnail thumbnail = Media.Thumbnail.fromItem(item, GuggenheimDatastore.language(uri));
			View itemView = LayoutInflater.from(activity).inflate(R.layout.timeline_map_annotation_item, itemViewGroup, false);

			// When both the image id and the type resource are 0, the thumbnail area is hidden.
			// Otherwise the tinted type icon is shown, and the image is downloaded only when an
			// image id is set.
			if (0 == thumbnail.imageId && 0 == thumbnail.typeResource) {
				ViewUtils.viewop(itemView, R.id.item_thumbnail_container).setVisible(false);
			}
			else {
				ImageView itemTypeView = (ImageView)itemView.findViewById(R.id.item_type);
				itemTypeView.setImageResource(thumbnail.typeResource);
				itemTypeView.setColorFilter(color, PorterDuff.Mode.MULTIPLY);

				if (0 != thumbnail.imageId) {
					new ImageDownloadTask<ImageView>((ImageView)itemView.findViewById(R.id.item_thumbnail), thumbnail.imageId)
						.setScale(GraphicsUtil.Scale.SCALE_256x256)
						.start();
				}
			}
			ViewUtils.viewop(itemView, R.id.item_video).setVisible(thumbnail.isVideo);
			ViewUtils.viewop(itemView, R.id.item_title).setText(thumbnail.title, false);

			// The chevron and link are hidden for a "basic" item without an image and for a
			// "media" item with no media refs. All other items get a colored chevron and a click
			// that opens the item URI.
			if (("basic".equals(item.type) && 0 == item.image_id) || ("media".equals(item.type) && (null == item.media_object_ids || 0 == item.media_object_ids.size()))) {
				ViewUtils.viewop(itemView, R.id.item_chevron).setVisible(false);
			}
			else {
				ViewUtils.viewop(itemView, R.id.item_chevron).colorImage(color);
				Uri uriItem = HomeActivity.buildFromUri(uri, "timelineitem://", "map", timeline.uid, iyear, iannotation, iitem, new UriUtil.Qp("exhibition", exhibitionId));
				itemView.setOnClickListener(activity.uriClickListener(uriItem));
			}

			// The separator is inflated straight into the group before every item except the
			// first, so lines fall only between items.
			if (iitem > 0) {
				LayoutInflater.from(activity).inflate(R.layout.solid_line, itemViewGroup);
			}
			itemViewGroup.addView(itemView);
		}
	}

	@Override
	public void onHide() {
	}

	@Override
	public View getView() {
		return view;
	}

}
