/*
 * Keeps downloaded files in a cache directory and records each key's file name, expiry time and
 * last successful update in a SQLite table in that same directory. pathForCachedFile is the
 * central step: it looks up or creates the row for a key and maps it to a file. isFileStale and
 * markAsUpdated read and write the update time. The downloadFile and retrieveFile overloads
 * combine these, either returning the cached file or fetching the URL on a thread pool and writing
 * it to that path. removeExpired and removeCachedFile delete rows and their files together.
 */
package com.brisalio.util;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.common.io.Files;
import com.google.common.io.ByteSource;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.brisalio.threading.ThreadUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;

import javax.annotation.Nullable;

/**
 * Stores recently-loaded files on the file system.  The file cache is backed by a SQLite database for storing file metadata.
 */
public class FileCache {
	// Constants
	public static final int DAYS_ALWAYS_STALE = 0;
	/**
	 * Passed as daysToExpire to only read an existing row, without creating it or changing its
	 * expiry.
	 */
	public static final int DAYS_DONT_UPDATE = -1;
	/**
	 * Shares the value 0 with DAYS_ALWAYS_STALE, so one number means "always stale" as daysStale
	 * and "never expires" as daysToExpire.
	 */
	public static final int DAYS_NO_EXPIRY = 0;

	/**
	 * Called when a file has been retrieved.
	 */
	public interface FileHandler {
		/**
		 * Called when a file has been retrieved.
		 * @param file The new file or null if an error occurred.
		 */
		void onFileRetrieved(@Nullable File file);
	}

	// Fields
	private static FileCache fileCache;
	private File directoryPath;
	private SQLiteDatabase db;

	/**
	 * Returns the chosen cache directory itself, because a null filename makes cacheFile skip the
	 * child path.
	 */
	public static File cacheDir(Context context) {
		return cacheFile(context, null);
	}

	/**
	 * Falls back to the internal cache directory when external storage is absent, missing or not
	 * writable.
	 */
	public static File cacheFile(Context context, String filename) {
		File external = context.getExternalCacheDir();
		if(external == null || !external.exists() || !external.canWrite())
			external = context.getCacheDir();
		return filename == null ? external : new File(external, filename);
	}

	/**
	 * The database file sits inside the cache directory, so mkdirs must run before opening it; the
	 * index on expires serves the range query in removeExpired.
	 */
	public FileCache(File directoryPath) {
		this.directoryPath = directoryPath;
		this.directoryPath.mkdirs();

		File dbPath = new File(directoryPath, "filecache.db");
		this.db = SQLiteDatabase.openOrCreateDatabase(dbPath, null);
		String sql = "CREATE TABLE IF NOT EXISTS cache (key TEXT PRIMARY KEY, filename TEXT, expires INTEGER, lastUpdate INTEGER)";
		this.db.execSQL(sql);
		sql = "CREATE INDEX IF NOT EXISTS idx_expires ON cache(expires)";
		this.db.execSQL(sql);
	}

	public FileCache(Context context) {
		this(cacheFile(context, "filecache"));
	}

	public void close() {
		db.close();
	}

	/**
	 * The instance is created lazily on the first call, and the context passed to any later call
	 * is ignored.
	 */
	public static FileCache get(Context context) {
		if(fileCache == null)
			fileCache = new FileCache(context);

		return fileCache;
	}

	public File pathForCachedFile(String key, int daysToExpire) {
		String sql = "SELECT filename, lastUpdate FROM cache WHERE key = ?";
		String filename = null;
		String[] args = new String[] {key};
		Long lastUpdate = null;

		Cursor c = db.rawQuery(sql, args);
		if(c.moveToFirst()) {
			filename = c.getString(0);
			if(!c.isNull(1))
				lastUpdate = c.getLong(1);
		}
		c.close();

		if(daysToExpire != DAYS_DONT_UPDATE) {
			if(null == filename) {
				// We need to generate a new file name.
				String extension = "";
				String[] keyParts = key.split("\\.");
				if(keyParts.length > 1) {
					String ext = keyParts[keyParts.length - 1];
					if(ext.matches("[a-zA-Z_-]+"))
						extension = ext;
				}
				filename = UUID.randomUUID() + "." + extension;
			}
			Long expires = null;
			if(daysToExpire != DAYS_NO_EXPIRY) {
				Calendar cal = Calendar.getInstance();
				cal.add(Calendar.DAY_OF_YEAR, daysToExpire);
				expires = cal.getTimeInMillis();
			}
			sql = "INSERT OR REPLACE INTO cache (key, filename, expires, lastUpdate) VALUES (?, ?, ?, ?)";
			db.execSQL(sql, new Object[] {key, filename, expires, lastUpdate});
		}

		if(filename == null)
			return null;

		return new File(directoryPath, filename);
	}

	/**
	 * Read-only lookup: it never creates a row and never moves the expiry.
	 */
	public File pathForCachedFile(String key) {
		return pathForCachedFile(key,DAYS_DONT_UPDATE);
	}

	/**
	 * The read-only lookup means an unknown key creates no row and deletes nothing.
	 */
	public void removeCachedFile(String key) {
		File f = pathForCachedFile(key);
		if(f != null) {
			String sql = "DELETE FROM cache WHERE key = ?";
			db.execSQL(sql, new String[] { key });
			f.delete();
		}
	}

	private static long tsNow(){ return Calendar.getInstance().getTimeInMillis(); }

	/**
	 * File names are collected before the rows are deleted, because the rows are the only record
	 * of which files belong to expired keys. Rows with NULL expires never satisfy '<', so files
	 * that do not expire are kept.
	 */
	public void removeExpired() {
		long tsNow = tsNow();
		String sql = "SELECT filename FROM cache WHERE expires < " + tsNow;
		Cursor c = db.rawQuery(sql, null);

		ArrayList<File> files = new ArrayList<File>(c.getCount());
		while(c.moveToNext()) {
			File f = new File(directoryPath, c.getString(0));
			files.add(f);
		}
		c.close();

		sql = "DELETE FROM cache WHERE expires < " + tsNow;
		db.execSQL(sql);

		for(File f : files)
			f.delete();
	}

	public Date getLastUpdated(String key) {
		String sql = "SELECT lastUpdate FROM cache WHERE key = ?";

		Cursor c = db.rawQuery(sql, new String[] {key});
		Date result = null;
		if(c.moveToFirst() && !c.isNull(0))
			result = new Date(c.getLong(0));

		c.close();
		return result;
	}

	/**
	 * Stale means never updated, or updated before now minus daysStale days; for example, with
	 * daysStale 1, an update two days ago is stale.
	 */
	public boolean isFileStale(String key, int daysStale) {

		if( DAYS_ALWAYS_STALE == daysStale ) return true;
		final Date lastUpdate = getLastUpdated(key);
		final Calendar staleDate = Calendar.getInstance();
		staleDate.add(Calendar.DAY_OF_YEAR,-daysStale);
		return lastUpdate == null || lastUpdate.before(staleDate.getTime());
	}

	/**
	 * This only updates an existing row, so pathForCachedFile must have created the row first, as
	 * downloadFile does.
	 */
	public void markAsUpdated(String key) {
		String sql = "UPDATE cache SET lastUpdate = ? WHERE key = ?";
		Object[] args = {tsNow(), key};
		db.execSQL(sql, args);
	}

	public ListenableFuture<File> downloadFile(URL url, int daysToExpire) {
		return downloadFile(url, url.toString(), daysToExpire);
	}

	/**
	 * Passes DAYS_ALWAYS_STALE, so this overload always downloads.
	 */
	public ListenableFuture<File> downloadFile(String url, int daysToExpire) {
		return downloadFile(url, daysToExpire, DAYS_ALWAYS_STALE);
	}
	public ListenableFuture<File> downloadFile(String url, int daysToExpire, int daysStale) {
		try {
			return downloadFile(new URL(url), url, daysToExpire, daysStale);
		}
		catch(MalformedURLException e) {
			e.printStackTrace();
			// A malformed URL fails the future immediately instead of throwing to the caller.
			return CancellableFutureTask.immediateFailure(e);
		}
	}

	public ListenableFuture<File> downloadFile(URL url, final String key, int daysToExpire, int daysStale ) {
		if( isFileStale(key, daysStale) ) {
			return downloadFile(url, key, daysToExpire);
		} else {
			// A fresh file is returned without a request, and pathForCachedFile still pushes its
			// expiry forward.
			return CancellableFutureTask.immediate(pathForCachedFile(key, daysToExpire));
		}
	}

	public ListenableFuture<File> downloadFile(final URL url, final String key, int daysToExpire) {
		// The path and row are created on the caller's thread before the task is queued.
		final File pathForCachedFile = pathForCachedFile(key, daysToExpire);
		CancellableFutureTask<File> future = new CancellableFutureTask<File>(new Callable<File>() {
			@Override
						public File call() throws Exception {
							// didStart separates a failure while copying, where the partial file
							// is deleted, from a failure before any bytes arrive. In the second
							// case an older copy already on disk is returned instead of an error.
							HttpURLConnection co = null;
							boolean didStart = false;
							try {
								co = (HttpURLConnection) url.openConnection();
								final InputStream stream = co.getInputStream();
								didStart = true;
								// The wrapper hands out the stream that is already open, so copyTo
								// reads it once.
								ByteSource supplier = new ByteSource() {
									@Override public InputStream openStream() throws IOException {
										return stream;
									}
								};
								supplier.copyTo(Files.asByteSink(pathForCachedFile));
								// The update time is stamped only after the whole body has been
								// written.
								markAsUpdated(key);
								return pathForCachedFile;
							} catch (IOException e) {
								e.printStackTrace();
								if( didStart ) {
									pathForCachedFile.delete();
									throw e;
								} else if( !pathForCachedFile.exists() ) {
									throw e;
								} else {
									return pathForCachedFile;
								}
							} finally {
								if(co != null)
									co.disconnect();
							}
						}});
		ThreadUtil.threadpool.execute(future);
		return future;
	}

	public ListenableFuture<File> retrieveFile(URL url) {
		final SettableFuture<File> fileFuture = SettableFuture.create();
		FileHandler fileHandler = new FileHandler() {
			@Override public void onFileRetrieved(@Nullable File file) {
				fileFuture.set(file);
			}
		};
		// The listener runs on the thread pool, and errors set the future to null, so this future
		// never fails.
		retrieveFile(url, 1, 7,ThreadUtil.threadpool, fileHandler);
		return fileFuture;
	}

	public void retrieveFile(URL url, FileHandler handler) {
		retrieveFile(url, 1, 7, handler);
	}

	public void retrieveFile(URL url, int daysStale, int daysToExpire, FileHandler handler) {
		retrieveFile(url, daysStale, daysToExpire, ThreadUtil.getUiThreadExecutor(), handler);
	}

	public void retrieveFile(URL url, int daysStale, int daysToExpire, Executor executor, FileHandler handler) {
		retrieveFile(url, url.toExternalForm(), daysStale, daysToExpire, executor, handler);
	}

	public void retrieveFile(URL url, String key, int daysStale, int daysToExpire, Executor executor, final FileHandler handler) {
		ListenableFuture<File> future = null;
		// A fresh entry is used only if its file still exists on disk; otherwise it is downloaded.
		if( !isFileStale(key, daysStale) ) {
			File existingPath = pathForCachedFile(key, daysToExpire);
			if(existingPath.exists())
				future = Futures.immediateFuture(existingPath);
		}
		if(future == null)
			future = downloadFile(url, key, daysToExpire);
		ThreadUtil.IFutureListener<File> listener = new ThreadUtil.IFutureListener<File>() {
			@Override public void onFutureComplete(File result) {
				handler.onFileRetrieved(result);
			}
			// Failures reach the handler as a null file, matching the FileHandler contract.
			@Override public void onFutureError(Exception e) {
				e.printStackTrace();
				handler.onFileRetrieved(null);
			}
		};
		ThreadUtil.addFutureListener(future, listener, executor);
	}
}
