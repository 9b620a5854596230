/*
 * Serves sector reads of a fragmented image through a 2 MiB read-ahead buffer. On a miss,
 * DoReadSectors refills the buffer from the requested LBA with as many sectors as fit, clamped to
 * the image end, using the parent's extent-mapped read. It then copies the requested sectors out
 * of the buffer. A request still not covered goes straight to the parent. The buffer's start LBA
 * and the status of its fill read are shared state, and every hit returns that stored status.
 */
package DalmeTix.ImageFile;

import DalmeTix.ATADevice;
import DalmeTix.ATADeviceException;

import java.io.IOException;
import java.nio.ByteBuffer;

public class CachedFragmentedImageFile extends FragmentedImageFile
{
    private static final int CACHE_SIZE = 2 * 1024 * 1024;
    private final ByteBuffer __Cache;
    /**
     * -1 means nothing has been loaded yet, which IsCached treats as a miss.
     */
    private long __CacheStartLBA = -1;
    private int __CachedReadResult = -1;

    public CachedFragmentedImageFile(ATADevice UnderlyingDisk, ExtentList Extents) throws ATADeviceException, IOException
    {
        super(UnderlyingDisk, Extents);
        __Cache = ByteBuffer.allocateDirect(CACHE_SIZE);
    }

    private int ReadFromCache(ByteBuffer Buffer, long LBA, int LBCount)
    {
        ByteBuffer slice = __Cache.slice();
        // Byte range inside the cache: with the cache starting at LBA 1000, a request for LBA 1010
        // with 4 sectors copies bytes 5120 up to 7168.
        long sourceOffsetBytes = (LBA - __CacheStartLBA) * 512;
        long sourceOffsetBytesEnd = sourceOffsetBytes + (LBCount * 512);

        slice.position((int) sourceOffsetBytes).limit((int) sourceOffsetBytesEnd);
        Buffer.put(slice);

        return __CachedReadResult;
    }

    private boolean IsCached(long LBA, int LBCount)
    {
        if(__CacheStartLBA < 0)
            return false;

        // One past the last cached sector, so the range test below is end-exclusive; a fill
        // clamped near the image end shrinks the limit and this bound with it.
        long lastCachedLba = __CacheStartLBA + (__Cache.limit() / 512);
        return LBA >= __CacheStartLBA && ((LBA + LBCount) <= lastCachedLba);
    }

    private void UpdateCache(boolean LBA48Supported, boolean UseDMA, long LBA, int Timeout)
    {
        __CacheStartLBA = LBA;
        // Read ahead as many sectors as fit into the cache, clamped to the end of the image
        int lbCount = (int) Math.min(__Cache.capacity() / 512, SectorCount() - LBA);
        __Cache.position(0).limit(lbCount * 512);
        int deviceId = OpenDevice(true, false);
        // The fill reads into a slice, so the cache's own position stays 0 and ReadFromCache
        // offsets from the start.
        __CachedReadResult = super.DoReadSectors(__Cache.slice(), deviceId, LBA48Supported, UseDMA, LBA, lbCount, Timeout);
    }

    @Override
    public int DoReadSectors(ByteBuffer Buffer, int DeviceID, boolean LBA48Supported, boolean UseDMA, long LBA, int LBCount, int Timeout)
    {
        if (!IsCached(LBA, LBCount))
            UpdateCache(LBA48Supported, UseDMA, LBA, Timeout);

        if (!IsCached(LBA, LBCount)) // more than the cache holds, or past the end of the image
            return super.DoReadSectors(Buffer, DeviceID, LBA48Supported, UseDMA, LBA, LBCount, Timeout);

        return ReadFromCache(Buffer, LBA, LBCount);
    }
}
