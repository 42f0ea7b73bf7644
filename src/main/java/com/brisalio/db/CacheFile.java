/*
 * Persists one value of type T in a file through subclass-supplied serialisers. write opens the
 * file for overwriting and hands a DataOutputStream to doWrite; if anything throws, it deletes the
 * file so that a partly written one is not kept. read hands a DataInputStream to doRead and
 * returns null on any failure, including a missing file, so callers must handle null.
 */
package com.brisalio.db;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public abstract class CacheFile<T> {
	private File file;
	
	public CacheFile(File file) {
		this.file = file;
	}

	public void write(T value) {
		DataOutputStream dsOut = null;
		try {
			dsOut = new DataOutputStream(new FileOutputStream(file));
			doWrite(dsOut, value);
		} catch (Exception e) {
			e.printStackTrace();
			file.delete();
		} finally {
			if (dsOut != null) {
				try {
					dsOut.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	protected abstract void doWrite(DataOutputStream dsOut, T value) throws Exception;

	public T read() {
		T value = null;
		DataInputStream dsIn = null;
		try {
			dsIn = new DataInputStream(new FileInputStream(file));
			value = doRead(dsIn);
		} catch (Exception e) {
			e.printStackTrace();
			value = null;
		} finally {
			if (dsIn != null) {
				try {
					dsIn.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return value;
	}
	
	protected abstract T doRead(DataInputStream dsIn) throws Exception;

	public abstract T emptyValue();
}
