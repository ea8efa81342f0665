package ru.zensanex.network;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Figures for /p2ptps, kept up to date by the bridges of this process.
 */
public final class P2PDiagnostics {
    /** Bytes read from one side of a bridge and not yet written to the other. */
    static final AtomicLong BUFFERED_BYTES = new AtomicLong();
    /**
     * Bridges constructed and not yet closed.
     */
    static final AtomicInteger ACTIVE_BRIDGES = new AtomicInteger();

    public record Snapshot(long bufferedBytes, int activeBridges) {
    }

    private P2PDiagnostics() {
    }

    public static Snapshot snapshot() {
        // The two counters are read one after the other, not together, so they may come from
        // different moments.
        return new Snapshot(BUFFERED_BYTES.get(), ACTIVE_BRIDGES.get());
    }
}
