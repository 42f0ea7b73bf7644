package com.brisalio.db;

/**
 * Builds one cache file; open() reuses the file when it can be read, otherwise addItem fills value
 * and endWrite stores it. onOpen receives the value either way.
 */
public abstract class CacheFileGenerator<T, V> extends CacheGenerator<T> {
	private CacheFile<V> file;
	protected V value;

	public CacheFileGenerator(CacheFile<V> file) {
		this.file = file;
	}

	@Override
	public boolean open() {
		value = file.read();
		if (value != null) {
			onOpen(value);
			return true;
		}
		value = file.emptyValue();
		return false;
	}

	@Override
	public void endWrite() {
		file.write(value);
		onOpen(value);
	}

	protected void onOpen(V value) {
	}
}
