/*
 * Maps the AHCI controller's registers through the Native class when the object is built, then
 * splits the native DMA buffers into pairs, one pair per physical port. AHCIChannel picks up its
 * pair by port index. Construction throws IllegalStateException if the native library is missing
 * or mapping returns a nonzero code. FindSourceDisk identifies the device on channel 0 and sets it
 * as that channel's master device.
 */
package DalmeTix.AHCI;

import DalmeTix.ATAIdentifyStatusWithData;
import DalmeTix.Enums.ATADeviceLocation;
import DalmeTix.Enums.ATAIdentifyStatus;
import DalmeTix.HDDController;
import DalmeTix.System.DeviceRecognizer;

import Common.Buffers.CopyBuffer;

import com.google.common.collect.ImmutableList;

import java.nio.ByteBuffer;

/**
 * Встроенный контроллер AHCI платы DQ77KB (00:1f.2), управляемый из пространства пользователя через libAHCI.
 */
public class AHCIController extends HDDController
{
    private static final String NAME = "Intel AHCI SATA Controller";
    private static final int BUFFERS_PER_PORT = 2;

    /**
     * Буферы DMA по физическим портам, по два на порт.
     */
    private final ImmutableList<CopyBuffer[]> __NativeBuffers;

    /**
     * @param address Физический адрес регистров контроллера (ABAR, "Memory at" в lspci).
     */
    public AHCIController(long address)
    {
        super(0, NAME, DeviceRecognizer.AddUnitTypeToName(NAME), true);

        int result;
        try
        {
            result = Native.MapController(address);
        }
        catch (UnsatisfiedLinkError ex)
        {
            // Без библиотеки AHCI контроллер недоступен: распознаватель использует эмулятор
            throw new IllegalStateException("AHCI library is not loaded", ex);
        }
        // Any nonzero mapping result is fatal, and the code is included in the message.
        if (result != 0)
        {
            throw new IllegalStateException(String.format("AHCI controller at 0x%x is not mapped: %d", address, result));
        }

        ByteBuffer[] portBuffers = Native.CreatePortBuffers();
        ImmutableList.Builder<CopyBuffer[]> buffers = ImmutableList.builder();
        // The port count is the buffer count divided by two, rounded down, so an odd last buffer
        // is not used. For example, 8 buffers give 4 ports with ids 0-1, 2-3, 4-5 and 6-7.
        for (int port = 0; port < portBuffers.length / BUFFERS_PER_PORT; port++)
        {
            CopyBuffer[] portCopyBuffers = new CopyBuffer[BUFFERS_PER_PORT];
            for (int i = 0; i < BUFFERS_PER_PORT; i++)
            {
                // The id equals the buffer's index in portBuffers.
                int id = port * BUFFERS_PER_PORT + i;
                portCopyBuffers[i] = new CopyBuffer(portBuffers[id], id);
            }
            buffers.add(portCopyBuffers);
        }
        __NativeBuffers = buffers.build();
    }

    public ImmutableList<CopyBuffer[]> NativeBuffers()
    {
        return __NativeBuffers;
    }

    /**
     * Диск, с которого копируют, подключён к каналу 0.
     */
    @Override
    public AHCIDisk FindSourceDisk()
    {
        // Channel 0 is cast to AHCIChannel, so it must be one, or the cast throws
        // ClassCastException.
        AHCIChannel channel = (AHCIChannel) GetChannelByIndex(0);
        ATAIdentifyStatusWithData status = channel.IdentifyDevice(ATADeviceLocation.dlMaster, 20000);
        if (status.Status() != ATAIdentifyStatus.idsDiskDetected)
        {
            // Returns null for any identify outcome other than a detected disk: timeout, abort or
            // not detected.
            return null;
        }
        AHCIDisk disk = new AHCIDisk(channel, status.DeviceInfo());
        channel.SetMasterDevice(disk);
        return disk;
    }
}
