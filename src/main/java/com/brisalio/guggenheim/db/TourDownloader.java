/*
 * Keeps, for each (tour id, language) pair, a DownloadSet of the media files that the tour's stops
 * use, along with their total size, and tells listeners on the main thread whenever that state
 * changes. prime builds entries for every tour and each of its languages. updateDownloadset builds
 * one entry outside the lock and stores it only if no entry appeared in the meantime; it also
 * wires completion and progress callbacks that schedule a notification and, on error, show an
 * alert and rebuild the entry. deleteTour drops a tour's entry, deletes its media files, and
 * rebuilds the entry on a background thread.
 */
package com.brisalio.guggenheim.db;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;

import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableSet;
import com.brisalio.autour.LoaderMediator;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.SnapshotItem;
import com.brisalio.autour.db.Stop;
import com.brisalio.autour.db.Tour;
import com.brisalio.guggenheim.S;
import com.brisalio.network.DownloadSet;
import com.brisalio.util.ScheduleOnceTask;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import org.codehaus.jackson.type.TypeReference;

public class TourDownloader
{
   public interface Listener {
      void onTourDownloadStateUpdated(TourDownloader downloader);
   }

   /**
    * Pair's equals and hashCode cover both id and language, which lets a Guide serve as a map key.
    * A null language is rejected when the Guide is built.
    */
   private static class Guide extends Pair<Long, String> {
      public Guide(long id, String language) {
         super(id, Preconditions.checkNotNull(language));
      }

      public long getId() {
         return first;
      }

      public String getLanguage() {
         return second;
      }
   }

   private static class DownloadInfo {
      public final DownloadSet downloadSet;
      /**
       * The sum of the content_size of the snapshot items for the queued files.
       */
      public final long        fullMediaSize;

      public DownloadInfo(DownloadSet downloadSet, long fullMediaSize) {
         this.downloadSet = downloadSet;
         this.fullMediaSize = fullMediaSize;
      }
   }

   private final List<Listener> listeners;
   private final Map<Guide, DownloadInfo> guide_to_downloadinfo;

   public TourDownloader() {
      final Handler handler = new Handler(Looper.getMainLooper());
      // Runs are posted to the main looper's Handler, so listeners are always called on the UI
      // thread.
      notifyListenerTask = new ScheduleOnceTask() {
         @Override
         protected void scheduleTask(Runnable runnable) {
            handler.post(runnable);
         }

         @Override
         public void run() { notifyListeners(); }
      };
      listeners = new ArrayList<Listener>();
      guide_to_downloadinfo = new HashMap<Guide, DownloadInfo>();
   }

   public void addListener(Listener listener) {
      synchronized(listeners) {
         listeners.add(listener);
      }
   }

   public void removeListener(Listener listener) {
      synchronized(listeners) {
         listeners.remove(listener);
      }
   }

   /**
    * A tour id of 0 returns null without a lookup. A null result also means no entry has been
    * built yet for this tour and language.
    */
   public DownloadSet getDownloadSet(long tour_id, String language) {
      if (tour_id != 0L) {
        synchronized (guide_to_downloadinfo) {
            DownloadInfo downloadInfo = guide_to_downloadinfo.get(new Guide(tour_id, language));
            return downloadInfo != null ? downloadInfo.downloadSet : null;
        }
      }
      return null;
   }

   /**
    * Returns 0 both for tour id 0 and when no entry exists.
    */
   public long getFullMediaSize(long tour_id, String language) { 
      if (tour_id != 0L) {
         synchronized (guide_to_downloadinfo) {
            DownloadInfo downloadInfo = guide_to_downloadinfo.get(new Guide(tour_id, language));
            return downloadInfo != null ? downloadInfo.fullMediaSize : 0;
         }
      }
      return 0;
   }

   /**
    * Given a Tour, return an iterable for all the media file ids it uses
    */
   public static Iterable<Long> mediaFileIds(Tour tour, final String language) {
      return mediaFileIds(tour, language, Datastore.get_active_snapshot().uid);
   }

   /**
    * The pipeline is lazy and queries the Datastore again each time it is iterated. Stop ids
    * become the sections for the language (a missing stop or language gives none), null sections
    * are dropped, only types 1 and 1000 with media > 0 are kept, and their media ids are emitted.
    * For example, sections (type 1, media 5), (type 2, media 6) and (type 1000, media 0) yield
    * only 5. Duplicate ids are not removed.
    */
   public static Iterable<Long> mediaFileIds(Tour tour, final String language, final long snapshotID) {
      // First convert our Tour to Stops
      return FluentIterable.from(tour.stops)

         // Convert each stop id to the sections of its Stop for the desired language
         .transformAndConcat(new Function<Long,Iterable<? extends Stop.StopSectionByLanguage>>() {
            @Override
            @Nullable
            public Iterable<? extends Stop.StopSectionByLanguage> apply(Long stop_id) {
               // Stops are read at snapshotID, not necessarily at the active snapshot.
               Stop stop = Datastore.getVersionById(stop_id, snapshotID, Stop.class);
               if (stop == null) {
                  return ImmutableSet.<Stop.StopSectionByLanguage>of();
               }
               Stop.StopByLanguage lang = stop.i18n.get(language);
               return lang == null ? ImmutableSet.<Stop.StopSectionByLanguage>of() : lang.sections;
            }
         })

         .filter(Predicates.notNull())

         // Only the media objects that use media files
         .filter(new Predicate<Stop.StopSectionByLanguage>() {
            @Override
            public boolean apply(Stop.StopSectionByLanguage lang) {
               return (lang.type == 1
                    || lang.type == 1000)
                   && lang.media > 0;
            }
         })

         // Then the file ids
         .transform(new Function<Stop.StopSectionByLanguage,Long>() {
            @Override
            @Nullable
            public Long apply(Stop.StopSectionByLanguage lang) { return lang.media; }
         });
   }

   public static long addToDownloadSet(DownloadSet ds, Tour tour, String language) {
      long fullMediaSize = 0;
      // Files are queued for the DownloadSet's own snapshot, but sizes are looked up in the active
      // snapshot. A file with no snapshot item is queued but adds nothing to the size, and a
      // repeated id is counted again each time it appears.
      for (long file_id : mediaFileIds(tour, language, ds.getSnapshotID())) {
         ds.queueFile(file_id);

         SnapshotItem item = Datastore.get_snapshot_item(Datastore.get_active_snapshot().uid, file_id);
         if (item != null)
            fullMediaSize += item.content_size;
      }
      return fullMediaSize;
   }

   public void deleteTour(Tour tour, String language) {
      // remove the DownloadInfo data from this tour guide
      Guide guide = new Guide(tour.uid, language);
      synchronized(guide_to_downloadinfo) {
         // The entry is removed first and listeners are notified, so they stop seeing the old set
         // before its files are deleted.
         guide_to_downloadinfo.remove(guide);
      }
      notifyListenerTask.schedule();

      // delete any media files that the tour uses
      for (long file_id : mediaFileIds(tour, language)) {
         File file = Datastore.getFile(file_id);
         if (file != null)
            file.delete();
      }

      // Rebuilds the entry in the background so the deleted tour reports a fresh, undownloaded
      // set; listeners are notified again afterwards.
      recache(guide);
      notifyListenerTask.schedule();
   }

   public static DownloadInfo buildDownloadInfo(Tour tour, String language) {
      DownloadSet ds = new DownloadSet(Datastore.get_active_snapshot().uid);
      long fullMediaSize = addToDownloadSet(ds, tour, language);
      return new DownloadInfo(ds, fullMediaSize);
   }

   private void recache(final Guide guide) {
      synchronized(guide_to_downloadinfo) {
         // The removal must come before the thread starts; otherwise updateDownloadset would find
         // the old entry and return without rebuilding.
         guide_to_downloadinfo.remove(guide);
      } 
      new Thread() {
         public void run() { updateDownloadset(guide); }
      }.start();
   }

   private final ScheduleOnceTask notifyListenerTask;
   private void updateDownloadset(final Guide guide) {
      // The first check is an early exit. The build below runs outside the lock because it reads
      // the Datastore.
      synchronized(guide_to_downloadinfo) {
         if (guide_to_downloadinfo.containsKey(guide)) {
            return;
         }
      }
      final DownloadInfo download_info = buildDownloadInfo(Datastore.getTour(guide.getId()), guide.getLanguage());
      download_info.downloadSet.addOnDownloadCompleteListener(new DownloadSet.IOnDownloadCompleteListener() {
         @Override public void onDownloadComplete(boolean error) {
            // On error, an alert is shown on the UI thread if an activity is available, and the
            // entry is then rebuilt.
            if (error) {
               final Activity activity = LoaderMediator.getActivityContext();
               if (activity != null) {
                  activity.runOnUiThread(new Runnable() {
                     @Override
                     public void run() {
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        builder.setMessage(S.ERR_ASSET_DOWNLOAD_FAILED()).setNeutralButton(S.OK(), null).show();
                     }
                  });
               }
               // Drop the failed download set and rebuild it in the background
               recache(guide);
            }
            notifyListenerTask.schedule();
         }
       });

      download_info.downloadSet.addOnDownloadProgressListener(new DownloadSet.IOnDownloadProgressListener() {
         @Override public void onDownloadProgress(long bytesDownloaded, long bytesTotal) {
            // Every progress callback schedules a notification through notifyListenerTask.
            notifyListenerTask.schedule();
         }
      });

      synchronized(guide_to_downloadinfo) {
         // A second check under the lock: if another thread stored an entry while this one was
         // building, that entry is kept and this one is discarded.
         if (guide_to_downloadinfo.containsKey(guide)) {
            return;
         }
         guide_to_downloadinfo.put(guide, download_info);
      }
      notifyListenerTask.schedule();
   }

   // Build information about every tour in the datastore
   public void prime() {
      // Runs on the caller's thread and builds one entry for each language key of each tour.
      for (Tour tour: Datastore.iterate(new TypeReference<Tour>(){})) {
         for(String language: tour.i18n.keySet()) {
            updateDownloadset(new Guide(tour.uid, language));
         }
      }
   }

   private void notifyListeners() {
      // Notify any registered listeners of this updated status
      List<Listener> listenersCopy;
      synchronized(listeners) {
         // Listeners are copied under the lock and called outside it, so a listener can add or
         // remove listeners during its callback without changing the list being iterated.
         listenersCopy = new ArrayList<Listener>(listeners);
      }

      for (Listener listener : listenersCopy) {
         listener.onTourDownloadStateUpdated(this);
      }
   }
}
