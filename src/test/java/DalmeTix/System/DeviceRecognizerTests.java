/*
 * Runs the example program in a JVM of its own and checks the controller and channel listing it
 * prints. With no stubs the emulated controller is expected. With the stub programs first on PATH
 * and the native libraries from target/native, the AHCI, USB and iSCSI controllers are expected. A
 * third run points the lspci stub at a written listing that has no memory line and expects the
 * emulator again. The last test calls DQ77KBRecognizer.CreateControllers directly on listing text
 * to see when an AHCIController is built.
 */
package DalmeTix.System;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import DalmeTix.AHCI.AHCIController;
import DalmeTix.ATAController;
import DalmeTix.ATADeviceException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * The start as the application makes it: the example program (new DeviceRecognizer().GetControllers()) in a JVM of its
 * own, on this machine as it is and with the stand-ins (stubs/bin first on PATH, target/native on java.library.path).
 */
class DeviceRecognizerTests {

    /**
     * Header line of the 00:1f.2 entry, without detail lines: each test appends the "Memory at" or
     * I/O line it needs.
     */
    private static final String SATA = "00:1f.2 SATA controller: Intel Corporation 6-port SATA Controller [AHCI mode]\n";

    /**
     * Starts the child with this JVM's own java binary and class path, so the example loads the
     * same compiled classes, and returns everything it wrote to stdout.
     */
    private static String RunExample(boolean standIns, Map<String, String> environment) throws IOException, InterruptedException {
        List<String> command = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path")));
        if (standIns) {
            // Only when standIns is true are native libraries loaded from target/native.
            command.add("-Djava.library.path=" + new File("target/native").getAbsolutePath());
        }
        command.add("Example.Main");
        // Stderr is thrown away because only stdout is read. An unread stderr pipe could fill up
        // and block the child.
        ProcessBuilder builder = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD);
        if (standIns) {
            // stubs/bin goes before the inherited PATH, so its programs are found ahead of system
            // programs with the same name.
            builder.environment().put("PATH", new File("stubs/bin").getAbsolutePath() + File.pathSeparator + System.getenv("PATH"));
        }
        // The caller's entries are applied after PATH, so they add to or replace what was set
        // above.
        builder.environment().putAll(environment);
        Process process = builder.start();
        // Stdout is read to the end before waitFor, so the child can't block on a full pipe. The
        // output then serves as the failure message if the exit code isn't 0.
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, process.waitFor(), output);
        return output;
    }

    @Test
    void WithoutTheBoardTheEmulatedControllerIsUsed() throws Exception {
        String output = RunExample(false, Map.of());
        assertTrue(output.startsWith("Controller: Emulated (EmulatedController)\n  Channel 0: Emulated, source\n"), output);
        assertTrue(output.contains("  Channel 3: Emulated, target\nSource write protect: false\n"), output);
        assertTrue(output.contains("Read back LBA 5: Ok, \"DalmeTix\""), output);
    }

    @Test
    void WithTheStandInsTheBoardsControllersAreFound() throws Exception {
        String output = RunExample(true, Map.of());
        assertTrue(output.startsWith("Controller: Forensic Intel AHCI SATA Controller (AHCIController)\n"), output);
        assertTrue(output.contains("Identify SATA channel 2: AHCI STAND-IN DISK, serial STANDIN0003"), output);
        assertTrue(output.contains("Identify SATA channel 3: AHCI STAND-IN DISK, serial STANDIN0002"), output);
        assertTrue(output.contains("Read back LBA 10: Ok, \"DalmeTix\""), output);
        assertTrue(output.contains("(USBController)\n  Channel 0: USB"), output);
        assertTrue(output.contains("(IScsiController)"), output);
        assertTrue(output.contains("Source write protect: false\n"), output);
    }

    @Test
    void ListingWithoutMemoryAtFallsBackToTheEmulator(@TempDir Path folder) throws Exception {
        Path listing = folder.resolve("lspci.txt");
        // The SATA entry has only an I/O port line and no "Memory at" line, so no AHCI register
        // address can be taken from it.
        Files.writeString(listing, SATA + "\tI/O ports at f070 [size=8]\n");
        // The LSPCI_STUB_LISTING environment variable tells the lspci stub which file to print.
        String output = RunExample(true, Map.of("LSPCI_STUB_LISTING", listing.toString()));
        assertTrue(output.startsWith("Controller: Emulated (EmulatedController)\n"), output);
    }

    /**
     * True as soon as any controller built from the listing is an AHCIController.
     */
    private static boolean HasAHCIController(String listing) throws ATADeviceException {
        for (ATAController controller : new DQ77KBRecognizer().CreateControllers(listing)) {
            if (controller instanceof AHCIController) {
                return true;
            }
        }
        return false;
    }

    @Test
    void AHCIControllerIsMadeOnlyFromThe00_1f_2EntryWithItsMemoryAddress() throws Exception {
        String other = "00:1f.3 SMBus: Intel Corporation 7 Series SMBus Controller\n\tMemory at f7e15000 (64-bit) [size=256]\n";
        assertTrue(HasAHCIController(other + SATA + "\tMemory at f7e16000 (32-bit, non-prefetchable) [size=2K]\n"));
        assertFalse(HasAHCIController(other));
        // There is a Memory line, but "zz" is not a hex address, so no AHCI controller is made.
        assertFalse(HasAHCIController(SATA + "\tMemory at zz (32-bit) [size=2K]\n"));
    }
}
