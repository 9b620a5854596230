/*
 * Presents an image file whose sectors lie scattered over an underlying disk as one contiguous
 * sector space. DoReadSectors translates each image sector through the ExtentList and splits a
 * read into one underlying read per extent piece. The sector count is the mapping length.
 * Max-address, configuration-overlay and read-long calls pass straight to the underlying disk, and
 * every write-command factory throws.
 */
package DalmeTix.ImageFile;

import DalmeTix.ATADevice;
import DalmeTix.ATADeviceException;
import DalmeTix.ATADisk;
import DalmeTix.Commands.ReadSectorsCommand;
import DalmeTix.Commands.WriteSectorsCommand;
import DalmeTix.Enums.IOMode;
import DalmeTix.SCSI.DeviceConfigurationIdentifySector;

import Common.ATAResultWithData;
import Common.ATAStatus;
import Common.Buffers.CopyBuffer;
import Common.Result;

import java.io.IOException;
import java.nio.ByteBuffer;

public class FragmentedImageFile extends ImageFile
{
    private final ExtentList __Ranges;

    public FragmentedImageFile(ATADevice UnderlyingDisk, ExtentList Extents) throws ATADeviceException, IOException
    {
        // The constructor requires an ATADisk; any other ATADevice fails the cast.
        super((ATADisk)UnderlyingDisk);
        __Ranges = Extents;
    }

    @Override
    public WriteSectorsCommand CreateWriteSectorsCommand(byte[] ByteData, long LBA, int Count, int Timeout)
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public WriteSectorsCommand CreateWriteSectorsCommand(CopyBuffer CopyBuffer, long LBA, int Count, int Timeout)
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public WriteSectorsCommand CreateWriteSectorsCommand(ByteBuffer ByteBuffer, long LBA, int Count, int Timeout)
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public int DoReadSectors(ByteBuffer Buffer, int DeviceID, boolean LBA48Supported, boolean UseDMA, long LBA, int LBCount, int Timeout)
    {
        long currentSector = LBA;
        int offset = 0;
        long sectorsLeft = LBCount;
        int lastResult = -1;

        // Each pass reads the largest piece that stays inside one extent and inside the remaining
        // count, then advances past it.
        while(sectorsLeft > 0)
        {
            // A negative index means the sector has no mapping, and the whole read returns -1;
            // earlier pieces stay in the buffer.
            int mappingIndex = __Ranges.MappingIndexFor(currentSector);
            if(mappingIndex < 0)
                return -1;

            Extent currentExtent = __Ranges.GetExtents()[mappingIndex];
            long extentLength = currentExtent.GetLength();

            if(extentLength > sectorsLeft)
                extentLength = sectorsLeft;

            // Trace of the clamping: an extent at VCN 100 of length 50, read from LBA 140 for 30
            // sectors, gives 30, then offset 40 trims it to 10. The remaining 20 sectors come from
            // the next extent at VCN 150.
            long offsetInExtent = currentSector - currentExtent.GetVCN();

            if((offsetInExtent + extentLength) > currentExtent.GetLength())
            {
                extentLength = currentExtent.GetLength() - offsetInExtent;
            }

            long targetClusterSize = extentLength * 512;

            // Positioning and slicing puts each piece right after the previous one in the caller's
            // buffer; it also leaves the caller's position moved.
            Buffer.position(offset);
            lastResult = __UnderlyingDisk.DoReadSectors(Buffer.slice(), DeviceID, LBA48Supported, UseDMA, currentExtent.GetLCN() + offsetInExtent, (int) extentLength, Timeout);
            // a failed extent ends the read with its result
            if(lastResult < 0 || lastResult == 0x1_00_00 || ATAStatus.Create((byte) lastResult, (byte) (lastResult >> 8)).Error)
                return lastResult;
            offset += targetClusterSize;
            sectorsLeft -= extentLength;
            currentSector += extentLength;
        }

        // With every piece read, this is the last extent's result; a count of 0 returns -1.
        return lastResult;
    }

    @Override
    protected long SectorCountInternal()
    {
        return __Ranges.GetMappingLength();
    }

    @Override
    public ReadSectorsCommand CreateReadSectorsCommand(long LBA, int LBCount, IOMode Mode, int Timeout, boolean UseReadLong, int SectorSizeWhenUsingReadLong)
    {
        // The command is bound to this image, not to the underlying disk.
        ReadSectorsCommand command = new ReadSectorsCommand(this);
        command.Set(LBA, LBCount, Mode, Timeout, UseReadLong, SectorSizeWhenUsingReadLong);
        return command;

    }

    @Override
    public ATAResultWithData SetMaxAddress(long Address)
    {
        // Max address applies to the physical disk, not to the image's sector space.
        return __UnderlyingDisk.SetMaxAddress(Address);
    }

    @Override
    public Result ReadDeviceConfigurationOverlay()
    {
        return __UnderlyingDisk.ReadDeviceConfigurationOverlay();
    }

    @Override
    public Result SetDeviceConfigurationOverlay(DeviceConfigurationIdentifySector Data)
    {
        return __UnderlyingDisk.SetDeviceConfigurationOverlay(Data);
    }

    @Override
    public Result RestoreDeviceConfigurationOverlay()
    {
        return __UnderlyingDisk.RestoreDeviceConfigurationOverlay();
    }

    @Override
    public ATAResultWithData ReadNativeMaxAddressExt()
    {
        return __UnderlyingDisk.ReadNativeMaxAddressExt();
    }

    @Override
    public ATAResultWithData ReadNativeMaxAddress()
    {
        return __UnderlyingDisk.ReadNativeMaxAddress();
    }

    @Override
    public ATAResultWithData ReadLong(long LBA, int Timeout)
    {
        // The LBA is passed unmapped, so it addresses the underlying disk directly.
        return __UnderlyingDisk.ReadLong(LBA, Timeout);
    }
}
