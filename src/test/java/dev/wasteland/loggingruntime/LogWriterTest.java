/*
 * Tests LogWriter directly: a helper builds and starts a writer on a temp folder whose last
 * constructor argument is the constant supplier `() -> 0L`, and `line` builds expected text with
 * `LogLineFormat` at time 0L, so the tests can compare file contents exactly. Each test appends,
 * stops the writer and only then reads files, status counters or recorded errors.
 */
package dev.wasteland.loggingruntime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.wasteland.api.Side;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Date;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The writer's rules: rolling, dropping, write failures, line format and shared names. */
class LogWriterTest {
    @TempDir
    Path logs;

    private final RecordingLogger logger = new RecordingLogger();

    private LogWriter writer(int capacity, long rollLimit, Side side, LogPathResolver resolver) {
        // Every test goes through this builder, so each writer is already started before the test
        // appends.
        LogWriter writer = new LogWriter(new LogWriter.Settings(capacity, Duration.ofHours(1),
                rollLimit), resolver, side, logger, () -> 0L);
        writer.start();
        return writer;
    }

    private LogWriter writer(long rollLimit) {
        // Capacity 100 and the client side; target `t` lands in `t.txt` in the temp folder.
        return writer(100, rollLimit, Side.CLIENT, name -> logs.resolve(name + ".txt"));
    }

    private static void stop(LogWriter writer) {
        // Shutdown must report success within five seconds, and files are read only afterwards.
        assertTrue(writer.shutdown(Duration.ofSeconds(5)));
    }

    private static String line(String text) {
        return LogLineFormat.format(LogLineFormat.timestamps(), 0L, text);
    }

    private String read(String name) throws IOException {
        return Files.readString(logs.resolve(name + ".txt"));
    }

    @Test
    void rollsToNumberedPartsAtTheLimit() throws IOException {
        // The limit is exactly two formatted lines; `aa`, `bb` and `cc` format to the same length.
        // So `aa` plus `bb` fill `t.txt` to the limit, `cc` would pass it and goes into `t_2.txt`,
        // and the rolled count is 1.
        LogWriter writer = writer(2L * line("aa").length());
        for (String text : new String[] {"aa", "bb", "cc"}) {
            writer.append("t", text);
        }
        stop(writer);

        assertEquals(line("aa") + line("bb"), read("t"));
        assertEquals(line("cc"), read("t_2"));
        assertEquals(1L, writer.status().rolled());
    }

    @Test
    void lineLargerThanTheLimitGoesIntoAnEmptyPart() throws IOException {
        // Five bytes is shorter than any formatted line. The test expects the first line still
        // written to the empty first part, and `next` moved to `t_2` because `t` is no longer
        // empty.
        LogWriter writer = writer(5L);
        writer.append("t", "long line");
        writer.append("t", "next");
        stop(writer);

        assertEquals(line("long line"), read("t"));
        assertEquals(line("next"), read("t_2"));
    }

    @Test
    void existingFileLengthCountsTowardTheLimit() throws IOException {
        Files.writeString(logs.resolve("t.txt"), "x".repeat(10));
        // With 10 bytes already in the file, the limit is one byte short of also fitting `new`. So
        // `t.txt` stays untouched and `new` goes to `t_2`.
        LogWriter writer = writer(10L + line("new").length() - 1L);
        writer.append("t", "new");
        stop(writer);

        assertEquals("x".repeat(10), read("t"));
        assertEquals(line("new"), read("t_2"));
    }

    @Test
    void fullQueueDropsAndReportsTheCountInTheSidesTarget() throws IOException {
        for (Side side : Side.values()) {
            // Capacity 1: the first append fills the queue and the second is refused.
            LogWriter writer = writer(1, 1_000L, side, name -> logs.resolve(name + ".txt"));
            assertTrue(writer.append("t", "kept"));
            assertFalse(writer.append("t", "dropped"));
            stop(writer);

            assertEquals(1L, writer.status().dropped());
            // The drop report's target differs by side: `wl-logging_Server` on the server,
            // `wl-logging` on the client.
            String target = side == Side.SERVER ? "wl-logging_Server" : "wl-logging";
            assertEquals(line("[WARN] logging.dropped count=1"), read(target));
        }
    }

    @Test
    void writeFailureIsReportedOnceAndOtherTargetsStillLand() throws IOException {
        LogWriter writer = writer(100, 1_000L, Side.CLIENT, name -> {
            if (name.equals("bad")) {
                throw new IOException("disk gone");
            }
            return logs.resolve(name + ".txt");
        });
        writer.append("bad", "one");
        writer.append("bad", "two");
        writer.append("good", "three");
        stop(writer);

        // Two lines failed for `bad`, yet the test expects exactly one error report, and `good` is
        // still written.
        assertEquals(1, logger.errors.size());
        assertEquals("logging.write-failed target=bad suppressedSinceLastReport=0",
                logger.errors.get(0));
        assertEquals(line("three"), read("good"));
    }

    @Test
    void formatStripsOneLfAndUrgentPrefixesAreWarnAndError() {
        // The stamp is the shared formatter applied to time 0, matching the zero that `line`
        // passes.
        String stamp = "[" + LogLineFormat.timestamps().format(new Date(0L)) + "] ";
        String end = "." + System.lineSeparator();
        // Exactly one trailing LF is removed. A CR before it and a second LF stay, and then `.`
        // and the platform line separator are added.
        assertEquals(stamp + "a" + end, line("a\n"));
        assertEquals(stamp + "a\r" + end, line("a\r\n"));
        assertEquals(stamp + "a\n" + end, line("a\n\n"));

        assertTrue(LogLineFormat.isUrgent("[WARN] x"));
        assertTrue(LogLineFormat.isUrgent("[ERROR] x"));
        // Only a leading `[WARN]` or `[ERROR]` counts as urgent; the same tag later in the text
        // does not.
        assertFalse(LogLineFormat.isUrgent("[INFO] x [WARN]"));
    }

    @Test
    void targetsThatSanitizeToOneNameShareOneFile() throws IOException {
        LogWriter writer = writer(1_000L);
        // `a/b` and `a:b` are expected to share `a_b.txt`, written in append order.
        writer.append("a/b", "one");
        writer.append("a:b", "two");
        stop(writer);

        assertEquals(line("one") + line("two"), read("a_b"));
    }

    @Test
    void settingsRefuseNonPositiveValues() {
        // Zero is refused for each of the three settings in turn: capacity, interval and roll
        // limit.
        assertThrows(IllegalArgumentException.class,
                () -> new LogWriter.Settings(0, Duration.ofMillis(1), 1L));
        assertThrows(IllegalArgumentException.class,
                () -> new LogWriter.Settings(1, Duration.ZERO, 1L));
        assertThrows(IllegalArgumentException.class,
                () -> new LogWriter.Settings(1, Duration.ofMillis(1), 0L));
    }
}
