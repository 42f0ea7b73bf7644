/*
 * Builds the popup that opens when a map annotation is tapped. onPrepareToShow takes a list index
 * from the first URI path segment, looks the annotation up in the datastore and inflates one of
 * two layouts. Annotations of type "key" get a legend image decoded for the screen density. Every
 * other annotation gets a title, subtitle, description, optional image and action button, plus a
 * grid of artworks at the same location when it belongs to a current exhibition. The built view is
 * kept in a field, so getView returns null until onPrepareToShow has run.
 */
package com.brisalio.guggenheim;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brisalio.autour.db.Artwork;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.FileVersion;
import com.brisalio.component.AssetTypeface;
import com.brisalio.component.RichTextUtil;
import com.brisalio.guggenheim.db.Exhibition;
import com.brisalio.guggenheim.db.GuggenheimAnnotation;
import com.brisalio.guggenheim.db.GuggenheimDatastore;
import com.brisalio.guggenheim.ui.ArtworkView;
import com.brisalio.guggenheim.ui.CommonVerticalList;
import com.brisalio.guggenheim.ui.PopupView;
import com.brisalio.threading.ImageDownloadTask;
import com.brisalio.util.BasicEvent;
import com.brisalio.util.Platform;
import com.brisalio.util.TristanLogger;
import com.brisalio.util.UriUtil;
import com.brisalio.widget.FileImageView;
import com.brisalio.widget.IrregularGridView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MapAnnotationPopupController implements IGuggController, IGuggShowHideController {
  protected HomeActivity activity;
  protected PopupView popupView;
  protected View view;
  
  /**
   * Only the activity and popup are kept; the content view is built later, in onPrepareToShow.
   */
  public MapAnnotationPopupController(PopupView popup, Uri uri) {
    activity = popup.getActivity();
    this.popupView = popup;
  }
  
  @Override
  public void onPrepareToShow(final Uri uri) {
	List<String> params = UriUtil.splitUriPath(uri);
    int annotationIndex = Integer.parseInt(params.get(0));
    final GuggenheimAnnotation annotation = GuggenheimDatastore.get().getAnnotations().get(annotationIndex);
    GuggenheimAnnotation.AnnotationByLanguage annotationI18n = GuggenheimDatastore.byLanguage(annotation.i18n, uri);
    Exhibition exhibition = null;
    // An exhibition_id of 0 means the annotation has no exhibition.
    if (annotation.exhibition_id != 0) {
      exhibition = Datastore.getVersionById(annotation.exhibition_id, Exhibition.class);
    }
    // The annotation's own color wins, then a current exhibition's color, else black; OR-ing
    // 0xff000000 forces full alpha, so a stored 0x336699 becomes opaque 0xff336699, and archived
    // exhibitions keep black.
    int color = Color.BLACK;
    if (annotation.color != 0) {
      color = annotation.color | 0xff000000;
    } else if (exhibition != null && !exhibition.isArchived()) {
      color = exhibition.color | 0xff000000;
    }
    popupView.setCloseButtonMarginTop(Platform.pxFromDp(2.0f, activity));
    popupView.setCloseButtonMarginLeft(Platform.pxFromDp(2.0f, activity));
    if ("key".equals(annotation.type)) {
      view = activity.getLayoutInflater().inflate(R.layout.layout_map_key_annotation_popup, popupView, false);
      DisplayMetrics dm = activity.getResources().getDisplayMetrics();
      boolean isHighDensity = dm.densityDpi > DisplayMetrics.DENSITY_MEDIUM;
      String path = "assets/map/" + (isHighDensity ? "xhdpi" : "mdpi") + "/symbol_legend.png";
      File file = Datastore.getFile(path);
      BitmapFactory.Options options = new BitmapFactory.Options();
      // Declaring the asset's density lets BitmapFactory scale it to the screen: an xhdpi asset
      // (320) decoded on a 240 dpi screen is scaled by 240/320 = 0.75.
      options.inDensity = isHighDensity ? DisplayMetrics.DENSITY_XHIGH : DisplayMetrics.DENSITY_MEDIUM;
      options.inTargetDensity = dm.densityDpi;
      Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
      ImageView imageView = (ImageView) view.findViewById(R.id.key_image);
      imageView.setImageBitmap(bitmap);
    } else {
      view = activity.getLayoutInflater().inflate(R.layout.layout_map_annotation_popup, popupView, false);

      TextView titleView = (TextView) view.findViewById(R.id.popup_title);
      titleView.setTextColor(color);
      TextView subtitleView = (TextView) view.findViewById(R.id.popup_subtitle);
      TextView descriptionView = (TextView) view.findViewById(R.id.popup_description);
      LinearLayout popupContents = (LinearLayout) view.findViewById(R.id.popup_contents);
      CommonVerticalList vert = new CommonVerticalList(activity, popupContents);
      vert.setButtonLayoutId(R.layout.layout_centered_item_grey);
      String title = annotationI18n.title;
      String datetext = annotationI18n.date;
      String subtitleBottom = annotationI18n.subtitle;
      String description = annotationI18n.description;
      String buttonText = null;
      Uri buttonUri = null;
      View.OnClickListener buttonListener = null;
      long imageId = 0;
      // The image path resolves to a file uid; if no file is found, imageId stays 0, which later
      // hides the image view.
      if (annotation.image != null) {
    	FileVersion file = Datastore.get_file(annotation.image);
    	if (file != null) {
    		imageId = file.uid;
    	}
      }
      boolean isCollection = false;
      if (exhibition != null) {
        // An archived exhibition shows only closed text, either the annotation's own or a generic
        // message, and drops the date, subtitle and image; no button is set, so none is added.
        if (exhibition.isArchived()) {
          if (annotationI18n.closed == null) {
            description = S.EXHIBITION_CLOSED();
          } else {
            description = annotationI18n.closed;
          }
          subtitleBottom = null;
          datetext = null;
          imageId = 0;
        } else {
          // The exhibition title replaces the annotation title when non-empty, but date and
          // description only fill in where the annotation's own are empty.
          Exhibition.ExhibitionByLanguage exhibitionI18n = GuggenheimDatastore.byLanguage(exhibition.i18n, uri);
          if (!TextUtils.isEmpty(exhibitionI18n.title)) {
            title = exhibitionI18n.title;
          } 
          if (TextUtils.isEmpty(datetext)) {
            datetext = exhibitionI18n.datetext;
          } 
          if (TextUtils.isEmpty(description)) {
            description = exhibitionI18n.short_description;
          }
          
          buttonText = S.ENTER_THE_EXHIBITION();
          buttonUri = HomeActivity.buildFromUri(uri, "exhibition://", annotation.exhibition_id, new UriUtil.Qp("nav", "popup"));
          imageId = exhibition.thumbnail_image_id;
          // A short title of "collection" in any letter case makes the artwork grid use the
          // on-view list instead of this exhibition's list.
          isCollection = exhibitionI18n.short_title.equalsIgnoreCase("collection");          
        }
      } else if (annotation.href != null) {
    	buttonText = S.MORE_INFORMATION();
    	final Uri moreUri = HomeActivity.buildFromUri(uri, annotation.href, new UriUtil.Qp("title", S.MORE_INFORMATION()), new UriUtil.Qp("color", activity.getResources().getColor(R.color.teal)));
    	buttonListener = new View.OnClickListener() {
    		@Override
			public void onClick(View v) {
    			TristanLogger.logEvent(BasicEvent.instant("Annotation_MoreInfo", "1.Annotation_MoreInfo_Filename", annotation.href));
    			activity.goToUri(moreUri);
    		}
    	};
      }

      FileImageView imageView = (FileImageView) view.findViewById(R.id.popup_image);
      if (imageId > 0) {
        imageView.setVisibility(View.VISIBLE);
        new ImageDownloadTask<FileImageView>(imageView, imageId).start();
      } else {
        imageView.setVisibility(View.GONE);
      }

      if (buttonUri != null || buttonListener != null) {
        // Exactly one of buttonUri and buttonListener is set at this point, and the listener
        // replaces whatever click handling addButton installed.
        View button = vert.addButton(0, buttonText, null, buttonUri, color, false);
        if (buttonListener != null) {
        	button.setOnClickListener(buttonListener);
        }
        ((TextView) button.findViewById(R.id.title)).setTextColor(color);
      }
  
      // The grid appears only for a current exhibition whose annotation has a location, since
      // artworks are matched on that location.
      if (exhibition != null && !exhibition.isArchived() && annotation.location != null) {
        Uri exhibitionArtworksUri;
        if (isCollection) {
          exhibitionArtworksUri = Uri.parse("artworklist://onview");
        } else {
          exhibitionArtworksUri = UriUtil.build("artworklist://exhibition/", exhibition.tms_id);
        }
        ArtworkListController.ArtworkList artworkList = ArtworkListController.artworkListFromUri(exhibitionArtworksUri);
        if (artworkList != null) {
          ArrayList<Long> artworkIds = new ArrayList<Long>();
          // Only artworks whose location string equals the annotation's location are kept, so the
          // grid can be empty even when the list is not.
          for (long id : artworkList.ids) {
            Artwork artwork = Datastore.getArtworkById(id);
            if (annotation.location.equals(artwork.location)) {
              artworkIds.add(id);
            }
          }
          if (artworkIds.size() > 0) {
            LinearLayout header = new LinearLayout(activity);
            header.setGravity(Gravity.BOTTOM);
            TextView headerTextView = CommonVerticalList.createHeaderTextView(activity, S.ARTWORK());
            headerTextView.setTypeface(AssetTypeface.getTypeface(activity, R.string.font_verlag_bold));
            header.addView(headerTextView);
            // The location text moves into the artwork header; clearing subtitleBottom afterwards
            // keeps it from appearing again in the subtitle below.
            if (subtitleBottom == null) {
              subtitleBottom = annotation.location;
            }
            if (subtitleBottom != null) {
              TextView locationView = new TextView(activity);
              locationView.setText(subtitleBottom.toUpperCase());
              locationView.setGravity(Gravity.RIGHT);
              locationView.setTypeface(AssetTypeface.getTypeface(activity, R.string.font_verlag_bold));
              locationView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
              locationView.setTextColor(activity.getResources().getColor(R.color.medium_gray));
              header.addView(locationView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
              subtitleBottom = null;
            }
            vert.addView(header, R.dimen.related_header_padding, LayoutParams.WRAP_CONTENT);
            // Bottom padding is removed so the grid sits directly under the header.
            popupContents.setPadding(popupContents.getPaddingLeft(), popupContents.getPaddingTop(), popupContents.getPaddingRight(), 0);
            IrregularGridView grid = (IrregularGridView) view.findViewById(R.id.artwork_grid);
            grid.setVisibility(View.VISIBLE);
            ArtworkView.fillIrregularGridView(grid, artworkIds, GuggenheimDatastore.language(uri), new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                long id = ((ArtworkView) v).getArtworkId();
                // Ids of 0 or less do not navigate.
                if (id > 0) {
                  activity.goToUri(HomeActivity.buildFromUri(uri, "artwork://", id));
                }
              }            
            });
          }
        }
      }
      
      titleView.setText(RichTextUtil.toUppercase(GuggenheimDatastore.html(title)));
      // The subtitle is the date and a bold subtitleBottom joined by a newline; the view is hidden
      // when both are empty.
      CharSequence subtitle = RichTextUtil.join(null, "\n", null, GuggenheimDatastore.html(datetext),
          RichTextUtil.spanned(GuggenheimDatastore.html(subtitleBottom), GuggenheimDatastore.get().getFontStyler().spanBold()));
      subtitleView.setText(subtitle);
      subtitleView.setVisibility(TextUtils.isEmpty(subtitle) ? View.GONE : View.VISIBLE);
      descriptionView.setText(GuggenheimDatastore.html(description));
    }
    // Logged for key and normal popups alike, with the annotation's own title even when an
    // exhibition title was displayed.
    TristanLogger.logEvent(BasicEvent.instant("Show_Annotation", "1.Annotation_Name", annotationI18n.title));
  }
  
  @Override
  public View getView() {
    return view;
  }

  @Override
  public void onHide() {
  }
  
}
