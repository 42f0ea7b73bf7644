package com.brisalio.guggenheim;

import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.TextView;

import com.brisalio.util.UriUtil;
import com.brisalio.widget.CheckableImageView;

/**
 * Toolbar whose children carry URI strings in their tags. Checkable children mirror the current
 * content.
 */
public class ToolbarController implements IGuggNavController, IGuggShowHideController {
	protected MessageInbox.Delegate inboxDelegate;
	private HomeActivity activity;
	private ViewGroup toolbarContainer;
	private View view;

	public ToolbarController(HomeActivity activity) {
		this.activity = activity;
		view = (ViewGroup) activity.getLayoutInflater().inflate(R.layout.layout_toolbar, null);
		toolbarContainer = (ViewGroup) view.findViewById(R.id.toolbar_container);

		View.OnClickListener onClick = new View.OnClickListener() {
			@Override
			public void onClick(View button) {
				// nav defaults to "replace". "slide" navigations open as popups and leave the
				// button selection unchanged.
				Uri uri = UriUtil.ensureQueryParameter(Uri.parse((String) button.getTag()), "nav", "replace");

				// If the new view is not going to be a popup, then select the button.
				if(!uri.getQueryParameter("nav").startsWith("slide")) {
					setToolbarSelection(button.getId());
				}
				activity.goToUri(uri);
			}
		};
		// Loop through all buttons. Wire up their click handlers where appropriate, and set the appropriate
		// selected state.
		// Any tags should correspond to a Uri that we can load.
		for(int ichild = 0; ichild < toolbarContainer.getChildCount(); ichild++) {
			View child = toolbarContainer.getChildAt(ichild);
			if(child.getTag() != null) {
				child.setOnClickListener(onClick);
			}
			// Every CheckableImageView child needs a string tag, because its tag is parsed here
			// without a null check.
			if(child instanceof CheckableImageView) {
				CheckableImageView button = (CheckableImageView) child;
				Uri uri = UriUtil.ensureQueryParameter(Uri.parse((String) button.getTag()), "nav", "replace");
				if(!uri.getQueryParameter("nav").startsWith("slide")) {
					// Checked when the button's URI is the current or the transitioning slide URI.
					button.setChecked(uri.equals(activity.getSlideUri()) || uri.equals(activity.getTransitioningUri()));
				}
			}
		}
	}

	@Override
	public View getView() {
		return view;
	}

	public void setToolbarSelection(int id) {
		for(int i = 0; i < toolbarContainer.getChildCount(); i++) {
			View child = toolbarContainer.getChildAt(i);
			if(child instanceof Checkable) {
				((Checkable) child).setChecked(child.getId() == id);
			}
		}
	}

	@Override
	public void setCurrentContentUri(Uri to) {
		// Only update the toolbar if we're going from an activity that isn't a slide transition.
		if(!to.getQueryParameter("nav").startsWith("slide")) {
			for(int ichild = 0; ichild < toolbarContainer.getChildCount(); ichild++) {
				View child = toolbarContainer.getChildAt(ichild);
				if(child instanceof Checkable) {
					((Checkable) child).setChecked(UriUtil.uriPathsEqual(to, (String) child.getTag()));
				}
			}
		}
	}

	@Override
	public void onSlidFront(boolean inTransition) {
		// We already update the toolbar state in setCurrentContentUri
	}
	
	@Override
	public void onPrepareToShow(Uri uri) {
		MessageInbox.get().addDelegate(inboxDelegate = new MessageInbox.ChangeDelegate() {
			@Override
			protected void onMessageInboxChanged(MessageInbox inbox) {
				updateMessageCount();
			}
		});
		updateMessageCount();
	}

	@Override
	public void onHide() {
		// Drops the delegate added in onPrepareToShow, so inbox changes no longer update a hidden
		// toolbar.
		MessageInbox.get().removeDelegate(inboxDelegate);
	}
	
	protected void updateMessageCount() {
		int count = MessageInbox.get().getNewMessageCount();
		TextView messageCountView = (TextView) toolbarContainer.findViewById(R.id.new_message_count);
		// Layouts without a message count view skip the badge.
		if(messageCountView != null) {
			messageCountView.setText(""+count);
			toolbarContainer.findViewById(R.id.new_message_count_container).setVisibility(count > 0 ? View.VISIBLE : View.GONE);
		}
	}
}
