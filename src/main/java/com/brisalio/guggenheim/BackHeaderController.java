package com.brisalio.guggenheim;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.brisalio.component.AssetTypeface;
import com.brisalio.component.CustomTypefaceSpan;
import com.brisalio.component.RichTextUtil;
import com.brisalio.guggenheim.db.GuggenheimDatastore;
import com.brisalio.util.UriUtil;
import com.brisalio.widget.CheckableImageView;
import com.brisalio.widget.TristanButton;
import com.brisalio.widget.TristanTextView;

public class BackHeaderController implements IGuggNavController {
	private View headerContainer = null;
	private int activeId;
	private HomeActivity activity;
	
	/**
	 * Position of the current item within a list, with URIs of its neighbours (null when there is
	 * none); index is shown as index + 1, so index 0 of count 5 reads as 1 of 5.
	 */
	public static class ListHeaderInfo {
		public final int index, count;
		public final Uri uriPrev, uriNext;
		public ListHeaderInfo(int index, int count, Uri uriPrev, Uri uriNext) { this.index = index; this.count = count; this.uriPrev = uriPrev; this.uriNext = uriNext; }
	}
	
	public BackHeaderController(final HomeActivity activity, final Uri uri){

        this.activity = activity;
		// R.color.teal is passed as the default for when the URI carries no color.
		final int color = activity.colorFromUri(uri, R.color.teal);
		
		CharSequence title = uri.getQueryParameter("title");
		
		String uriStringList = uri.getQueryParameter("list");
		String buttonType = uri.getQueryParameter("button");
		
		ListHeaderInfo info = null;
		
		// The list parameter is itself a URI whose scheme picks the controller that computes the
		// position; an unrecognised scheme leaves info null and so gives the plain back header.
		if(uriStringList != null){
			Uri uriList = Uri.parse(uriStringList);
			if(uriList.getScheme().equals("stop"))
				info = StopDetailController.listInfo(uriList);
			else if(uriList.getScheme().equals("video"))
				info = VideoStopController.listInfo(uriList);
			else if(uriList.getScheme().equals("artworklist") || uriList.getScheme().equals("collection"))
				info = ArtworkListController.listInfo(uriList);
			else if(uriList.getScheme().equals("chapter"))
				info = ChapterController.listInfo(uriList);
		}
		
		// A count of 1 or less also takes the back layout, so the title query parameter is shown
		// instead of a position.
		if(info != null && info.count > 1){
			headerContainer = activity.getLayoutInflater().inflate(R.layout.layout_header_stop, null);
			
			// For index 2 and count 7 this reads "3", the localized joining text, then "7", with
			// both numbers enlarged by boldNumber before the whole title is set in the light font.
			title = RichTextUtil.join(null, " ", null, boldNumber(info.index + 1), S.STOP_X_OF_Y_OF(), boldNumber(info.count));
			title = RichTextUtil.spanned(title, new CustomTypefaceSpan(AssetTypeface.getTypeface(activity, R.string.font_verlag_light)));
			
			setPrevNextButton(R.id.stop_prev, info.uriPrev);
			setPrevNextButton(R.id.stop_next, info.uriNext);
		}
		else {
			headerContainer = activity.getLayoutInflater().inflate(R.layout.layout_header_back, null);
			// A null title skips html decoding and uppercasing, and the title view gets null text.
			if(title != null)
				title = RichTextUtil.toUppercase(GuggenheimDatastore.html(title.toString()));
		}
		
		((TristanTextView)headerContainer.findViewById(R.id.title)).setText(title);
		
		headerContainer.findViewById(R.id.back_button_background).setBackgroundDrawable(new ColorDrawable(color));
		
		headerContainer.findViewById(R.id.back_button).setOnClickListener(activity.goBackClickListener());
		
		// The close icon only changes the image; the click still goes back through the same
		// listener.
		if("close".equals(buttonType))
			((ImageView)headerContainer.findViewById(R.id.back_button)).setImageResource(R.drawable.header_close_icon);
		
		View btn;
		
		final View keypad = headerContainer.findViewById(R.id.toolbar_button_keypad);
		
		// findViewById returns null when the inflated layout has no keypad key; parseBoolean makes
		// any value but "true" (any case) hide the key and its edge view.
		if(keypad != null){
			boolean showKeypad = Boolean.parseBoolean( uri.getQueryParameter("keypad") );
			if(showKeypad){
				keypad.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						activity.goToUri(KeypadController.makeUri());
					}
				});
			}
			else {
				keypad.setVisibility(View.GONE);
				headerContainer.findViewById(R.id.toolbar_button_keypad_edge).setVisibility(View.GONE);
			}
		}
		
		btn = headerContainer.findViewById(R.id.toolbar_button_nearme);
		if(btn != null){
			// "selected" marks this button as the current screen without a listener, another
			// non-empty value makes it a link, and a missing or empty value hides it.
			final String nearmeQuery = uri.getQueryParameter("nearme");
			if("selected".equals(nearmeQuery))
				btn.setSelected(true);
			else if(!TextUtils.isEmpty(nearmeQuery)){
				btn.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						try {
							// A numeric value is passed as an id; a non-numeric one falls back to
							// the overload that takes only the current URI.
							activity.goToUri(NearMeController.makeUri(Long.parseLong(nearmeQuery), uri).buildUpon()
									.appendQueryParameter("nav", "replace").build());
						}
						catch(NumberFormatException ex){
							activity.goToUri(NearMeController.makeUri(uri).buildUpon()
									.appendQueryParameter("nav", "replace").build());
						}
					}
				});
			}
			else
				btn.setVisibility(View.GONE);
		}
		
		btn = headerContainer.findViewById(R.id.toolbar_button_tour_list);
		if(btn != null){
			final String tourlistQuery = uri.getQueryParameter("tourlist");
			if("selected".equals(tourlistQuery))
				btn.setSelected(true);
			else if(!TextUtils.isEmpty(tourlistQuery)){
				btn.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Unlike nearme there is no fallback here, so a non-numeric tourlist value
						// throws NumberFormatException when the button is clicked.
						activity.goToUri(TourController.makeUri(Long.parseLong(tourlistQuery), uri).buildUpon()
								.appendQueryParameter("nav", "replace").build());
					}
				});
			}
			else
				btn.setVisibility(View.GONE);
		}
		
		// Counts buttons that are not GONE, so a single visible one hides the title; each child is
		// cast to TristanButton, given a left, middle or right border by position (one child gets
		// the left border) and tinted with the header color.
		int visibleHeaderButtons = 0;
		ViewGroup headerButtons = (ViewGroup)headerContainer.findViewById(R.id.header_btns);
		if(headerButtons != null){
			for(int c = 0; c < headerButtons.getChildCount(); c++){
				TristanButton tb = (TristanButton)headerButtons.getChildAt(c);
				if(tb.getVisibility() != View.GONE)
					visibleHeaderButtons++;
				
				if(c == 0)
					tb.setBackgroundResource(R.drawable.selector_border_button_left);
				else if(c == headerButtons.getChildCount() - 1)
					tb.setBackgroundResource(R.drawable.selector_border_button_right);
				else
					tb.setBackgroundResource(R.drawable.selector_border_button_middle);
				
				tb.getBackground().setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
			}
		}
		
		headerContainer.findViewById(R.id.title).setVisibility(visibleHeaderButtons > 0 ? View.GONE : View.VISIBLE);
	}

	// Number rendered slightly larger than the surrounding text
	private static CharSequence boldNumber(int number){
		// Concatenating with an empty string turns the int into its decimal text.
		return RichTextUtil.spanned("" + number, new RelativeSizeSpan(1.15f));
	}
	
	private void setPrevNextButton(int id, Uri uri){
		// Without a neighbour URI no listener is attached and the arrow is tinted grey instead.
		Uri navUri = null;
		if(uri != null)
			navUri = UriUtil.ensureQueryParameter(uri, "nav", "replace");

		
		ImageView btn = (ImageView)headerContainer.findViewById(id);
		if(navUri != null){
			btn.setOnClickListener(activity.uriClickListener(navUri));
		}
		else {
			btn.setColorFilter(0xff808080, PorterDuff.Mode.SRC_IN);
		}
	}
	
	@Override
	public View getView() {
		return headerContainer;
	}

	@Override
	public void setCurrentContentUri(Uri uri) {
		
	}

	@Override
	public void onSlidFront(boolean isFront) {
		// findViewById returns null for an unmatched id, so the check is needed; the view is
		// checked while the content is not in front.
		CheckableImageView activeView = (CheckableImageView)headerContainer.findViewById(activeId);
		if(activeView != null)
			activeView.setChecked(!isFront);
	}

	public static Uri makeUri(final Uri contentUri, final Context context, int colorId, String title){
		// colorId is resolved to an ARGB int and stored as its decimal text under "color".
		return UriUtil.ensureQueryParameter(makeUri(contentUri, title), "color", "" + context.getResources().getColor(colorId));
	}
	
	public static Uri makeUri(final Uri backUri){
		// The back URI itself becomes the title parameter.
		return UriUtil.ensureQueryParameter(HomeActivity.buildFromUri(backUri, "back://"), "title", backUri);
	}
	
	public static Uri makeUri(final Uri backUri, int color){
		Uri ret = UriUtil.ensureQueryParameter(HomeActivity.buildFromUri(backUri, "back://"), "title", backUri);
		// A color of 0 means no override, so a fully transparent color cannot be requested through
		// this argument.
		if(color != 0)
			ret = UriUtil.replaceQueryParameter(ret, "color", String.valueOf(color)).build();
		
		return ret;
	}
	
	public static Uri makeUri(final Uri backUri, final String title) {
		return HomeActivity.buildFromUri(backUri, "back://", new UriUtil.Qp("title", title));
	}
	public static Uri makeUri(final Uri backUri, int color, final String title){
		Uri ret = HomeActivity.buildFromUri(backUri, "back://", new UriUtil.Qp("title", title));
		if(color != 0)
			ret = UriUtil.replaceQueryParameter(ret, "color", String.valueOf(color)).build();
		
		return ret;
	}
	
	public static Uri makeUri(final Uri backUri, int color, final Uri uriList) {
		// The list URI put here is what the constructor later resolves into the stop-style header.
		Uri ret = HomeActivity.buildFromUri(backUri, "back://", new UriUtil.Qp("list", uriList));
		if(color != 0)
			ret = UriUtil.replaceQueryParameter(ret, "color", String.valueOf(color)).build();
		return ret;
	}
}
