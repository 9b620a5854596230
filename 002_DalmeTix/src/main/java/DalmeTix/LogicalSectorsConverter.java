/*
 * Maps requests counted in 512-byte standard sectors onto an ILogicalSectorsSupportedDevice with a
 * larger logical sector size. Read and Write split each request into chunks of at most
 * MaxStandardSectorsPerTransfer and turn each chunk into whole logical sectors. Both stop at the
 * first failed command and return its result. Unaligned reads drop the extra leading bytes by
 * shifting them out, and unaligned writes read, merge and write back. Both share one temp buffer
 * for saving caller data and end with a new success result that carries the summed command time.
 */
package DalmeTix;

import Common.ATAResultWithData;
import Common.Buffers.CopyBuffer;
import Common.Enums.ATAResult;
import Common.Enums.DiskResult;
import Common.Result;

import java.nio.ByteBuffer;
import java.util.concurrent.TimeUnit;

public class LogicalSectorsConverter<TBuffer,TResult>
{
    private final ILogicalSectorsSupportedDevice<TBuffer, TResult> __Device;
    private final int __LogicalSectorSize;
    private final int __MaxStandardSectorsPerTransfer;
    private TBuffer __TempBuffer=null;
    public LogicalSectorsConverter(ILogicalSectorsSupportedDevice<TBuffer, TResult> device)
    {
        if(device==null)
            throw new IllegalArgumentException("device == null");
        __Device=device;
        __LogicalSectorSize=__Device.SectorSize();
        __MaxStandardSectorsPerTransfer=__Device.MaxStandardSectorsPerTransfer();
    }
    public long ToLogicalSector(long sector)
    {
        // Division truncates to the containing logical sector: with 4096-byte sectors, sector 9
        // gives 9*512/4096 = 1.
        return sector*512/__LogicalSectorSize;
    }
    private int ToLogicalSectorCount(long sectorCount)
    {
        // Rounds up so a partly covered logical sector still counts: 9 standard sectors at 4096
        // bytes give ceil(4608/4096) = 2.
        return (int)Math.ceil(sectorCount * 512d / __LogicalSectorSize);
    }
    public long ToMaxStdSector(long logicalSector)
    {
        // Last standard sector inside a logical sector: logical 1 at 4096 bytes gives 2*4096/512-1
        // = 15.
        return (logicalSector+1)*__LogicalSectorSize/512-1;
    }
    private ByteBuffer GetBuffer(TBuffer buffer)
    {
        if(buffer instanceof ByteBuffer)
            return (ByteBuffer)buffer;
        if(buffer instanceof CopyBuffer)
            return ((CopyBuffer)buffer).Buffer();
        throw new UnsupportedOperationException("buffer is unsupproted");
    }
    private TBuffer GetTempBuffer()
    {
        // Created once and reused by later Read and Write calls, so each save overwrites the
        // previous one.
        if(__TempBuffer==null)
            __TempBuffer=__Device.CreateTempBuffer();
        return __TempBuffer;
    }
    private ByteBuffer SaveBufferInTemp(ByteBuffer buffer)
    {
        // Copies the buffer's whole capacity from index 0 into the temp buffer, whatever its
        // position and limit; a smaller temp buffer makes put throw BufferOverflowException.
        ByteBuffer tempByteBuffer=GetBuffer(GetTempBuffer());
        tempByteBuffer.clear();
        ByteBuffer bufferToPut=buffer.duplicate();
        bufferToPut.clear();
        tempByteBuffer.put(bufferToPut);
        tempByteBuffer.clear();
        return tempByteBuffer;
    }
    private long ProcessResult(TResult result)
    {
        // -1 marks failure; otherwise the time is added to a total that callers treat as
        // nanoseconds.
        if(result instanceof Result)
        {
            Result res;
            res=(Result)result;
            if(!res.OK())
                return -1;
            return res.ElapsedTime(TimeUnit.NANOSECONDS);
        }
        if(result instanceof ATAResultWithData)
        {
            ATAResultWithData res;
            res=(ATAResultWithData)result;
            if (!res.IsOK())
                return -1;
            return res.Time();
        }
        throw new UnsupportedOperationException("result is unsupproted");
    }

    @SuppressWarnings("unchecked")
	private TResult CreateSuccessResult(TResult lastResult, int sectorCount, long totalTime)
    {
        // The type of the last result picks the success type; the ATA form reports sectorCount*512
        // bytes.
        if(lastResult instanceof Result)
        {
        	Result res=new Result(DiskResult.Ok);
        	res.SetElapsedTimeInNs(totalTime);
            return (TResult)res;
        }
        if(lastResult instanceof ATAResultWithData)
        {
            return (TResult)(new ATAResultWithData(ATAResult.ataOk,totalTime,sectorCount*512L));
        }
        throw new UnsupportedOperationException("result is unsupproted");
    }
    private void ShiftBufferLeft(ByteBuffer buffer,int transferSize,int byteCount)
    {
        // The duplicate leaves the caller's position and limit untouched; bytes
        // byteCount..transferSize move to index 0 through an array because the ranges overlap.
        ByteBuffer bufferToShift=buffer.duplicate();
        bufferToShift.clear();
        byte[] bytes=new byte[transferSize-byteCount];
        bufferToShift.position(byteCount);
        bufferToShift.get(bytes);
        bufferToShift.clear();
        bufferToShift.put(bytes);
    }
    /**
     * Fills buffer from index 0 with sectorCount standard sectors starting at startSector, one
     * command per chunk; each command reads whole logical sectors, so extra leading and trailing
     * bytes can arrive.
     */
    public TResult Read(TBuffer buffer,long startSector,int sectorCount,int timeout)
    {
        int bufferOffset=0;
        int sectorsRead=0;
        long totalTime=0;
        TResult result=null;
        ByteBuffer mainBuffer=GetBuffer(buffer);
        mainBuffer.clear();
        while (sectorsRead<sectorCount)
        {
            long curSector=startSector+sectorsRead;
            long curLogicalSector=ToLogicalSector(curSector);
            int sectorsLeft=sectorCount-sectorsRead;
            int sectorsToRead=sectorsLeft<__MaxStandardSectorsPerTransfer?sectorsLeft:__MaxStandardSectorsPerTransfer;
            int logicalSectorCount=ToLogicalSectorCount(sectorsToRead);
            // Each command gets the part of timeout, in milliseconds, left after the earlier
            // commands.
            int timeoutForCommand=timeout-(int)TimeUnit.NANOSECONDS.toMillis(totalTime);
            int transferSize=logicalSectorCount*__LogicalSectorSize;

            // If the covering logical sectors won't fit after bufferOffset, the device reads into
            // index 0 instead, after the earlier data has been saved to the temp buffer.
            if(transferSize>mainBuffer.capacity()-bufferOffset)
            {
                // Only the still-requested bytes are copied to bufferOffset in the saved copy,
                // which then replaces the whole buffer.
                transferSize=sectorsLeft*512;
                // Сохраняем буфер во временном
                ByteBuffer savedBuffer=SaveBufferInTemp(mainBuffer);
                // Сохраняем секторы в буфере
                result=__Device.ReadLogicalSectors(curLogicalSector,logicalSectorCount,buffer,0,timeoutForCommand);
                mainBuffer.clear().limit(transferSize);
                savedBuffer.position(bufferOffset);
                savedBuffer.put(mainBuffer).clear();
                mainBuffer.clear();
                mainBuffer.put(savedBuffer).clear();
            }
            else
            {
                // Сохраняем секторы в буфере
                result=__Device.ReadLogicalSectors(curLogicalSector,logicalSectorCount,buffer,bufferOffset,timeoutForCommand);
            }
            // Плюсуем время
            long commandTimeNano=ProcessResult(result);
            // Не удалось?
            if(commandTimeNano<0)
                return result;
            totalTime+=commandTimeNano;
            // Высчитываем, сколько мы лишних получили данных
            long startSectorOffset=curSector-curLogicalSector*__LogicalSectorSize/512;
            int startByteOffset=(int)startSectorOffset*512;
            // Если лишнее получили
            if(startSectorOffset>0)
            {
                // Смещаем все влево на размер лишнего
                ShiftBufferLeft(mainBuffer,transferSize,startByteOffset);
            }
            // Плюсуем считанное к счетчику
            sectorsRead+=transferSize/512-startSectorOffset;
            // Плюсуем смещение в буфере
            bufferOffset+=transferSize-startByteOffset;
        }
        // The counter includes everything read past the skipped lead, so 9 sectors from sector 9
        // count 16-1 = 15 and finish in one pass.
        return CreateSuccessResult(result,sectorCount,totalTime);
    }
    /**
     * Writes sectorCount standard sectors from sourceBuffer starting at startSector, and every
     * command uses a fixed timeout of 20000.
     */
    public TResult Write(TBuffer sourceBuffer,long startSector,int sectorCount)
    {
        int bufferOffset=0;
        int sectorsWritten=0;
        int stdSectorsPerLogicalSector=__LogicalSectorSize / 512;
        TResult result=null;
        long totalTime=0;
        GetBuffer(sourceBuffer).clear();
        while (sectorsWritten<sectorCount)
        {
            int sectorsLeft=sectorCount-sectorsWritten;
            int sectorsToWrite=sectorsLeft<__MaxStandardSectorsPerTransfer?sectorsLeft:__MaxStandardSectorsPerTransfer;
            long currentSector=startSector+sectorsWritten;
            long currentLogicalSector=ToLogicalSector(currentSector);
            long lastLogicalSector=ToLogicalSector(currentSector+sectorsToWrite-1);
            int logicalSectorCount=(int)(lastLogicalSector-currentLogicalSector+1);
            int bytesToWrite=sectorsToWrite*512;
            int transferSize=logicalSectorCount*__LogicalSectorSize;

            // Sectors before currentSector inside its logical sector: sector 10 at 8 per logical
            // sector gives 10-8 = 2, so the data starts at byte 1024.
            int startLbaOffset=(int)(currentSector-currentLogicalSector*stdSectorsPerLogicalSector);
            int startByteOffset=startLbaOffset*512;

            // An aligned start with a whole number of logical sectors is written straight from
            // bufferOffset; any other case reads the covering sectors and merges into them.
            if(startLbaOffset<=0&&sectorsToWrite%stdSectorsPerLogicalSector<=0)
            {
                result=__Device.WriteLogicalSectors(currentLogicalSector,logicalSectorCount,sourceBuffer,bufferOffset,20000);
            }
            else
            {
                int maxTransferSize=__Device.MaxStandardSectorsPerTransfer()*512;
                // Если сверхлимитная передача
                if(transferSize>maxTransferSize)
                {
                    // Over the transfer limit, the chunk is recounted as the logical sectors
                    // needed for sectorsToWrite, and everything from startByteOffset to their end
                    // becomes the data to write.
                    logicalSectorCount=ToLogicalSectorCount(sectorsToWrite);
                    transferSize=logicalSectorCount*stdSectorsPerLogicalSector*512;
                    bytesToWrite=transferSize-startByteOffset;
                    sectorsToWrite=bytesToWrite/512;
                }
                ByteBuffer sourceByteBuffer=GetBuffer(sourceBuffer);
                // The data to write is sliced from the saved copy, so it survives the device read
                // that overwrites the source buffer.
                ByteBuffer savedBuffer=SaveBufferInTemp(sourceByteBuffer);
                // Получаем ByteBuffer сохранения данных для записи
                savedBuffer.position(bufferOffset).limit(bufferOffset+bytesToWrite);
                // Запоминаем данные, которые нужно будет записать
                ByteBuffer bytesToPut=savedBuffer.slice();
                savedBuffer.clear();
                // Читаем все данные, которые нужно перезаписать

                TResult readRes=__Device.ReadLogicalSectors(currentLogicalSector,logicalSectorCount,sourceBuffer,0,20000);
                // The covering sectors were read into the source buffer at index 0; on failure the
                // caller's contents are put back before returning.
                if(ProcessResult(readRes)<0)
                {
                    // Восстанавливаем исходные данные
                    sourceByteBuffer.clear();
                    sourceByteBuffer.put(savedBuffer).clear();
                    return readRes;
                }
                // Устанавливаем позицию
                sourceByteBuffer.position(startByteOffset);
                // Записываем данные для записи в буфер на свои места
                sourceByteBuffer.put(bytesToPut);
                sourceByteBuffer.clear();
                // Перезаписываем данные
                result=__Device.WriteLogicalSectors(currentLogicalSector,logicalSectorCount,sourceBuffer,0,20000);
                // Восстанавливаем исходные данные
                sourceByteBuffer.clear();
                // The caller's contents are restored before the write result is checked, so they
                // come back whether or not the write succeeded.
                sourceByteBuffer.put(savedBuffer).clear();
            }
            long commandTime=ProcessResult(result);
            // Не удалось?
            if(commandTime<0)
                return result;
            totalTime+=commandTime;

            sectorsWritten+=sectorsToWrite;
            bufferOffset+=bytesToWrite;
        }
        return CreateSuccessResult(result,sectorCount,totalTime);
    }
}
