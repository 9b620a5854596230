/*
 * Runs one command line through /bin/sh -c and collects standard output and standard error as
 * UTF-8 text. The public methods differ only in which stream they return and whether they log it.
 * A failure to start or to wait is logged and reported as empty output, with the exception message
 * as the error text. The exit code is not returned.
 */
package Common;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Выполняет командную строку через /bin/sh (каналы и перенаправления разрешены) и ждёт её завершения.
 */
public final class ShellHelper {

    private ShellHelper() {
    }

    private static String[] Run(String command) {
        try {
            Process process = new ProcessBuilder("/bin/sh", "-c", command).start();
            // Closing stdin gives the command an immediate end of input, so a command that reads
            // stdin cannot wait for it forever.
            process.getOutputStream().close();
            ByteArrayOutputStream error = new ByteArrayOutputStream();
            // stderr is drained on its own thread while this thread drains stdout; reading them
            // one after the other could block once the unread pipe fills.
            Thread errorReader = new Thread(() -> Copy(process.getErrorStream(), error));
            errorReader.start();
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            Copy(process.getInputStream(), output);
            errorReader.join();
            process.waitFor();
            return new String[]{output.toString(StandardCharsets.UTF_8), error.toString(StandardCharsets.UTF_8)};
        } catch (IOException | InterruptedException ex) {
            AtolaLogger.WriteError(ex);
            return new String[]{"", ex.getMessage()};
        }
    }

    private static void Copy(InputStream from, ByteArrayOutputStream to) {
        try {
            from.transferTo(to);
        } catch (IOException ex) {
            AtolaLogger.WriteError(ex);
        }
    }

    /**
     * @return Вывод ошибок команды (пустой, если ошибок не было).
     */
    public static String RunShellCommand(String command) {
        return Run(command)[1];
    }

    public static String RunShellCommandStdOut(String command) {
        return Run(command)[0];
    }

    /**
     * Выполняет команду и записывает в журнал оба потока вывода.
     */
    public static String RunShellCommandFull(String command) {
        String[] result = Run(command);
        AtolaLogger.Write(command + ": " + result[0] + result[1]);
        return result[0] + result[1];
    }
}
