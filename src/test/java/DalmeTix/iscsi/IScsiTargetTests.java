package DalmeTix.iscsi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

/**
 * Logging in to and out of a target through iscsiadm, for a portal on this machine. iscsiadm is absent here; the
 * other runs put a fake iscsiadm, which logs its arguments, first on the PATH of a second JVM (PATH can't change
 * inside one) and run main below there, with the session's sysfs tree in the directory DalmeTix.SysFsRoot names.
 */
public class IScsiTargetTests
{
    private static final String IQN = "iqn.2003-01.org.linux-iscsi.test:storage";
    private static final String PORTAL = "127.0.0.1:3260";

    /**
     * Not static, so each test gets a fresh directory with its own bin, log and sysfs tree.
     */
    @TempDir
    Path Dir;

    /** In the second JVM: logs in (prints the error, if any) or logs out */
    public static void main(String[] args) throws Exception
    {
        IScsiConnection connection = new IScsiConnection(IQN, PORTAL);
        // Any other argument logs out.
        if (args[0].equals("login"))
        {
            try
            {
                IScsiController controller = new IScsiController();
                IScsiTarget target = IScsiTarget.ConnectToTarget(controller, connection);
                target.GetChannel(0, false);
                IScsiChannel source = target.GetChannel(1, true);
                // print, not println: the test compares the whole output, e.g. "2 true" for two
                // channels whose source is found.
                System.out.print(controller.Channels().size() + " " + (controller.FindSourceDisk() == source.Disk()));
            }
            catch (ISCSIConnectionException ex)
            {
                System.out.print(ex.Error());
            }
        }
        else
            IScsiTarget.UnLoginTarget(connection.IPPort, connection.IQN);
        // Exit value 0 also after a login error, which reaches the test on stdout; exit also ends
        // the JVM while other threads still run.
        System.exit(0);
    }

    /**
     * Runs main(action) with a fake iscsiadm that prints errorOutput to stderr or, without it, open-iscsi's
     * progress lines of a successful login to stdout; returns the calls and the output
     */
    private List<String> RunWithFakeIscsiadm(String action, String errorOutput, StringBuilder output) throws Exception
    {
        Path bin = Files.createDirectories(Dir.resolve("bin"));
        Path log = Dir.resolve("iscsiadm.log");
        Path script = bin.resolve("iscsiadm");
        String node = "[iface: default, target: " + IQN + ", portal: " + PORTAL.replace(':', ',') + "]";
        // "$*" logs each call as one line of its arguments joined by spaces, so a retry shows as a
        // second line.
        Files.writeString(script, "#!/bin/sh\necho \"$*\" >> " + log + "\n" + (errorOutput.isEmpty()
                ? "echo 'Logging in to " + node + "'\necho 'Login to " + node + " successful.'\n"
                : "echo '" + errorOutput + "' >&2\n"));
        assertTrue(script.toFile().setExecutable(true));
        // Emptied so the log holds only this run's calls.
        Files.writeString(log, "");

        // The child JVM needs this JVM's library path and class path to load the native library
        // and this class.
        ProcessBuilder builder = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-Djava.library.path=" + System.getProperty("java.library.path"), "-DDalmeTix.SysFsRoot=" + Dir,
                "-cp", System.getProperty("java.class.path"), IScsiTargetTests.class.getName(), action);
        // bin goes first so this fake iscsiadm is found before any other on the PATH.
        builder.environment().put("PATH", bin + ":" + System.getenv("PATH"));
        // Discarded so the child never blocks on an unread stderr pipe.
        builder.redirectError(ProcessBuilder.Redirect.DISCARD);
        Process process = builder.start();
        // Read to the end before waitFor, so a full stdout pipe cannot stall the child.
        output.append(new String(process.getInputStream().readAllBytes()));
        assertEquals(0, process.waitFor());
        return Files.readAllLines(log);
    }

    @Test
    public void LoginFailsAfterTheRetryWhenIscsiadmIsAbsent()
    {
        long start = System.currentTimeMillis();
        ISCSIConnectionException ex = assertThrows(ISCSIConnectionException.class,
                () -> IScsiTarget.ConnectToTarget(new IScsiController(), new IScsiConnection(IQN, PORTAL)));

        assertEquals(IScsiConnectionError.LOGIN_CHAP_WRONG, ex.Error());
        assertTrue(System.currentTimeMillis() - start >= 1000); // the retry comes a second later
    }

    @Test
    public void LoginFailsAfterTheRetryWhenIscsiadmPrintsAnError() throws Exception
    {
        StringBuilder output = new StringBuilder();
        List<String> calls = RunWithFakeIscsiadm("login",
                "iscsiadm: Login failed to authenticate with target", output);

        String login = "--mode node --targetname " + IQN + " --portal " + PORTAL + " --login";
        // The first login and its retry, with identical arguments.
        assertEquals(Arrays.asList(login, login), calls);
        assertEquals("LOGIN_CHAP_WRONG", output.toString());
    }

    @Test
    public void LoginFindsTheSessionsLunsAndTheControllerHoldsTheirChannels() throws Exception
    {
        // session 1 to the portal, SCSI host 7, LUN 0 on /dev/sdta and LUN 1 on /dev/sdtb
        Path session = Dir.resolve("class/iscsi_session/session1");
        Files.createDirectories(session);
        Files.writeString(session.resolve("targetname"), IQN + "\n");
        Path connection = Files.createDirectories(session.resolve("device/connection1:0/iscsi_connection/connection1:0"));
        Files.writeString(connection.resolve("address"), "127.0.0.1\n");
        Files.writeString(connection.resolve("port"), "3260\n");
        for (int lun = 0; lun < 2; lun++)
        {
            // LUN 0 gets sdta and LUN 1 sdtb, from 'a' + lun.
            Files.createDirectories(session.resolve("device/target7:0:0/7:0:0:" + lun + "/block/sdt" + (char) ('a' + lun)));
            // The state files say running, so the disks' wait on them ends.
            Path device = Files.createDirectories(Dir.resolve("class/scsi_device/7:0:0:" + lun + "/device"));
            Files.writeString(device.resolve("state"), "running\n");
        }

        StringBuilder output = new StringBuilder();
        RunWithFakeIscsiadm("login", "", output);

        assertEquals("2 true", output.toString());
    }

    @Test
    public void UnLoginRunsLogoutOfTheTargetAndPortal() throws Exception
    {
        List<String> calls = RunWithFakeIscsiadm("logout", "", new StringBuilder());

        assertEquals(Arrays.asList("--mode node --targetname " + IQN + " --portal " + PORTAL + " -u"), calls);
    }
}
