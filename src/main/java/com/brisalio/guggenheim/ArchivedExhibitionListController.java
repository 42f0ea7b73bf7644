/*
 * Builds the past-exhibitions screen once, in the constructor. It inflates a layout whose root is
 * a scroll view, sets the upper-cased archive header and adds one card per exhibition returned by
 * getExhibitions(false) to a grid. Each card opens that exhibition as a popup marked past. getView
 * returns the same view every time, and the analytics methods report a fixed screen name with no
 * extra parameters.
 */
package com.brisalio.guggenheim;

import android.view.View;
import android.widget.TextView;

import com.brisalio.guggenheim.db.Exhibition;
import com.brisalio.guggenheim.db.GuggenheimDatastore;
import com.brisalio.util.TristanLogger;
import com.brisalio.util.UriUtil;
import com.brisalio.widget.IrregularGridView;
import com.brisalio.widget.TristanScrollView;

import java.util.Map;

public class ArchivedExhibitionListController extends ContentController 
{
	private View exhibitionListContainer;

	public ArchivedExhibitionListController(HomeActivity activity) 
	{
		super(activity);
		
		exhibitionListContainer = activity.getLayoutInflater().inflate(R.layout.layout_archived_exhibitions, null);
		((TextView)exhibitionListContainer.findViewById(R.id.list_header_title)).setText(S.SETTINGS_ARCHIVE_HEADER().toUpperCase());

		IrregularGridView grid = (IrregularGridView)exhibitionListContainer.findViewById(R.id.exhibition_grid);
		
		// The layout's root view must be a TristanScrollView, otherwise this cast throws
		// ClassCastException.
		TristanScrollView scrollView = (TristanScrollView)exhibitionListContainer;
		// The grid is registered for scroll events from its enclosing scroll view.
		scrollView.addOnScrollListener(grid);
		
		// Cards are built only here, so exhibitions added to the datastore later do not appear
		// until a new controller is created.
		for (Exhibition exhibition : GuggenheimDatastore.get().getExhibitions(false)) 
		{
			ExhibitionCardView exhibitionCardView = new ExhibitionCardView(activity);
			exhibitionCardView.setImageId(exhibition.card_image_id);
			exhibitionCardView.setOnClickListener(activity.uriClickListener(UriUtil.build("exhibition://", exhibition.uid, new UriUtil.Qp("nav", "popup"), new UriUtil.Qp("past", Boolean.toString(true)))));
			grid.addGridView(exhibitionCardView);
		}
	}

	@Override
	public View getView() 
	{
		return exhibitionListContainer;
	}

	@Override
	public String getAnalyticsScreenName() 
	{
		return "PastExhibitions";
	}

	@Override
	public Map<String, String> getAnalyticsScreenParameters() 
	{
		return TristanLogger.map();
	}
}
