/*
 * Reads ranges of a JVM primitive array and turns each element into a long, either one range per
 * call with read or in chunks fed to a sink with stream. Both paths check bounds against length
 * and then do the JDI access in readNow on the debug process. start shifts every index into the
 * array, so the same type serves whole arrays, buffer backing arrays and evaluated copies. stream
 * adds a cancellable wait around one queued command.
 */
package com.quatebex.hexgrain.java;

import com.intellij.debugger.engine.DebugProcess;
import com.intellij.debugger.engine.SuspendContextImpl;
import com.quatebex.hexgrain.core.ElementSource;
import com.quatebex.hexgrain.core.ElementType;
import com.quatebex.hexgrain.core.ReadException;
import com.sun.jdi.ArrayReference;
import com.sun.jdi.CharValue;
import com.sun.jdi.ObjectCollectedException;
import com.sun.jdi.PrimitiveValue;
import com.sun.jdi.VMDisconnectedException;
import com.sun.jdi.Value;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.BooleanSupplier;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An {@link ElementSource} backed by a JVM array. Every read is a debugger round trip
 * and runs on the debug process's thread through {@link JdiReads}.
 *
 * <p>When {@code pause} is set, reads fail once that pause has resumed, since the bytes
 * would no longer belong to it.
 */
record JdiArraySource(
        @NotNull DebugProcess process,
        @NotNull ArrayReference array,
        @NotNull ElementType type,
        int start,
        long length,
        @Nullable SuspendContextImpl pause) implements ElementSource {

    /**
     * Reported by readNow once the recorded pause has resumed.
     */
    static final String RUNNING = "the program has resumed since these bytes were read; "
            + "they can be read again at the next pause";

    @Override
    public long @NotNull [] read(long index, int count) throws ReadException {
        check(index, count);
        if (count == 0) {
            return new long[0];
        }
        return JdiReads.run(process, "Reading " + count + " elements at index " + index,
                () -> readNow(index, count));
    }

    /**
     * All chunks are read within a single command on the debug process. The calling thread polls
     * every 100 ms, so a stop is noticed even while the command is still waiting in the queue.
     */
    @Override
    public void stream(long from, long count, int chunk, @NotNull ChunkSink sink,
                       @NotNull BooleanSupplier stopped) throws ReadException, java.io.IOException {
        check(from, count);
        if (count == 0) {
            return;
        }
        // The wait is on a separate future so that a stop can end it even while the
        // command is still queued on the debug process.
        CompletableFuture<Void> f = new CompletableFuture<>();
        CompletableFuture<Void> command = JdiReads.submit(process, () -> {
            for (long p = 0; p < count; ) {
                // The waiting loop completes f on a stop or interrupt, so checking it ends the
                // command between chunks.
                if (stopped.getAsBoolean() || f.isDone()) {
                    throw new ReadException(STOPPED);
                }
                if (Thread.currentThread().isInterrupted()) {
                    throw new ReadException("the debugger stopped the read (the debug session ended)");
                }
                // For example, count 10 with chunk 4 reads 4, 4 and then 2 elements. Adding chunk
                // afterwards is enough, because only the last step is short and p then passes
                // count.
                int n = (int) Math.min(chunk, count - p);
                long[] values = readNow(from + p, n);
                try {
                    sink.accept(from + p, values);
                } catch (java.io.IOException e) {
                    // carried out unchecked and rethrown as the IOException below
                    throw new java.io.UncheckedIOException(e);
                }
                p += chunk;
            }
            return null;
        });
        // Mirrors the command's result onto f. If a stop has already completed f, these
        // completions have no effect.
        command.whenComplete((v, t) -> {
            if (t != null) {
                f.completeExceptionally(t);
            } else {
                f.complete(null);
            }
        });
        for (; ; ) {
            try {
                f.get(100, TimeUnit.MILLISECONDS);
                return;
            } catch (TimeoutException e) {
                // After this, the next get throws an ExecutionException carrying the
                // ReadException, and the branch below rethrows it.
                if (stopped.getAsBoolean()) {
                    f.completeExceptionally(new ReadException(STOPPED));
                }
            } catch (InterruptedException e) {
                f.completeExceptionally(new ReadException(STOPPED));
                // Restores the interrupt status so the caller still sees it.
                Thread.currentThread().interrupt();
                throw new ReadException(STOPPED);
            } catch (ExecutionException e) {
                // Removes the CompletionException wrapper added by the future chain to reach the
                // command's own exception.
                Throwable c = e.getCause() instanceof CompletionException
                        && e.getCause().getCause() != null ? e.getCause().getCause() : e.getCause();
                if (c instanceof ReadException re) {
                    throw re;
                }
                if (c instanceof java.io.UncheckedIOException io) {
                    // A sink failure surfaces as its original IOException.
                    throw io.getCause();
                }
                if (c instanceof java.io.IOException io) {
                    throw io;
                }
                throw new ReadException(c.getMessage() != null ? c.getMessage()
                        : c.getClass().getSimpleName(), c);
            }
        }
    }

    private void check(long index, long count) throws ReadException {
        // The end is computed as a long. For example, with length 100, index 96 and count 8 the
        // end is 104, so the range is rejected.
        if (index < 0 || count < 0 || index + count > length) {
            throw new ReadException("Range " + index + "+" + count
                    + " is outside the array (" + length + ")");
        }
    }

    /**
     * Runs on the debug process's thread, so the resumed check and the VM access
     * happen on one path.
     */
    private long[] readNow(long index, int count) throws ReadException {
        // The check runs on the same debug thread just before the VM access, so a resume cannot
        // slip in between them through this path.
        if (pause != null && pause.isResumed()) {
            throw new ReadException(RUNNING);
        }
        try {
            // start shifts the index into the underlying array, such as a buffer's offset plus its
            // position.
            List<Value> values = array.getValues(start + (int) index, count);
            long[] out = new long[values.size()];
            // Assuming an 8-bit mask for bytes, a byte -1 is stored as 255.
            long mask = type.mask();
            for (int i = 0; i < out.length; i++) {
                Value v = values.get(i);
                // chars are unsigned; other primitives are masked to the element width
                out[i] = v instanceof CharValue c ? c.charValue() : ((PrimitiveValue) v).longValue() & mask;
            }
            return out;
        } catch (ObjectCollectedException e) {
            // Both JDI failures become ReadException, so callers handle a single exception type.
            throw new ReadException("the array was garbage-collected");
        } catch (VMDisconnectedException e) {
            throw new ReadException("the program is no longer running (the debug session ended)");
        }
    }

}
