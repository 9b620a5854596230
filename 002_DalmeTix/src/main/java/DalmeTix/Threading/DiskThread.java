/*
 * Runs disk actions one at a time on a dedicated worker thread. A caller hands a block to
 * NotifyToPerformAction, which waits for any running action to end, stores the block and wakes
 * run(). run() then calls ProcessAction, which runs the subclass's PerformAction between pre and
 * post hooks and records timing. The two monitors and the __ActionStarted flag form the handshake
 * between caller and worker. Stop sets __Stopped, wakes the worker and joins it.
 */
package DalmeTix.Threading;

import DalmeTix.AHCI.AHCIController;
import DalmeTix.ATADisk;

import Common.AtolaLogger;
import Common.Block;
import Common.Enums.ATAResult;

import Threading.BlockWithResult;
import Threading.DiskOperationResult;

import java.nio.channels.ClosedChannelException;
import java.util.LinkedList;

public abstract class DiskThread extends Thread
{
    /**
     * Capacity of __BlockHistory; once it is full, the oldest entry is dropped before each add.
     */
    private static final int MAX_BLOCK_HISTORY_SIZE = 20;

    /**
     * Cleared to null by UpdateCurrentBlock; PerformAction must set it, or ProcessAction throws
     * unless the thread is stopping.
     */
    protected DiskOperationResult __ActionResult;
    protected Block __CurrentBlock;
    protected LinkedList<BlockWithResult> __BlockHistory;
    protected final ATADisk __Disk;
    protected static final Object __CommonMonitor = new Object();
    /**
     * Written and read by both the caller and the worker threads without volatile; it is rechecked
     * at each stage of the handshake.
     */
    protected boolean __Stopped;
    protected ATAResult __WaitReadyResult;
    protected final Object __ActionPerformingMonitor;
    protected final Object __StartActionMonitor;
    /**
     * True from NotifyToPerformAction until ProcessAction's finally clears it;
     * WaitActionPerforming polls it.
     */
    protected boolean __ActionStarted;
    protected long __LastActionTime;

    /**
     * Static, so it is shared by every DiskThread; it holds a System.nanoTime value, not a
     * duration.
     */
    protected static long __AnyDiskActionTime = 0;
    protected Exception __StopException;

    /**
     * Builds a thread with no disk; start() then skips the reset and readiness check, and the
     * priority is left unchanged.
     */
    protected DiskThread()
    {
        __Disk = null;

        __BlockHistory = new LinkedList<>();

        __StartActionMonitor = new Object();
        __ActionPerformingMonitor = new Object();

        setUncaughtExceptionHandler(new UncaughtExceptionHandler()
        {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                AtolaLogger.WriteError(e);
            }
        });
    }

    public DiskThread(ATADisk disk)
    {
        super();
        if (disk == null) { throw new IllegalArgumentException("disk");}

        __Disk = disk;
        __Stopped = false;

        __BlockHistory = new LinkedList<>();

        __StartActionMonitor = new Object();
        __ActionPerformingMonitor = new Object();

        __ActionStarted = false;
        setPriority(Thread.MAX_PRIORITY);
        setUncaughtExceptionHandler(new UncaughtExceptionHandler()
        {
            @Override
            public void uncaughtException(Thread t, Throwable e)
            {
                AtolaLogger.WriteError(e);
            }
        });
    }

    /**
     * Always clears the flag and block and records the timing in finally, even when an exception
     * is logged, so a failed action does not leave callers waiting.
     */
    protected void ProcessAction()
    {
        final long startTime = System.nanoTime();
        try
        {
            if (__CurrentBlock == null) {throw new UnsupportedOperationException(Thread.currentThread().getName() + " - ProcessAction() : __CurrentBlock == null");}

            PerformPreActions();
            PerformAction();

            // A stop request may end PerformAction early, so a missing result is accepted only
            // then.
            if (!__Stopped && __ActionResult == null) {throw new UnsupportedOperationException(Thread.currentThread().getName() + " - ProcessAction() : __ActionResult == null");}

            PerformPostActions();
        }
        catch (ClosedChannelException e)
        {
            AtolaLogger.WriteWarning(e);
        }
        catch (Exception e)
        {
            AtolaLogger.WriteUnexpected(e);
        }
        finally
        {
            __ActionStarted = false;
            __CurrentBlock = null;
            final long endTime = System.nanoTime();
            __AnyDiskActionTime = endTime;
            // Converts the elapsed nanoseconds to milliseconds, e.g. 2,500,000 ns gives 2.
            __LastActionTime = (endTime - startTime) / 1000000;
        }
    }
    protected abstract void PerformAction() throws ClosedChannelException;
    protected void PerformPreActions()
    {

    }
    protected void HandleException(Exception e)
    {
        AtolaLogger.WriteCritical(e);
    }
    /**
     * Runs before the finally in ProcessAction nulls __CurrentBlock, so the history keeps the
     * block just processed.
     */
    protected void PerformPostActions()
    {
        if (__Stopped) {return;}

        // LinkedList.remove() takes the head, which is the oldest entry, so the list stays at 20
        // or fewer.
        if (__BlockHistory.size() == MAX_BLOCK_HISTORY_SIZE) {__BlockHistory.remove();}
        __BlockHistory.add(new BlockWithResult(__CurrentBlock, __ActionResult));

    }

    protected void OnFinishProcess()
    {

    }

    protected void UpdateCurrentBlock(Block block)
    {
        if (block == null) { throw new IllegalArgumentException("block");}
        if ((int) block.Count() < 0) { throw new IllegalArgumentException("Integer value of block.LBCount() < 0");}
        __CurrentBlock = block;
        __ActionResult = null;
    }

    /**
     * Setting __ActionStarted releases the worker from its wait loop; it sees __Stopped and leaves
     * run().
     */
    public void Stop()
    {
        __Stopped = true;
        synchronized (__StartActionMonitor)
        {
            __ActionStarted = true;
            __StartActionMonitor.notify();
        }

        try
        {
            // Blocks until run() has returned and OnFinishProcess has run.
            join();
        }
        catch (InterruptedException ex)
        {
            AtolaLogger.WriteError(ex);
        }
        finally
        {
            __ActionStarted = false;
        }
    }

    @Override
    public void run()
    {
        try
        {
            while (!__Stopped)
            {
                synchronized (__StartActionMonitor)
                {
                    try
                    {
                        // The loop guards against spurious wakeups, and the __Stopped check lets
                        // Stop() end the wait.
                        while (!__ActionStarted)
                        {
                            __StartActionMonitor.wait();
                            if (__Stopped) {break;}
                        }
                    }
                    catch (InterruptedException ex)
                    {
                        AtolaLogger.WriteError(ex);
                    }

                    synchronized (__ActionPerformingMonitor)
                    {
                        // Leaves the outer while loop too, so no further action runs after a stop.
                        if (__Stopped) {break;}

                        ProcessAction();
                        // Wakes callers that are parked in WaitActionPerforming.
                        __ActionPerformingMonitor.notifyAll();
                    }
                }
            }
        }
        catch (Exception e)
        {
            HandleException(e);
        }
        finally
        {
            OnFinishProcess();
        }
    }

    /**
     * Does not wait for the new action to finish; callers use WaitActionPerforming or ActionResult
     * for that.
     */
    public void NotifyToPerformAction(Block block)
    {
        if (block == null) { throw new IllegalArgumentException("block");}
        if (__Stopped) {return;}

        WaitActionPerforming();

        // Stop() may have been called while this call waited for the previous action.
        if (__Stopped) {return;}
        synchronized (__StartActionMonitor)
        {
            UpdateCurrentBlock(block);
            __ActionStarted = true;
            __StartActionMonitor.notify();
        }

    }

    @Override
    public void start()
    {
        // For a disk whose controller is not AHCI, the channel is reset and checked for readiness
        // first; on failure the thread is never started and WaitReadyResult explains why.
        if (__Disk != null && !(__Disk.Channel().Controller() instanceof AHCIController))
        {
            __Disk.Channel().Reset(__Disk.Location());
            __WaitReadyResult = __Disk.WaitRDY(20000);

            if (!__WaitReadyResult.equals(ATAResult.ataOk))
            {
                __Stopped = true;
                return;
            }
        }

        super.start();
        try
        {
            // Gives the new thread time to reach its wait loop before the caller sends the first
            // action.
            Thread.sleep(400);
        }
        catch (InterruptedException ex)
        {
            AtolaLogger.WriteWarning(ex);
        }
    }

    /**
     * Polls instead of waiting once, because ProcessAction clears __ActionStarted outside
     * __ActionPerformingMonitor.
     */
    public void WaitActionPerforming()
    {
        int counter = 0;
        while (__ActionStarted)
        {
            synchronized (__ActionPerformingMonitor)
            {
                try
                {
                    if (__Stopped) {break;}
                    // The nonzero nanosecond argument makes this a short timed wait rather than
                    // the unbounded wait(0), so the loop rechecks the flags.
                    __ActionPerformingMonitor.wait(0, 100);
                    counter++;
                }
                catch (InterruptedException ex)
                {
                }
            }
        }
    }

    public DiskOperationResult ActionResult()
    {
        return __ActionResult;
    }

    public long LastActionTime()
    {
        return __LastActionTime;
    }

    public ATAResult WaitReadyResult()
    {
        return __WaitReadyResult;
    }

    public final ATADisk Disk()
    {
        return __Disk;
    }

    public static long AnyDiskActionTime()
    {
        return __AnyDiskActionTime;
    }

    public Exception StopException()
    {
        return __StopException;
    }

    public final boolean Stopped()
    {
        return __Stopped;
    }

    /**
     * Lets code outside a running action mark disk activity in the shared timestamp.
     */
    public static void UpdateAnyDiskAction()
    {
        __AnyDiskActionTime = System.nanoTime();
    }
}
