/*
 * Shows a compose screen that shares text, an optional image and a link through the provider named
 * in the launching intent. The first onResume creates the provider and picks one of three routes:
 * log in first, hand everything straight to the provider's own editor, or show the editor here.
 * post() builds an operation from the current text, title, link and image and gives it to
 * ShareCentre. Results come back in onShareOperationComplete, which switches between the login and
 * editor views, the bottom states and error dialogs, or finishes. Lifecycle and activity-result
 * events are forwarded to ShareCentre throughout.
 */
package com.brisalio.share;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.brisalio.util.BasicEvent;
import com.brisalio.util.GraphicsUtil;
import com.brisalio.util.TristanLogger;

import java.util.Locale;

public class LoginAndPostActivity extends Activity implements TextWatcher, IShareOperation.Delegate {

	/**
	 * Intent extra keys set by the caller: EXTRA_IMAGE and EXTRA_LINK are read as Uri parcelables,
	 * and EXTRA_IMAGE_ENABLED defaults to true when absent.
	 */
	public static final String EXTRA_PROVIDER = "TristanSharePostProvider";
	public static final String EXTRA_TITLE = "TristanSharePostTitle";
	public static final String EXTRA_TEXT = "TristanSharePostText";
	public static final String EXTRA_IMAGE_ENABLED = "TristanSharePostImageEnabled";
	public static final String EXTRA_IMAGE = "TristanSharePostImage";
	public static final String EXTRA_LINK = "TristanSharePostLink";
	
	/**
	 * Set only in the first onResume and kept across later resumes, so the login and post route is
	 * chosen once; getShareOperation dereferences it, so posting depends on it being set.
	 */
	private IShareProvider provider=null;
	/**
	 * Image currently attached; null means none, which also affects the character count and the
	 * logged Added_Photo value ("0" or "1").
	 */
	private Uri uriImage = null;
	
	/**
	 * True when the provider cannot post directly and the editor route starts at once;
	 * onShareOperationComplete then finishes on every status except FAILURE instead of running its
	 * normal switch.
	 */
	private boolean didPostWithEditor = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Returns RESULT_OK with an intent carrying only this action, so the caller can tell a
        // cleared photo from a chosen one.
        if ("TristanShareClearPhoto".equals(getIntent().getAction())) {
        	// If we're using it as a plugin, we might want to have an option to clear the selected photo
        	Intent i = new Intent(getIntent().getAction(), null);
        	setResult(RESULT_OK, i);
            finish();
        } else {
	        setContentView(R.layout.layout_login_post);
	        
	        TextView text = (TextView) findViewById(R.id.share_text);
	        text.setText(getIntent().getStringExtra(EXTRA_TEXT));
	        text.addTextChangedListener(this);
	
	        // hide the photo button if we shouldn't have one (we might want it gone even when we're not using the photo yet)
	        boolean imageAllowed = getIntent().getBooleanExtra(EXTRA_IMAGE_ENABLED, true); 
	        if (imageAllowed) {
	        	// A missing EXTRA_IMAGE gives null here, which puts the default upload-photo
	        	// drawable on the button.
	        	updateImage((Uri)getIntent().getParcelableExtra(EXTRA_IMAGE));
	        } else {
	        	findViewById(R.id.share_button_photo).setVisibility(View.GONE);
	        }
        }
        
        ShareCentre.onCreate(savedInstanceState);
    }
    
	/**
	 * Only an EmailProvider posts through its editor after the text is written here; a subclass
	 * can override this and shouldLoginBeforeEditor to change the route.
	 */
	protected boolean shouldPostWithEditorAfterEditing() {
    	return (provider instanceof EmailProvider);
    }
    /**
     * When true, login starts as soon as the screen resumes; when false, post() logs in on demand
     * through ShareCentre.loginAndPost.
     */
    protected boolean shouldLoginBeforeEditor() {
    	return true;
    }

    @Override
    protected void onResume() {
        // Checks run in order: an unknown name gives a fatal error; a provider that cannot post
        // without its editor (for example NativeProvider) goes straight to loginAndPost with the
        // editor; a provider that needs login shows the login view; otherwise the editor appears.
        if (provider == null) {
	    	String providerName = getIntent().getStringExtra(EXTRA_PROVIDER);
	    	TextView title = (TextView) findViewById(R.id.share_provider_title);
	    	title.setText(ShareCentre.localizedProviderTitle(this, providerName));

	    	provider = ShareCentre.createProviderFromName(this, providerName); 
	    	if (provider == null) {
	    		showError("Invalid sharing provider!", true);
	    	} else if (!provider.isPostingSupported(false) && !shouldPostWithEditorAfterEditing()) {	// If we're using the editor, we're not supported, so...
	        	this.didPostWithEditor = true;
	    		// short-circuit everything so they don't get an extra login dialog or error dialog
	    		// to do this, hide everything next to the webview frame
				View webview = findViewById(R.id.webview_frame);
				ViewGroup webview_parent = (ViewGroup) webview.getParent();
				for (int ichild=0; ichild<webview_parent.getChildCount(); ichild++) {
					View vchild = webview_parent.getChildAt(ichild);
					if (vchild != webview)
						vchild.setVisibility(View.INVISIBLE);
				}
	    		
	    		ShareCentre.loginAndPost(getShareOperation(true), provider, this, true);
	    	} else if (provider.isLoginRequired(shouldPostWithEditorAfterEditing()) && shouldLoginBeforeEditor()) {
	    		onShowLogin(true);
	    		ShareCentre.startOperation(provider.operationLogin(), this);
	    	} else {
	    		showEditor();
	    	}
        }

        // Runs on every resume after the provider may have just been created, so the count row
        // matches that provider.
        initCharacterCount();
        updateCharacterCount();

        super.onResume();
        
        ShareCentre.onResume();
    }

    /**
     * With fatal set, both the OK button and cancelling the dialog finish the activity; otherwise
     * the dialog just closes and the screen stays.
     */
    protected void showError(String text, final boolean fatal) {
    	String title = getResources().getString(R.string.SHARE_ERROR_TITLE);
    	String ok = getResources().getString(R.string.SHARE_OK);
    	AlertDialog ad = new AlertDialog.Builder(this).setTitle(title).setMessage(text).setPositiveButton(ok, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				if (fatal)
					finish();	// we're finished with the sharing process, so just close it, eh?
			}
		}).setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				if (fatal)
					finish();	// we're finished with the sharing process, so just close it, eh?
			}
		}).create();
    	ad.show();
	}

    @Override
	protected void onStop() {
    	// Stopping cancels any running operation rather than letting it finish in the background.
    	ShareCentre.requestCancelRunningOperation();
		super.onStop();
	}
	
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	ShareCentre.onDestroy();
    }

    @Override
    protected void onPause() {
    	super.onPause();
    	ShareCentre.onPause();
    }

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		ShareCentre.onSaveInstanceState(outState);
	}

	/**
	 * Request code that picks out the photo picker's result; every other code goes to ShareCentre,
	 * which may be waiting on an activity started by an operation.
	 */
	protected static final int ACTIVITY_PHOTO = 12535; 
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == ACTIVITY_PHOTO) {
			// A cancelled picker leaves the current image in place.
			if (resultCode == RESULT_OK) {
				updateImage(ShareUtil.getPhotoImageURI(this, data));
			}
		} else {
			ShareCentre.onActivityResult(requestCode, resultCode, data);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	public void cancel(View src) {
		finish();
	}

	/**
	 * HIDDEN shows Post with input enabled, WAITING disables input while an operation runs, and
	 * MESSAGE shows the success message with Cancel relabelled Close.
	 */
	protected static enum KBottomState {
		HIDDEN,
		WAITING,
		MESSAGE
	}
	
	public void post(View src) {
		post();
	}
	
	protected void post() {
		// Input is disabled before any operation starts, so a second tap cannot start another
		// post.
		setBottomState(KBottomState.WAITING);
		
		// Hide the soft keyboard
	    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
	    imm.hideSoftInputFromWindow(findViewById(R.id.share_text).getWindowToken(), 0);
		
	    boolean editor = shouldPostWithEditorAfterEditing();
		// A deferred login that is still needed is chained with the post by loginAndPost;
		// otherwise the post starts directly, and either way completion arrives in
		// onShareOperationComplete.
		if (!shouldLoginBeforeEditor() && provider.isLoginRequired(editor)) {
    		onShowLogin(true);
    		ShareCentre.loginAndPost(getShareOperation(editor), provider, this, editor);
		} else {
			IShareOperation op = getShareOperation(editor);
			ShareCentre.startOperation(op, this);
		}
	}

	protected IShareOperation getShareOperation(boolean withEditor) {
		String title = getIntent().getStringExtra(EXTRA_TITLE);
		// Read at call time, so every edit made before posting is included.
		String text = ((TextView) findViewById(R.id.share_text)).getText().toString();
		Uri image = this.uriImage;
		Uri link = getIntent().getParcelableExtra(EXTRA_LINK);
		return withEditor ? provider.operationPostWithEditor(title, text, image, link) :
							provider.operationPost(title, text, image, link);
	}
	
	public void selectPhoto(View src) {
		// Tells the chooser whether an image is already set.
		startActivityForResult(ShareUtil.intentChooserForLaunchingPhotoApps(this, (uriImage != null)), ACTIVITY_PHOTO);
	}

    protected void showEditor() {
		onShowLogin(false);
		setBottomState(KBottomState.HIDDEN);
		findViewById(R.id.share_text).requestFocus();
    }

    protected void updateImage(Uri uri) {
    	this.uriImage = uri;
		ImageView button = (ImageView) findViewById(R.id.share_button_photo);
		if (uriImage != null) {
			int iwidth =getResources().getDimensionPixelSize(R.dimen.share_image_width);
			int iheight = getResources().getDimensionPixelSize(R.dimen.share_image_height);
			// Decoded at no less than share_image_width by share_image_height pixels for the
			// button preview.
			Bitmap bmp = GraphicsUtil.decodeBitmapAtLeast(this, uriImage, iwidth, iheight); 
			button.setImageBitmap(bmp);
		} else {
			button.setImageResource(R.drawable.selector_sharing_upload_photo);
		}
		
		// Recounted because providers may count an attached image against the limit.
		updateCharacterCount();
    }
	
	public void onShareOperationComplete(IShareOperation operation, IShareOperation.Status status) {
	
		if (this.didPostWithEditor) {
			if (status == IShareOperation.Status.FAILURE) {
				showError(errorFromOperation(operation), true);
			} else {
				finish();	// all statuses shut us down, if we're using the editor
			}
		} else {
			// LOGIN success shows the editor and POST success logs and shows MESSAGE; FAILURE is
			// fatal only for an up-front login; LAUNCHED_ACTIVITY logs, finishes and then runs the
			// CANCELLED branch; CANCELLED of a deferred login shows a non-fatal error, otherwise
			// finishes; REAUTH logs out and retries.
			switch (status)
			{
				case SUCCESS:
					if (operation.getType() == IShareOperation.Type.LOGIN) {
						showEditor();
					} else {
						// posted successfully, so show the message
						TristanLogger.logEvent(BasicEvent.instant("Share", "0.Channel", getLocalizedProviderTitle(), "2.Added_Photo", (uriImage == null ? "0" : "1")));
						setBottomState(KBottomState.MESSAGE);
					}
					break;
				case FAILURE:
					showError(errorFromOperation(operation), operation.getType() == IShareOperation.Type.LOGIN && shouldLoginBeforeEditor());
					setBottomState(KBottomState.HIDDEN);
					findViewById(R.id.share_text).requestFocus();
					break;
				case LAUNCHED_ACTIVITY:
					TristanLogger.logEvent("Share", TristanLogger.map("0.Channel", getLocalizedProviderTitle(), "2.Added_Photo", (uriImage == null ? "0" : "1")));
					finish();	// if we launched an activity, we were successful, so just close up
					// fall through
				case CANCELLED:
					if (operation.getType() == IShareOperation.Type.LOGIN && !shouldLoginBeforeEditor()) {
						showError(String.format(Locale.US, getResources().getString(R.string.SHARE_LOGIN_ERROR_X), getLocalizedProviderTitle()), false);
					} else {
						finish();
					}
					break;
				case REAUTH:
					provider.logout();
					setBottomState(KBottomState.HIDDEN);
					if (shouldLoginBeforeEditor()) {
						onShowLogin(true);
						ShareCentre.startOperation(provider.operationLogin(), this);
					} else {
						post();	// try again now that we're logged out
					}
					break;
			}
		}
	}

	/**
	 * For a login failure this also logs the provider out; a result description is appended,
	 * giving "<could-not-post text>: timeout" for a description of "timeout".
	 */
	protected String errorFromOperation(IShareOperation operation) {
		String error;
		if (operation.getType() == IShareOperation.Type.LOGIN) {
			provider.logout();
			error = getResources().getString(R.string.SHARE_COULD_NOT_LOGIN);
		} else {
			error = getResources().getString(R.string.SHARE_COULD_NOT_POST);
		}
		if (operation.getResultDescription() != null) {
			error += ": "+operation.getResultDescription();
		}
		return error;
	}

	protected String getLocalizedProviderTitle()
	{
		String providerName = getIntent().getStringExtra(EXTRA_PROVIDER);
		return ShareCentre.localizedProviderTitle(this, providerName);
	}
	
	/**
	 * Child 0 of this animator is the login view and child 1 the editor.
	 */
	protected void onShowLogin(boolean showLogin) {
		ViewAnimator animator = (ViewAnimator) findViewById(R.id.animator); 
		animator.setDisplayedChild(showLogin ? 0 : 1);
	}
	
	/**
	 * Starts at HIDDEN, so a first setBottomState(HIDDEN) changes nothing.
	 */
	protected KBottomState bottomState = KBottomState.HIDDEN;
	protected void setBottomState(KBottomState bottomStateNew) {
		// Skips all view work when the state is unchanged; post_animator is GONE in HIDDEN, shows
		// child 1 in WAITING and child 0 in MESSAGE.
		if(bottomStateNew!=this.bottomState) {
			View buttonPost = findViewById(R.id.share_button_post);
			View buttonPhoto = findViewById(R.id.share_button_photo);
			View buttonCancel = findViewById(R.id.share_button_cancel);
			View shareText = findViewById(R.id.share_text);
			
			boolean enable = bottomStateNew != KBottomState.WAITING; 
			
			// disable the buttons if we're transmitting
			buttonPost.setEnabled(enable);
			buttonPhoto.setEnabled(enable);
			shareText.setEnabled(enable);
			
			buttonPost.setVisibility(bottomStateNew == KBottomState.HIDDEN ? View.VISIBLE : View.INVISIBLE);
			if (buttonCancel instanceof TextView)
				((TextView)buttonCancel).setText(bottomStateNew == KBottomState.MESSAGE ? R.string.SHARE_CLOSE : R.string.SHARE_CANCEL);
		
			ViewAnimator animator = (ViewAnimator) findViewById(R.id.post_animator);
			animator.setVisibility(bottomStateNew == KBottomState.HIDDEN ? View.GONE : View.VISIBLE);
			animator.setDisplayedChild(bottomStateNew != KBottomState.MESSAGE ? 1 : 0);
			this.bottomState = bottomStateNew;
		}
	}
	
	protected void initCharacterCount() {
		if (provider instanceof ICharacterCountingShareProvider) {
			ICharacterCountingShareProvider ccp = (ICharacterCountingShareProvider) provider;
			TextView charlimit = (TextView) findViewById(R.id.character_limit);
			// A limit of 140 shows as "/140" beside the count; providers without counting hide the
			// whole row.
			charlimit.setText("/"+ccp.getCharacterLimit());
			findViewById(R.id.character_count_row).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.character_count_row).setVisibility(View.GONE);
		}

	}
	
	protected void updateCharacterCount() {
		if (provider instanceof ICharacterCountingShareProvider) {
			ICharacterCountingShareProvider ccp = (ICharacterCountingShareProvider) provider;
			String text = ((TextView) findViewById(R.id.share_text)).getText().toString();
			// The provider computes the count and is told whether an image is attached, so the
			// same text can count differently with a photo.
			int charcount = ccp.getCharacterCount(text, (uriImage != null));
			
			TextView tvcount = (TextView) findViewById(R.id.character_count);
			tvcount.setText(""+charcount);
		}
	}

	public void showViewForShareOperation(IShareOperation operation, View view) {
		// Views requested by an operation fill webview_frame, the one frame left visible when
		// onResume hides its siblings.
		FrameLayout framelayout = (FrameLayout) findViewById(R.id.webview_frame);
		framelayout.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
	}

	public void hideViewForShareOperation(IShareOperation operation, View view) {
		FrameLayout framelayout = (FrameLayout) findViewById(R.id.webview_frame);
		framelayout.removeView(view);
	}
	
	public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
	public void onTextChanged(CharSequence s, int start, int before, int count) { }
	public void afterTextChanged(Editable s) {
		updateCharacterCount();
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.sharing_logout, menu);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;

		// Logout only acts once a provider exists; every other item gets the default handling.
		if (item.getItemId() == R.id.logout && provider != null) {
			provider.logout();
			result = true;
		} else {
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}
}
