/*
 * Static front to one java.util.logging logger, with a String and a Throwable overload for each
 * level; the Throwable forms pass the exception so its stack trace is logged. Critical and
 * unexpected messages go out at SEVERE like errors and differ only by their text prefix.
 */
package Common;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Журнал приложения: сообщения и исключения по уровням важности.
 */
public final class AtolaLogger {

    private static final Logger __Logger = Logger.getLogger("DalmeTix");

    /**
     * The private constructor means the class is used only through its static methods.
     */
    private AtolaLogger() {
    }

    public static void Write(String message) {
        __Logger.log(Level.INFO, message);
    }

    public static void Write(Throwable ex) {
        __Logger.log(Level.INFO, ex.toString(), ex);
    }

    public static void WriteWarning(String message) {
        __Logger.log(Level.WARNING, message);
    }

    public static void WriteWarning(Throwable ex) {
        __Logger.log(Level.WARNING, ex.toString(), ex);
    }

    public static void WriteError(String message) {
        __Logger.log(Level.SEVERE, message);
    }

    public static void WriteError(Throwable ex) {
        __Logger.log(Level.SEVERE, ex.toString(), ex);
    }

    public static void WriteCritical(String message) {
        __Logger.log(Level.SEVERE, "CRITICAL: " + message);
    }

    public static void WriteCritical(Throwable ex) {
        __Logger.log(Level.SEVERE, "CRITICAL: " + ex, ex);
    }

    public static void WriteUnexpected(Throwable ex) {
        __Logger.log(Level.SEVERE, "UNEXPECTED: " + ex, ex);
    }
}
