/*
 * Holds parts of a possibly huge array as 512-element pages fetched from an ElementSource, so only
 * visited ranges cost reads. load finds the missing pages under the lock and reads each contiguous
 * run without it. It then stores the pages and diffs them against the snapshot kept by newPause to
 * fill the per-page changed bitmaps. get, copy and isChanged only consult resident state, and a
 * load that ends after the source is swapped discards its results.
 */
package com.quatebex.hexgrain.core;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Loads only the viewport: fixed-size pages of the array fetched on demand from
 * an {@link ElementSource}. Any array size is addressable; only visited pages
 * cost a read. Pages remember their previous values so every refresh can mark
 * exactly what changed.
 */
public final class PageCache {

    /** Elements per page — 4 KiB of long-widened values. */
    public static final int PAGE = 512;

    /** LRU bound: ~8 MiB of resident elements worst case. */
    private static final int MAX_PAGES = 2048;

    /**
     * With access order (the true flag) this acts as an LRU: get and put move a page to the newest
     * position, and storing page 2049 evicts the least recently used one with its changed bitmap.
     */
    private final Map<Long, long[]> pages = new LinkedHashMap<Long, long[]>(64, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<Long, long[]> eldest) {
            if (size() > MAX_PAGES) {
                changed.remove(eldest.getKey());
                return true;
            }
            return false;
        }
    };

    /** Per-page bitmap of elements whose value changed in the last refresh. */
    private final Map<Long, BitSet> changed = new HashMap<>();

    /** Snapshot of the previous pages, consulted while loading to diff refreshes. */
    private Map<Long, long[]> previous = new HashMap<>();

    private ElementSource source;
    private long length;

    /** Diagnostics: read() calls issued and total elements transferred. */
    private long readCalls;
    private long elementsRead;

    public PageCache(@NotNull ElementSource source, long length) {
        this.source = source;
        this.length = length;
    }

    public synchronized long length() {
        return length;
    }

    public synchronized @NotNull ElementSource source() {
        return source;
    }

    /** Read() calls issued so far. */
    public synchronized long readCalls() {
        return readCalls;
    }

    /** Total elements transferred so far. */
    public synchronized long elementsRead() {
        return elementsRead;
    }

    public synchronized boolean isLoaded(long index) {
        return pages.containsKey(index / PAGE);
    }

    /** True when every page intersecting {@code [from, toExclusive)} is resident. */
    public synchronized boolean isLoaded(long from, long toExclusive) {
        if (toExclusive <= from) {
            return true;
        }
        for (long p = from / PAGE; p <= (toExclusive - 1) / PAGE; p++) {
            if (!pages.containsKey(p)) {
                return false;
            }
        }
        return true;
    }

    /** The element, or {@code -1} if it is out of range or its page has not been loaded. */
    public synchronized long get(long index) {
        if (index < 0 || index >= length) {
            return -1;
        }
        long[] page = pages.get(index / PAGE);
        if (page == null) {
            return -1;
        }
        int i = (int) (index % PAGE);
        // The final page may be shorter than PAGE, so indexes beyond its stored values report -1
        // like unloaded ones.
        return i < page.length ? page[i] : -1;
    }

    public synchronized boolean isChanged(long index) {
        BitSet bits = changed.get(index / PAGE);
        // Bits exist only for pages diffed by a load since the last swap, so other pages report
        // false.
        return bits != null && bits.get((int) (index % PAGE));
    }

    /** Number of elements flagged changed across all resident pages. */
    public synchronized int changedCount() {
        int n = 0;
        for (BitSet b : changed.values()) {
            n += b.cardinality();
        }
        return n;
    }

    /**
     * Loads the absent pages intersecting {@code [from, toExclusive)} — each
     * contiguous un-cached run is fetched in a single read. Blocking.
     * Stops silently if the source is replaced mid-load.
     */
    public void load(long from, long toExclusive) throws ReadException {
        long firstMissing = -1;
        List<long[]> runs = new ArrayList<>();
        ElementSource src;
        long len;
        synchronized (this) {
            src = source;
            len = length;
            // The source and length are captured under the lock, and the rest of the method works
            // only from these copies.
            from = Math.max(0, from);
            toExclusive = Math.min(len, toExclusive);
            if (toExclusive <= from) {
                return;
            }
            long last = (toExclusive - 1) / PAGE;
            // Runs are half-open page ranges: across pages 3 to 6 with 5 resident and the rest
            // missing, this records [3, 5) and [6, 7).
            for (long p = from / PAGE; p <= last; p++) {
                boolean missing = !pages.containsKey(p);
                if (missing && firstMissing < 0) {
                    firstMissing = p;
                }
                if (!missing && firstMissing >= 0) {
                    runs.add(new long[]{firstMissing, p});
                    firstMissing = -1;
                }
            }
            if (firstMissing >= 0) {
                runs.add(new long[]{firstMissing, last + 1});
            }
        }
        for (long[] run : runs) {
            // Reads run unlocked so cached reads stay responsive.
            long start = run[0] * PAGE;
            // Clamping to len stops the read at the array end: in a 1000-element array, page 1 is
            // read as elements 512 to 999.
            long end = Math.min(len, run[1] * PAGE);
            long[] values = src.read(start, (int) (end - start));
            synchronized (this) {
                // The reference check drops results fetched from a source that newPause, newArray,
                // replaceSource or programResumed has since replaced, and the remaining runs are
                // skipped.
                if (src != source) {
                    return;  // the source changed mid-load; results are stale
                }
                readCalls++;
                elementsRead += values.length;
                for (long p = run[0]; p < run[1]; p++) {
                    int off = (int) (p * PAGE - start);
                    // Each page takes up to PAGE values from its offset in the run, so in the
                    // 1000-element case page 1 gets 488; a page with no values left ends the copy.
                    int n = Math.min(PAGE, values.length - off);
                    if (n <= 0) {
                        break;
                    }
                    long[] page = new long[n];
                    System.arraycopy(values, off, page, 0, n);
                    pages.put(p, page);
                    // Diffing happens as each page arrives, so marks appear only for pages
                    // actually reloaded after a pause.
                    markChanges(p, page);
                }
            }
        }
    }

    private void markChanges(long p, long[] page) {
        long[] old = previous.get(p);
        if (old == null) {
            return;  // no earlier snapshot of this page: nothing to diff against
        }
        BitSet bits = null;
        // Only the common prefix is compared, so elements beyond a shorter snapshot are never
        // marked.
        int n = Math.min(old.length, page.length);
        for (int i = 0; i < n; i++) {
            if (old[i] != page[i]) {
                if (bits == null) {
                    bits = new BitSet(PAGE);
                }
                bits.set(i);
            }
        }
        if (bits != null) {
            // A page with no differences loses any earlier bitmap, so marks reflect only the
            // latest load of that page.
            changed.put(p, bits);
        } else {
            changed.remove(p);
        }
    }

    /**
     * The next pause's live array. Pages carry over as refresh snapshots only
     * when the length is unchanged; otherwise it starts fresh so old elements
     * cannot render as "changed".
     */
    public synchronized void newPause(@NotNull ElementSource newSource, long newLength) {
        // The snapshot shares the page arrays, which this class never writes after storing them.
        previous = newLength == length ? new HashMap<>(pages) : new HashMap<>();
        pages.clear();
        changed.clear();
        this.source = newSource;
        this.length = newLength;
    }

    /** Replaces the source entirely (another array); old pages cannot fake change marks. */
    public synchronized void newArray(@NotNull ElementSource newSource, long newLength) {
        previous = new HashMap<>();
        pages.clear();
        changed.clear();
        this.source = newSource;
        this.length = newLength;
    }

    /**
     * The program resumed: further reads fail with {@code reason} until the
     * next {@link #newPause} swaps the source again. Resident pages are kept.
     */
    public synchronized void programResumed(@NotNull String reason) {
        // Returning early keeps the first reason and avoids wrapping an unreadable source again.
        if (source instanceof Unreadable) {
            return;
        }
        // Type and length carry over, so formatting still works and only loads of absent pages
        // fail, with reason as the message. The changed reference also makes any load in flight
        // discard its results.
        source = new Unreadable(source.type(), source.length(), reason);
    }

    /** Stand-in source for the resumed state; any fetch reports the reason. */
    private record Unreadable(@NotNull ElementType type, long length,
                              @NotNull String reason) implements ElementSource {
        @Override
        public long @NotNull [] read(long index, int count) throws ReadException {
            throw new ReadException(reason);
        }
    }

    public synchronized void replaceSource(@NotNull ElementSource newSource, long newLength) {
        // Unlike newArray, this leaves previous as it was, so later loads still diff against the
        // last pause's snapshot.
        pages.clear();
        changed.clear();
        this.source = newSource;
        this.length = newLength;
    }

    /** Updates the length in place; resident pages are kept, except short ones when it grows. */
    public synchronized void setLength(long newLength) {
        // get checks bounds against the new length, so shrinking hides resident elements beyond it
        // without dropping them. Growing drops a page stored short at the old end, so load reads
        // it again with the new elements.
        if (newLength > length) {
            pages.values().removeIf(page -> page.length < PAGE);
        }
        this.length = newLength;
    }

    /** Elements from {@code from} as a contiguous array, {@code -1} where not loaded. */
    public synchronized long @NotNull [] copy(long from, int count) {
        long[] out = new long[count];
        for (int i = 0; i < count; i++) {
            out[i] = get(from + i);
        }
        return out;
    }
}
