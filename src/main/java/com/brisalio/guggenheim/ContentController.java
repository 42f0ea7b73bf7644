package com.brisalio.guggenheim;

import android.net.Uri;

import com.brisalio.threading.ICancellableTask;

import java.util.ArrayList;
import java.util.List;

/**
 * Base for content panels. It tracks the background tasks started through startTask so that onHide
 * can cancel whichever ones have not finished.
 */
public abstract class ContentController implements IGuggAudioPopupController, IGuggNavController, IGuggScreenController, IGuggShowHideController, ICancellableTask.ICompletionListener {
    protected HomeActivity activity;
    protected Uri headerUri = null;
    protected List<ICancellableTask> backgroundTasks = new ArrayList<ICancellableTask>();

    public ContentController(HomeActivity activity) {
        this.activity = activity;
    }

    public void setCurrentContentUri(Uri uri) {
    }

    @Override
    public Uri getAudioPopupUri() {
        return null;
    }

    public Uri getHeaderUri() {
        if (headerUri != null) {
            return headerUri;
        } else {
            // Used when no subclass has set headerUri.
            return Uri.parse("toolbar://");
        }
    }

    public void onPrepareToShow(Uri uri) {
        // Default: say we're ready as soon as we're asked to show.
        activity.contentControllerReady(this);
    }

    public void onPause(PauseEvent ev, Uri uri) {

    }

    public void onResume() {

    }

    public synchronized void onHide() {
        // We don't care about getting an async callback when these tasks complete
        // since we're already done with them by definition.
        for (ICancellableTask task : backgroundTasks) {
            // The listener is removed before cancel, so no onTaskComplete call can change
            // backgroundTasks while this loop iterates it.
            task.removeCompletionListener(this);
            task.cancel();
        }
        backgroundTasks.clear();
    }

    public void onSlidFront(boolean frontShowing) {
    }

    /**
     * @param task The task to start and watch for completion. It will be removed from the background tasks list when done.
     * @see ContentController#onHide()
     */
    public synchronized void startTask(ICancellableTask task) {
        // The task is added before it starts, so a task that completes during start() is removed
        // again. Otherwise a stale entry would be left behind.
        backgroundTasks.add(task);
        task.addCompletionListener(this);
        task.start();
    }

    // ICompletionListener:
    /**
     * Removes the completed task from the background tasks, so it isn't canceled if onHide() is called.
     */
    public synchronized void onTaskComplete(ICancellableTask task) {
        backgroundTasks.remove(task);
    }

    public boolean showSponsorshipBanner() { return false; }

    public static enum PauseEvent { ACTIVITY, TRANSITION }
}
