/*
 * Keeps the one active LogWriter in a volatile static and exposes it to Lua as the globals
 * WLLogAppend and WLLogStatus. boot starts a new writer, installs it and stops the one it
 * replaced. It also registers a JVM shutdown hook only once, and that hook stops whichever writer
 * is active at exit. Before any boot, append returns false and status reports not ready with zero
 * counts.
 */
package dev.wasteland.loggingruntime;

import dev.wasteland.api.ModuleContext;
import dev.wasteland.api.annotation.AtBoot;

import java.util.concurrent.atomic.AtomicBoolean;

import se.krka.kahlua.integration.annotations.LuaMethod;
import se.krka.kahlua.vm.KahluaTable;

import zombie.Lua.LuaManager;

/** Lifecycle and Lua-facing adapter for the logging writer. */
public final class LoggingRuntimeModule {
    private static final AtomicBoolean SHUTDOWN_HOOK_REGISTERED = new AtomicBoolean();

    private static volatile LogWriter writer;

    private LoggingRuntimeModule() {
    }

    @AtBoot
    public static void boot(ModuleContext context) {
        LogWriter created = LogWriter.production(context.side(), context.logger());
        // The new writer is started before it is installed, so Lua callers never see a writer that
        // refuses every line because it has not started.
        created.start();
        LogWriter previous = install(created);
        if (previous != null) {
            // A repeated boot stops the writer it replaces, so its thread ends and its files close.
            previous.shutdown(LogWriter.SHUTDOWN_TIMEOUT);
        }

        // The hook reads the writer field when it runs, so it stops the latest writer even after
        // several boots.
        if (SHUTDOWN_HOOK_REGISTERED.compareAndSet(false, true)) {
            Runtime.getRuntime().addShutdownHook(new Thread(
                    LoggingRuntimeModule::shutdown, "WL Logging Shutdown"));
        }

        // Logs the default constants, which are the settings LogWriter.production uses.
        context.logger().info("logging-runtime.boot",
                "side=%s queueCapacity=%d wakeIntervalMs=%d rollLimitBytes=%d droppedTarget=%s",
                context.side().wireName(), LogWriter.QUEUE_CAPACITY,
                LogWriter.WAKE_INTERVAL.toMillis(), LogWriter.ROLL_LIMIT_BYTES,
                LogWriter.droppedTarget(context.side()));
    }

    @LuaMethod(name = "WLLogAppend", global = true)
    public static boolean append(Object target, Object line) {
        LogWriter current = writer;
        return current != null && current.append(target, line);
    }

    @LuaMethod(name = "WLLogStatus", global = true)
    public static KahluaTable status() {
        LogWriter current = writer;
        LogWriter.Status status = current == null
                ? new LogWriter.Status(false, 0, 0L, 0L)
                : current.status();

        // Counts are stored as doubles, the number type Lua tables use.
        KahluaTable table = LuaManager.platform.newTable();
        table.rawset("ready", status.ready());
        table.rawset("queued", (double) status.queued());
        table.rawset("dropped", (double) status.dropped());
        table.rawset("rolled", (double) status.rolled());
        return table;
    }

    /** Replaces the active writer and returns the previous one. */
    static LogWriter install(LogWriter replacement) {
        // The returned writer is the one boot shuts down.
        LogWriter previous = writer;
        writer = replacement;
        return previous;
    }

    private static void shutdown() {
        LogWriter current = writer;
        if (current != null) {
            current.shutdown(LogWriter.SHUTDOWN_TIMEOUT);
        }
    }
}
