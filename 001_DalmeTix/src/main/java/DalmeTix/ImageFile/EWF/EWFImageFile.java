/*
 * Presents an EWF image as a readable ATA disk. The constructor opens an EWFImageReadable over the
 * given source and keeps it for the object's lifetime. Sector reads go through a command built by
 * EWFReadSectorsCommand, which receives this image. Raw reads and writes are unsupported.
 */
package DalmeTix.ImageFile.EWF;

import DalmeTix.ATADeviceException;
import DalmeTix.Commands.ReadSectorsCommand;
import DalmeTix.ComplexAtaDisk;
import DalmeTix.Enums.IOMode;
import DalmeTix.ImageFile.ImageFile;

import Common.Buffers.CopyBuffer;
import Common.IReadable;

import EWFExceptions.Checked.EWFIoException;
import EWFExceptions.Checked.EWFParseException;

import EWFLib.EWFImageReadable;

import java.io.IOException;
import java.nio.ByteBuffer;

public class EWFImageFile extends ImageFile {

    /**
     * Set once in the constructor; if opening fails, construction fails, so no instance exists
     * without it.
     */
    private EWFImageReadable __EWF;

    public EWFImageFile(ComplexAtaDisk underlyingDisk, IReadable clusterLinerizer) throws ATADeviceException, IOException {
        super(underlyingDisk, "EWFImageFile");

        try {
            // Both EWF open failures are wrapped in an unchecked RuntimeException, so they escape
            // the declared ATADeviceException and IOException.
            this.__EWF = EWFImageReadable.Open(clusterLinerizer);
        } catch (EWFIoException | EWFParseException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public int DoReadSectors(ByteBuffer buffer, int deviceId, boolean LBA48Supported, boolean useDMA, long LBA, int LBCount, int timeout) {
        throw new UnsupportedOperationException("Not supported.");
    }

    @Override
    public int DoWriteSectors(ByteBuffer buffer, int deviceId, boolean LBA48Supported, long LBA, int LBCount) {
        throw new UnsupportedOperationException("Not supported.");
    }

    @Override
    public String FileName() {
        return super.FileName();
    }

    @Override
    public CopyBuffer ReadSectors(int allocationCount, long LBA, int LBCount, IOMode mode, int timeOut, boolean useReadLong) {
        // The command runs on the calling thread, and its result is read only after run returns.
        ReadSectorsCommand command = this.CreateReadSectorsCommand(LBA, LBCount, mode, timeOut, useReadLong, allocationCount);
        command.run();
        return command.Result();
    }

    @Override
    public ReadSectorsCommand CreateReadSectorsCommand(long LBA, int LBCount, IOMode mode, int timeout, boolean useReadLong, int allocationCount) {
        return EWFReadSectorsCommand.Create(this, LBA, LBCount, mode, timeout, useReadLong, allocationCount);
    }

    /**
     * Package-private, so only classes in this package can reach the opened EWF reader.
     */
    EWFImageReadable GetEWF() {
        return this.__EWF;
    }
}
