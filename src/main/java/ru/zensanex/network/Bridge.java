/*
 * Joins two sockets into one pipe by starting two daemon copy threads, one for each direction, and
 * counting itself in P2PDiagnostics. The first copy loop to end calls close, which closes both
 * sockets. That stops the other thread's blocked read or write, and the bridge count drops once.
 */
package ru.zensanex.network;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Copies bytes both ways between two sockets, one thread per direction, until either side
 * closes; then both sockets are closed.
 */
final class Bridge implements Closeable {
    private final Socket first;
    private final Socket second;
    /**
     * Both copy threads and outside callers may call close, so this guard makes the cleanup, and
     * the decrement, happen only once.
     */
    private final AtomicBoolean closed = new AtomicBoolean();

    Bridge(Socket first, Socket second) {
        this.first = first;
        this.second = second;
        P2PDiagnostics.ACTIVE_BRIDGES.incrementAndGet();
        spawn("peerless-bridge", () -> copy(first, second));
        spawn("peerless-bridge", () -> copy(second, first));
    }

    static void spawn(String name, Runnable task) {
        Thread thread = new Thread(task, name);
        // Daemon threads, so open bridges do not keep the JVM alive.
        thread.setDaemon(true);
        thread.start();
    }

    static void closeQuietly(Closeable closeable) {
        try {
            closeable.close();
        } catch (IOException ignored) {
        }
    }

    private void copy(Socket from, Socket to) {
        byte[] buffer = new byte[16 * 1024];
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            int read;
            while ((read = in.read(buffer)) >= 0) {
                // Counted from the read until the write returns; the finally takes the bytes back
                // off even when the write throws.
                P2PDiagnostics.BUFFERED_BYTES.addAndGet(read);
                try {
                    out.write(buffer, 0, read);
                } finally {
                    P2PDiagnostics.BUFFERED_BYTES.addAndGet(-read);
                }
            }
        } catch (IOException ignored) {
            // A closed side ends the bridge below.
        } finally {
            close();
        }
    }

    @Override
    public void close() {
        if (closed.compareAndSet(false, true)) {
            closeQuietly(first);
            closeQuietly(second);
            P2PDiagnostics.ACTIVE_BRIDGES.decrementAndGet();
        }
    }
}
