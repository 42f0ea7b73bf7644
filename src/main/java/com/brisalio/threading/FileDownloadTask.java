/*
 * Resolves a FileVersion to a local file and, when that file is missing, requests it from the blob
 * host through a mailbox that MailboxTask watches. When the response arrives, or at once if no
 * request was made, the result goes to onFileDownloaded and is set on the future. A null result
 * means no file is available.
 */
package com.brisalio.threading;

import android.os.Handler;
import android.util.Log;

import com.brisalio.autour.Hosts;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.FileVersion;
import com.brisalio.network.WebConnection;
import com.brisalio.network.WebConnectionManager;
import com.brisalio.util.Platform;

import java.io.File;

import javax.annotation.Nullable;

public abstract class FileDownloadTask extends MailboxTask<WebConnection.Response, File> {
    @Nullable
    private FileVersion fileVersion;
    @Nullable
    private File file;

    public FileDownloadTask(Handler handler, @Nullable FileVersion fileVersion) {
        super(handler);
        this.fileVersion = fileVersion;
    }
    public FileDownloadTask(Handler handler, long uid) {
        super(handler);
        this.fileVersion = Datastore.get_file(uid);
    }
    public FileDownloadTask(Handler handler, String fileName) {
        super(handler);
        this.fileVersion = Datastore.get_file(fileName);
    }

    @Override
    protected Mailbox<WebConnection.Response> setupEvent(Notifier notifier) {
        // A null mailbox makes MailboxTask.start deliver a null mail right away. That is how an
        // existing file, a null version or a failed send still completes the task.
        Mailbox<WebConnection.Response> mailbox = null;

        if (fileVersion != null) {
            file = Platform.getFile(fileVersion.get_path());
        }
        if (file != null && !file.exists()) {
            // Cleared before sending, so a failed send or a failed response leaves file null. Only
            // a successful response resolves it again.
            file = null;
            mailbox = new Mailbox<WebConnection.Response>(notifier);
            String fileUrl = Hosts.address_for_blob(fileVersion.uid, fileVersion.version_id);
            WebConnection.Request req = new WebConnection.Request(mailbox, fileUrl);
            req.setFilename(fileVersion.get_path());

            Log.i("download", "fetching " + fileVersion.name + " -> " + fileVersion.get_path());
            if (!WebConnectionManager.sendRequest(req))
                mailbox = null;
        }

        return mailbox;
    }

    @Override
    protected boolean onMailReceived(@Nullable WebConnection.Response mail) {
        if (mail != null && mail.getResult() == WebConnection.ConnectionStatus.SUCCESS) {
            Log.i("download", "fetched successfully!");
            if (fileVersion != null)
                file = Platform.getFile(fileVersion.get_path());
        }

        onFileDownloaded(file);
        future.set(file);
        // Always true, so one response, successful or not, ends the task and removes its mailbox
        // from the processing thread.
        return true;
    }

    protected abstract void onFileDownloaded(@Nullable File file);
}
