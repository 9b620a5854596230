/*
 * Turns the raw output of a finished SCSI command into a Result. Byte 0 of the command result is a
 * status byte, with 0xFF marking a device that could not be opened, and the next 32 bytes are
 * sense data. For ATA pass-through commands the ATA status in the sense data decides the outcome;
 * otherwise bit 0 of the status byte does. Elapsed time compared with the timeout separates
 * timeouts from other failures.
 */
package DalmeTix.SCSI;

import DalmeTix.Enums.DataDirection;

import Common.ATAStatusReturnDescriptor;
import Common.Enums.DiskResult;
import Common.Result;

import java.nio.ByteBuffer;

public class SCSIResultSenseBuffer extends SCSIResultBase{
    private final byte[] __CommandResult;

    public SCSIResultSenseBuffer(byte[] commandResult,
                                 byte[] scsiCommandDescriptionBlock, DataDirection commandDirection, ByteBuffer dataBuffer, int dataBufferSize, int timeout)
    {
        super(scsiCommandDescriptionBlock, commandDirection, dataBuffer, dataBufferSize, timeout);

        __CommandResult = commandResult;
    }

    @Override
	public Result Analyze(long elapsedTime)
	{
        if (__CommandResult == null)
            throw new IllegalArgumentException("scsiCommandResult");

		byte[] senseData = new byte[32];
        // Needs a result of at least 33 bytes; bytes 1 to 32 become the sense data.
        System.arraycopy(__CommandResult, 1, senseData, 0, senseData.length);

        DiskResult result;
        // elapsedTime is in nanoseconds: 2,500,000,000 ns gives 2500 ms, which against a timeout
        // of 2000 turns a failure into Timeout.
        long elapsedTimeMsecs = elapsedTime / 1000000;

        //ATA_PASS_THROUGH
		if (__CommandResult[0] != (byte)0xFF && (__CDB[0] == SCSICommands.SAT_ATA_PASSTHROUGH_16 || __CDB[0] == SCSICommands.SAT_ATA_PASSTHROUGH_12)) // 0xFF: the device did not open
		{
			ATAStatusReturnDescriptor statusDescriptor = new ATAStatusReturnDescriptor(senseData);
			if (statusDescriptor.Status().Error)
				if (statusDescriptor.Status().Erabrt)
					result = elapsedTimeMsecs > __Timeout ? DiskResult.Timeout : DiskResult.Aborted;
				else
					result = DiskResult.Error;
			else
				result = DiskResult.Ok;
		}
		else
		{
            // An open failure lands here: 0xFF has bit 0 set, so it reports Error, or Timeout once
            // the elapsed time exceeds the timeout.
            result =
					(__CommandResult[0] & 1) == 0 ? DiskResult.Ok :
					elapsedTimeMsecs > __Timeout ? DiskResult.Timeout : DiskResult.Error;
		}
        Result deviceResult = new Result(result, senseData, __DataBuffer, __DataBufferSize);
		deviceResult.SetElapsedTimeInNs(elapsedTime);

        // Only reads mark the data buffer as holding returned bytes.
        if (__DataDirection == DataDirection.ddIn)
            deviceResult.SetBytesResult();

        return deviceResult;
	}

    public static SCSIResultSenseBuffer OpenDeviceError(byte[] cdb, DataDirection direction, ByteBuffer dataBuffer, int dataBufferSize, int timeout) {
        // 33 bytes: the 0xFF marker followed by 32 zero sense bytes, the length Analyze copies
        // from.
        byte[] commandResult = new byte[32 + 1];
        commandResult[0] = (byte)0xFF;
        return new SCSIResultSenseBuffer(commandResult, cdb, direction, dataBuffer, dataBufferSize, timeout);
    }
}
