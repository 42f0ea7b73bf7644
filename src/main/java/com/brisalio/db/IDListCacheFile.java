/*
 * Persists a list of IDs for CacheFile: writing, reading and the empty value all go through one
 * static StreamValType codec for a list of IDs, so the three always agree on the format.
 */
package com.brisalio.db;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.util.List;

public class IDListCacheFile extends CacheFile<List<Long>> {
	private static final StreamValType.List<Long> type = new StreamValType.List<>(new StreamValType.ID());

	public IDListCacheFile(File file) {
		super(file);
	}

	@Override
	protected void doWrite(DataOutputStream dsOut, List<Long> value) throws Exception {
		type.writeValue(dsOut, value);
	}

	@Override
	protected List<Long> doRead(DataInputStream dsIn) throws Exception {
		return type.readValue(dsIn);
	}

	@Override
	public List<Long> emptyValue() {
		return type.emptyValue();
	}
}
