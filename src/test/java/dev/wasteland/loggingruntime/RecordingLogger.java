package dev.wasteland.loggingruntime;

import dev.wasteland.api.ModuleLogger;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Keeps each call as "event message", the way the framework's logger would print it. */
final class RecordingLogger implements ModuleLogger {
    /**
     * The writer thread reports through this logger while the test thread reads the lists.
     */
    final List<String> infos = new CopyOnWriteArrayList<>();
    final List<String> errors = new CopyOnWriteArrayList<>();

    @Override
    public void info(String event, String format, Object... args) {
        infos.add(event + " " + String.format(format, args));
    }

    @Override
    public void error(String event, Throwable error, String format, Object... args) {
        // The throwable is not kept. Only the event and message are compared.
        errors.add(event + " " + String.format(format, args));
    }
}
