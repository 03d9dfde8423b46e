// Stand-in for the game engine's type; the real host supplies it at run time.
package zombie.core.logger;

import java.io.File;

/**
 * Knows the engine's log folder: the system property zombie.logs.dir, read at each call, or Logs
 * under the working directory when it is unset.
 */
public final class LoggerManager {
    private LoggerManager() {
    }

    /** Creates the log folder. */
    public static void init() {
        logFolder().mkdirs();
    }

    /** The path of the named log file in the log folder. */
    public static String getLogFilePath(String name) {
        return new File(logFolder(), name + ".txt").getPath();
    }

    private static File logFolder() {
        return new File(System.getProperty("zombie.logs.dir", "Logs"));
    }
}
