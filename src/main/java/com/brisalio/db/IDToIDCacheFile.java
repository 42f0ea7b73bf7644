/*
 * Persists a map from ID to ID for CacheFile, with writes, reads and the empty value all delegated
 * to one static StreamValType map codec whose keys and values both use the ID codec.
 */
package com.brisalio.db;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.util.Map;

public class IDToIDCacheFile extends CacheFile<Map<Long, Long>> {
	private static final StreamValType.Map<Long, Long> type = new StreamValType.Map<>(new StreamValType.ID(), new StreamValType.ID());

	public IDToIDCacheFile(File file) {
		super(file);
	}

	@Override
	protected void doWrite(DataOutputStream dsOut, Map<Long, Long> value) throws Exception {
		type.writeValue(dsOut, value);
	}

	@Override
	protected Map<Long, Long> doRead(DataInputStream dsIn) throws Exception {
		return type.readValue(dsIn);
	}

	@Override
	public Map<Long, Long> emptyValue() {
		return type.emptyValue();
	}
}
