package com.brisalio.util;

import com.google.common.collect.AbstractIterator;
import com.google.common.collect.Iterators;

import java.lang.ref.SoftReference;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * Read-only list over an iterable with a declared size. Elements are pulled lazily and kept in a
 * softly referenced cache. The size is taken as given: a shorter source ends iteration early, and
 * extra source items are never read.
 */
public class CachingList<T> extends AbstractList<T> {

    private final Iterable<T> source;
    private final int size;
    private SoftReference<List<T>> cacheRef;

    public CachingList(Collection<T> source) {
        this(source, source.size());
    }

    public CachingList(Iterable<T> source, int size) {
        this.source = source;
        this.size = size;
    }

    @Override
    public int size() {
        return size;
    }

    // The cache is only softly referenced and may be reclaimed; always fetch it through getCache()
    // rather than keeping the returned list around. Holding a soft reference to it is fine.
    private List<T> getCache() {
        List<T> cache = null;
        if (cacheRef != null)
            cache = cacheRef.get();
        if (cache == null) {
            cache = new ArrayList<T>(size());
            cacheRef = new SoftReference<List<T>>(cache);
        }
        return cache;
    }

    @Override
    public Iterator<T> iterator() {
        return new AbstractIterator<T>() {

            private int offset;
            // Held strongly for the iterator's lifetime, so the cache cannot be reclaimed
            // mid-iteration.
            private final List<T> cache = getCache();

            private Iterator<T> cacheIterator = cache.iterator();
            private Iterator<T> sourceIterator;

            @Override
            protected T computeNext() {
                try {
                    if (offset >= size())
                        return endOfData();
                    if (cacheIterator != null && offset < cache.size())
                        return cache.get(offset);

                    // Once the cached items are exhausted, seek the source iterator up to the current offset
                    // (only once) and continue from there, caching what it yields
                    if (sourceIterator == null) {
                        cacheIterator = null;
                        sourceIterator = source.iterator();
                        // Skips the items already served from the cache, so appended items land at
                        // their own index. For example, with 3 cached items, offset is 3 and the
                        // first 3 source items are skipped.
                        Iterators.advance(sourceIterator, offset);
                    }
                    if (sourceIterator.hasNext()) {
                        T value = sourceIterator.next();
                        if (offset == cache.size())
                            cache.add(value);
                        return value;
                    }
                    return endOfData();
                }
                finally {
                    ++offset;
                }
            }

        };
    }

    @Override
    public T get(int location) {
        // A slight optimization over the iterator, when the available range is already in the cache.
        List<T> cache = getCache();
        // Past the cached range, a fresh iterator replays the cache and extends it up to location.
        // An index the source cannot reach throws IndexOutOfBoundsException.
        return location < cache.size() ? cache.get(location) : Iterators.get(iterator(), location);
    }

}
