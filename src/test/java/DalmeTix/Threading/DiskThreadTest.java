/*
 * Drives DiskThread through Worker, whose action is a lambda that the tests can swap while the
 * thread runs. The cycle is start, NotifyToPerformAction with a block, WaitActionPerforming,
 * ActionResult, and Stop ends it. Tests cover an emulated disk and an AHCI disk whose image file
 * is named by a system property. They also cover a disk that never gets ready, where the thread
 * stays NEW and stopped, and a stopped worker that ignores new blocks. Actions that throw or
 * return null give a null result and no history entry, and the worker keeps running afterwards.
 */
package DalmeTix.Threading;

import DalmeTix.AHCI.AHCIController;
import DalmeTix.ATADisk;
import DalmeTix.ATADeviceException;
import DalmeTix.Emulators.EmulatedChannel;
import DalmeTix.Emulators.EmulatedDiskWithData;
import DalmeTix.Emulators.EmulatedInfo;
import DalmeTix.Enums.EmulatedType;
import DalmeTix.Enums.IOMode;
import DalmeTix.Enums.PortCommutation;
import DalmeTix.ReadWritable;
import DalmeTix.System.DQ77KBRecognizer;
import DalmeTix.System.EmulatedRecognizer;

import Common.Block;
import Common.Buffers.CopyBuffer;
import Common.Buffers.CopyBufferManager;
import Common.Enums.ATAResult;
import Common.Enums.DiskResult;
import Common.Enums.FillType;

import Threading.DiskOperationResult;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The worker thread of a disk: the application's worker is a DiskThread subclass, here one that performs
 * the action it is given on the block.
 */
public class DiskThreadTest
{
    /**
     * Hook that PerformAction calls. It may throw ClosedChannelException, as PerformAction itself
     * may.
     */
    private interface Action
    {
        DiskOperationResult Perform(ATADisk disk, Block block) throws ClosedChannelException;
    }

    private static final class Worker extends DiskThread implements IDiskWorker
    {
        /**
         * Volatile because the test thread replaces the action while the worker thread reads it.
         */
        private volatile Action __Action;
        /**
         * Incremented by OnFinishProcess on the worker thread and read by the test after Stop: 1
         * for a worker that ran, 0 for one that never started.
         */
        private volatile int __Finished;

        Worker(ATADisk disk, Action action)
        {
            super(disk);
            __Action = action;
        }

        @Override
        protected void PerformAction() throws ClosedChannelException
        {
            // Runs the action on the inherited disk and current block and stores its return in
            // __ActionResult. A null return leaves a null result.
            __ActionResult = __Action.Perform(__Disk, __CurrentBlock);
        }

        @Override
        protected void OnFinishProcess()
        {
            __Finished++;
        }

        @Override
        public boolean IsStopped()
        {
            // IsStopped and Device map the IDiskWorker methods onto DiskThread's Stopped and the
            // disk it was built with.
            return Stopped();
        }

        @Override
        public ReadWritable Device()
        {
            return __Disk;
        }
    }

    /**
     * Reads the block by DMA with a 20000 timeout. ATADeviceException is wrapped in an unchecked
     * exception because Action only allows ClosedChannelException. The caller must return the
     * buffer to CopyBufferManager.
     */
    private static DiskOperationResult Read(ATADisk disk, Block block)
    {
        try
        {
            CopyBuffer buffer = disk.Read(block, IOMode.DMA, 20000, false, false);
            return new DiskOperationResult(buffer.Result(), buffer);
        }
        catch (ATADeviceException ex)
        {
            throw new IllegalStateException(ex);
        }
    }

    private static EmulatedChannel EmulatedChannel()
    {
        // First channel of the first controller that EmulatedRecognizer finds.
        return (EmulatedChannel) new EmulatedRecognizer().FindDrives()[0].Channels().get(0);
    }

    /**
     * An emulated disk of 1000 sectors, each holding its LBA in decimal digits.
     */
    private static ATADisk EmulatedDisk()
    {
        EmulatedInfo info = new EmulatedInfo(EmulatedType.GoodDisk, 1, new long[0], FillType.LBANumber, "00", "", 1, 1000);
        return EmulatedChannel().CreateDisk(1000, info, "EMULATED DISK");
    }

    /**
     * Reads the first three bytes of a sector by absolute index, so the buffer's position is
     * untouched. Sector 1, for example, covers bytes 512 to 514.
     */
    private static String SectorText(CopyBuffer buffer, int sector)
    {
        byte[] text = new byte[3];
        for (int i = 0; i < text.length; i++)
        {
            text[i] = buffer.Buffer().get(sector * 512 + i);
        }
        return new String(text, StandardCharsets.US_ASCII);
    }

    /**
     * Starts the worker, has it read the block and waits for the result.
     */
    private static DiskOperationResult ReadOnWorker(Worker worker, Block block)
    {
        // The thread must be alive right after start. That only holds when the disk's ready check
        // has passed.
        worker.start();
        assertTrue(worker.isAlive());
        worker.NotifyToPerformAction(block);
        worker.WaitActionPerforming();
        return worker.ActionResult();
    }

    @Test
    public void WorkerReadsABlockOfAnEmulatedDisk()
    {
        Worker worker = new Worker(EmulatedDisk(), DiskThreadTest::Read);

        DiskOperationResult result = ReadOnWorker(worker, new Block(100, 2));
        assertEquals(ATAResult.ataOk, worker.WaitReadyResult());
        assertEquals(DiskResult.Ok, result.Result().DiskResult());
        assertEquals(100, result.Result().LBA());
        assertEquals(2, result.Result().LBCount());
        assertEquals("100", SectorText(result.Buffer(), 0));
        assertEquals("101", SectorText(result.Buffer(), 1));
        // Buffers come from CopyBufferManager and must be given back to it.
        CopyBufferManager.Instance().Free(result.Buffer());

        // the block and its result go to the history
        assertEquals(1, worker.__BlockHistory.size());
        // The history keeps the same result object, not a copy.
        assertSame(result, worker.__BlockHistory.getLast().Result());

        // Stop returns only once the thread has ended, so isAlive is false right away and
        // OnFinishProcess has run once.
        worker.Stop();
        assertTrue(worker.IsStopped());
        assertFalse(worker.isAlive());
        assertEquals(1, worker.__Finished);
    }

    /**
     * Subclass that reaches the protected CreateController with a fixed listing: the SATA entry
     * and its memory address.
     */
    private static final class Recognizer extends DQ77KBRecognizer
    {
        AHCIController Create()
        {
            String lspci = "00:1f.2 SATA controller: Intel Corporation 7 Series/C210 Series Chipset Family 6-port SATA Controller [AHCI mode]\n"
                    + "\tMemory at f7d16000 (32-bit, non-prefetchable) [size=2K]\n";
            return (AHCIController) CreateController(AHCI_CONTROLLER_PHRAZE, lspci, PortCommutation.SATA);
        }
    }

    @Test
    public void WorkerReadsABlockOfAnAHCIDisk(@TempDir Path folder) throws Exception
    {
        // 4096 zeroed sectors, with LBAs 100 and 101 filled with 0x5A so the read can be told
        // apart from empty space.
        byte[] image = new byte[4096 * 512];
        Arrays.fill(image, 100 * 512, 102 * 512, (byte) 0x5A);
        Path file = Files.write(folder.resolve("port0.img"), image);
        // stringPropertyNames returns a set that isn't backed by the properties, so clearing
        // during the loop is allowed. This removes AHCI_STUB_ settings left by other tests.
        for (String name : System.getProperties().stringPropertyNames())
        {
            if (name.startsWith("AHCI_STUB_"))
            {
                System.clearProperty(name);
            }
        }
        // Names the image file as the disk on port 0.
        System.setProperty("AHCI_STUB_DISK0", file.toString());
        ATADisk disk = new Recognizer().Create().FindSourceDisk();
        assertNotNull(disk);
        Worker worker = new Worker(disk, DiskThreadTest::Read);

        DiskOperationResult result = ReadOnWorker(worker, new Block(100, 2));
        // no reset and wait for ready before the AHCI disk's thread starts
        assertNull(worker.WaitReadyResult());
        assertEquals(DiskResult.Ok, result.Result().DiskResult());
        byte[] data = new byte[1024];
        // The duplicate copies 1024 bytes, two sectors, without moving the result buffer's own
        // position.
        result.Buffer().Buffer().duplicate().get(data);
        assertArrayEquals(Arrays.copyOfRange(image, 100 * 512, 102 * 512), data);
        CopyBufferManager.Instance().Free(result.Buffer());

        worker.Stop();
        assertFalse(worker.isAlive());
    }

    @Test
    public void DiskNotReadyAtStartLeavesTheWorkerStopped()
    {
        // A 16-sector emulated disk whose WaitRDY always reports a timeout.
        ATADisk disk = new EmulatedDiskWithData(EmulatedChannel(), ByteBuffer.allocate(16 * 512), 1, 16)
        {
            @Override
            public ATAResult WaitRDY(int millis)
            {
                return ATAResult.ataRDYTimeout;
            }
        };
        Worker worker = new Worker(disk, DiskThreadTest::Read);

        worker.start();
        // The timeout is reported, and the Java thread was never launched: its state is still NEW
        // after start.
        assertEquals(ATAResult.ataRDYTimeout, worker.WaitReadyResult());
        assertTrue(worker.Stopped());
        assertEquals(Thread.State.NEW, worker.getState());

        worker.NotifyToPerformAction(new Block(0, 1));
        assertNull(worker.ActionResult());
        worker.Stop();
        assertEquals(0, worker.__Finished);
    }

    @Test
    public void StoppedWorkerTakesNoMoreBlocks()
    {
        // A one-element array, so the lambda can count its calls.
        int[] actions = new int[1];
        Worker worker = new Worker(EmulatedDisk(), (disk, block) ->
        {
            actions[0]++;
            return new DiskOperationResult(null, null);
        });
        worker.start();

        worker.Stop();
        assertTrue(worker.Stopped());
        assertFalse(worker.isAlive());
        assertEquals(1, worker.__Finished);

        // After Stop, notify and wait return without the action being called.
        worker.NotifyToPerformAction(new Block(0, 1));
        worker.WaitActionPerforming();
        assertEquals(0, actions[0]);
        assertNull(worker.ActionResult());
    }

    @Test
    public void FailedActionGivesNoResultAndTheWorkerGoesOn()
    {
        // A checked exception from the action leaves a null result.
        Worker worker = new Worker(EmulatedDisk(), (disk, block) -> { throw new ClosedChannelException(); });
        assertNull(ReadOnWorker(worker, new Block(1, 1)));

        // An unchecked exception from the action also leaves a null result, and the worker keeps
        // taking blocks.
        worker.__Action = (disk, block) -> { throw new IllegalStateException("device gone"); };
        worker.NotifyToPerformAction(new Block(2, 1));
        worker.WaitActionPerforming();
        assertNull(worker.ActionResult());

        // an action that leaves no result is a failure too
        worker.__Action = (disk, block) -> null;
        worker.NotifyToPerformAction(new Block(3, 1));
        worker.WaitActionPerforming();
        assertNull(worker.ActionResult());
        // None of the three failed actions added anything to the history.
        assertTrue(worker.__BlockHistory.isEmpty());

        worker.__Action = DiskThreadTest::Read;
        worker.NotifyToPerformAction(new Block(4, 1));
        worker.WaitActionPerforming();
        // trim drops the bytes that follow the single digit of LBA 4.
        assertEquals("4", SectorText(worker.ActionResult().Buffer(), 0).trim());
        CopyBufferManager.Instance().Free(worker.ActionResult().Buffer());
        // Only the successful read has reached the history.
        assertEquals(1, worker.__BlockHistory.size());
        assertTrue(worker.isAlive());

        worker.Stop();
        assertFalse(worker.isAlive());
    }
}
