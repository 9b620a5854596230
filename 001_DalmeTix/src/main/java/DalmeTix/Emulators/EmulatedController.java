/*
 * Emulated HDD controller that owns four pairs of 2 MiB direct copy buffers with ids 0 through 7.
 * The buffers are built once, when each instance is created, and handed out through NativeBuffers.
 * FindSourceDisk reports no source disk, and Channel casts the base-class channel to the emulated
 * type.
 */
package DalmeTix.Emulators;

import DalmeTix.ATADisk;
import DalmeTix.HDDController;

import Common.Buffers.CopyBuffer;

import com.google.common.collect.ImmutableList;

import java.nio.ByteBuffer;

public class EmulatedController extends HDDController {

    /**
     * Pairs are grouped in id order (0-1, 2-3, 4-5, 6-7), giving 16 MiB of direct memory per
     * controller; the list is immutable but the arrays it holds are not.
     */
    private final ImmutableList<CopyBuffer[]> __NativeBuffers = ImmutableList.of(
            new CopyBuffer[]
            {
                CreateBuffer(0),
                CreateBuffer(1),
            },
            new CopyBuffer[]
            {
                CreateBuffer(2),
                CreateBuffer(3)
            },
            new CopyBuffer[]
            {
                CreateBuffer(4),
                CreateBuffer(5),
            },
            new CopyBuffer[]
            {
                CreateBuffer(6),
                CreateBuffer(7),
            });

    public EmulatedController(int uniqueIndexBase, String description, String friendlyName) {
        super(uniqueIndexBase, description, friendlyName, true);
    }

    private CopyBuffer CreateBuffer(int id)
    {
        // 2 MiB direct buffer
        return new CopyBuffer(ByteBuffer.allocateDirect(2097152), id);
    }

    
    @Override
    public ATADisk FindSourceDisk() {
        // Always null, so callers get no source disk from an emulated controller.
        return null;
    }

    public ImmutableList<CopyBuffer[]> NativeBuffers()
    {
        return __NativeBuffers;
    }

    public EmulatedChannel Channel(int index)
    {
        // Throws ClassCastException if the channel at that index is not an EmulatedChannel.
        return (EmulatedChannel) Channels().get(index);
    }
}
