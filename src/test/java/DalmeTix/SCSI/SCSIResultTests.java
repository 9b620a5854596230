/*
 * Builds the result array SCSIResult takes, an error flag byte followed by sense data. It checks
 * which DiskResult Analyze gives for no sense, fixed-format sense, a failure past the timeout, ATA
 * status returned for pass-through CDBs, and a device that does not open.
 */
package DalmeTix.SCSI;

import static org.junit.jupiter.api.Assertions.assertEquals;

import DalmeTix.Enums.DataDirection;

import Common.Enums.DiskResult;
import Common.Result;

import org.junit.jupiter.api.Test;

import java.nio.ByteBuffer;

/**
 * Analysis of the status and sense data of SCSI commands (SCSIResult), branch by branch
 */
public class SCSIResultTests
{
	private static final int TIMEOUT_MS = 1000;

	private static final byte[] READ_CDB = SCSIDisk.CreateScsi10CommandBlock(SCSICommands.READ_10, 200, 1);

	private static Result Analyze(byte[] cdb, int errorFlag, byte[] sense, long elapsedMs)
	{
		// Byte 0 carries the error flag and the sense data starts at byte 1; 33 bytes leave room
		// for up to 32 sense bytes (18 and 22 are used here).
		byte[] commandResult = new byte[33];
		commandResult[0] = (byte) errorFlag;
		System.arraycopy(sense, 0, commandResult, 1, sense.length);
		// Analyze takes nanoseconds, hence the factor 1000000; NoSenseIsOk reads 5 ms back.
		return new SCSIResult(commandResult, cdb, DataDirection.ddIn, ByteBuffer.allocateDirect(512), 512, TIMEOUT_MS)
				.Analyze(elapsedMs * 1000000L);
	}

	/** fixed format sense data */
	private static byte[] Sense(int key, int asc)
	{
		byte[] sense = new byte[18];
		// 0x70 is the current fixed format: sense key in byte 2, additional length 10 (bytes
		// 8..17), ASC in byte 12.
		sense[0] = 0x70;
		sense[2] = (byte) key;
		sense[7] = 10;
		sense[12] = (byte) asc;
		return sense;
	}

	/** descriptor format sense data with an ATA Status Return descriptor */
	private static byte[] AtaSense(int key, int status, int error)
	{
		byte[] sense = new byte[22];
		// 0x72 is the descriptor format with the key in byte 1. The ATA Status Return descriptor
		// (code 0x09, length 0x0C) starts at byte 8, so its error byte is byte 11 and its status
		// byte 8 + 13 = 21.
		sense[0] = 0x72;
		sense[1] = (byte) key;
		sense[7] = 14;
		sense[8] = 0x09;
		sense[9] = 0x0C;
		sense[11] = (byte) error;
		sense[21] = (byte) status;
		return sense;
	}

	@Test
	public void NoSenseIsOk()
	{
		Result result = Analyze(READ_CDB, 0, new byte[0], 5);
		assertEquals(DiskResult.Ok, result.DiskResult());
		assertEquals(5, result.ElapsedTimeInMs());
	}

	@Test
	public void MediumErrorAndIllegalRequestAreErrors()
	{
		assertEquals(DiskResult.Error, Analyze(READ_CDB, 1, Sense(0x03, 0x11), 5).DiskResult());
		assertEquals(DiskResult.Error, Analyze(READ_CDB, 1, Sense(0x05, 0x20), 5).DiskResult());
	}

	@Test
	public void FailureAfterTheTimeoutIsTimeout()
	{
		// With the error flag set and no sense, only the elapsed time (1001 ms against 1000)
		// decides the result.
		assertEquals(DiskResult.Timeout, Analyze(READ_CDB, 1, new byte[0], TIMEOUT_MS + 1).DiskResult());
	}

	@Test
	public void PassThroughResultComesFromAtaStatus()
	{
		// IDENTIFY DEVICE wrapped in a pass-through CDB, so the result comes from the ATA status
		// descriptor, not from the sense key.
		byte[] cdb = SCSIChannel.Create28BitCommand((byte) 0xEC, DataDirection.ddIn, false, 0, 1);

		assertEquals(DiskResult.Ok, Analyze(cdb, 0, AtaSense(0x01, 0x50, 0), 5).DiskResult());
		// Status 0x51 has the error bit set: error byte 0x40 gives Error, 0x04 gives Aborted, and
		// past the timeout the same sense gives Timeout.
		assertEquals(DiskResult.Error, Analyze(cdb, 1, AtaSense(0x0B, 0x51, 0x40), 5).DiskResult());
		assertEquals(DiskResult.Aborted, Analyze(cdb, 1, AtaSense(0x0B, 0x51, 0x04), 5).DiskResult());
		assertEquals(DiskResult.Timeout, Analyze(cdb, 1, AtaSense(0x0B, 0x51, 0x04), TIMEOUT_MS + 1).DiskResult());
	}

	@Test
	public void DeviceThatDoesNotOpenIsError()
	{
		Result result = SCSIResult.OpenDeviceError(READ_CDB, DataDirection.ddIn, ByteBuffer.allocateDirect(512), 512, TIMEOUT_MS)
				.Analyze(0);
		assertEquals(DiskResult.Error, result.DiskResult());

		// also for an ATA pass-through command, whose sense data is then all zero
		byte[] identify = SCSIChannel.Create28BitCommand((byte) 0xEC, DataDirection.ddIn, false, 0, 1);
		result = SCSIResult.OpenDeviceError(identify, DataDirection.ddIn, ByteBuffer.allocateDirect(512), 512, TIMEOUT_MS)
				.Analyze(0);
		assertEquals(DiskResult.Error, result.DiskResult());
	}
}
