/*
 * Debug helpers that write to logcat. Most of them act only while the static `DEBUG` flag is set,
 * and `isDebugBuild` sets that flag from the app's debuggable flag. Messages get a thread-id and
 * caller prefix, and long ones are split into 4000-character chunks. The class also dumps query
 * results row by row, prints stack traces and starts or stops method tracing. `Profiler` collects
 * timing statistics, and `throwIfDebug` always logs a throwable but rethrows it only while
 * debugging.
 */
package com.brisalio.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

import com.google.common.base.Throwables;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.annotation.Nullable;
import javax.security.auth.x500.X500Principal;

public class Debug {

    /**
     * Shared by every method here except `time`, `log` and `Profiler`; when false, printing,
     * caller lookup, tracing and rethrowing do nothing.
     */
    public static boolean DEBUG = false;
    public static String tag = "Tristan";
    /**
     * Set once when the class loads, so `time` reports milliseconds since then.
     */
    private static long start_time = System.currentTimeMillis();

    public static long time() {
        return System.currentTimeMillis() - start_time;
    }

    public static String caller() {
        String ret = "";

        if (DEBUG) {
            // Reads a fixed depth in the current stack, so the frame named depends on how many
            // calls sit between this method and the code being reported; adding a wrapper around
            // `print` or `error` shifts it.
            StackTraceElement caller = Thread.currentThread().getStackTrace()[4];

            String className = caller.getClassName();

            String baseClass = "com.brisalio.";

            if (className.startsWith(baseClass)) {
                // For example, "com.brisalio.ui.Home" is shortened to "ui.Home", giving
                // "ui.Home:42:show() ".
                className = className.substring(baseClass.length());
            }

            ret = className + ":" + caller.getLineNumber() + ":" + caller.getMethodName() + "() ";
        }

        return ret;
    }

	/**
	 * Returns whether or not the application is debuggable, as determined from
	 * the context supplied, and stores the result in DEBUG. Without a context,
	 * the current value of DEBUG is returned.
	 */
    public static boolean isDebugBuild(Context ctx) {
        if (ctx == null) {
            return DEBUG;
        } else {
            return (DEBUG = (ctx.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == ApplicationInfo.FLAG_DEBUGGABLE);
        }
    }

    /**
     * The tag to use in logging calls.
     */
    private static String tag() {
        return tag;
    }

    public static final void print(String msg) {
        if (DEBUG) {

            // The prefix is added before splitting, so it appears only at the start of the first
            // chunk.
            msg = Thread.currentThread().getId() + ";" + caller() + msg;

			// Split into 4000 character chunks
			for (int i = 0; msg.length() > 0; msg = msg.substring(i), i = 0) {
				// Each pass logs up to 4000 characters and drops them; a 9000-character message is
				// logged as 4000, 4000 and 1000.
				i = 4000;
				if (msg.length() < i) {
					i = msg.length();
				}
				String name = msg.substring(0, i);
				Log.i(tag(), name);
			}
        }
    }
	
    /**
     * Unlike `print(String)`, this does not split long messages, and `local` lets a call site turn
     * its own output off.
     */
    public static final void print(String msg, boolean local) {
        if (DEBUG && local) {
            msg = Thread.currentThread().getId() + ";" + caller() + msg;
            Log.i(tag(), msg);
        }
    }

    public static final void error(String msg) {
        if (DEBUG) {
            msg = Thread.currentThread().getId() + ";" + caller() + msg;
            Log.e(tag(), msg);
        }
    }
	
    public static final void error(String msg, boolean local) {
        if (DEBUG && local) {
            msg = Thread.currentThread().getId() + ";" + caller() + msg;
            Log.e(tag(), msg);
        }
    }

    public static final void startTrace(String fileName, boolean local) {
        if (DEBUG && local) {
            // Passes a trace buffer size of 400 * 1024 * 1024 = 419430400 bytes.
            android.os.Debug.startMethodTracing(fileName, 400 * 1024 * 1024);
        }
    }

    public static final void stopTrace(boolean local) {
        if (DEBUG && local) {
            android.os.Debug.stopMethodTracing();
        }
    }

    public static void logQuery(Context context, Uri uri) {
        print("Querying " + uri.toString());

        // Passing null for the projection, selection, arguments and sort order asks for every
        // column of every row the provider returns.
        Cursor cursor = context.getContentResolver().query(uri,  null, null, null, null);
        logQuery(cursor);
    }

    public static void logQuery(SQLiteDatabase db, String sql) {
        print("Querying " + sql);

        Cursor cursor = db.rawQuery(sql, null);
        logQuery(cursor);
    }

    /**
     * Prints one line of column names, then one line per row, each value followed by a comma, and
     * closes the cursor after the last row.
     */
    private static void logQuery(Cursor cursor) {
        if (cursor != null) {
            String names = "";

            for (String name : cursor.getColumnNames()) {
                names += name + ",";
            }
            print(names);

            while (cursor.moveToNext()) {
                String row = "";
                
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    String val = cursor.getString(i);
                    
                    if (val == null) {
                        // When `getString` yields null, the column is printed through `getLong`
                        // instead.
                        val = Long.toString(cursor.getLong(i));
                    }
                    
                    if (val == null) {
                        val = "<?>";
                    }       
                    
                    row += val + ",";
                }              
                
                print(row);    
            }
            cursor.close();
        }
    }

    public static void printTrace(String msg) {
        ByteArrayOutputStream bs = new ByteArrayOutputStream();
        PrintStream ps = new PrintStream(bs);

        // A new exception is created only to capture the current stack; its trace goes through
        // `print`, so it is emitted only while `DEBUG` is set.
        new RuntimeException().printStackTrace(ps);
        ps.flush();
        ps.close();

        print(msg + "\n" + bs.toString());
    }

    public static class Profiler {
        private int count = 0;
        private long nsBefore;
        /**
         * The min and max start at the opposite extremes, so the first run sets both.
         */
        private long nsAccum = 0, nsMin = Long.MAX_VALUE, nsMax = Long.MIN_VALUE;

        public void reset() {
            count = 0;

            nsAccum = 0;
            nsMin = Long.MAX_VALUE;
            nsMax = Long.MIN_VALUE;
        }

        public void startRun() {
            nsBefore = System.nanoTime();
        }

        /**
         * Measures from the last `startRun`, so each call must be preceded by one.
         */
        public void stopRun() {
            long nsNow = System.nanoTime();

            long nsElapsed = nsNow - nsBefore;

            count++;
            nsAccum += nsElapsed;
            nsMin = Math.min(nsMin, nsElapsed);
            nsMax = Math.max(nsMax, nsElapsed);
        }

        @Override
        public String toString() {
            // Two runs of 3 ms and 5 ms give "2 runs, 4.0ms avg, 3.0ms min, 5.0ms max".
            return "" + count + " runs, " + (nsAccum / count / 1e6) + "ms avg, " + (nsMin / 1e6) + "ms min, " + (nsMax / 1e6) + "ms max";
        }
    }

    public static void throwIfDebug(Throwable throwable) {
        throwIfDebug(throwable, null);
    }

    /**
     * The throwable is logged whether or not `DEBUG` is set. With a message it is wrapped in a new
     * `RuntimeException`; without one, `Throwables.propagate` rethrows unchecked throwables as
     * they are and wraps checked ones.
     */
    public static void throwIfDebug(Throwable throwable, @Nullable String message) {
        log(throwable, message);
        if (DEBUG) {
            if (message != null)
                throw new RuntimeException(message, throwable);
            else
                throw Throwables.propagate(throwable);
        }
    }

    private static final X500Principal DEBUG_DN = new X500Principal("CN=Android Debug,O=Android,C=US");

    public static void log(Throwable throwable) {
        log(throwable, null);
    }

    public static void log(Throwable throwable, @Nullable String message) {
        // Uses the fixed tag "Debug" rather than `tag`, and logs regardless of `DEBUG`.
        Log.e("Debug", (message == null ? "" : message + "\n") + Throwables.getStackTraceAsString(throwable));
    }


}
