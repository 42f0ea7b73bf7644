/*
 * Names versioned cache files as prefix + version + suffix inside one directory; for example,
 * prefix "idx_", version "7" and suffix ".bin" give idx_7.bin. deleteOldFiles removes every other
 * file that matches the prefix and suffix and returns the current version's file, which it does
 * not create.
 */
package com.brisalio.db;

import android.content.Context;

import com.brisalio.util.FileCache;

import java.io.File;

public class VersionedCachePath {
	private File cacheDir;
	private String prefix;
	private String suffix;
	
	public VersionedCachePath(File cacheDir, String prefix, String suffix) {
		this.cacheDir = cacheDir;
		this.prefix = prefix;
		this.suffix = suffix;
	}
	
	public VersionedCachePath(Context context, String prefix, String suffix) {
		this(FileCache.cacheDir(context).getAbsoluteFile(), prefix, suffix);
	}
	
	public File getFile(String version) {
		return new File(cacheDir, prefix + version + suffix);
	}
	
	public File deleteOldFiles(String version) {
		File keepFile = getFile(version);
		for (File file : cacheDir.listFiles()) {
			if (!file.equals(keepFile)) {
				if (file.getName().startsWith(prefix) && file.getName().endsWith(suffix)) {
					file.delete();
				}
			}
		}
		return keepFile;
	}
}
