// Stand-in for the host framework's type; the real host supplies it at run time.
package dev.wasteland.api;

import java.util.Locale;

/** Which side of the game a module runs on. */
public enum Side {
    CLIENT,
    SERVER;

    /** The lower-case name used in log lines. */
    public String wireName() {
        return name().toLowerCase(Locale.ROOT);
    }
}
