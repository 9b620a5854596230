package DalmeTix.SCSI;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import DalmeTix.ATACommands;
import DalmeTix.ATARegisters;
import DalmeTix.Enums.DataDirection;
import DalmeTix.Enums.IDERegister;
import DalmeTix.USB.BridgeType;
import DalmeTix.USB.USBBridgeHelper;

import org.junit.jupiter.api.Test;

/**
 * CDBs: ATA PASS-THROUGH(16) for 28-bit and 48-bit ATA commands, the SAT(12) bridge form
 */
public class ATACommandBlockTests
{
	@Test
	public void Builds28BitAndA48BitCommandBlock()
	{
		// READ DMA, 8 sectors at LBA 0x0ABCDEF1: UDMA in, LBA 27:24 in the device register (byte 7 is ignored without EXTEND)
		byte[] cdb28 = SCSIChannel.Create28BitCommand((byte) 0xC8, DataDirection.ddIn, true, 0x0ABCDEF1L, 8);
		// Byte 2 is 0x2E: CK_COND, T_DIR in, BYTE_BLOCK, and T_LENGTH from the count. Byte 13 is
		// 0xEA, which is 0xE0 with LBA bits 27:24 (0x0A).
		assertArrayEquals(new byte[]{(byte) 0x85, 0x14, 0x2E, 0, 0, 0, 8, 0x0A, (byte) 0xF1, 0, (byte) 0xDE, 0, (byte) 0xBC,
				(byte) 0xEA, (byte) 0xC8, 0}, cdb28);

		// READ DMA EXT, 256 sectors at LBA 0x123456789ABC: EXTEND set, high bytes in CDB 3, 5, 7, 9, 11
		byte[] cdb48 = SCSIChannel.Create48BitCommand((byte) 0x25, DataDirection.ddIn, true, 0x123456789ABCL, 0x100);
		// The count 0x100 is split over bytes 5 and 6. Each LBA high byte comes just before its
		// low byte: 56/BC, 34/9A, 12/78. Device byte 13 is 0xE0.
		assertArrayEquals(new byte[]{(byte) 0x85, 0x15, 0x2E, 0, 0, 1, 0, 0x56, (byte) 0xBC, 0x34, (byte) 0x9A, 0x12, 0x78,
				(byte) 0xE0, 0x25, 0}, cdb48);
	}

	@Test
	public void HeaderFollowsDirection()
	{
		// non-data: protocol 3, only CK_COND
		byte[] none = SCSIChannel.Create28BitCommand(ATACommands.FLUSH_CACHE);
		// Byte 1 is 0x06, which is protocol 3 shifted left one bit. Byte 2 is 0x20, CK_COND alone,
		// because no data moves.
		assertEquals(0x06, none[1]);
		assertEquals(0x20, none[2]);
		assertEquals(ATACommands.FLUSH_CACHE, none[14]);

		// PIO data-out: protocol 5, T_DIR 0, BYTE_BLOCK, T_LENGTH in the count
		byte[] out = SCSIChannel.CreateATACommandBlock(ATACommands.DEVICE_CONFIGURATION_IDENTIFY, ATACommands.FEATURE_DCO_SET,
				DataDirection.ddOut, 0L, 1, false, false);
		// Byte 1 is 0x0A (protocol 5 << 1). Byte 2 is 0x26: CK_COND 0x20, BYTE_BLOCK 0x04 and
		// T_LENGTH 2, with T_DIR 0.
		assertEquals(0x0A, out[1]);
		assertEquals(0x26, out[2]);
		// Byte 4 is the feature register, which holds FEATURE_DCO_SET.
		assertEquals((byte) 0xC3, out[4]);
	}

	@Test
	public void Builds48BitBlockFromRegisters()
	{
		ATARegisters low = new ATARegisters();
		ATARegisters high = new ATARegisters();
		low.Set(IDERegister.ir2, 0x10);
		low.Set(IDERegister.ir3, 0x11);
		low.Set(IDERegister.ir4, 0x22);
		low.Set(IDERegister.ir5, 0x33);
		low.Set(IDERegister.ir6, 0x40);
		low.Set(IDERegister.ir7, 0x24);
		high.Set(IDERegister.ir2, 0x01);
		high.Set(IDERegister.ir3, 0x44);
		high.Set(IDERegister.ir4, 0x55);
		high.Set(IDERegister.ir5, 0x66);

		byte[] cdb = SCSIChannel.CreateATACommand48Block(low, high, DataDirection.ddIn, false);
		// Byte 1 is 0x09, protocol 4 with EXTEND. Each register pair puts the high byte before the
		// low one (01/10, 44/11, 55/22, 66/33), then device 0x40 and command 0x24.
		assertArrayEquals(new byte[]{(byte) 0x85, 0x09, 0x2E, 0, 0, 0x01, 0x10, 0x44, 0x11, 0x55, 0x22, 0x66, 0x33, 0x40,
				0x24, 0}, cdb);
	}

	@Test
	public void BuildsSat12CommandForBridge()
	{
		byte[] cdb = USBBridgeHelper.CreateCommand(BridgeType.Sat, ATACommands.SmartReadDataCommand(), DataDirection.ddIn);
		// SAT(12) has no EXTEND bit. The feature is in byte 3, the count in byte 4, the SMART
		// signature 0x4F/0xC2 in LBA mid and high, and the command in byte 9.
		assertArrayEquals(new byte[]{(byte) 0xA1, 0x08, 0x0E, (byte) 0xD0, 1, 0, 0x4F, (byte) 0xC2, (byte) 0xA0, (byte) 0xB0, 0, 0},
				cdb);
	}
}
