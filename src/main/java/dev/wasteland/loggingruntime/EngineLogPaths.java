package dev.wasteland.loggingruntime;

import java.nio.file.Path;

import zombie.core.logger.LoggerManager;

/** Production resolver that asks the engine's logger manager for log file paths. */
final class EngineLogPaths implements LogPathResolver {
    /**
     * The flag only skips repeat init calls; two threads may both see it false and both call init
     * before either sets it.
     */
    private volatile boolean initialized;

    @Override
    public Path resolve(String name) {
        if (!initialized) {
            LoggerManager.init();
            initialized = true;
        }
        return Path.of(LoggerManager.getLogFilePath(name));
    }
}
