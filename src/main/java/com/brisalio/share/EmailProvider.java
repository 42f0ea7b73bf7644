/*
 * Email sharing provider that needs no login and posts only through an editor.
 * operationPostWithEditor builds a send intent with the text, image and a subject. It then opens a
 * chooser limited to the packages that answer a mailto: SENDTO intent, and returns an operation
 * that launches that chooser.
 */
package com.brisalio.share;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.List;

public class EmailProvider implements IShareProvider {
    
    public static final String NAME = "Email";
    private Context context;

    /*======================================================================================================================================
    * interface
    *=====================================================================================================================================*/
    
    public EmailProvider( Context context ) {
        this.context = context;
    }
    
    
    
    @Override
    public boolean isLoginRequired(boolean withEditor) {
        return false;
    }
    
    @Override
    public boolean isPostingSupported(boolean withEditor) {
        // Matches the two post operations: the plain post always fails, while the editor post
        // opens a chooser.
        return withEditor;
    };
    
    /**
     * Always succeeds, since isLoginRequired returns false for both modes.
     */
    @Override
    public IShareOperation operationLogin() {
        // Sorry, this will never happen
        return new ShareOperationStatus(IShareOperation.Type.LOGIN, IShareOperation.Status.SUCCESS );
    }
    
    @Override
    public void logout() {
        // Nothing to log out of
    }
    
    @Override
    public IShareOperation operationPost( String title, String text, Uri imageUri, Uri linkUri ) {
        // Not programmatically supported.
        return new ShareOperationStatus(IShareOperation.Type.POST, IShareOperation.Status.FAILURE );
    }
    
    @Override
    public IShareOperation operationPostWithEditor( String title, String text, Uri imageUri, Uri linkUri ) {
        
        Intent convenience = ShareUtil.intentSend(text, imageUri);
        // A null title becomes an empty subject rather than no subject.
        convenience.putExtra(Intent.EXTRA_SUBJECT, ((title == null)? "" : title));
        // Restricts the chooser to email apps instead of every app that accepts a plain send
        // intent.
        Intent intent = ShareUtil.intentChooserFilteredByApps(context, convenience, packagesOfEmailPrograms());
        
        return new ShareUtil.IntentLaunchOperation(context, intent );
    }
    
    
    
    /*======================================================================================================================================
    * private
    *=====================================================================================================================================*/
    
    private List<String> packagesOfEmailPrograms() {
        // The empty mailto: address is used only to ask which installed packages handle email.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        intent.setAction(Intent.ACTION_SENDTO);
        return ShareUtil.packageNamesForIntent(context, intent);
    }   
    
}
