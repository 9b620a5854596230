/*
 * Builds read-sector commands for an EWF image, where sector data comes from the image's EWF
 * reader instead of a device. The private constructor wires an extension into the base read
 * command, and each of its reads records Ok or Error on the disk. Create builds the command and
 * then fills in its parameters through Set.
 */
package DalmeTix.ImageFile.EWF;

import DalmeTix.Commands.ReadSectorsCommandExtensible;
import DalmeTix.Commands.ReadSectorsCommandExtension;
import DalmeTix.Enums.IOMode;

import Common.Enums.DiskResult;

import EWFExceptions.Checked.EWFIoException;
import EWFExceptions.Checked.EWFParseException;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Чтение секторов EWF-образа: данные берутся распакованными из EWF-читателя образа, а не с диска.
 */
public class EWFReadSectorsCommand extends ReadSectorsCommandExtensible {

    private EWFReadSectorsCommand(final EWFImageFile disk) {
        super(disk, new ReadSectorsCommandExtension() {
            @Override
            public void read(long offset, ByteBuffer buffer, int size) throws IOException {
                try {
                    disk.GetEWF().Read(offset, buffer, size);
                    disk.SetLastReadResult(DiskResult.Ok);
                } catch (EWFIoException | EWFParseException e) {
                    // The Error result is recorded before the exception is rethrown, so the disk's
                    // last read result matches the failure the caller sees as an IOException.
                    disk.SetLastReadResult(DiskResult.Error);
                    throw new IOException(e);
                }
            }
        });
    }

    public static EWFReadSectorsCommand Create(EWFImageFile disk, long LBA, int LBCount, IOMode mode, int timeout,
                                               boolean useReadLong, int allocationCount) {
        // The constructor is private, so outside code only gets commands from here, and Set always
        // runs before they are returned.
        EWFReadSectorsCommand command = new EWFReadSectorsCommand(disk);
        command.Set(LBA, LBCount, mode, timeout, useReadLong, allocationCount);
        return command;
    }
}
