import dev.wasteland.api.ModuleContext;
import dev.wasteland.api.ModuleLogger;
import dev.wasteland.api.Side;
import dev.wasteland.loggingruntime.LoggingRuntimeModule;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Locale;

import se.krka.kahlua.vm.KahluaTable;

/**
 * Does the host's part: boots the module for the side named by the first argument, passes each
 * line of standard input to WLLogAppend (TARGET, tab, TEXT; a line with no tab is a call with a
 * missing argument), then prints the WLLogStatus table. The JVM's exit runs the module's
 * shutdown hook, which drains the queue and closes the files.
 */
public final class LoggingExample {
    public static void main(String[] args) throws IOException {
        // Locale.ROOT keeps upper-casing independent of the default locale. A missing argument, or
        // a name that is not a Side constant, throws here before boot.
        Side side = Side.valueOf(args[0].toUpperCase(Locale.ROOT));
        ModuleLogger logger = new ModuleLogger() {
            @Override
            public void info(String event, String format, Object... values) {
                System.err.println("INFO " + event + " " + String.format(format, values));
            }

            @Override
            public void error(String event, Throwable error, String format, Object... values) {
                System.err.println("ERROR " + event + " " + String.format(format, values));
                error.printStackTrace();
            }
        };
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

        BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
        for (String line = input.readLine(); line != null; line = input.readLine()) {
            int tab = line.indexOf('\t');
            // With no tab, the whole line is the target and the text is null.
            boolean appended = tab < 0
                    ? LoggingRuntimeModule.append(line, null)
                    : LoggingRuntimeModule.append(line.substring(0, tab), line.substring(tab + 1));
            // Prints the module's answer for each line. False means the line was refused.
            System.out.println(appended);
        }

        // This is read before the JVM exits, so lines the writer has not yet drained can still
        // count as queued.
        KahluaTable status = LoggingRuntimeModule.status();
        for (String field : new String[] {"ready", "queued", "dropped", "rolled"}) {
            System.out.println(field + " = " + status.rawget(field));
        }
    }
}
