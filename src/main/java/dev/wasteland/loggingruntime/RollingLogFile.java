/*
 * Owns the output stream for one sanitized name and is used only from the writer thread. write
 * opens the file lazily, appending to it and counting the bytes already there. When the next line
 * would pass the limit, it closes the current part, bumps the part number and the shared rolled
 * counter, and opens name_N. discard closes the stream and swallows IOException, so failure
 * handling can move on to other files.
 */
package dev.wasteland.loggingruntime;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicLong;

/** One sanitized output file that rolls over to numbered parts at a size limit. */
final class RollingLogFile {
    private static final int BUFFER_BYTES = 64 * 1024;

    private final String name;
    private final LogPathResolver resolver;
    private final long limitBytes;
    private final AtomicLong rolled;

    private int part = 1;
    private OutputStream output;
    private long size;
    private boolean dirty;

    RollingLogFile(String name, LogPathResolver resolver, long limitBytes, AtomicLong rolled) {
        this.name = name;
        this.resolver = resolver;
        this.limitBytes = limitBytes;
        this.rolled = rolled;
    }

    String name() {
        return name;
    }

    boolean isOpen() {
        return output != null;
    }

    void write(byte[] line) throws IOException {
        if (output == null) {
            open();
        }

        // The size > 0 check lets a line longer than the limit go into an empty part instead of
        // rolling forever. The loop also skips parts that are already too full. Example: with a
        // limit of 100, size 90 and a 20-byte line, the line rolls to part 2.
        while (size > 0L && size + line.length > limitBytes) {
            OutputStream full = output;
            // output is cleared before close, so if close throws, the file counts as closed and
            // the next write opens the new part.
            output = null;
            part++;
            rolled.incrementAndGet();
            full.close();
            open();
        }

        output.write(line);
        size += line.length;
        dirty = true;
    }

    void flush() throws IOException {
        // The dirty flag keeps files that have not changed from being flushed every batch.
        if (!dirty) {
            return;
        }
        dirty = false;
        if (output != null) {
            output.flush();
        }
    }

    void close() throws IOException {
        OutputStream current = output;
        output = null;
        dirty = false;
        if (current != null) {
            current.close();
        }
    }

    void discard() {
        try {
            close();
        } catch (IOException ignored) {
            // Discarding a failed output must not stop healthy output destinations.
        }
    }

    private void open() throws IOException {
        // Part 1 uses the bare name, and later parts are name_2, name_3 and so on. part is never
        // reset, so reopening after a discard continues with the current part.
        Path path = resolver.resolve(part == 1 ? name : name + '_' + part);
        Path parent = path.toAbsolutePath().getParent();
        if (parent != null) {
            Files.createDirectories(parent);
        }

        FileOutputStream stream = new FileOutputStream(path.toFile(), true);
        try {
            // Existing bytes count toward the limit. If reading the size fails, the raw stream is
            // closed before the error is rethrown.
            size = stream.getChannel().size();
        } catch (IOException error) {
            stream.close();
            throw error;
        }
        output = new BufferedOutputStream(stream, BUFFER_BYTES);
    }
}
