/*
 * Emulates failing sector ranges per channel for disk commands. Activate registers an instance in
 * a static map keyed by port and then channel, Destroy installs its ranges, Restore empties them
 * and Deactivate removes the instance. Commands call GetDestructionJNIStatus,
 * GetDestructionATAStatus or GetDestructionStatus, which find the channel's instance, take the
 * first matching range, sleep for its delay and translate the outcome into an int code, an ATA
 * result or a Result. ReadError reports the error byte of the shortest overlapping range. Every
 * read or replacement of the range arrays holds one static monitor shared by all instances.
 */
package DalmeTix.Emulators;

import DalmeTix.ATAChannel;
import DalmeTix.Enums.PortCommutation;

import Common.ATAResultWithData;
import Common.ATAStatus;
import Common.Enums.ATAResult;
import Common.Enums.DiskResult;
import Common.Result;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DarthVader {
    /**
     * Parallel arrays: index i describes one range, with [i][0] as first LBA and [i][1] as last
     * LBA, both inclusive, and the same index in the other arrays giving its delay in milliseconds
     * and its flags.
     */
    private long[][] __Ranges = new long[0][2];
    private long[] __Timeouts = new long[0];
    private boolean[] __WriteErrorModifiers = new boolean[0];
    private boolean[] __TimeoutModifiers = new boolean[0];
    private byte[] __ErrorByteModifiers = new byte[0];

    private static final Object __RangesMonitor = new Object();

    /**
     * Filled with an empty channel map for every PortCommutation value at class load, so lookups
     * by port normally find a map.
     */
    private static final Map<PortCommutation, Map<ATAChannel, DarthVader>> __BadEmulators;

    static {
        Map<PortCommutation, Map<ATAChannel, DarthVader>> badEmulators = new HashMap<PortCommutation, Map<ATAChannel, DarthVader>>();
        for (PortCommutation portType: PortCommutation.values()){
            badEmulators.put(portType, new HashMap<ATAChannel, DarthVader>());
        }

        __BadEmulators = badEmulators;
    }

    /**
     * Sleeps for the matched range's delay so the caller blocks like a slow device; if interrupted
     * it logs, restores the interrupt flag and still returns the result.
     */
    private static Result GetDestructionStatus (DarthVader badEmulator, long lba, int count, boolean isReading) {
        Result result = badEmulator.IsDestroyed(lba, count, isReading);

        Long timeout = result.ElapsedTimeInMs();
        try {
            if (timeout > 0) {
                Thread.sleep(timeout);
            }
        } catch (InterruptedException ex) {
            Logger.getLogger(DarthVader.class.getName()).log(Level.SEVERE, null, ex);
            Thread.currentThread().interrupt();
        }

        return result;
    }

    /**
     * Returns null when the channel is null or has not been activated, which the callers treat as
     * no emulation.
     */
    public static DarthVader GetCurrent(ATAChannel channel) {
        if (channel == null) {
            return null;
        }

        PortCommutation port = channel.Port();

        if (__BadEmulators.containsKey(port)) {

            Map<ATAChannel, DarthVader> emulators = __BadEmulators.get(port);

            if (emulators.containsKey(channel)) {
                return emulators.get(channel);
            }
        }

        return null;
    }

    public ATAStatus ReadError(long lba, int count) {
        // Picks the shortest intersecting range, with ties going to the lowest index. Example:
        // ranges [100,199] and [150,159] with lba 155, count 1 both intersect; lengths 100 and 10
        // select the second's error byte. With no intersection both bytes are zero.
        synchronized(__RangesMonitor) {
            //при нескольких пересекающихся интервалах берем байт ошибки самого короткого
            ArrayList<Integer> intersections = new ArrayList<Integer>();
            for (int i = 0; i < __Ranges.length; i++) {
                if (Intersects(i, lba, count)) {
                    intersections.add(i);
                }
            }

            if (!intersections.isEmpty()) {
                int minIndex = intersections.get(0);

                for (int index: intersections) { //находим минимальный интервал
                    long currentCount = __Ranges[index][1] - __Ranges[index][0] + 1;
                    long minCount = __Ranges[minIndex][1] - __Ranges[minIndex][0] + 1;

                    if (currentCount < minCount) {
                        minIndex = index;
                    }
                }

                return ATAStatus.Create((byte)0, __ErrorByteModifiers[minIndex]);
            }
        }

        return ATAStatus.Create((byte)0, (byte)0);
    }

    private boolean Intersects(int i, long lba, int count) {
        long rangeStart = __Ranges[i][0];
        long rangeEnd = __Ranges[i][1];
        // The query covers lba through lba+count-1. Example: range [10,20] with lba 5, count 5
        // covers 5..9; 10 > 9, so there is no intersection.
        boolean noIntersection = rangeStart > lba + count - 1 || lba > rangeEnd;

        return !noIntersection;
    }

    private Result IsDestroyed(long lba, int count, boolean isReading) {
        synchronized(__RangesMonitor) {

            for (int i = 0; i < __Ranges.length; i++) {
                // Reads match any range, writes only ranges whose write-error flag is set, and the
                // first match in array order wins, not the shortest.
                if ((isReading || __WriteErrorModifiers[i]) && CheckRanges(i, lba, count)) {
                    return new Result(__TimeoutModifiers[i] ? DiskResult.Timeout : DiskResult.Error).SetElapsedTime(__Timeouts[i], TimeUnit.MILLISECONDS);
                }
            }

        }

        return Result.OK;
    }

    /**
     * Three cases: the range contains lba, the range lies inside lba..lba+count-1, or it starts
     * before lba+count and reaches lba+count or beyond. Example: range [10,20] with lba 5, count
     * 10 fails the first two tests and passes the third, since 10 < 15 and 20 >= 15.
     */
    private boolean CheckRanges(int i, long lba, int count) {
        if (__Ranges[i][0] <= lba && __Ranges[i][1] >= lba) {
            return true;
        }

        if (__Ranges[i][0] >= lba && __Ranges[i][1] < lba + count) {
            return true;
        }

        return __Ranges[i][0] < lba + count && __Ranges[i][1] >= lba + count;
    }

    public static boolean GetStatus(ATAChannel channel) {
        return GetCurrent(channel) != null;
    }

    public static void Destroy(ATAChannel channel, long[] startSectors, long[] endSectors, boolean[] writeErrorModifiers, long[] timeouts, boolean[] timeoutModifiers, byte[] errorByteModifiers) {
        // Any null argument, or a channel that was not activated, makes this a silent no-op.
        if (channel == null || startSectors == null  || endSectors == null || writeErrorModifiers == null  || timeouts == null || timeoutModifiers == null || errorByteModifiers == null) {
            return;
        }

        DarthVader badEmulator = GetCurrent(channel);

        if (badEmulator == null) {
            return;
        }

        synchronized(__RangesMonitor) {

            // Start and end sectors are copied into a new array, but the other four arrays are
            // stored by reference, so later changes by the caller affect the emulation.
            long[][] ranges = new long[startSectors.length][2];
            for (int i = 0; i < startSectors.length; i++) {
                ranges[i][0] = startSectors[i];
                ranges[i][1] = endSectors[i];
            }

            // Replaced together under the monitor, so IsDestroyed and ReadError see either the
            // whole old set or the whole new set.
            badEmulator.__Ranges = ranges;
            badEmulator.__WriteErrorModifiers = writeErrorModifiers;
            badEmulator.__Timeouts = timeouts;
            badEmulator.__TimeoutModifiers = timeoutModifiers;
            badEmulator.__ErrorByteModifiers = errorByteModifiers;

        }
    }

    public static void Restore(ATAChannel channel) {
        DarthVader badEmulator = GetCurrent(channel);

        if (badEmulator == null) {
            return;
        }

        synchronized(__RangesMonitor) {
            // The instance stays registered with no ranges, so checks return OK at once without
            // sleeping.
            badEmulator.__Ranges = new long[0][2];
            badEmulator.__WriteErrorModifiers = new boolean[0];
            badEmulator.__TimeoutModifiers = new boolean[0];
            badEmulator.__Timeouts = new long[0];
            badEmulator.__ErrorByteModifiers = new byte[0];

        }
    }

    /**
     * Returns 0 for no emulator or no match, 1 for a timeout range and -1 for an error range, the
     * codes WriteSectorsCommand maps.
     */
    public static int GetDestructionJNIStatus (ATAChannel channel, long lba, int count, boolean isReading) {
        DarthVader badEmulator = GetCurrent(channel);

        if (badEmulator == null) {
            return 0;
        }

        Result result = GetDestructionStatus(badEmulator, lba, count, isReading);
        if (result.OK()) {
            return 0;
        } else if (result.Timeout()) {
            return 1;
        }

        return -1;
    }

    public static ATAResultWithData GetDestructionATAStatus (ATAChannel channel, long lba, int count, boolean isReading) {
        DarthVader badEmulator = GetCurrent(channel);

        if (badEmulator == null) {
            return ATAResultWithData.EmptyOkResult();
        }

        Result result = GetDestructionStatus(badEmulator, lba, count, isReading);
        if (result.OK()) {
            return ATAResultWithData.EmptyOkResult();
        } else if (result.Timeout()) {
            // The delay is reported in nanoseconds, so a 250 ms range gives 250,000,000.
            return new ATAResultWithData(ATAResult.ataDRQTimeout, result.ElapsedTime(TimeUnit.NANOSECONDS));
        }

        return new ATAResultWithData(ATAResult.ataERR, result.ElapsedTime(TimeUnit.NANOSECONDS));
    }

    public static Result GetDestructionStatus (ATAChannel channel, long lba, int count, boolean isReading) {
        DarthVader badEmulator = GetCurrent(channel);

        if (badEmulator == null) {
            return Result.OK;
        }

        return GetDestructionStatus(badEmulator, lba, count, isReading);
    }

    /**
     * Calling it again keeps the existing instance and its ranges.
     */
    public static void Activate(ATAChannel channel) {
        if (channel == null) {
            return;
        }

        PortCommutation portType = channel.Port();

        if (!__BadEmulators.containsKey(portType)) {
            __BadEmulators.put(portType, new HashMap<ATAChannel, DarthVader>());
        }

        Map<ATAChannel, DarthVader> emulators = __BadEmulators.get(portType);
        if (!emulators.containsKey(channel)) {
            emulators.put(channel, new DarthVader());
        }
    }

    /**
     * Drops the instance with its ranges; later checks on this channel return OK.
     */
    public static void Deactivate(ATAChannel channel) {
        if (channel == null) {
            return;
        }

        PortCommutation portType = channel.Port();

        if (__BadEmulators.containsKey(portType)) {
            Map<ATAChannel, DarthVader> emulators = __BadEmulators.get(portType);

            if (emulators.containsKey(channel)) {
                emulators.remove(channel);
            }
        }
    }

}
