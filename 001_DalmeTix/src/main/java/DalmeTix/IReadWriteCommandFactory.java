package DalmeTix;

import DalmeTix.Commands.ReadSectorsCommand;
import DalmeTix.Commands.WriteSectorsCommand;
import DalmeTix.Enums.IOMode;

import Common.Buffers.CopyBuffer;

/**
 * Create command for read or write from/to disk
 */
public interface IReadWriteCommandFactory {

    /**
     * Create command for write data to disk
     * @param data Data for write
     * @param lba Disk offset in sectors
     * @param sectorCount Data length in sectors
     * @param timeout Command timeout
     * @return Write sectors command
     */
    WriteSectorsCommand CreateWriteSectorsCommand(byte[] data, long lba, int sectorCount, int timeout);

    /**
     * Create command for write data to disk
     * @param data Data for write
     * @param lba Disk offset in sectors
     * @param sectorCount Data length in sectors
     * @param timeout Command timeout
     * @return Write sectors command
     */
    WriteSectorsCommand CreateWriteSectorsCommand(CopyBuffer data, long lba, int sectorCount, int timeout);

    /**
     * Create command for read data from disk
     * @param lba Disk offset in sectors
     * @param sectorCount Sectors count
     * @param ioMode Mode of read
     * @param timeout Command timeout
     * @param useReadLong Read 1 block + ECC (READ LONG)
     * @param allocationCount Number of 2 MB units of the {@link CopyBuffer}
     * @return Read sectors command
     */
    ReadSectorsCommand CreateReadSectorsCommand(long lba, int sectorCount, IOMode ioMode, int timeout, boolean useReadLong, int allocationCount);

}
