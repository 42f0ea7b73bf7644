/*
 * Shares through the Facebook SDK. The provider picks a link: first the one supplied, then the
 * first http(s) link found in the text, then a default link. It then returns a
 * FacebookPostOperation. When started, the operation tries a native photo share dialog, then a
 * native link share dialog, and otherwise falls back to the web feed dialog. Results reach the
 * delegate either from the feed dialog's listener or, for native dialogs, through
 * onActivityResult, which the hosting activity must forward along with the other lifecycle calls.
 */
package com.brisalio.share;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.URLUtil;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Settings;
import com.facebook.UiLifecycleHelper;
import com.facebook.widget.FacebookDialog;
import com.facebook.widget.WebDialog;
import com.brisalio.util.GraphicsUtil;

import java.io.File;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Shares content through the native Facebook Share Dialog when it can be presented, otherwise
 * through the Facebook Feed Dialog.
 */
public class FacebookProvider implements IShareProvider {

    public static final String NAME = "Facebook";

    private Activity activity;
    /**
     * Null unless supplied, or unless the SHARE_DEFAULT_LINK resource holds a valid URL.
     */
    private Uri defaultUrl;

    public FacebookProvider(Activity activity) {
        // Passes a fixed application id string and leaves defaultUrl null.
        init(activity, "YOUR_FACEBOOK_APP_ID");
    }

    /**
     * Constructor to initialize the Facebook API.
     * @param activity
     * @param facebookAppId The Facebook app id.
     */
    public FacebookProvider(Activity activity, String facebookAppId) {
        init(activity, facebookAppId);

        // An invalid resource value is ignored, leaving defaultUrl null.
        if (URLUtil.isValidUrl(activity.getResources().getString(R.string.SHARE_DEFAULT_LINK))) {
            defaultUrl = Uri.parse(activity.getResources().getString(R.string.SHARE_DEFAULT_LINK));
        }
    }

    /**
     * Constructor to initialize the Facebook API and to use a default URL.
     * @param activity
     * @param facebookAppId The Facebook app id.
     * @param defaultUrl The default URL to use if the state does not provide one.
     */
    public FacebookProvider(Activity activity, String facebookAppId, Uri defaultUrl) {
        init(activity, facebookAppId);
        this.defaultUrl = defaultUrl;
    }

    private void init(Activity activity, String facebookAppId) {
        this.activity = activity;
        // The application id is a process-wide SDK setting, so the last provider constructed
        // decides it. The feed dialog fallback reads it back from Settings.
        Settings.setApplicationId(facebookAppId);
    }

    /*======================================================================================================================================
    * interface
    *=====================================================================================================================================*/

    @Override
    public boolean isLoginRequired(boolean withEditor) {
        return false;
    }

    @Override
    public boolean isPostingSupported(boolean withEditor) {
        return withEditor;
    };

    @Override
    public IShareOperation operationLogin() {
        // Sorry, this will never happen because isLoginRequired returns false
        return new ShareOperationStatus(IShareOperation.Type.LOGIN, IShareOperation.Status.SUCCESS );
    }

    @Override
    public void logout() {
        // Nothing to log out of
    }

    @Override
    public IShareOperation operationPost( String title, String text, Uri imageUri, Uri linkUri ) {
        // Not programmatically supported
        return new ShareOperationStatus(IShareOperation.Type.POST, IShareOperation.Status.FAILURE );
    }

    private static final Pattern linkPattern = Pattern.compile( "(https?://[^ ]+)" );
    /** Returns the first http(s) link in the text, or null if there is none. */
    public static Uri extractLink(String text) {
        Matcher m = linkPattern.matcher( text );
        return m.find() ? Uri.parse( m.group( 1 ) ) : null;
    }

    @Override
    public IShareOperation operationPostWithEditor( String title, String text, Uri uriImage, Uri uriLink ) {

        // Make sure that we have a link if possible.
        if (uriLink == null) {
            // Fallback order: the explicit link, then a link found in the text, then defaultUrl,
            // which may itself be null.
            uriLink = extractLink(text);
        }
        if (uriLink == null) {
            uriLink = defaultUrl;
        }

        return new FacebookPostOperation( activity, title, text, uriLink, uriImage );
    }

    private static class FacebookPostOperation implements FacebookDialog.Callback, IShareOperation, IShareOperation.Lifecycle {

        private IShareOperation.Delegate delegate;
        /**
         * Set only by onError, so it stays null after success or cancellation.
         */
        private String resultString = null;
        private final String title;
        private final String text;
        private final Uri uriLink;
        private final Uri uriImage;
        private final Activity activity;
        private final UiLifecycleHelper ui;

        public FacebookPostOperation(Activity activity,
                                     String title,
                                     String text,
                                     Uri uriLink,
                                     Uri uriImage) {
            this.title = title;
            this.text = text;
            this.uriLink = uriLink;
            this.uriImage = uriImage;
            this.activity = activity;

            // No session status callback is given; share results come through the
            // FacebookDialog.Callback methods below.
            ui = new UiLifecycleHelper( activity, null );
        }

        /*====================================================================================================================================
         * IShareOperation
         *===================================================================================================================================*/

        @Override
        public void startWithDelegate( IShareOperation.Delegate delegate ) {
            this.delegate = delegate;

            FacebookDialog dialog = null;
            // A photo dialog needs both an image and PHOTOS support. Otherwise the code falls
            // through to the link share dialog, so the image is dropped.
            if ( uriImage != null && FacebookDialog.canPresentShareDialog(activity, FacebookDialog.ShareDialogFeature.PHOTOS) ) {
                // Without a file path, or for a content URI, the image is decoded into a bitmap, otherwise the file is shared directly
                if ( uriImage.getPath() == null || "content".equals(uriImage.getScheme()) ) {
                    // Title, text and link are not attached to either photo dialog.
                    Bitmap bitmap = GraphicsUtil.decodeBitmapAtLeast(activity, uriImage, 0, 0);
                    dialog = new FacebookDialog.PhotoShareDialogBuilder(activity)
                            .addPhotos(Arrays.asList(bitmap))
                            .build();
                } else {
                    dialog = new FacebookDialog.PhotoShareDialogBuilder(activity)
                            .addPhotoFiles(Arrays.asList(new File(uriImage.getPath())))
                            .build();
                }
            } else if ( FacebookDialog.canPresentShareDialog( activity, FacebookDialog.ShareDialogFeature.SHARE_DIALOG ) ) {

                if ( uriLink != null ) {
                    dialog = new FacebookDialog.ShareDialogBuilder(activity)
                            .setLink( uriLink.toString() )
                            .setDescription(text)
                            .setName(title)
                            .build();
                } else {
                    // Without a link, the share dialog opens with no preset content.
                    dialog = new FacebookDialog.ShareDialogBuilder(activity)
                            .build();
                }
            }

            // The dialog stays null when the native share dialog cannot be presented, which
            // selects the web feed dialog.
            if ( dialog != null ) {

                // Tracking the pending call lets UiLifecycleHelper match the later activity result
                // to this dialog and call onComplete or onError.
                ui.trackPendingDialogCall(dialog.present());

            } else {

                // Fall back to the feed dialog.
                WebDialog.FeedDialogBuilder builder = new WebDialog.FeedDialogBuilder(activity, Settings.getApplicationId(), null);
                if ( uriLink != null ) {
                    builder.setLink( uriLink.toString() )
                        .setDescription(text)
                        .setName(title);
                }

                // The feed dialog reports back through this listener, not through
                // onActivityResult.
                WebDialog webDialog = builder.setOnCompleteListener(new WebDialog.OnCompleteListener() {
                    @Override
                    public void onComplete(Bundle values, FacebookException error) {
                        // With no error, only a returned post_id counts as success.
                        if (error == null) {
                            // A post id means the story was posted.
                            final String postId = values.getString("post_id");
                            if (postId != null) {
                                delegate.onShareOperationComplete(FacebookPostOperation.this, Status.SUCCESS);
                            } else {
                                // User clicked the Cancel button
                                delegate.onShareOperationComplete(FacebookPostOperation.this, Status.CANCELLED);
                            }
                        } else if (error instanceof FacebookOperationCanceledException) {
                            // User clicked the "x" button
                            delegate.onShareOperationComplete(FacebookPostOperation.this, Status.CANCELLED);
                        } else {
                            // Any other error is reported as FAILURE, with resultString left
                            // unset.
                            delegate.onShareOperationComplete(FacebookPostOperation.this, Status.FAILURE);
                        }
                    }
                })
                .build();
                webDialog.show();
            }
        }

        @Override
        public IShareOperation.Type getType() {
            return IShareOperation.Type.POST;
        }

        @Override
        public String getResultDescription() {
            return resultString;
        }

        @Override
        public void requestCancel() {
            // Nothing to cancel
        }

        /*====================================================================================================================================
         * Lifecycle
         *===================================================================================================================================*/

        @Override
        public void onCreate(Bundle savedInstanceState) {
            // Each lifecycle method forwards to the UiLifecycleHelper. The host activity must call
            // them so that pending native dialog calls survive and finish.
            this.ui.onCreate(savedInstanceState);
        }

        @Override
        public void onPause() {
            this.ui.onPause();
        }

        @Override
        public void onResume() {
            this.ui.onResume();
        }

        @Override
        public void onDestroy() {
            this.ui.onDestroy();
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            this.ui.onSaveInstanceState(outState);
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            // Passing this as the callback routes the native dialog's outcome to onComplete or
            // onError below.
            this.ui.onActivityResult(requestCode, resultCode, data, this);
        }

        /*====================================================================================================================================
         * Facebook Dialog Callback
         *===================================================================================================================================*/

        @Override
        public void onComplete(FacebookDialog.PendingCall pendingCall, Bundle data) {
            // A cancel gesture reports CANCELLED, any other completion of a native dialog reports
            // SUCCESS.
            if ( "cancel".equals( FacebookDialog.getNativeDialogCompletionGesture(data) ) ) {
                // The completion gesture comes from the result data, and only "cancel" counts as
                // cancellation.
                delegate.onShareOperationComplete( FacebookPostOperation.this, Status.CANCELLED );
            } else {
                delegate.onShareOperationComplete( FacebookPostOperation.this, Status.SUCCESS );
            }
        }

        @Override
        public void onError(FacebookDialog.PendingCall pendingCall, Exception exception, Bundle data) {
            // The exception's localized message becomes the result description reported for this
            // failure.
            resultString = exception.getLocalizedMessage();
            delegate.onShareOperationComplete( FacebookPostOperation.this, Status.FAILURE );
        }
    }
}
