/*
 * Shows a stop or stop section as a popup. onPrepareToShow creates a StopDetailController subclass
 * that inflates the popup layout, pads the audio player for the popup and caps the focal area's
 * height. It then loads that controller from the URI, adds tiles for the stop's other sections and
 * logs an analytics event. getView and onHide delegate to that controller, so they need
 * onPrepareToShow to have run first; the analytics parameters fall back to empty values while
 * there is no controller.
 */
package com.brisalio.guggenheim;

import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;

import com.google.common.collect.ImmutableMap;
import com.brisalio.autour.db.Stop;
import com.brisalio.guggenheim.db.GuggenheimDatastore;
import com.brisalio.guggenheim.ui.PopupView;
import com.brisalio.util.BasicEvent;
import com.brisalio.util.Platform;
import com.brisalio.util.TristanLogger;
import com.brisalio.util.UriUtil;
import com.brisalio.widget.IrregularGridView;
import com.brisalio.widget.TristanRelativeLayout;

import java.util.List;
import java.util.Map;

public class StopDetailPopupController implements IGuggScreenController, IGuggShowHideController {
	protected StopDetailController controller;
	protected PopupView popupView;

	public StopDetailPopupController(PopupView popupView, Uri uri) {
		this.popupView = popupView;
	}

	@Override
	public void onPrepareToShow(final Uri uri) {
		controller = new StopDetailController(popupView.getActivity()) {
			@Override
			protected View createView() {
				return LayoutInflater.from(activity).inflate(R.layout.layout_stop_detail_popup, popupView, false);
			}
			@Override
			protected View createAudioExtraView(long audio_id, int layout_id,
					String title, long thumbnail_id) {
				View view = super.createAudioExtraView(audio_id, layout_id, title, thumbnail_id);
				player.setPaddingForPopup();
				return view;
			}
			@Override
			protected void setupLayout() {
				// A one-element array lets both anonymous measurers share the last measured
				// height; it stays -1 until a non-zero height spec arrives.
				final int[] screenHeight = { -1 };
				TristanRelativeLayout.Measurer measurer = new TristanRelativeLayout.Measurer() {
					@Override
					public void calculateMeasurements(int widthSpec, int heightSpec) {
						if (heightSpec != 0) {
							screenHeight[0] = View.MeasureSpec.getSize(heightSpec);
						}
						super.calculateMeasurements(widthSpec, heightSpec);
					}
				};
				// Caps the focal height at the screen height minus 320 dp. Example: 1920 px at 3x
				// density leaves 1920 - 960 = 960 px, so a zero (unspecified) spec becomes AT_MOST
				// 960 and a larger size is clamped to 960 with its mode kept. While the height is
				// unknown, the cap is negative and the spec is left unchanged.
				TristanRelativeLayout.Measurer focalMeasurer = new TristanRelativeLayout.Measurer() {
					@Override
					public void calculateMeasurements(int widthSpec, int heightSpec) {
						int maxFocalHeight = screenHeight[0] - Platform.pxFromDp(320.0f, popupView.getContext());
						if (maxFocalHeight > 0) {
							if (heightSpec == 0) {
								heightSpec = View.MeasureSpec.makeMeasureSpec(maxFocalHeight, View.MeasureSpec.AT_MOST);
							}
							if (View.MeasureSpec.getSize(heightSpec) > maxFocalHeight) {
								heightSpec = View.MeasureSpec.makeMeasureSpec(maxFocalHeight, View.MeasureSpec.getMode(heightSpec));
							}
						}
						super.calculateMeasurements(widthSpec, heightSpec);
					}
				};

				((TristanRelativeLayout)view).setMeasurer(measurer);
				((TristanRelativeLayout)findFocalContainer()).setMeasurer(focalMeasurer);
			}
		};
		// The controller is loaded before any view lookups because getView delegates to it.
		controller.setupWithLoader(controller.onLoadUri(uri));
		getView().findViewById(R.id.close_button).setOnClickListener(popupView.getActivity().goBackClickListener());

		// The popup's own close button is hidden; the layout's close_button, wired just above,
		// goes back instead.
		popupView.setCloseButtonVisible(false);

		// Populate sections list
		final List<Stop.StopSectionByLanguage> sections = GuggenheimDatastore.byLanguage(controller.getStop().i18n, controller.getLanguage()).sections;
		// Only stops with several sections get tiles, one for each section other than the current
		// one; otherwise the "more" header and divider are hidden.
		if (sections.size() > 1) {
			IrregularGridView gridView = (IrregularGridView)getView().findViewById(R.id.more_grid);
			for (int i = 0; i < sections.size(); ++i) {
				if (i != controller.getSectionIndex()) {
					View view = NearMeOverlayController.createStopSectionView(popupView.getActivity(), sections.get(i), controller.getLanguage());
					// Each section URI keeps popup navigation and sets the analytics event name
					// that the next popup logs on launch.
					final Uri sectionUri = UriUtil.replaceQueryParameter(UriUtil.replaceQueryParameter(StopDetailController.makeUri(controller.getStop().uid, i, uri), "nav", "popup").build(), "analytics_event", "StopPreview_Overlay_Changed").build();
					view.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// goBack runs before goToUri so this popup is left before the chosen
							// section opens.
							popupView.getActivity().goBack();
							popupView.getActivity().goToUri(sectionUri);
						}
					});
					gridView.addGridView(view);
				}
			}
		} else {
			// Hide header and line
			getView().findViewById(R.id.more_text).setVisibility(View.GONE);
			getView().findViewById(R.id.more_line).setVisibility(View.GONE);
		}

		// The default launch event is used unless the URI names one, as the section tiles' URIs
		// do.
		String eventName = uri.getQueryParameter("analytics_event");
		if (TextUtils.isEmpty(eventName)) {
			eventName = "StopPreview_Overlay_Launched";
		}
		TristanLogger.logEvent(BasicEvent.instant(eventName, getAnalyticsScreenParameters()));
	}

	@Override
	public void onHide() {
		controller.onHide();
	}

	@Override
	public View getView() {
		return controller.getView();
	}

	@Override
	public String getAnalyticsScreenName() {
		return "StopPreview_Overlay";
	}

	@Override
	public Map<String, String> getAnalyticsScreenParameters() {
		Stop stop = null;
		// Before onPrepareToShow there is no controller, so name, index and id are reported as
		// empty strings.
		if (controller != null) {
			stop = controller.getStop();
		}
		return ImmutableMap.of(
			"0.action", "Omnipresent Audio Player",
			"1.objectName", stop != null ? stop.name : "",
			"2.stopSectionIndex", controller != null ? controller.getSectionIndex() + "" : "",
			"3.objectID", stop != null ? "" + stop.uid : ""
		);
	}
}
