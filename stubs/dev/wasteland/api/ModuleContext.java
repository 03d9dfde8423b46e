// Stand-in for the host framework's type; the real host supplies it at run time.
package dev.wasteland.api;

/** What the framework hands to a module at boot. */
public interface ModuleContext {
    Side side();

    ModuleLogger logger();
}
