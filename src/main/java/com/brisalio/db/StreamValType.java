/*
 * Composable binary codecs: each IStreamValType reads and writes one value on Data streams. List
 * and Map take child codecs, so nested shapes such as Map(StringVal, List(ID)) serialise
 * recursively. The stream carries no type tags, so data must be read with the same codec tree that
 * wrote it.
 */
package com.brisalio.db;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.TreeMap;

public final class StreamValType {
	public static interface IStreamValType<T> {
		// read a value
		public T readValue(DataInputStream in) throws IOException;

		// write a value
		public void writeValue(DataOutputStream out, T value) throws IOException;

		// an empty value of this type
		public T emptyValue();
	}

	public static class ID implements IStreamValType<Long> {
		@Override
		public Long readValue(DataInputStream in) throws IOException {
			return in.readLong();
		}

		@Override
		public void writeValue(DataOutputStream out, Long value) throws IOException {
			// Unboxing means a null value throws NullPointerException; each value takes eight
			// bytes.
			out.writeLong(value);
		}
		
		@Override
		public Long emptyValue() {
			return 0L;
		}
	}

	public static class StringVal implements IStreamValType<String> {
		@Override
		public String readValue(DataInputStream in) throws IOException {
			return in.readUTF();
		}

		@Override
		public void writeValue(DataOutputStream out, String value) throws IOException {
			// writeUTF stores a two-byte length followed by modified UTF-8, and it throws
			// UTFDataFormatException when the encoding exceeds 65535 bytes.
			out.writeUTF(value);
		}

		@Override
		public String emptyValue() {
			return "";
		}
	}

	public static class List<T> implements IStreamValType<java.util.List<T>> {
		private IStreamValType<T> typeChildren;

		public List(IStreamValType<T> typeChildren) {
			this.typeChildren = typeChildren;
		}

		@Override
		public java.util.List<T> readValue(DataInputStream in) throws IOException {
			// The format is a four-byte count followed by each child in order; a count of 0 gives
			// an empty ArrayList.
			int count = in.readInt();
			java.util.List<T> result = emptyValue();
			for (int i = 0; i < count; i++) {
				result.add(typeChildren.readValue(in));
			}
			return result;
		}

		@Override
		public void writeValue(DataOutputStream out, java.util.List<T> value) throws IOException {
			out.writeInt(value.size());
			for (T child : value) {
				typeChildren.writeValue(out, child);
			}
		}

		@Override
		public java.util.List<T> emptyValue() {
			return new ArrayList<>();
		}
	}

	public static class Map<K, V> implements IStreamValType<java.util.Map<K, V>> {
		private IStreamValType<K> typeKey;
		private IStreamValType<V> typeValue;

		public Map(IStreamValType<K> typeKey, IStreamValType<V> typeValue) {
			this.typeKey = typeKey;
			this.typeValue = typeValue;
		}

		@Override
		public java.util.Map<K, V> readValue(DataInputStream in) throws IOException {
			int count = in.readInt();
			java.util.Map<K, V> result = emptyValue();
			for (int i = 0; i < count; i++) {
				K key = typeKey.readValue(in);
				// The key is read before the value, mirroring the order used by writeValue.
				V val = typeValue.readValue(in);
				result.put(key, val);
			}
			return result;
		}

		@Override
		public void writeValue(DataOutputStream out, java.util.Map<K, V> value) throws IOException {
			out.writeInt(value.size());
			for (java.util.Map.Entry<K, V> entry : value.entrySet()) {
				typeKey.writeValue(out, entry.getKey());
				typeValue.writeValue(out, entry.getValue());
			}
		}

		@Override
		public java.util.Map<K, V> emptyValue() {
			// A TreeMap orders the read keys naturally, so K must be Comparable or put throws
			// ClassCastException; writing iterates whatever map is passed in.
			return new TreeMap<>();
		}
	}
}
