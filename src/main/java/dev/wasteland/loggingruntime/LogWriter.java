/*
 * Lets producers on any thread hand log lines to a bounded queue, while one daemon thread drains
 * it in batches into a RollingLogFile per sanitized target and flushes after every batch. The
 * thread wakes each wake interval, or sooner when wake() is called after a full queue or an urgent
 * line. start must run once before append accepts anything. shutdown stops acceptance, and the
 * thread then drains until the queue is empty and closes every file. Failures on the writer thread
 * go to the module logger, at most once a minute, with a count of the reports held back.
 */
package dev.wasteland.loggingruntime;

import dev.wasteland.api.ModuleLogger;
import dev.wasteland.api.Side;

import java.io.IOException;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.LockSupport;
import java.util.function.LongSupplier;

import zombie.scripting.FileName;

/** Single-writer, bounded log engine. Producers only enqueue entries. */
final class LogWriter {
    static final int QUEUE_CAPACITY = 50_000;
    static final Duration WAKE_INTERVAL = Duration.ofMillis(250);
    static final long ROLL_LIMIT_BYTES = 9_728_000L;
    static final Duration SHUTDOWN_TIMEOUT = Duration.ofSeconds(2);
    static final String SERVER_DROPPED_TARGET = "wl-logging_Server";
    static final String CLIENT_DROPPED_TARGET = "wl-logging";
    static final String THREAD_NAME = "WL Logging Writer";

    private static final int DRAIN_CHUNK = 1024;
    private static final long ERROR_REPORT_INTERVAL_NANOS = TimeUnit.MINUTES.toNanos(1);

    /**
     * Every value must be positive, so a writer can never be built with a zero-capacity queue or a
     * zero park interval.
     */
    record Settings(int queueCapacity, Duration wakeInterval, long rollLimitBytes) {
        static final Settings DEFAULT = new Settings(
                QUEUE_CAPACITY, WAKE_INTERVAL, ROLL_LIMIT_BYTES);

        Settings {
            if (queueCapacity < 1) {
                throw new IllegalArgumentException("queueCapacity must be positive");
            }
            Objects.requireNonNull(wakeInterval);
            if (wakeInterval.isNegative() || wakeInterval.isZero()) {
                throw new IllegalArgumentException("wakeInterval must be positive");
            }
            if (rollLimitBytes < 1L) {
                throw new IllegalArgumentException("rollLimitBytes must be positive");
            }
        }
    }

    record Status(boolean ready, int queued, long dropped, long rolled) {
    }

    private record Entry(long timeMillis, String target, String line) {
    }

    private final Settings settings;
    private final LogPathResolver resolver;
    private final String droppedTarget;
    private final ModuleLogger logger;
    private final LongSupplier clock;
    /**
     * Lines are encoded with the JVM default charset, so file bytes depend on the platform
     * default.
     */
    private final Charset charset = Charset.defaultCharset();
    private final ArrayBlockingQueue<Entry> queue;
    private final AtomicLong dropped = new AtomicLong();
    private final AtomicLong rolled = new AtomicLong();
    /**
     * Turns many wake requests into one unpark, until the writer thread clears it before draining.
     */
    private final AtomicBoolean wakePending = new AtomicBoolean();

    private volatile Thread thread;
    /**
     * accepting gates producers, and stopRequested tells the writer thread to finish. shutdown
     * clears accepting before it sets stopRequested.
     */
    private volatile boolean accepting;
    private volatile boolean stopRequested;

    // Owned exclusively by the writer thread; SimpleDateFormat is not thread-safe.
    private final SimpleDateFormat timestamps = LogLineFormat.timestamps();
    private final List<Entry> drained = new ArrayList<>(DRAIN_CHUNK);
    /**
     * Two targets that sanitize to the same name share one RollingLogFile through filesByName, so
     * each file has only one open stream. filesByTarget only caches the lookup.
     */
    private final Map<String, RollingLogFile> filesByTarget = new HashMap<>();
    private final Map<String, RollingLogFile> filesByName = new HashMap<>();
    /**
     * Holds the drop total already reported, so each report covers only the drops since the last
     * one.
     */
    private long reportedDrops;
    private boolean errorReported;
    private long lastErrorReportNanos;
    private long suppressedErrors;

    LogWriter(Settings settings, LogPathResolver resolver, Side side, ModuleLogger logger,
            LongSupplier clock) {
        this.settings = Objects.requireNonNull(settings);
        this.resolver = Objects.requireNonNull(resolver);
        this.droppedTarget = droppedTarget(side);
        this.logger = Objects.requireNonNull(logger);
        this.clock = Objects.requireNonNull(clock);
        this.queue = new ArrayBlockingQueue<>(settings.queueCapacity());
    }

    static LogWriter production(Side side, ModuleLogger logger) {
        return new LogWriter(Settings.DEFAULT, new EngineLogPaths(), side, logger,
                System::currentTimeMillis);
    }

    static String droppedTarget(Side side) {
        return side == Side.SERVER ? SERVER_DROPPED_TARGET : CLIENT_DROPPED_TARGET;
    }

    /**
     * Synchronized so that two concurrent starts cannot both create a thread. accepting is set
     * before the thread runs.
     */
    synchronized void start() {
        if (thread != null) {
            throw new IllegalStateException("Log writer already started");
        }
        Thread created = new Thread(this::run, THREAD_NAME);
        created.setDaemon(true);
        accepting = true;
        thread = created;
        created.start();
    }

    boolean append(Object rawTarget, Object rawLine) {
        // Lua callers may pass any type; only strings are accepted.
        if (!(rawTarget instanceof String targetName) || !(rawLine instanceof String text)) {
            return false;
        }

        if (!accepting) {
            return false;
        }
        Entry entry = new Entry(clock.getAsLong(), targetName, text);
        // When the queue is full, the entry is lost and counted, and the writer is woken to drain
        // sooner.
        if (!queue.offer(entry)) {
            dropped.incrementAndGet();
            wake();
            return false;
        }
        // Shutdown may have begun since the check above; an entry the final drain has not taken
        // is taken back and refused, as it might never be written.
        if (!accepting && queue.remove(entry)) {
            return false;
        }
        // Lines starting with [WARN] or [ERROR] wake the writer, so they reach disk before the
        // interval ends.
        if (LogLineFormat.isUrgent(text)) {
            wake();
        }
        return true;
    }

    Status status() {
        Thread current = thread;
        // Reports false after shutdown, or if the writer thread has died, even though entries may
        // still be queued.
        boolean ready = accepting && current != null && current.isAlive();
        return new Status(ready, queue.size(), dropped.get(), rolled.get());
    }

    /**
     * Returns true if the thread was never started or ended within the timeout. The timeout is
     * raised to at least 1 ms, because join(0) would wait forever.
     */
    boolean shutdown(Duration timeout) {
        accepting = false;
        stopRequested = true;

        Thread current = thread;
        if (current == null) {
            return true;
        }

        // Unparks the thread so it sees stopRequested now rather than after the rest of its
        // interval.
        LockSupport.unpark(current);
        try {
            current.join(Math.max(1L, timeout.toMillis()));
        } catch (InterruptedException error) {
            Thread.currentThread().interrupt();
        }
        return !current.isAlive();
    }

    int openFileCount() {
        int open = 0;
        for (RollingLogFile file : filesByName.values()) {
            if (file.isOpen()) {
                open++;
            }
        }
        return open;
    }

    private void wake() {
        // Only the first caller since the flag was last cleared pays for an unpark.
        if (!wakePending.getAndSet(true)) {
            Thread current = thread;
            if (current != null) {
                LockSupport.unpark(current);
            }
        }
    }

    private void run() {
        long intervalNanos = settings.wakeInterval().toNanos();
        boolean stopping;
        do {
            long deadline = System.nanoTime() + intervalNanos;
            // Parks until the deadline, a wake or a stop. The loop rechecks because parkNanos can
            // return early. Clearing the interrupt status keeps a pending interrupt from making
            // parkNanos return at once over and over.
            while (!stopRequested && !wakePending.get()) {
                long remaining = deadline - System.nanoTime();
                if (remaining <= 0L) {
                    break;
                }
                LockSupport.parkNanos(this, remaining);
                Thread.interrupted();
            }

            // The flag is cleared before draining, so a wake that arrives during the batch starts
            // the next cycle at once.
            wakePending.set(false);
            // While stopping, batches repeat until the queue is empty. A RuntimeException still
            // ends this pass, and closeAll then runs.
            stopping = stopRequested;
            try {
                do {
                    batch();
                } while (stopping && !queue.isEmpty());
            } catch (RuntimeException error) {
                reportFailure("logging.batch-failed", "*", error);
            }
        } while (!stopping);

        closeAll();
    }

    private void batch() {
        int processed = 0;
        // Caps each batch at queueCapacity entries, so steady producers cannot delay the flush
        // forever. With 50_000 and chunks of 1024, the loop stops after 49 drains (50_176
        // entries).
        while (processed < settings.queueCapacity()) {
            int count = queue.drainTo(drained, DRAIN_CHUNK);
            if (count == 0) {
                break;
            }
            processed += count;
            try {
                for (Entry entry : drained) {
                    write(entry.target(), entry.timeMillis(), entry.line());
                }
            } finally {
                // Cleared in finally so a failed write never leaves entries to be written again in
                // the next batch.
                drained.clear();
            }
        }

        reportDrops();
        flushAll();
    }

    /**
     * On failure the entry is lost and the file is closed, so the next write to it reopens the
     * stream. The report names the target when the file lookup itself failed.
     */
    private void write(String target, long timeMillis, String line) {
        RollingLogFile file = null;
        try {
            file = file(target);
            file.write(LogLineFormat.format(timestamps, timeMillis, line).getBytes(charset));
        } catch (IOException | RuntimeException error) {
            if (file != null) {
                file.discard();
            }
            reportFailure("logging.write-failed", file == null ? target : file.name(), error);
        }
    }

    private RollingLogFile file(String target) {
        RollingLogFile file = filesByTarget.get(target);
        if (file == null) {
            String name = FileName.sanitize(target);
            file = filesByName.computeIfAbsent(name,
                    key -> new RollingLogFile(key, resolver, settings.rollLimitBytes(), rolled));
            filesByTarget.put(target, file);
        }
        return file;
    }

    private void reportDrops() {
        long total = dropped.get();
        // Example: with 120 drops in total and 100 already reported, the line says count=20. It
        // goes to the side's own target and is flushed with this batch.
        long pending = total - reportedDrops;
        if (pending <= 0L) {
            return;
        }

        reportedDrops = total;
        write(droppedTarget, clock.getAsLong(), "[WARN] logging.dropped count=" + pending);
    }

    private void flushAll() {
        for (RollingLogFile file : filesByName.values()) {
            try {
                file.flush();
            } catch (IOException | RuntimeException error) {
                file.discard();
                reportFailure("logging.flush-failed", file.name(), error);
            }
        }
    }

    private void closeAll() {
        for (RollingLogFile file : filesByName.values()) {
            try {
                file.close();
            } catch (IOException | RuntimeException error) {
                file.discard();
                reportFailure("logging.close-failed", file.name(), error);
            }
        }
    }

    private void reportFailure(String event, String target, Exception error) {
        long now = System.nanoTime();
        // The first failure is always reported. Example: failures at 0 s, 10 s, 30 s and 70 s log
        // at 0 s, hold back two, then log at 70 s with suppressedSinceLastReport=2.
        if (errorReported && now - lastErrorReportNanos < ERROR_REPORT_INTERVAL_NANOS) {
            suppressedErrors++;
            return;
        }

        long suppressed = suppressedErrors;
        errorReported = true;
        lastErrorReportNanos = now;
        suppressedErrors = 0L;
        try {
            logger.error(event, error,
                    "target=%s suppressedSinceLastReport=%d", target, suppressed);
        } catch (RuntimeException ignored) {
            // The logging runtime must never let its diagnostics sink throw.
        }
    }
}
