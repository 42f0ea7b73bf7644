/*
 * Persists a map from an ID to a list of IDs for CacheFile.
 */
package com.brisalio.db;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.util.List;
import java.util.Map;

public class IDToIDListCacheFile extends CacheFile<Map<Long, List<Long>>> {
	/**
	 * One static codec nests the ID codec as key and a list-of-ID codec as value; doWrite, doRead
	 * and emptyValue all use it, so they share one format.
	 */
	private static final StreamValType.Map<Long, List<Long>> type = new StreamValType.Map<>(new StreamValType.ID(), new StreamValType.List<>(new StreamValType.ID()));

	public IDToIDListCacheFile(File file) {
		super(file);
	}

	@Override
	protected void doWrite(DataOutputStream dsOut, Map<Long, List<Long>> value) throws Exception {
		type.writeValue(dsOut, value);
	}

	@Override
	protected Map<Long, List<Long>> doRead(DataInputStream dsIn) throws Exception {
		return type.readValue(dsIn);
	}

	@Override
	public Map<Long, List<Long>> emptyValue() {
		return type.emptyValue();
	}
}
