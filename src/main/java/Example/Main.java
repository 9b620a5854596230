/*
 * Builds the controller list through DeviceRecognizer, prints each controller with its channels
 * and whether each channel is a source or target, and prints the source write-protect state. Then,
 * per controller, an emulated one gets a generated disk read across an error range plus a
 * data-backed disk written and read back, while an AHCI one has every channel identified and its
 * first target disk written and read back. Each CopyBuffer returned by a read is handed back to
 * CopyBufferManager once printed.
 */
package Example;

import DalmeTix.AHCI.AHCIController;
import DalmeTix.AHCI.AHCIDisk;
import DalmeTix.ATAChannel;
import DalmeTix.ATAController;
import DalmeTix.ATADeviceException;
import DalmeTix.ATAIdentifyStatusWithData;
import DalmeTix.Emulators.EmulatedChannel;
import DalmeTix.Emulators.EmulatedController;
import DalmeTix.Emulators.EmulatedDiskBase;
import DalmeTix.Emulators.EmulatedDiskWithData;
import DalmeTix.Emulators.EmulatedInfo;
import DalmeTix.Enums.ATADeviceLocation;
import DalmeTix.Enums.ATAIdentifyStatus;
import DalmeTix.Enums.EmulatedType;
import DalmeTix.Enums.IOMode;
import DalmeTix.GPIO.GPIOMediator;
import DalmeTix.SCSI.SCSIIdentifyStatusWithData;
import DalmeTix.System.DeviceRecognizer;

import Common.Block;
import Common.Buffers.CopyBuffer;
import Common.Buffers.CopyBufferManager;
import Common.Enums.FillType;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * Пример приложения: запускает библиотеку так же, как приложение дубликатора, показывает контроллеры и каналы,
 * определяет диск, пишет и читает сектора.
 */
public final class Main {

    public static void main(String[] args) throws Exception {
        ATAController[] controllers = new DeviceRecognizer().GetControllers();
        for (ATAController controller : controllers) {
            System.out.println("Controller: " + controller.FriendlyName() + " (" + controller.getClass().getSimpleName() + ")");
            for (ATAChannel channel : controller.Channels()) {
                System.out.println("  Channel " + channel.Index() + ": " + channel.Port() + (channel.IsTarget() ? ", target" : ", source"));
            }
        }
        // Без библиотеки GPIO защита от записи источника читается как выключенная
        System.out.println("Source write protect: " + GPIOMediator.Instance().IsWriteProtectedSource());
        // Controllers of any other kind are listed above but exercised by neither demo.
        for (ATAController controller : controllers) {
            if (controller instanceof EmulatedController) {
                RunEmulated((EmulatedController) controller);
            } else if (controller instanceof AHCIController) {
                RunAHCI((AHCIController) controller);
            }
        }
        System.exit(0); // потоки светодиодов GPIOMediator работают до его Stop()
    }

    private static void RunEmulated(EmulatedController controller) throws ATADeviceException {
        EmulatedChannel source = controller.Channel(0);
        // The disk is built with read errors, and the array {100} holds the LBA that the later
        // read of 96..103 is meant to hit; 2048 matches the sector count given to CreateDisk.
        EmulatedInfo info = new EmulatedInfo(EmulatedType.WithReadErrors, 1, new long[]{100}, FillType.LBANumber, "", "", 1, 2048);
        source.CreateDisk(2048, info, "Example Disk");
        ATAIdentifyStatusWithData identify = source.IdentifyDevice(ATADeviceLocation.dlMaster, 1000);
        // The cast assumes the emulated channel returns SCSIIdentifyStatusWithData; any other
        // identify type would throw ClassCastException here.
        System.out.println("Identify channel 0: " + identify.Status() + ", model "
                + ((SCSIIdentifyStatusWithData) identify).SCSIDeviceInformation().Model() + ", "
                + ((SCSIIdentifyStatusWithData) identify).SCSIDeviceInformation().SectorsCount() + " sectors");

        EmulatedDiskBase disk = (EmulatedDiskBase) source.MasterDevice();
        CopyBuffer sectors = disk.ReadSectors(7, 2, IOMode.DMA, 1000);
        // Two sectors are read from LBA 7, so LBA 8 begins at byte (8 - 7) * 512 = 512 of the
        // buffer.
        System.out.println("Read LBA 7..8: " + sectors.Result().DiskResult() + ", sector 8 starts with \""
                + Text(sectors.Buffer(), 512, 4) + "\"");
        CopyBufferManager.Instance().Free(sectors);
        // Eight sectors from 96 reach 103 and so include LBA 100, so this read is expected to
        // report the error rather than Ok.
        CopyBuffer bad = disk.ReadSectors(96, 8, IOMode.DMA, 1000);
        System.out.println("Read LBA 96..103 (error LBA 100): " + bad.Result().DiskResult());
        CopyBufferManager.Instance().Free(bad);

        EmulatedChannel target = controller.Channel(1);
        // The data disk is backed by a direct buffer of 64 * 512 = 32768 bytes, room for 64
        // sectors, so LBA 5 lies well inside it.
        EmulatedDiskWithData dataDisk = EmulatedDiskWithData.Create(target, 1, ByteBuffer.allocateDirect(64 * 512));
        CopyBuffer data = new CopyBuffer(512);
        // The read-back below prints the first 8 bytes of LBA 5 to compare against these eight
        // ASCII bytes.
        data.FillBuffer("DalmeTix".getBytes(StandardCharsets.US_ASCII));
        System.out.println("Write LBA 5 on channel 1: " + dataDisk.Write(data, 5, 1, 1000).DiskResult());
        CopyBuffer back = dataDisk.Read(new Block(5, 1), IOMode.DMA, 1000, false, false);
        System.out.println("Read back LBA 5: " + back.Result().DiskResult() + ", \"" + Text(back.Buffer(), 0, 8) + "\"");
        CopyBufferManager.Instance().Free(back);
    }

    private static void RunAHCI(AHCIController controller) throws ATADeviceException {
        AHCIDisk target = null;
        for (ATAChannel channel : controller.Channels()) {
            // Each channel is identified at its master location with a 5000 ms timeout; channels
            // without a detected disk are reported and skipped.
            ATAIdentifyStatusWithData identify = channel.IdentifyDevice(ATADeviceLocation.dlMaster, 5000);
            if (identify.Status() != ATAIdentifyStatus.idsDiskDetected) {
                System.out.println("Identify SATA channel " + channel.Index() + ": " + identify.Status());
                continue;
            }
            // The disk object is built from the identify data and attached as the channel's master
            // before its model, serial and sizes are read from it.
            AHCIDisk disk = new AHCIDisk(channel, identify.DeviceInfo());
            channel.SetMasterDevice(disk);
            System.out.println("Identify SATA channel " + channel.Index() + ": " + disk.Model() + ", serial " + disk.SerialNumber()
                    + ", " + disk.SectorCount() + " sectors of 512 bytes, logical sector " + disk.SectorSize());
            // Only the first channel that is a target is written to; source disks are only
            // identified.
            if (target == null && channel.IsTarget()) {
                target = disk;
            }
        }
        if (target == null) {
            return;
        }
        byte[] data = new byte[2 * 512];
        // The marker lands at byte 512, the start of the second sector, so of LBA 9..10 it is LBA
        // 10 that carries it, and LBA 9 is written as zeros.
        System.arraycopy("DalmeTix".getBytes(StandardCharsets.US_ASCII), 0, data, 512, 8);
        System.out.println("Write LBA 9..10 on SATA channel " + target.Channel().Index() + ": " + target.WriteSectors(data, 9, 2).DiskResult());
        // Reading LBA 10 alone puts that sector at offset 0 of the returned buffer, which is why
        // Text reads from 0.
        CopyBuffer back = target.ReadSectors(10, 1, IOMode.DMA, 5000);
        System.out.println("Read back LBA 10: " + back.Result().DiskResult() + ", \"" + Text(back.Buffer(), 0, 8) + "\"");
        CopyBufferManager.Instance().Free(back);
    }

    /**
     * Absolute get leaves the buffer's position unchanged; trim also drops zero bytes at either
     * end, since they are below the space character, so a padded field prints short.
     */
    private static String Text(ByteBuffer buffer, int offset, int length) {
        byte[] text = new byte[length];
        for (int i = 0; i < length; i++) {
            text[i] = buffer.get(offset + i);
        }
        return new String(text, StandardCharsets.US_ASCII).trim();
    }
}
