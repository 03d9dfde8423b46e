/*
 * Turns a raw line into the timestamped text written to a file, and marks which lines LogWriter
 * treats as urgent. The writer thread gets one SimpleDateFormat from timestamps() and passes it to
 * every format call.
 */
package dev.wasteland.loggingruntime;

import java.text.SimpleDateFormat;
import java.util.Date;

/** Formatting rules for lines written to log files. */
final class LogLineFormat {
    static final String TIMESTAMP_PATTERN = "dd-MM-yy HH:mm:ss.SSS";

    private static final String LINE_SEPARATOR = System.lineSeparator();

    private LogLineFormat() {
    }

    static SimpleDateFormat timestamps() {
        return new SimpleDateFormat(TIMESTAMP_PATTERN);
    }

    /** Removes one trailing LF, prefixes the timestamp, and appends a final dot. */
    static String format(SimpleDateFormat timestamps, long timeMillis, String line) {
        // Only one LF is stripped, so a "\r\n" ending keeps its CR. For example, "abc\n" becomes
        // "[<timestamp>] abc." followed by the platform line separator.
        int end = line.length();
        if (end > 0 && line.charAt(end - 1) == '\n') {
            end--;
        }

        return new StringBuilder(end + 32).append('[')
                .append(timestamps.format(new Date(timeMillis)))
                .append("] ")
                .append(line, 0, end)
                .append('.')
                .append(LINE_SEPARATOR)
                .toString();
    }

    static boolean isUrgent(String line) {
        return line.startsWith("[WARN]") || line.startsWith("[ERROR]");
    }
}
