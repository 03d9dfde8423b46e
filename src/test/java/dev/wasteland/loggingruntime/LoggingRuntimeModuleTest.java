/*
 * Drives `LoggingRuntimeModule`'s static entry points the way the host does, with
 * `zombie.logs.dir` pointed at a temp folder, so target files land there. `install` swaps the
 * module's writer and returns the previous one. The tests use it both to grab the booted writer
 * and to remove it at the end. `status()` comes back as a Lua table, so its counts read as
 * doubles.
 */
package dev.wasteland.loggingruntime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.wasteland.api.ModuleContext;
import dev.wasteland.api.ModuleLogger;
import dev.wasteland.api.Side;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import se.krka.kahlua.vm.KahluaTable;

/** The module's jobs, joined as the host joins them: boot, append, status, shutdown. */
class LoggingRuntimeModuleTest {
    @TempDir
    Path logs;

    private final RecordingLogger logger = new RecordingLogger();

    @BeforeEach
    void pointEngineAtTempFolder() {
        // This must be set before boot, since the engine's log folder reads this property at each
        // call.
        System.setProperty("zombie.logs.dir", logs.toString());
    }

    @AfterEach
    void stopWriter() {
        // Stops any writer a test left installed, so the next test does not inherit its queue or
        // open files.
        shutdown();
        System.clearProperty("zombie.logs.dir");
    }

    private void boot(Side side) {
        LoggingRuntimeModule.boot(new ModuleContext() {
            @Override
            public Side side() {
                return side;
            }

            @Override
            public ModuleLogger logger() {
                return logger;
            }
        });
    }

    /** Removes the installed writer, if any, and waits for it to drain and stop. */
    private LogWriter shutdown() {
        // `install(null)` detaches the current writer and returns it, leaving the module with
        // none.
        LogWriter writer = LoggingRuntimeModule.install(null);
        if (writer != null) {
            assertTrue(writer.shutdown(Duration.ofSeconds(5)));
        }
        return writer;
    }

    @Test
    void bootStartsTheWriterAndReportsTheSidesDropTarget() {
        boot(Side.SERVER);

        assertEquals(true, LoggingRuntimeModule.status().rawget("ready"));
        assertEquals(1, logger.infos.size());
        // The boot report names the side by its lower-case wire name.
        assertTrue(logger.infos.get(0).startsWith("logging-runtime.boot side=server "));
        assertTrue(logger.infos.get(0).endsWith(" droppedTarget=wl-logging_Server"));
    }

    @Test
    void bootAgainStopsThePreviousWriterAndClosesItsFiles() throws IOException {
        boot(Side.CLIENT);
        assertTrue(LoggingRuntimeModule.append("chat", "before reboot"));
        // Taking the writer out and putting it straight back only captures a reference to it; the
        // module keeps the same writer.
        LogWriter first = LoggingRuntimeModule.install(null);
        LoggingRuntimeModule.install(first);

        // A second boot is expected to stop `first`: it becomes not ready, has no open files and
        // has already written its line.
        boot(Side.CLIENT);

        assertFalse(first.status().ready());
        assertEquals(0, first.openFileCount());
        assertTrue(Files.readString(logs.resolve("chat.txt"))
                .endsWith("before reboot." + System.lineSeparator()));
    }

    @Test
    void appendWritesTimestampedLinesToOneFilePerTarget() throws IOException {
        boot(Side.CLIENT);

        // `/` in the target comes out as `_` in the file name, as the assertion on
        // `game_events.txt` shows.
        assertTrue(LoggingRuntimeModule.append("game/events", "player joined"));
        assertTrue(LoggingRuntimeModule.append("chat", "hello"));
        // A non-string text is refused with false rather than written.
        assertFalse(LoggingRuntimeModule.append("chat", 42.0));
        shutdown();

        // Each date and time field is two digits, followed by three millisecond digits.
        String timestamp = "\\[\\d\\d-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3}\\] ";
        assertTrue(Files.readString(logs.resolve("game_events.txt"))
                .matches(timestamp + "player joined\\." + System.lineSeparator()));
        assertTrue(Files.readString(logs.resolve("chat.txt"))
                .matches(timestamp + "hello\\." + System.lineSeparator()));
        // Once the writer is removed, append returns false.
        assertFalse(LoggingRuntimeModule.append("chat", "no writer"));
    }

    @Test
    void statusCountsQueuedDroppedAndRolledLines() {
        // A one-hour interval keeps the lines queued until the drop wakes the writer.
        LogWriter writer = new LogWriter(new LogWriter.Settings(3, Duration.ofHours(1), 40L),
                name -> logs.resolve(name), Side.CLIENT, logger, () -> 0L);
        writer.start();
        LoggingRuntimeModule.install(writer);

        for (String text : new String[] {"one", "two", "three"}) {
            assertTrue(LoggingRuntimeModule.append("t", text));
        }
        assertStatus(true, 3.0, 0.0, 0.0);
        // The queue holds three lines, so the fourth is dropped.
        assertFalse(LoggingRuntimeModule.append("t", "four"));
        assertTrue(writer.shutdown(Duration.ofSeconds(5)));

        // No two lines fit one 40-byte part, so the second and third each roll.
        assertStatus(false, 0.0, 1.0, 2.0);
    }

    private static void assertStatus(boolean ready, double queued, double dropped, double rolled) {
        KahluaTable status = LoggingRuntimeModule.status();
        // Comparing as one list checks all four fields together. `ready` is a boolean and the
        // counts are doubles.
        assertEquals(List.of(ready, queued, dropped, rolled), List.of(status.rawget("ready"),
                status.rawget("queued"), status.rawget("dropped"), status.rawget("rolled")));
    }

    @Test
    void shutdownDrainsTheQueueAndClosesEveryFile() throws IOException {
        boot(Side.SERVER);
        for (int i = 0; i < 1000; i++) {
            // Round-robin over three targets: `target0` gets i = 0, 3, …, 999, which is 334 lines,
            // and the other two get 333 each.
            assertTrue(LoggingRuntimeModule.append("target" + i % 3, "line " + i));
        }
        LogWriter writer = shutdown();

        // Shutdown has closed every file the writer opened.
        assertEquals(0, writer.openFileCount());
        for (int i = 0; i < 3; i++) {
            assertEquals(334 - (i == 0 ? 0 : 1),
                    Files.readAllLines(logs.resolve("target" + i + ".txt")).size());
        }
    }
}
