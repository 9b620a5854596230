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
     * @param retries Retry count
     * @return Write sectors command
     */
    WriteSectorsCommand CreateWriteSectorsCommand(byte[] data, long lba, int sectorCount, int retries);

    /**
     * Create command for write data to disk
     * @param data Data for write
     * @param lba Disk offset in sectors
     * @param sectorCount Data length in sectors
     * @param retries Retry count
     * @return Write sectors command
     */
    WriteSectorsCommand CreateWriteSectorsCommand(CopyBuffer data, long lba, int sectorCount, int retries);

    /**
     * Create command for read data from disk
     * @param lba Disk offset in sectors
     * @param sectorCount Sectors count
     * @param ioMode Mode of read
     * @param bufferBlockSize Block size for stored in {@link CopyBuffer}
     * @param useCopyBuffer Use {@link CopyBuffer} for store data
     * @param retries Retry count
     * @return Read sectors command
     */
    ReadSectorsCommand CreateReadSectorsCommand(long lba, int sectorCount, IOMode ioMode, int bufferBlockSize, boolean useCopyBuffer, int retries);

}
