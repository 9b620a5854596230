/*
 * Backs an emulated ATA controller with eight native copy buffers, kept as four pairs with ids 0
 * to 7 in pair order. NativeBuffers hands out the fixed list.
 */
package DalmeTix.Emulators;

import DalmeTix.ATAController;

import Common.Buffers.CopyBuffer;

import com.google.common.collect.ImmutableList;

import java.nio.ByteBuffer;

public class EmulatedController extends ATAController
{
	public EmulatedController(int uniqueIndexBase, String description, String friendlyName)
	{ super(uniqueIndexBase, description, friendlyName); }

	// **************************************************************************
	private CopyBuffer CreateBuffer(int id) { return new CopyBuffer(ByteBuffer.allocateDirect(2048 * 1024), id); }

	private final ImmutableList<CopyBuffer[]> __NativeBuffers = ImmutableList.of
	(
		new CopyBuffer[] {CreateBuffer(0), CreateBuffer(1)},
		new CopyBuffer[] {CreateBuffer(2), CreateBuffer(3)},
		new CopyBuffer[] {CreateBuffer(4), CreateBuffer(5)},
		new CopyBuffer[] {CreateBuffer(6), CreateBuffer(7)}
	);
	public ImmutableList<CopyBuffer[]> NativeBuffers() { return __NativeBuffers; }
}
