package com.brisalio.network;

import android.os.Build;

import com.google.common.collect.Lists;
import com.brisalio.autour.Hosts;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.Device;
import com.brisalio.autour.db.FileVersion;
import com.brisalio.autour.db.Snapshot;
import com.brisalio.autour.db.SnapshotItem;
import com.brisalio.threading.Mailbox;
import com.brisalio.threading.Notifier;
import com.brisalio.util.Debug;
import com.brisalio.util.JSON;
import com.brisalio.util.Platform;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A manager of download queues. Give it a {@link Snapshot} to download,
 * and it will download all the items needed by that snapshot, notifying progress
 * and completion.
 */
public class DownloadSet {
    private static int MaxVersionBatch   = 100;  // max number of versions requested in one batch

    public enum Status {
        INCOMPLETE,     // the set has not begun downloading
        DOWNLOADING,    // the set is currently downloading
        COMPLETE,       // the set has completed downloading successfully
        FAILURE         // the set has completed unsuccessfully
    }

    long download_size      = 0;
    long download_progress  = 0;
    int requests_count = 0;
    long snapshot_id = 0;
    boolean download_failed = false;

    private final List<IOnDownloadProgressListener> onDownloadProgressListeners =
    		Lists.newLinkedList();
    private final List<IOnDownloadCompleteListener> onDownloadCompleteListeners =
    		Lists.newLinkedList();

    TreeSet<VersionedObjectRequest> object_requests = new TreeSet<VersionedObjectRequest>();
    TreeSet<FileObjectRequest> file_requests = new TreeSet<FileObjectRequest>();
    TreeSet<Long> delayed_file_uids = new TreeSet<Long>();
    TreeMap<Long,Boolean> unadded_uid_to_file_required = new TreeMap<Long,Boolean>();

    Mailbox<WebConnection.Response> receiver;
    Mailbox<WebConnection.Progress> progressReceiver;
    WebConnectionManager webConnectionGroup;
    Notifier notifier;
    Thread downloadResponseThread;


    static class VersionedObjectRequest implements Comparable<VersionedObjectRequest> {
        public long uid, version_id;
        public int size;

        public VersionedObjectRequest(long uid, long version_id, int size) {
            this.uid = uid;
            this.version_id = version_id;
            this.size = size;
        }

        @Override
        public int compareTo(VersionedObjectRequest another) {
            return Long.signum(uid - another.uid);
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + (int) (uid ^ (uid >>> 32));
            result = prime * result + (int) (version_id ^ (version_id >>> 32));
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            VersionedObjectRequest other = (VersionedObjectRequest) obj;
            if (uid != other.uid)
                return false;
            if (version_id != other.version_id)
                return false;
            return true;
        }
    }

    static class FileObjectRequest implements Comparable<FileObjectRequest> {
        public long uid, version_id;
        public String filename;

        public FileObjectRequest(long uid, long version_id, String filename) {
            this.uid = uid;
            this.version_id = version_id;
            this.filename = filename;
        }

        @Override
        public int compareTo(FileObjectRequest another) {
            return Long.signum(uid - another.uid);
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + (int) (uid ^ (uid >>> 32));
            result = prime * result + (int) (version_id ^ (version_id >>> 32));
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            FileObjectRequest other = (FileObjectRequest) obj;
            if (uid != other.uid)
                return false;
            if (version_id != other.version_id)
                return false;
            return true;
        }
    }

    public DownloadSet(long snapshot_id) {
        super();
        this.snapshot_id = snapshot_id;
        this.notifier = new Notifier();
        this.receiver = new Mailbox<WebConnection.Response>(-1, this.notifier);
        this.progressReceiver = new Mailbox<WebConnection.Progress>(-1, this.notifier);
    }

    /**
     * Creates a set with all of a given snapshot's items. The predicates
     * given return true if a particular item should be downloaded. If a
     * file is to be downloaded, the file predicate is checked instead
     * of the object predicate.
     *
     * Items that are already cached will not be put onto the object
     * download queue, even if a predicate returns that they should be downloaded.
     */
    public static DownloadSet fromSnapshot(Snapshot snapshot,
            IDownloadPred predObject,
            IDownloadPred predFile)
    {
        DownloadSet set = new DownloadSet(snapshot.uid);
        set.addFromSnapshot(snapshot, predObject, predFile);
        return set;
    }

    /**
     * Adds the items of a snapshot to this set
     */
    private synchronized void addFromSnapshot(Snapshot snapshot,
            IDownloadPred predObject,
            IDownloadPred predFile)
    {
        List<SnapshotItem> items = Datastore.get_snapshot_items(this.snapshot_id, 0, snapshot.item_count);
        for(SnapshotItem item: items) {
            boolean file_needed = (item.type == SnapshotItem.TYPE_FILE && predFile.shouldDownload(item));
            addItem(item, !item.cached && (file_needed || predObject.shouldDownload(item)), file_needed);
        }
    }

    private synchronized void addItem(SnapshotItem item, boolean object_needed, boolean file_needed) {
        // queue the object if it's needed by the predicate, or the file needs to be downloaded
        if(!item.cached && (file_needed || object_needed)) {
            VersionedObjectRequest vor = new VersionedObjectRequest(item.uid, item.version_id, item.size);
            if(this.object_requests.add(vor)) {
                download_size += item.size;
            }
        }
        if(file_needed) {
            if(!item.cached) {
                if(this.delayed_file_uids.add(item.uid)) {
                    download_size += item.content_size;
                }
            }
            // run right through if we know the filename locally
            else {
                String filename = Datastore.get_file_path(item.uid, item.version_id);
                if(this.addFileRequest(item.uid, item.version_id, filename, item.content_size)) {
                    download_size += item.content_size;
                }
            }
        }
    }

    /**
     * Adds a file request to the list of requests. Returns true if a request was made,
     * (as opposed to false if the file already exists or was already requested).
     */
    private synchronized boolean addFileRequest(long uid, long version_id, String filename, long content_size) {
        FileObjectRequest req = new FileObjectRequest(uid, version_id, filename);

        if(file_requests.contains(req)) {
            return false;
        }
        File file = Platform.getFile(filename);
        if(file.length() != content_size || (content_size == 0 && !file.exists())) {
            return this.file_requests.add(req);
        }
        return false;
    }

    /**
     * Adds all items that were queued but not yet added, in one batch.
     */
    private synchronized void addUnadded() {
        for(Map.Entry<Long,Boolean> obj: this.unadded_uid_to_file_required.entrySet()) {
            SnapshotItem item = Datastore.get_snapshot_item(this.snapshot_id, obj.getKey());
            if(item != null) {
                this.addItem(item, true, obj.getValue());
            }
        }
        this.unadded_uid_to_file_required.clear();
    }

    /**
     * Sets the progress listener of this object, removing all other listeners.
     * @deprecated use 'addOnDownloadProgressListener' instead, so that other
     * listeners are not removed from the group.
     */
    @Deprecated
    public synchronized void setOnDownloadProgressListener(IOnDownloadProgressListener listener) {
    	this.onDownloadProgressListeners.clear();
    	this.addOnDownloadProgressListener(listener);
    }

    /**
     * Adds a listener to the listener list, used to display progress to
     * the user.
     */
    public synchronized void addOnDownloadProgressListener(IOnDownloadProgressListener listener) {
    	this.onDownloadProgressListeners.add(listener);
    }

    /**
     * Sets the listener of this object, removing all other listeners.
     * @deprecated use 'addOnDownloadCompleteListener' instead, so that other
     * listeners are not removed from the group.
     */
    @Deprecated
    public synchronized void setOnDownloadCompleteListener(IOnDownloadCompleteListener listener) {
    	this.onDownloadCompleteListeners.clear();
    	this.addOnDownloadCompleteListener(listener);
    }

    /**
     * Adds a listener to the listeners list, called when download is over.
     */
    public synchronized void addOnDownloadCompleteListener(IOnDownloadCompleteListener listener) {
    	this.onDownloadCompleteListeners.add(listener);
    }

    /**
     * Returns the aggregate size of all objects queued to be downloaded
     */
    public long getDownloadSize() {
    	this.addUnadded();
        return this.download_size;
    }

    /**
     * returns the amount currently downloaded, in bytes
     */
    public long getDownloadProgress() {
        return this.download_progress;
    }

    /**
     * Returns the fraction of all objects downloaded, between 0.0 and 1.0
     */
    public double getDownloadRatio() {
    	if(this.download_size == 0) {
    		return 0.0;
    	}
    	return ((double)this.download_progress / (double)this.download_size);
    }

    public long getSnapshotID() {
        return this.snapshot_id;
    }

    /**
     * Queue an individual object download. The item is added to the set
     * later, in a batch with the other queued items.
     */
    public synchronized void queueObject(long uid) {
        if(!this.unadded_uid_to_file_required.containsKey(uid)) {
            this.unadded_uid_to_file_required.put(uid, false);
        }
    }

    /**
     * Queue an individual file download.
     */
    public synchronized void queueFile(long uid) {
        this.unadded_uid_to_file_required.put(uid, true); // overwrite the object if it is already added
    }

    /**
     * Queue all the objects of another DownloadSet in this set.
     */
    public void appendSet(DownloadSet other) {
        if(other == null) {
            return; // nothing to do
        }
        assert(this.snapshot_id == other.snapshot_id);
        synchronized(other) {
            for(FileObjectRequest req: other.file_requests) {
            	this.queueFile(req.uid);
            }

            for(long uid: other.delayed_file_uids) {
            	this.queueFile(uid);
            }

            for(VersionedObjectRequest req: other.object_requests) {
            	this.queueObject(req.uid);
            }

            for(Map.Entry<Long,Boolean> entry: other.unadded_uid_to_file_required.entrySet()) {
            	if(entry.getValue()) {
            		this.queueFile(entry.getKey());
            	}
            	else {
            		this.queueObject(entry.getKey());
            	}
            }
        }
    }

    /**
     * Returns true if the object has completed downloading
     */
    public synchronized boolean isDownloadComplete() {
    	Status s = this.getDownloadState();
        return (s != Status.INCOMPLETE && s != Status.DOWNLOADING);
    }
    public synchronized Status getDownloadState() {
    	this.addUnadded();
        return (this.download_failed
                ? Status.FAILURE
                : (this.requests_count==0
                        && this.file_requests.size()==0
                        && this.object_requests.size()==0
                        ? Status.COMPLETE
                        : (this.getDownloadProgress()==0)
                                ? Status.INCOMPLETE
                                : Status.DOWNLOADING));
    }

    public synchronized boolean hasDownloadFailed() {
        return this.download_failed;
    }

    /*
     * Checks to see if the download completed or failed. While still
     * downloading, any newly added requests are queued. Otherwise the
     * connection group is stopped, the completion listeners are notified
     * of success or failure, and all listeners are removed.
     */
    private synchronized void checkDownloadComplete() {
    	Status status = this.getDownloadState();
        if(status == Status.DOWNLOADING || status == Status.INCOMPLETE) {
            this.queueDownloads();
        }
        else {
        	if(webConnectionGroup != null) {
	        	this.webConnectionGroup.stopInstance();
	        	this.webConnectionGroup = null;
        	}
            for(IOnDownloadCompleteListener listener: this.onDownloadCompleteListeners) {
            	listener.onDownloadComplete(status == Status.FAILURE);
            }
            this.onDownloadCompleteListeners.clear();
            this.onDownloadProgressListeners.clear();
        }
    }

    /**
     * Sends requests for all queued objects (in batches) and files, and starts
     * the response handling thread if it is not running.
     */
    public synchronized void queueDownloads() {

        if(this.download_failed) {
            return;
        }
        this.addUnadded();
        if(this.webConnectionGroup == null) {
        	this.webConnectionGroup = new WebConnectionManager();
        }
        StringBuilder json = new StringBuilder(4 * 1000);
        for(Iterator<VersionedObjectRequest> objiter = this.object_requests.iterator(); objiter.hasNext();) {
            int size=0, count=0;
            json.setLength(0);
            json.append("[");
            VersionedObjectRequest current_req;

            while ((size < (1024 * 512)) && (count < MaxVersionBatch) && objiter.hasNext()) {
                if (count > 0) {
                    json.append(",");
                }
                current_req = objiter.next();
                json.append("{");
                json.append("\"id\":\"").append(current_req.uid).append("\",\"version_id\":\"").append(current_req.version_id).append("\"");
                json.append("}");
                count++;
                size += current_req.size;
            }
            json.append("]");

            WebConnection.Request request = new WebConnection.Request(receiver, Hosts.address_for_batch_versions());
            request.setPost(json.toString().getBytes());
            request.setHeader("Accept-Encoding", "");
            Debug.print("sending request for batch of "+count+" objects", true);
            request.setProgressReceiver(this.progressReceiver);
            if(sendRequest(request) == false) {
                // add failure
                Debug.print("failed to send request", true);
                Thread.dumpStack();
                this.download_failed = true;
                checkDownloadComplete();
                return;
            }
            this.requests_count++;
            Debug.print("requests_count is now " + this.requests_count, true);
        }
        // clear objects, they have now all been queued
        this.object_requests.clear();

        // stream out files
        for(FileObjectRequest fileRequest: this.file_requests) {
            WebConnection.Request request = new WebConnection.Request(receiver, Hosts.address_for_blob(fileRequest.uid, fileRequest.version_id));
            Debug.print("sending request for file "+fileRequest.filename, true);
            request.setFilename(fileRequest.filename);
            request.setProgressReceiver(this.progressReceiver);
            if(sendRequest(request) == false) {
                // add failure
                Debug.print("failed to send request", true);
                Thread.dumpStack();
                this.download_failed = true;
                checkDownloadComplete();
                return;
            }
            this.requests_count++;
            Debug.print("requests_count is now " + this.requests_count, true);
        }
        this.file_requests.clear();
        if (this.downloadResponseThread == null) {
            this.downloadResponseThread = new Thread() {
                public void run() {
                    handleResponses();
                }
            };
            this.downloadResponseThread.start();
        }
    }
    /** Add device headers to the request **/
    public static void addHeadersToRequest(WebConnection.Request request) {
        Device device = Datastore.get_active_device();
        if (device != null && device.does_post_headers()) {
            request.headers.put("X-AUTOUR-APPLICATION-VERSION", Platform.getApplicationVersion());
            request.headers.put("X-AUTOUR-APPLICATION-REVISION", Platform.getApplicationRevision());
            request.headers.put("X-AUTOUR-DEVICE-UDID", Platform.getDeviceID());
            request.headers.put("X-AUTOUR-DEVICE-MODEL", Build.MANUFACTURER + "  " + Build.MODEL + " " + Build.BRAND);
            request.headers.put("X-AUTOUR-DEVICE-OS", Build.VERSION.RELEASE + " - " + Build.FINGERPRINT);
        }
    }
    private boolean sendRequest(WebConnection.Request request) {
        addHeadersToRequest(request);
        return this.webConnectionGroup.sendGroupedRequest(request);
    }

    /**
     * Cancels the download, marking it as failed, if it is in progress.
     */
    public synchronized void cancelDownloads() {
    	if(this.getDownloadState() == Status.DOWNLOADING) {
    		this.download_failed = true;
	    	this.checkDownloadComplete();
    	}
    }

    /**
     * Handles responses from server, either putting json into the Datastore,
     * or delivering file response data to destinations, until the download
     * is complete.
     */
    private void handleResponses() {
        while(true) {
            synchronized(this) {
                if(this.isDownloadComplete()) {
                    this.downloadResponseThread = null;
                    break;
                }
            }
            this.notifier.block();
            // pop off a response
            while(true) {
                this.updateProgress();
                WebConnection.Response response = this.receiver.pop();

                if(response == null) {
                    break;
                }
                if(!handleResponse(response)) {
                    this.download_failed = true;
                }
                synchronized(this) {
                    this.requests_count--;
                }
            }
            this.checkDownloadComplete();
        }
    }
    private synchronized void updateProgress() {
        boolean progressMade = false;
        while(true) {
        	WebConnection.Progress p = this.progressReceiver.pop();
        	if(p == null) {
        		break;
        	}
        	progressMade = true;
            this.download_progress += p.delta;
        }
        if(progressMade) {
	        for(IOnDownloadProgressListener listener: this.onDownloadProgressListeners) {
	        	listener.onDownloadProgress(this.download_progress, this.download_size);
	        }
        }
    }

    /**
     * Handles a single response from a web request. Returns false on failure
     * (probably producing an exception or logged error as well).
     */
    private boolean handleResponse(WebConnection.Response response) {

        if(response.code != HttpURLConnection.HTTP_OK) {
            Debug.print("Bad download: "+response.code, true);
            return false;
        }
        if(response.data == null || response.data.length == 0) {
            // if we have no response data, the data is probably on the local FS
            Debug.print("Data saved to disk.", true);
            return true;
        }

        // add all objects to the datastore (in a transaction)
        if(response.getHeader("content-type").indexOf("application/json") > -1) {
            String text;
            try {
                text = new String(response.data);
            }
            catch (Exception e) {
                Debug.error("Invalid json received (unparseable as utf-8)");
                return false;
            }
            JSONArray list = JSON.parseListOrNull(text);
            if(list == null) {
                Debug.error("Invalid json received");
                return false;
            }
            Debug.print("Unpacking downloaded objects...", true);

            boolean success = true;
            Datastore source = new Datastore();
            try {
                source.beginTransaction();
                for(int i = 0; i < list.length() && success; i++) {
                    JSONObject obj = list.getJSONArray(i).getJSONObject(1);
                    String resultString = obj.getString("result");
                    if (resultString == null) resultString = "";
                    if(!resultString.equals("OK")) {
                        throw new RuntimeException("object is not OK");
                    }

                    obj = obj.getJSONObject("object");
                    String type = obj.getString("type");
                    if (type == null) type = "";
                    // put the json into the local datastore
                    success &= source.put_version(obj);

                    // If the object being downloaded was a file, queue the download of its
                    // contents now that its object is known.
                    if(type.equals("file")) {
                        synchronized(this) {
                            long file_uid = obj.getLong("id");
                            // only download if it hasn't been handled already for this group
                            if(this.delayed_file_uids.remove(file_uid)) {
                                /*
                                 * this creates the delayed file download request, using the path
                                 * built from the downloaded object's name and version.
                                 */
                                long file_version_id = obj.getLong("version_id");
                                String file_name = new File(obj.getString("name")).getName();
                                String filename = FileVersion.get_path(file_name, file_uid, file_version_id);

                                this.addFileRequest(file_uid, file_version_id, filename, obj.getLong("size"));
                            }
                        }
                    }
                }
                if(!success) {
                    throw new RuntimeException("object version could not be stored");
                }
                source.commitTransaction();
            }
            catch (Exception e) {
                source.rollbackTransaction();
                Debug.throwIfDebug(e);
                return false;
            }
            finally {
                source.finish();
            }
            Debug.print("done. success: "+success, true);
        }
        return true;
    }

    public interface IOnDownloadProgressListener {
    	/**
    	 * Tells the listener what the current progress is, when it changes.
    	 */
    	public void onDownloadProgress(long downloadProgress, long downloadSize);
    }
    public interface IOnDownloadCompleteListener {
    	/**
    	 * Tells the listener that the download is over, and whether it failed
    	 * in the process.
    	 */
    	public void onDownloadComplete(boolean failed);
    }
    public interface IDownloadPred {
        public boolean shouldDownload(SnapshotItem item);
    }

}
