/*
 * Reads an image-relative sector range by running one ReadSectorsCommand per extent piece on the
 * underlying disk. Each piece writes into consecutive bytes of a single shared CopyBuffer. The
 * disk result of the latest piece is kept, while long results and operation times are summed. An
 * unmapped sector marks the result Error, and a failed piece keeps its own result; both stop the
 * loop, leaving earlier pieces in the buffer.
 */
package DalmeTix.ImageFile;

import DalmeTix.Commands.ReadSectorsCommand;

import Common.Buffers.CopyBuffer;
import Common.DiskResultWithData;
import Common.Enums.DiskResult;

public class FragmentedImageFileReadSectorsCommand extends ReadSectorsCommand
{
    private final ExtentList __SectorRanges;

    public FragmentedImageFileReadSectorsCommand(FragmentedImageFile Disk)
    {
        super(Disk);
        __SectorRanges = Disk.GetRanges();
    }

    private CopyBuffer ReadExtent(long startLba, long extentLength, CopyBuffer buffer)
    {
        // the extent's sectors are on the disk under the image file
        ReadSectorsCommand cmd = new ReadSectorsCommand(((FragmentedImageFile) __Disk).GetUnderlyingDisk(), buffer);
        cmd.Set(startLba, (int) extentLength, __Mode, __Timeout, __UseReadLong);
        cmd.run();
        return cmd.Result();
    }

    private int GetFirstExtentOffset()
    {
        // Sector distance of the start LBA from the first extent's VCN, e.g. LBA 120 and VCN 100
        // give 20.
        return (int) (__LBA - __SectorRanges.GetExtents()[0].GetVCN());
    }

    private int GetBufferSize(Extent datarun, long offset)
    {
        // Bytes from a sector offset to the extent end: length 50 and offset 40 give 5120.
        return (int) (datarun.GetLength() - offset) * 512;
    }

    @Override
    public void run()
    {
        DiskResultWithData res = DiskResultWithData.CreateEmpty();
        CopyBuffer copyBuffer = SetupBuffer(res);

        long currentSector = __LBA;
        int offset = 0;
        long sectorsLeft = __LBCount;

        while(sectorsLeft > 0)
        {
            int mappingIndex = __SectorRanges.MappingIndexFor(currentSector);
            if(mappingIndex < 0)
            {
                copyBuffer.Result().SetDiskResult(DiskResult.Error);
                return;
            }
            Extent currentExtent = __SectorRanges.GetExtents()[mappingIndex];
            long extentLength = currentExtent.GetLength();

            if(extentLength > sectorsLeft)
                extentLength = sectorsLeft;

            long offsetInExtent = currentSector - currentExtent.GetVCN();

            if((offsetInExtent + extentLength) > currentExtent.GetLength())
            {
                extentLength = currentExtent.GetLength() - offsetInExtent;
            }

            long targetClusterSize = extentLength * 512;

            // The view starts at this piece's byte offset in the shared buffer, so the sub-command
            // fills only its own span.
            DiskResultWithData extentResult = ReadExtent(currentExtent.GetLCN() + offsetInExtent, extentLength, new CopyBuffer(copyBuffer, offset, copyBuffer.Buffer().limit())).Result();

            // Each piece overwrites the disk result, so after a full read it reflects the last
            // extent.
            copyBuffer.Result().SetDiskResult(extentResult.DiskResult());
            copyBuffer.Result().SetLongResult(extentResult.LongResult() + copyBuffer.Result().LongResult());
            copyBuffer.Result().SetOperationTime(extentResult.OperationTime() + copyBuffer.Result().OperationTime());
            if(!extentResult.OK()) // a failed extent ends the read with its result
                return;

            // The offset advances by bytes and the sector counters by sectors, keeping buffer
            // position and LBA in step.
            offset += targetClusterSize;
            sectorsLeft -= extentLength;
            currentSector += extentLength;
        }
    }
}
