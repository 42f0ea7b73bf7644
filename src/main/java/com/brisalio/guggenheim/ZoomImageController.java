/*
 * Shows one stored image full screen with pan and zoom. The URI path gives the image ID and a
 * title for the back header; the image is fetched by a task and, once downloaded, handed to the
 * PanZoomView while the animator flips to child 1. goingBack is cleared on each show and set on
 * hide, so onPause skips pausing audio when the screen is being left.
 */
package com.brisalio.guggenheim;

import android.net.Uri;
import android.view.View;
import android.widget.ViewAnimator;

import com.brisalio.autour.db.Datastore;
import com.brisalio.component.AudioController;
import com.brisalio.threading.ImageDownloadTask;
import com.brisalio.util.BasicEvent;
import com.brisalio.util.TristanLogger;
import com.brisalio.util.UriUtil;
import com.brisalio.widget.PanZoomView;
import com.brisalio.widget.PanZoomableImageView;

import java.io.File;
import java.util.List;
import java.util.Map;

public class ZoomImageController extends ContentController implements IGuggOmniAudioController {

	private ViewAnimator animator;
	/**
	 * Written in onPrepareToShow and the synchronized onHide, read in onPause.
	 */
	private boolean goingBack;
	
	public ZoomImageController(HomeActivity activity) {
		super(activity);
		animator = (ViewAnimator) activity.getLayoutInflater().inflate(R.layout.layout_zoom, null);
		headerUri = null;
	}

	@Override
	public View getView() {
		return animator;
	}

	@Override
	public void onPrepareToShow(Uri uri) {
		goingBack = false;
		// The path needs at least two segments: the first must parse as a long image ID, or
		// parseLong throws; the second is the title for the back header.
		List<String> params = UriUtil.splitUriPath(uri);
		long image_id = Long.parseLong(params.get(0));

		headerUri = BackHeaderController.makeUri(uri, params.get(1));

		final PanZoomView panZoomView = (PanZoomView) animator.findViewById(R.id.zoom_view);
		// A new image view is made on each show and replaces the pan-zoom delegate only once its
		// file has arrived.
		final PanZoomableImageView imageView = new PanZoomableImageView(activity);
		imageView.setZoomFactor(2f);
		
		Datastore.get_file(image_id);
		
		TristanLogger.logEvent(BasicEvent.instant("Content_Zoom", getAnalyticsScreenParameters()));
		super.onPrepareToShow(uri);
		startTask(new ImageDownloadTask(imageView, image_id) {
			@Override protected void onFileDownloaded(File file) {
				// The superclass call runs first, loading the file into the image view before it
				// becomes the delegate.
				super.onFileDownloaded(file);
				panZoomView.setDelegate(imageView);
				animator.setDisplayedChild(1);
			}
		}.setScale(ImageDownloadTask.largestSafeScale()));
	}

	/**
	 * The color is written as a decimal string, and reorientable is always "true".
	 */
	public static Uri makeUri(long image_id, int color, String title) {
		return UriUtil.build("zoom://", image_id, title,
			new UriUtil.Qp("color", color + ""),
			new UriUtil.Qp("reorientable", "true"));
	}

	@Override
	public synchronized void onHide() {
		super.onHide();
		this.goingBack = true;
	}
	
	@Override
	public String getAnalyticsScreenName() {
		return "Zoom_Screen";
	}
	
	@Override
	public Map<String, String> getAnalyticsScreenParameters() {
		return TristanLogger.map();
	}
    
    @Override
    public void onPause(PauseEvent ev, Uri uri) {
    	// Calls super first, then applies the audio rule below.
    	super.onPause(ev, uri);
        // Unless we're going back, pause audio if the pause is caused by a transition,
        // or if we don't allow continuous audio on pause.
        if (!this.goingBack && (ev == PauseEvent.TRANSITION || !activity.shouldContinueAudioOnPause())) {
            AudioController.get().pause();
        }
    }

	@Override
	public IGuggOmniAudioController.AudioPopupDisplay getAudioPopupDisplay() {
		// This screen never shows the audio popup.
		return IGuggOmniAudioController.AudioPopupDisplay.HIDDEN;
	}
}
