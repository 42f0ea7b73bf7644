/*
 * Shows the floor map as a pan-zoom MapView over a vector drawing and supplies its annotations.
 * The constructor loads the map file; if that fails, m_mapView and m_annotations stay null and
 * getView returns an empty view. onPrepareToShow reads the URI: "stop/<id>" or "artwork/<id>"
 * switches to single-annotation mode with the annotation for that item's location and an image,
 * otherwise all annotations are shown. The annotation layout calls back through the
 * AnnotationDelegate methods, which all resolve indexes through annotationFromIndex. onRecalc
 * zooms to the single annotation, or centers the whole map.
 */
package com.brisalio.guggenheim;

import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.common.base.Objects;
import com.google.common.collect.ImmutableList;
import com.brisalio.autour.db.Artwork;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.FileVersion;
import com.brisalio.autour.db.Stop;
import com.brisalio.autour.db.Tour;
import com.brisalio.guggenheim.db.Exhibition;
import com.brisalio.guggenheim.db.GuggenheimAnnotation;
import com.brisalio.guggenheim.db.GuggenheimDatastore;
import com.brisalio.threading.ImageDownloadTask;
import com.brisalio.util.BasicEvent;
import com.brisalio.util.Debug;
import com.brisalio.util.Platform;
import com.brisalio.util.TristanLogger;
import com.brisalio.util.UriUtil;
import com.brisalio.widget.AnnotationConfig;
import com.brisalio.widget.AnnotationDelegate;
import com.brisalio.widget.FileImageView;
import com.brisalio.widget.MapView;
import com.brisalio.widget.PanZoomDelegate;
import com.brisalio.widget.PanZoomView;
import com.brisalio.widget.VectorView;

import java.util.List;
import java.util.Map;

public class MapController extends ContentController implements AnnotationDelegate, PanZoomView.OnRecalcListener, VectorView.VectorViewDelegate {
  private VectorView mapImage;
  private MapView m_mapView;
  private List<GuggenheimAnnotation> m_annotations;
  /**
   * When non-null, the map is in single-annotation mode and every index resolves to this
   * annotation.
   */
  private GuggenheimAnnotation m_singleAnnotation;
  /**
   * Image shown inside annotation views; 0 means none, which hides the image.
   */
  private long m_annotationImageId = 0;
  private Uri uri;

  public MapController(HomeActivity activity) {
    super(activity);

    // loadMap also stores the VectorView in the mapImage field, which getAnnotationPosition reads
    // for the content size.
    PanZoomDelegate mapImage = loadMap("assets/map/guggenheim.bsvg");
    if (mapImage != null) {
      m_mapView = new MapView(this.activity.getBaseContext(), true);
      m_mapView.setOnRecalcListener(this);
      m_mapView.setDelegate(mapImage);
      int maxWidth = activity.getResources().getDimensionPixelSize(R.dimen.map_annotation_max_width);
      // This 6-dip padding becomes the gap below each annotation, scaled by zoom in
      // annotationCenterPoint.
      int yPadding = Platform.diPixels(6, activity);
      m_mapView.getAnnotationLayout().setConfig(new GuggenheimAnnotationConfig(maxWidth, yPadding));
      m_annotations = GuggenheimDatastore.get().getAnnotations();
    }
  }
  
  @Override
  public void onPrepareToShow(Uri uri) {
    this.uri = uri;
    // Both are reset on each show so a previous stop or artwork view does not carry over into the
    // full map.
    m_singleAnnotation = null;
    m_annotationImageId = 0;
    BasicEvent event;
    List<String> params = UriUtil.splitUriPath(uri);
    event = BasicEvent.instant("Map");
    if (params.size() > 0) {
      if (params.get(0).equals("stop")) {
        long stopId = Long.parseLong(params.get(1));
        Stop stop = Datastore.getStopById(stopId);
        m_singleAnnotation = GuggenheimDatastore.get().annotationFromLocation(stop.location);
        ImmutableList.Builder<Stop> stopsListBuilder = ImmutableList.builder();
        Stop baseStop = null;
        // For a stop with a code, the first stop with the same code in the exhibition's tours
        // becomes the image source. For example, a stop code shared with a stop in the first tour
        // takes that tour stop's image; with no match, the stop itself is used.
        Exhibition exhibition = Datastore.getVersionById(GuggenheimDatastore.get().exhibitionIdFromStopId(stopId), Exhibition.class);
        if (exhibition != null && !TextUtils.isEmpty(stop.code)) {
          for (long tourId : exhibition.tours) {
            Tour tour = Datastore.getTour(tourId);
            if (tour != null) {
              for (long aStopId : tour.stops) {
                Stop aStop = Datastore.getStopById(aStopId);
                if (aStop != null && Objects.equal(aStop.code, stop.code)) {
                  baseStop = aStop;
                  break;
                }
              }
              if (baseStop != null) {
                break;
              }
            }
          }  
        }
        if (baseStop == null) {
          baseStop = stop;
        }
        // The image is chosen in the language given by the URI's lang query parameter.
        m_annotationImageId = GuggenheimDatastore.get().imageIdFromStop(baseStop, null, uri.getQueryParameter("lang"));
        event = BasicEvent.instant("Content_ShowOnMap", "1.Content_ShowOnMap_Name", stop.name, "3.Content_ShowOnMap_ID", stopId);
      } else if (params.get(0).equals("artwork"))  {
        long artworkId = Long.parseLong(params.get(1));
        Artwork artwork = Datastore.getArtworkById(artworkId);
        m_singleAnnotation = GuggenheimDatastore.get().annotationFromLocation(artwork.location);
        
        List<Artwork.ArtworkImage> images =  GuggenheimDatastore.byLanguage(artwork.i18n, uri).images;
        if (images != null && images.size() > 0) {
          // The first image in the artwork's language entry is used for the annotation.
          m_annotationImageId = images.get(0).image_id;
        }
        event = BasicEvent.instant("Content_ShowOnMap", "1.Content_ShowOnMap_Name", artwork.name, "3.Content_ShowOnMap_ID", artworkId);
      }
    }
    if (m_mapView != null) {
      // The delegate is attached on every show and detached in onHide, so callbacks arrive only
      // while the map is visible.
      m_mapView.getAnnotationLayout().setDelegate(this);
    }
    TristanLogger.logEvent(event);
    super.onPrepareToShow(uri);
  }
  
  @Override
  public synchronized void onHide() {
    // Detach from the annotation layout first so annotation views still updating
    // no longer call back into this controller once it is hidden.
    if (m_mapView != null) {
      m_mapView.getAnnotationLayout().setDelegate(null);
    }
    super.onHide();
  }
  
  @Override
  public String getAnalyticsScreenName() {
    // Any non-empty first path segment, not only stop or artwork, selects the show-on-map screen
    // name.
    return uri != null && UriUtil.splitUriPath(uri).size() > 0 && !TextUtils.isEmpty(UriUtil.splitUriPath(uri).get(0)) ? "Content_ShowOnMap_Screen" : "Map_Screen";
  }
  
  @Override
  public Map<String, String> getAnalyticsScreenParameters() {
    return TristanLogger.map();
  }
  
  @Override
  public Uri getHeaderUri() {
    // Only single-annotation mode gets a back header; the full map uses the default header.
    return m_singleAnnotation != null ? BackHeaderController.makeUri(uri, activity.colorFromUri(uri, R.color.artwork_color), S.SHOW_ON_MAP_TITLE()) : super.getHeaderUri();
  }
  
  @Override
  public View getView() {
    // Without a loaded map an empty view stands in, so the screen still opens.
    return m_mapView != null ? m_mapView : new View(activity);
  }

  private PanZoomDelegate loadMap(String name) {
    FileVersion fv = Datastore.get_file(name);
    if (fv != null) {
      String path = fv.get_path();
      // The delegate is set only after loadMap succeeds; any exception goes to Debug.throwIfDebug
      // and null is returned.
      mapImage = new VectorView(activity.getBaseContext());
      try {
        mapImage.loadMap(Platform.getFile(path));
        mapImage.setDelegate(this);
        return mapImage;
      } catch (Exception e) {
        Debug.throwIfDebug(e);
      }
    }
    return null;
  }

  //
  // AnnotationDelegate

  @Override
  public int getNumberOfAnnotationTypes() {
    return 1;
  }

  @Override
  public int getNumberOfAnnotations(int type) {
    // In single mode there is one annotation whatever the list holds.
    return m_singleAnnotation != null ? 1 : m_annotations.size();
  }
  
  private GuggenheimAnnotation annotationFromIndex(int index) {
    return m_singleAnnotation != null ? m_singleAnnotation : m_annotations.get(index);
  }

  @Override
  public View getAnnotationView(int type, final int index) {
    return createAnnotationView(annotationFromIndex(index));
  }

  @Override
  public Point getAnnotationPosition(int type, int index) {
    PointF contentSize = mapImage.getContentSize();
    GuggenheimAnnotation annotation = annotationFromIndex(index);
    @SuppressWarnings("unused")
    int i = (int) (annotation.coordinate.x * contentSize.x);
    // Coordinates are fractions of the map content size, with fixed offsets added: x = 0.5 on
    // 2000-wide content gives 1001, and y = 0.25 on 1200-high content gives 315.
    return new Point((int) (annotation.coordinate.x * contentSize.x) + 1, (int) (annotation.coordinate.y * contentSize.y) + 15);
  }
  
  @Override
  public void onAnnotationActivated(int type, final int index, View v) {
    if (m_singleAnnotation == null) {
      activity.goToUri(HomeActivity.buildFromUri(uri, "annotation://", index, new UriUtil.Qp("nav", "popup")));
    }
  }
  
  @Override
  public void updateAnnotationView(int type, int index, View view) {
    GuggenheimAnnotation annotation = annotationFromIndex(index);
    Exhibition exhibition = Datastore.getVersionById(annotation.exhibition_id, Exhibition.class);
    // An annotation of an archived exhibition is hidden only when its closed text is exactly
    // empty; null closed text keeps it visible, and its popup then shows the generic closed
    // message.
    if (exhibition != null && exhibition.isArchived() && "".equals(GuggenheimDatastore.byLanguage(annotation.i18n, uri).closed)) {
      view.setVisibility(View.GONE);
    } else {
      view.setVisibility(View.VISIBLE);
    }
  }

  private View createAnnotationView(GuggenheimAnnotation note) {
    GuggenheimAnnotation.AnnotationByLanguage i18n = GuggenheimDatastore.byLanguage(note.i18n, uri);
    View view = activity.getLayoutInflater().inflate(R.layout.layout_map_annotation, null);
    // The default color comes from the URI, unlike the popup's black, and is overridden in the
    // same order as the popup.
    int color = activity.colorFromUri(uri, android.R.color.black);
    if (note.color != 0) {
      color = note.color | 0xff000000;
    } else if (note.exhibition_id != 0) {
      Exhibition exhibition = Datastore.getVersionById(note.exhibition_id, Exhibition.class);
      if (exhibition != null && !exhibition.isArchived()) {
        color = exhibition.color | 0xff000000;
      }
    }
    ((TextView) view.findViewById(R.id.map_annotation_title)).setText(GuggenheimDatastore.html(i18n.title));
    ((ImageView) view.findViewById(R.id.map_annotation_bg_stroke)).setColorFilter(color, PorterDuff.Mode.MULTIPLY);
    ((ImageView) view.findViewById(R.id.map_annotation_arrow_stroke)).setColorFilter(color, PorterDuff.Mode.MULTIPLY);
    view.findViewById(R.id.map_annotation_square_marker).setBackgroundColor(color);
    
    FileImageView image = (FileImageView) view.findViewById(R.id.map_annotation_image);
    // Every annotation view uses the same image id, so on the full map, where the id is 0, all
    // images are hidden.
    if (m_annotationImageId != 0) {
      new ImageDownloadTask<FileImageView>(image, m_annotationImageId).start();
    } else {
      image.setVisibility(View.GONE);
    }
    
    return view;
  }
  
  private class GuggenheimAnnotationConfig extends AnnotationConfig {
    private int yPadding;
    
    public GuggenheimAnnotationConfig(int maxWidth, int yPadding) {
      this.yPadding = yPadding;
    }
    
    @Override
    public float minAnnotationScale(int type, int index) {
      return 0.7f;
    }
    
    @Override
    public PointF annotationCenterPoint(int type, int index, View view) {
      // Anchors the annotation at its horizontal middle, below its bottom edge: a 100-pixel-high
      // view at zoom 2 with yPadding 12 gives y = 124.
      return new PointF(annotationWidth(type, index, view) / 2.0f, annotationHeight(type, index, view) + (yPadding * m_mapView.zoomScale()));
    }
    
    @Override
    public int annotationHeight(int type, int index, View view) {
      measureAnnotation(view);
      return view.getMeasuredHeight();
    }
    
    @Override
    public int annotationWidth(int type, int index, View view) {
      measureAnnotation(view);
      return view.getMeasuredWidth();
    }
    
    private void measureAnnotation(View view) {
      // The view is remeasured on every width or height query, at its natural size with no parent
      // constraint.
      view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
    }
  }

  @Override
  public int getInitialPadding() {
    return 0;
  }

  @Override
  public int getDynamicPadding() {
    return 0;
  }

  @Override
  public float getZoomMultiplier() {
    return 2.0f;
  }

  @Override
  public void onRecalc(PanZoomView view) {
	// A single annotation is zoomed to at maximum scale; otherwise the map is centered at a zoom
	// of 1.3.
	if (m_singleAnnotation != null) {  
	  Point position = getAnnotationPosition(0, 0);
	  m_mapView.zoomToContentPoint(m_mapView.maxZoomScale(), position.x, position.y);
	} else {
      float x = m_mapView.contentWidth() / 2.0f;
      float y = m_mapView.contentHeight() / 2.0f;
      m_mapView.zoomToContentPoint(1.3f, (int) x, (int) y);
    }
  }

  @Override
  public boolean showSponsorshipBanner() {
    return true;
  }
  
}
