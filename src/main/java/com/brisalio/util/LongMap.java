/*
 * Maps long keys to non-null objects in an open-addressed table with linear probing. A slot whose
 * value is null is empty. A removed entry keeps a private sentinel object as a tombstone, so probe
 * chains that pass through it still reach later keys. put, get and removeItemWithKey all start at
 * hash(key) and walk forward. put calls rehash when live entries plus tombstones exceed three
 * quarters of the slots. keyForSlot and valueForSlot let callers walk the raw slots from 0 to
 * slots()-1.
 */
package com.brisalio.util;

/*
 *  A hash table that maps 64-bit ints to objects, and allows lookups, object removal
 *  and insertions in O(1) expected time.
 *
 */
public class LongMap<Value>
{
	/**
	 * Runs the self-test once, when the class is first initialized, and only if Debug.DEBUG is
	 * true.
	 */
	static
	{
		if (Debug.DEBUG)
			test();
	}

	public LongMap(int capacity)
	{
		keys = new long[capacity];
		values = new Object[capacity];
		count = 0;
		countIncludingDeleted = 0;
		deleted = new Object();
	}

	public LongMap() { this(11); }

	public int size() { return count; }
	public boolean isEmpty() { return size() == 0; }
	public int slots() { return keys.length; }

	/**
	 * Throws for empty and tombstone slots, because their key array entry is stale or a default
	 * value.
	 */
	public long keyForSlot(int slot)
	{
		final Object pValue = values[slot];
		if (pValue == null || pValue == deleted)
			throw new IllegalArgumentException();

		return keys[slot];
	}

	/**
	 * Unlike keyForSlot, this reports empty and removed slots as null instead of throwing, so a
	 * loop over slots can skip the nulls.
	 */
	public Value valueForSlot(int slot)
	{
		Object pValue = values[slot];
		if (pValue == null || pValue == deleted)
			pValue = null;

		return (Value) pValue;
	}

	private int hash(long key)
	{
		// Java's remainder keeps the key's sign, so a negative result is shifted up. With 5 slots,
		// -8 % 5 is -3, and adding 5 gives slot 2.
		int hash = (int) (key % keys.length);

		if (hash < 0)
		{
			hash += keys.length;
		}
		return hash;
	}

	/*
	 *	Return the index in the array where key is located. Return -1 if not found.
	 */
	private int findKey(long key)
	{
		int probe = hash(key);

		while (true)
		{
			// The tombstone test comes first because a removed slot still holds its old key, and
			// matching that key would return a removed entry.
			if (values[probe] == deleted)
			{
				/* slot of a removed entry, keep probing */
			}
			else if (values[probe] == null || keys[probe] == key)
				/* reached an empty slot or found the key */
				break;

			// Wraps to slot 0 at the end of the table. The loop ends only because put's load limit
			// leaves null slots to stop at.
			probe = (probe + 1) % keys.length;
		}

		if (values[probe] == null)
			/* an empty slot ends the probe sequence, so the key does not exist */
			return -1; 
		
		/* value exists*/
		return probe;
	}

	private int findInsertPoint(long key)
	{
		int probe = hash(key);

		while (true)
		{
			// Tombstones are passed over unless they hold this same key, so a removed key goes
			// back into its old slot. Other tombstones are cleared only by rehash.
			if (values[probe] == null || keys[probe] == key)
				break;

			probe = (probe + 1) % keys.length;
		}

		return probe;
	}

	public Value get(long key)
	{
		int result = findKey(key);
		return result == -1 ? null : (Value) values[result];
	}

	public Value put(long key, Value value)
	{
		// Null marks an empty slot, so a null value would make the entry vanish and would cut
		// probe chains.
		if (value == null)
			throw new IllegalArgumentException();

		int at = findInsertPoint(key);

		Object result = (values[at] == null || values[at] == deleted) ? null : values[at];
		
		// Filling a tombstone adds a live entry but no new occupied slot, so only a null slot
		// raises countIncludingDeleted. Overwriting a live key changes neither count.
		if (values[at] == null || values[at] == deleted)
			count++;
		if (values[at] == null)
			countIncludingDeleted++;

		keys[at] = key;
		values[at] = value;

		// The limit counts tombstones so that null slots remain for probes to stop at. With 5
		// slots, the fourth fill of an empty slot gives 4/5 = 0.8, which triggers a rehash.
		if ((float) countIncludingDeleted / keys.length > 0.75f)
			rehash();

		return (Value) result;
	}

	public Value removeItemWithKey(long key)
	{
		int at = findKey(key);

		Object result;
		if (at == -1)
			/* key does not exist*/
			result = null;
		else
		{
			/* key exists*/
			result = values[at];

			// Marking the slot instead of nulling it keeps chains intact. With 5 slots, key 1 sits
			// in slot 1 and key 6 probes on to slot 2; nulling slot 1 would make get(6) stop there
			// and miss. The key stays, and countIncludingDeleted is unchanged until the next
			// rehash.
			values[at] = deleted;
			count--;
		}

		return (Value) result;
	}

	private void rehash()
	{
		int nnew = keys.length;
		// Grows to 2n+1 (5 to 11) only when live entries alone pass three quarters of the slots.
		// Otherwise the size stays the same and only tombstones are dropped.
		if ((float) count / keys.length > 0.75f)
			nnew = keys.length * 2 + 1;

		// The old arrays are held under these names while the fields are replaced, so hash and
		// findInsertPoint below use the new length.
		long[] newkeys = keys;
		Object[] newvalues = values;

		keys = new long[nnew];
		values = new Object[nnew];
		// Tombstones are not copied, so every occupied slot afterward is live.
		countIncludingDeleted = count;

		/* now put everything in the new map, dropping deleted entries. */

		for (int i = 0; i < newvalues.length; ++i)
		{
			if (newvalues[i] == null || newvalues[i] == deleted)
				continue;

			// The live keys are distinct and the new table has no tombstones, so this lands on a
			// null slot.
			int at = findInsertPoint(newkeys[i]);
			keys[at] = newkeys[i];
			values[at] = newvalues[i];

		}
	}

	public void clear()
	{
		// Tombstones are replaced with null as well. Keys are left in place, but a null value
		// makes them unreachable.
		for (int i = 0; i < values.length; ++i)
			values[i] = null;

		count = 0;
		countIncludingDeleted = 0;
	}
	
	private long[] keys;
	private Object[] values;
	private int count;
	
	/**
	 * Counts every slot whose value is non-null, live or tombstone. This is the figure put checks
	 * against the load limit.
	 */
	private int countIncludingDeleted;
	
	/**
	 * A per-instance sentinel compared by identity, so no stored value can be mistaken for a
	 * tombstone.
	 */
	private Object deleted;


	/* TESTING */

	private static void check(boolean v)
	{
		if (!v)
			throw new RuntimeException("unit test fail");
	}

	/**
	 * Compares the counters with a full scan of the slots.
	 */
	private void verifyState()
	{
		check(keys.length == values.length);

		int nonnull = 0;
		int valueIsDeleted = 0;

		for (int i = 0; i < values.length; ++i)
		{
			if (values[i] == deleted)
				++valueIsDeleted;
			else if (values[i] != null)
				++nonnull;
		}

		check(nonnull == count);

		check(nonnull + valueIsDeleted == countIncludingDeleted);
	}


	private static void test()
	{
		String a = "a", b = "b", c = "c", d = "d", e = "e", f = "f";
		LongMap<String> jht = new LongMap<String>(5);

		check(jht.size() == 0);
		check(jht.isEmpty());

		jht.verifyState();

		// Get the exception that we expect for putting a null object
		boolean gotException = false;
		try
		{
			jht.put(1, null);
		}
		catch (IllegalArgumentException error)
		{
			gotException = true;
		}
		check(gotException);

		jht.verifyState();

		check(jht.isEmpty());

		check(jht.get(1) == null);

		String prev = jht.put(1, a);
		jht.verifyState();
		check(prev == null);
		check(jht.size() == 1);

		check(!jht.isEmpty());
		check(jht.get(1) == a);
		check(jht.get(2) == null);
		check(jht.get(6) == null);


		prev = jht.put(3, b);
		jht.verifyState();
		check(prev == null);
		check(jht.size() == 2);
		check(jht.get(1) == a);
		check(jht.get(3) == b);
		check(jht.get(2) == null);
		
		// With 5 slots, keys 1, 6 and 11 share slot 1, so the puts and removes that follow
		// exercise probing past collisions and tombstones.
		check(jht.hash(1) == jht.hash(6));
		check(jht.hash(1) == jht.hash(11));

		prev = jht.put(6, c);
		jht.verifyState();
		check(prev == null);
		check(jht.size() == 3);
		check(jht.get(1) == a);
		check(jht.get(6) == c);
		check(jht.get(11) == null);
		check(jht.get(2) == null);
		check(jht.get(3) == b);
		check(jht.get(4) == null);

		prev = jht.removeItemWithKey(1);
		jht.verifyState();
		check(prev == a);
		check(jht.size() == 2);
		check(jht.get(1) == null);
		check(jht.get(6) == c);
		check(jht.get(2) == null);
		check(jht.get(11) == null);

		prev = jht.removeItemWithKey(1);
		jht.verifyState();
		check(prev == null);
		check(jht.size() == 2);
		check(jht.get(1) == null);
		check(jht.get(6) == c);
		check(jht.get(2) == null);

		prev = jht.put(1, a);
		jht.verifyState();
		check(prev == null);
		check(jht.size() == 3);
		check(jht.get(1) == a);
		check(jht.get(6) == c);
		check(jht.get(11) == null);

		prev = jht.removeItemWithKey(1);
		jht.verifyState();
		check(prev == a);
		check(jht.size() == 2);

		prev = jht.removeItemWithKey(3);
		jht.verifyState();
		check(prev == b);
		check(jht.size() == 1);

		prev = jht.removeItemWithKey(6);
		jht.verifyState();
		check(prev == c);
		check(jht.size() == 0);

		for (int i = 0; i < 20; ++i)
			check(jht.get(i) == null);

		prev = jht.put(1, a);
		jht.verifyState();
		check(prev == null);
		check(jht.size() == 1);
		check(jht.get(1) == a);

		prev = jht.put(4, b);
		jht.verifyState();
		check(prev == null);
		check(jht.size() == 2);

		check(jht.get(1) == a);
		check(jht.get(4) == b);
		check(jht.get(0) == null);
		check(jht.get(2) == null);
		check(jht.get(3) == null);
		check(jht.get(5) == null);
		check(jht.get(6) == null);
		check(jht.get(-1) == null);

		prev = jht.put(6, c);
		jht.verifyState();
		check(prev == null);
		check(jht.size() == 3);

		check(jht.get(1) == a);
		check(jht.get(6) == c);
		check(jht.get(11) == null);
		check(jht.get(2) == null);
		check(jht.get(4) == b);
		check(jht.get(3) == null);
		check(jht.get(5) == null);
		
		prev = jht.put(7, d);
		jht.verifyState();
		check(prev == null);

		prev = jht.put(19, e);
		jht.verifyState();
		check(prev == null);

		// By this sixth entry, the earlier rehashes have grown the table to 11 slots. A key of -8
		// exercises the negative path in hash.
		prev = jht.put(-8, f);
		jht.verifyState();
		check(prev == null);
		check(jht.size() == 6);

		check(jht.get(1) == a);
		check(jht.get(4) == b);
		check(jht.get(6) == c);
		check(jht.get(7) == d);
		check(jht.get(19) == e);
		check(jht.get(-8) == f);
		check(jht.get(11) == null);
		check(jht.get(5) == null);
		check(jht.get(2) == null);
		check(jht.get(18) == null);
		check(jht.get(12) == null);
		check(jht.get(-19) == null);


		prev = jht.put(2, e);
		jht.verifyState();
		check(prev == null);
		check(jht.size() == 7);

		check(jht.get(2) == e);
		check(jht.get(19) == e);
		check(jht.get(-8) == f);
		check(jht.get(3) == null);
		check(jht.get(4) == b);
		check(jht.get(11) == null);
		check(jht.get(13) == null);
		check(jht.get(8) == null);
		check(jht.get(30) == null);

		prev = jht.put(2, f);
		jht.verifyState();
		check(prev == e);
		check(jht.size() == 7);

		check(jht.get(2) == f);
		check(jht.get(19) == e);
		check(jht.get(1) == a);
		check(jht.get(4) == b);
		check(jht.get(3) == null);
		check(jht.get(11) == null);
		check(jht.get(13) == null);
		check(jht.get(8) == null);
		check(jht.get(30) == null);

		// Removing absent keys must leave count unchanged and add no tombstone.
		prev = jht.removeItemWithKey(11);
		jht.verifyState();
		check(prev == null);
		check(jht.size() == 7);

		check(jht.get(2) == f);
		check(jht.get(-8) == f);
		check(jht.get(19) == e);
		check(jht.get(1) == a);
		check(jht.get(4) == b);
		check(jht.get(6) == c);
		check(jht.get(7) == d);
		check(jht.get(11) == null);
		check(jht.get(13) == null);
		check(jht.get(8) == null);
		check(jht.get(30) == null);
		check(jht.get(3) == null);

		prev = jht.removeItemWithKey(18);
		jht.verifyState();
		check(prev == null);
		check(jht.size() == 7);

		check(jht.get(2) == f);
		check(jht.get(-8) == f);
		check(jht.get(19) == e);
		check(jht.get(1) == a);
		check(jht.get(4) == b);
		check(jht.get(6) == c);
		check(jht.get(7) == d);
		check(jht.get(11) == null);
		check(jht.get(13) == null);
		check(jht.get(8) == null);
		check(jht.get(30) == null);
		check(jht.get(3) == null);


		jht.clear();
		jht.verifyState();
		check(jht.size() == 0);
		for (int i = -20; i < 20; ++i)
			check(jht.get(i) == null);


		Debug.print("LongMap unit tests passed.");
	}


}
