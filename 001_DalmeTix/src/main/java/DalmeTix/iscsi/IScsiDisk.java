/*
 * Presents a LUN reached over an iSCSI session as a SCSI disk. Sector count and size are cached
 * from the base capacity read, with -1 standing for "not read yet". Readiness means the Linux
 * sysfs state file for the device says "running" and a capacity read succeeds. Sector reads run on
 * one worker thread so a caller can stop waiting once the timeout passes. IdStatus refreshes
 * capacity and then joins readiness with the channel's address, IQN and LUN, and CloseDevice shuts
 * the worker down before the base close.
 */
package DalmeTix.iscsi;

import DalmeTix.Enums.ATAIdentifyStatus;
import DalmeTix.SCSI.DeviceConfigurationIdentifySector;
import DalmeTix.SCSI.SCSIDisk;
import DalmeTix.System.ExtensionRecognizer;

import Common.ATAResultWithData;
import Common.Enums.ATAResult;
import Common.Result;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class IScsiDisk extends SCSIDisk {
    /**
     * -1 means unknown; every ReadCapacity call overwrites both cached values.
     */
    private int __SectorSize=-1;
    private long __SectorCount=-1L;
    /**
     * One thread, so submitted reads run one at a time in the order they were submitted.
     */
    private ExecutorService __ReadThread = Executors.newSingleThreadExecutor();

    public IScsiDisk(IScsiChannel channel, String deviceLetters, int linuxDeviceId, boolean isSource) {
        super(channel, deviceLetters, linuxDeviceId);
        // A disk opened as a source is marked read-only.
        __IsReadOnly=isSource;
    }

    @Override
    public IScsiChannel Channel() {
        return (IScsiChannel) super.Channel();
    }

    @Override
    public IScsiIdStatus IdStatus() {
        // Refreshes the cache so the status reports current capacity, not the first values cached.
        ReadCapacity();
        return new IScsiIdStatus(WaitRDY(0) == ATAResult.ataOk ? ATAIdentifyStatus.idsDiskDetected : ATAIdentifyStatus.idsNotDetected,
                SectorCount(), SectorSize(), Model(), SerialNumber(),
                Channel().Connection.IPPort, Channel().Connection.IQN, Channel().Lun);
    }

    @Override
    public ATAResultWithData SetMaxAddress(long lba) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public Result ReadDeviceConfigurationOverlay() {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public Result SetDeviceConfigurationOverlay(DeviceConfigurationIdentifySector dco) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public Result RestoreDeviceConfigurationOverlay() {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public int SectorSize() {
        if (__SectorSize==-1) ReadCapacity();
        return __SectorSize;
    }

    @Override
    public long SectorCount() {
        if (__SectorCount == -1L) ReadCapacity();
        return __SectorCount;
    }

    @Override
    public Result ReadCapacity() {
        Result readCap = super.ReadCapacity();
        // Number carries the sector count and IntegerSubresult the sector size; both are stored
        // whatever the result's status.
        __SectorCount = readCap.Number();
        __SectorSize = readCap.IntegerSubresult();
        return readCap;
    }

    @Override
    public ATAResult WaitRDY(int millis) {
        long start = System.currentTimeMillis(), elapsed;
        // For example, OSDeviceId 3 and Lun 1 give .../scsi_device/3:0:0:1/device/state; channel
        // and target are fixed at 0.
        Path path = Paths.get(ExtensionRecognizer.SysFsPath("/sys/class/scsi_device/") + OSDeviceId() + ":0:0:" +Channel().Lun + "/device/state");
        // The do-while runs the check at least once, so WaitRDY(0) from IdStatus is a single
        // check.
        do {
            try {
                if (Files.exists(path))
                if (Files.readAllLines(path, Charset.defaultCharset()).get(0).equals("running"))
                    if (ReadCapacity().OK())
                        return ATAResult.ataOk;
            } catch (IOException e) {
                // Read errors are printed and polling continues until the deadline.
                e.printStackTrace();
            }
            elapsed = System.currentTimeMillis() - start;
        } while (elapsed < millis);
        return ATAResult.ataRDYTimeout;
    }

    @Override
    public boolean GetPowerOnChannel() {
        return true;
    }

    @Override
    public void CloseDevice() {
        __ReadThread.shutdown();
        Stop();
        super.CloseDevice();
    }

    /**
     * Lets the anonymous Callable reach the base read; calling DoReadSectors from inside it would
     * reach this override and submit again.
     */
    private int DoReadSectorsFromSuper(ByteBuffer buffer, int deviceId, boolean LBA48Supported, boolean useDMA, long LBA, int LBCount, int timeout) {
        return super.DoReadSectors(buffer,deviceId,LBA48Supported,useDMA,LBA,LBCount,timeout);
    }

    // The read runs on a worker thread so that it can be abandoned once the timeout expires
    @Override
    public int DoReadSectors(ByteBuffer buffer, int deviceId, boolean LBA48Supported, boolean useDMA, long LBA, int LBCount, int timeout) {
        Future<Integer> future = __ReadThread.submit(new Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                return DoReadSectorsFromSuper(buffer, deviceId, LBA48Supported, useDMA, LBA, LBCount, timeout);
            }
        });
        try {
            // The same timeout bounds both the base read and this wait.
            int result = future.get(timeout, TimeUnit.MILLISECONDS);
            // Any nonzero status from the base read is returned as 0x0051; 0 passes through.
            return result == 0 ? result : 0x0051;
        } catch (TimeoutException timeoutException){
            future.cancel(true); // abandoned: not run later if still queued, interrupted if running
            return 0x10000;
        } catch (Exception exception) {
            // Covers interruption and any exception thrown by the read itself.
            return 0x0051;
        }
    }

}
