package DalmeTix.ImageFile;

import DalmeTix.ATADevice;
import DalmeTix.ATADeviceException;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Read-only image that serves reads from one 2 MiB window (4096 sectors of 512 bytes) of the
 * mapped image, refilled on every miss.
 */
public class CachedFragmentedImageFile extends FragmentedImageFile {
    private static final int CACHE_SIZE = 0x200000;

    /**
     * -1 marks an empty cache, so IsCached reports a miss until the first refill.
     */
    private long cacheStartLba = -1;
    private int cachedReadResult = -1;
    private final ByteBuffer cache = ByteBuffer.allocateDirect(CACHE_SIZE);

    public CachedFragmentedImageFile(ATADevice underlyingDisk, ExtentList extents)
    throws ATADeviceException, IOException {

        super(underlyingDisk, extents);
    }

    private int ReadFromCache(ByteBuffer buffer, long LBA, int LBCount) {
        ByteBuffer slice = cache.slice();
        // Byte offsets within the window, e.g. LBA = cacheStartLba + 3 and LBCount 2 copies bytes
        // 1536 to 2559.
        long offsetInCache = (LBA - cacheStartLba) * 512;
        long endOffsetInCache = offsetInCache + LBCount * 512;

        slice.position((int) offsetInCache).limit((int) endOffsetInCache);
        buffer.put(slice);
        return cachedReadResult;
    }

    private boolean IsCached(long LBA, int LBCount) {
        if (cacheStartLba < 0) {
            return false;
        }
        // One past the last cached sector: a window at 1000 holding 4096 sectors covers 1000 to
        // 5095.
        long lastCachedLba = cacheStartLba + cache.limit() / 512;
        return LBA >= cacheStartLba && LBA + LBCount <= lastCachedLba;
    }

    // Refills the cache with up to CACHE_SIZE bytes starting at startLba, clipped to the end of the image
    private void UpdateCache(boolean LBA48Supported, boolean useDMA, long startLba, int timeout) {
        cacheStartLba = startLba;
        // Clipped to the image end, e.g. a 1000-sector image refilled from 900 holds 100 sectors.
        int lbCount = (int) Math.min(CACHE_SIZE / 512, SectorCountInternal() - startLba);
        cache.position(0).limit(lbCount * 512);
        int deviceId = OpenDevice(true, false);
        // Calls super so the refill reads the extents directly and does not re-enter the cache
        // check.
        cachedReadResult = super.DoReadSectors(cache.slice(), deviceId, LBA48Supported, useDMA, startLba, lbCount,
            timeout
        );
    }

    /**
     * DoReadSectors - Reads sectors through the cache, refilling it when the requested range is not cached
     * @param buffer buffer to hold the read data, must at least be of size sector size*LBCount
     * @param deviceId ATA Device handle
     * @param LBCount number of LBs to read starting at LBA
     */
    @Override
    public int DoReadSectors(ByteBuffer buffer, int deviceId, boolean LBA48Supported, boolean useDMA, long LBA,
                                int LBCount, int timeout) {
        if (!IsCached(LBA, LBCount)) {
            UpdateCache(LBA48Supported, useDMA, LBA, timeout);
        }
        if (!IsCached(LBA, LBCount)) { // more than the cache holds, or past the end of the image
            return super.DoReadSectors(buffer, deviceId, LBA48Supported, useDMA, LBA, LBCount, timeout);
        }
        return ReadFromCache(buffer, LBA, LBCount);
    }
}
