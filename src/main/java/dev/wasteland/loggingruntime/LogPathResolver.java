package dev.wasteland.loggingruntime;

import java.io.IOException;
import java.nio.file.Path;

/** Maps a log file name to the path it is written to. */
@FunctionalInterface
interface LogPathResolver {
    /**
     * May throw IOException, which the writer reports as a write failure for that entry.
     */
    Path resolve(String name) throws IOException;
}
