// Stand-in for the host framework's type; the real host supplies it at run time.
package dev.wasteland.api;

/** Structured diagnostics sink that the framework hands to a module. */
public interface ModuleLogger {
    void info(String event, String format, Object... args);

    void error(String event, Throwable error, String format, Object... args);
}
