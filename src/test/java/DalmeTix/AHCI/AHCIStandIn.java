package DalmeTix.AHCI;

import static org.junit.jupiter.api.Assertions.assertEquals;

import DalmeTix.ATAIdentifyStatusWithData;
import DalmeTix.Enums.ATADeviceLocation;
import DalmeTix.Enums.ATAIdentifyStatus;
import DalmeTix.Enums.PortCommutation;
import DalmeTix.System.DQ77KBRecognizer;

/**
 * The AHCI controller of the tests, made as DQ77KBRecognizer makes it from the lspci listing, on the libAHCI
 * stand-in (stubs/native/AHCI.c). The stand-in reads its settings (AHCI_STUB_*<port>, system properties here)
 * when the controller maps it.
 */
final class AHCIStandIn
{
    /**
     * The listing is parsed as DQ77KBRecognizer parses lspci output. The controller's registers
     * are at the address given in the "Memory at" line.
     */
    static final String LSPCI = "00:1f.2 SATA controller: Intel Corporation 7 Series/C210 Series Chipset Family 6-port SATA Controller [AHCI mode] (rev 04) (prog-if 01 [AHCI 1.0])\n"
            + "\tFlags: bus master, 66MHz, medium devsel, latency 0, IRQ 27\n"
            + "\tMemory at f7d16000 (32-bit, non-prefetchable) [size=2K]\n";

    private static final class Recognizer extends DQ77KBRecognizer
    {
        AHCIController Create()
        {
            return (AHCIController) CreateController(AHCI_CONTROLLER_PHRAZE, LSPCI, PortCommutation.SATA);
        }
    }

    private AHCIStandIn()
    {
    }

    /**
     * @param settings Pairs: name (without the port number), port, value.
     */
    static AHCIController Controller(Object... settings)
    {
        // Removes every AHCI_STUB_ property left by an earlier call, so a controller sees only the
        // settings it was given.
        for (String name : System.getProperties().stringPropertyNames())
        {
            if (name.startsWith("AHCI_STUB_"))
            {
                System.clearProperty(name);
            }
        }
        // Settings come in triples. A length that is not a multiple of 3 throws
        // ArrayIndexOutOfBoundsException. For example, ("X", 2, 7) sets AHCI_STUB_X2 to "7".
        for (int i = 0; i < settings.length; i += 3)
        {
            System.setProperty("AHCI_STUB_" + settings[i] + settings[i + 1], String.valueOf(settings[i + 2]));
        }
        return new Recognizer().Create();
    }

    static AHCIChannel Channel(AHCIController controller, int channelIndex)
    {
        return (AHCIChannel) controller.GetChannelByIndex(channelIndex);
    }

    /**
     * Identifies the disk on the channel and puts it there.
     */
    static AHCIDisk Disk(AHCIController controller, int channelIndex)
    {
        AHCIChannel channel = Channel(controller, channelIndex);
        ATAIdentifyStatusWithData identify = channel.IdentifyDevice(ATADeviceLocation.dlMaster, 1000);
        assertEquals(ATAIdentifyStatus.idsDiskDetected, identify.Status());
        AHCIDisk disk = new AHCIDisk(channel, identify.DeviceInfo());
        channel.SetMasterDevice(disk);
        return disk;
    }

    /**
     * Sectors whose every byte is (lba mod 251 + seed): no two sectors of a 256-sector portion are alike.
     */
    static byte[] Pattern(long lba, int count, int seed)
    {
        byte[] data = new byte[count * 512];
        for (int i = 0; i < data.length; i++)
        {
            // For example, lba 250 with seed 3 gives 253 in every byte of the first sector and 3
            // in every byte of the second. Sums above 127 wrap in the byte cast.
            data[i] = (byte) ((lba + i / 512) % 251 + seed);
        }
        return data;
    }

    static byte[] Bytes(java.nio.ByteBuffer buffer, int offset, int length)
    {
        byte[] bytes = new byte[length];
        for (int i = 0; i < length; i++)
        {
            // Absolute get, so the buffer's position is left as it was.
            bytes[i] = buffer.get(offset + i);
        }
        return bytes;
    }
}
