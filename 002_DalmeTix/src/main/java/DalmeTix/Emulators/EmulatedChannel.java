/*
 * Stands in for a hardware ATA channel by answering every call with a fixed value. Code above it
 * sees an attached, ready SATA device that accepts each command and moves no data. Register reads
 * return 0 and register writes, resets and channel setup do nothing, so no state is kept between
 * calls.
 */
package DalmeTix.Emulators;

import DalmeTix.ATAChannel;
import DalmeTix.ATAController;
import DalmeTix.ATAIdentifyStatusWithData;
import DalmeTix.ATARegisters;
import DalmeTix.Enums.ATADeviceLocation;
import DalmeTix.Enums.ATAIdentifyStatus;
import DalmeTix.Enums.DataDirection;
import DalmeTix.Enums.IDERegister;
import DalmeTix.Enums.PortCommutation;

import Common.ATAResultWithData;
import Common.ATAStatus;
import Common.Enums.ATAResult;

public class EmulatedChannel extends ATAChannel
{
	public EmulatedChannel(ATAController controller, byte channelIndex) { super(controller, channelIndex);
		// The port is set to SATA unconditionally, whatever channelIndex is passed.
		this.__Port = PortCommutation.SATA;
	}
	
	// ****************************************************************************
	@Override
	public ATAStatus GetStatusForMonitor(ATADeviceLocation dl) { return ATAStatus.ReadyStatus(); }
	@Override
	public ATAIdentifyStatusWithData IdentifyDevice(ATADeviceLocation location, int timeout) {
		// Reports a detected disk, but its 512-byte identify buffer is left all zero, so every
		// field read from it is zero.
		return new ATAIdentifyStatusWithData(ATAIdentifyStatus.idsDiskDetected, new byte[512]);
	}
	@Override
	public ATAResultWithData ProcessATACommand(ATARegisters regs, byte[] byteData, DataDirection dataDirection,
													int rdyTimeout, int transferSize)
	{
		// Both command paths return ataOk with a zero value and never touch byteData, whatever the
		// registers, direction, timeout or transfer size.
		return new ATAResultWithData(ATAResult.ataOk, 0L);
	}
	@Override
	public ATAResultWithData ProcessATACommand48(ATARegisters regs, ATARegisters prevRegs, byte[] byteData,
													DataDirection dataDirection, 
													int rdyTimeout, int transferSize)
	{
		return new ATAResultWithData(ATAResult.ataOk, 0L);
	}
	@Override
	public boolean IsDeviceAttached() { return true; }
	@Override
	public byte ReadB(IDERegister register) { return 0; }
	@Override
	public boolean IsCommandRunning() { return false; }
	@Override
	public void InitChannel(ATADeviceLocation dl) { }
	@Override
	public void WriteB(IDERegister register, byte value) { }
	@Override
	public void Reset(ATADeviceLocation dl) { }
	@Override
	public void WriteW(IDERegister register, short value) { }
	@Override
	public short ReadW(IDERegister register, ATADeviceLocation location) { return 0; }
	@Override
	public ATAStatus ReadStatusImmediate(ATADeviceLocation device) {
		return ATAStatus.ReadyStatus();
	}
	@Override
	public ATAStatus ReadStatus(ATADeviceLocation device) {
		return ATAStatus.ReadyStatus();
	}
	@Override
	public int WriteSectorDirect(byte[] srcData) { return 0; }
	@Override
	public ATAResultWithData ReadSectorDirect() {
		return new ATAResultWithData(ATAResult.ataOk, 0L);
	}
}
