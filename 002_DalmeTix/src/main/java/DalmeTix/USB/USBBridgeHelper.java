/*
 * Builds the command descriptor block that wraps ATA register values for a given USB-to-ATA bridge
 * family. CreateCommand switches on the bridge type and hands the registers to one private builder
 * per family. Each builder returns a fresh array with its own length and fixed header bytes, and
 * each copies registers ir1 through ir7 in order into seven consecutive bytes. Only the SAT and
 * Cypress layouts depend on the data direction.
 */
package DalmeTix.USB;

import DalmeTix.ATARegisters;
import DalmeTix.Enums.DataDirection;
import DalmeTix.Enums.IDERegister;
import DalmeTix.SCSI.SCSICommands;

import Common.Helper;

public final class USBBridgeHelper {
    public static final int VENDOR_WD = 0x1058;
    public static final int VENDOR_ASMEDIA_BRIDGE = 0x174c;
    public static final int VENDOR_SAMSUNG = 0x4e8;
    public static final int VENDOR_IO_DATA = 0x4BB;
    public static final int VENDOR_LOGITEC = 0x789;
    public static final int VENDOR_SUNPLUS = 0x4FC;
    public static final int VENDOR_TOSHIBA_SUNPLUS = 0x930;
    public static final int VENDOR_JMICRON = 0x152D;
    public static final int VENDOR_CYPRESS = 0x4B4;
    public static final int VENDOR_ADATA = 0x125F;
    public static final int VENDOR_SEAGATE = 0x0bc2;
    public static final int VENDOR_MAXTOR = 0x0d49;

    /**
     * Returns null for BridgeType.Unknown, so callers must check before sending; any enum constant
     * without a case throws AssertionError. The Cypress path blocks the calling thread for 300 ms
     * before building its block.
     */
    public static byte[] CreateCommand(BridgeType bridge, ATARegisters regs, DataDirection direction) {
        switch (bridge) {
            case Sat:
                return CreateSATCommand(regs, direction);
            case Jmicron:
                return CreateJmicronCommand(regs);
            case Cypress:
                Helper.ThreadSleep(300);
                return CreateCypressCommand(regs, direction);
            case Logitec:
                return CreateLogitecCommand(regs);
            case Sunplus:
                return CreateSunplusCommand(regs);
            case IoData:
                return CreateIoDataCommand(regs);
            case Unknown:
                return null;
            default:
                throw new AssertionError(bridge.name());
        }
    }

    /**
     * Encodes an ATA PASS-THROUGH (12) block as in the SCSI/ATA Translation standard: byte 1
     * carries the protocol shifted left one bit, and byte 2 packs T_DIR at bit 3, BYTE_BLOCK at
     * bit 2 and T_LENGTH in bits 0 and 1. Any direction other than ddIn or ddOut is sent as
     * non-data with no transfer length.
     */
    private static byte[] CreateSATCommand(ATARegisters regs, DataDirection direction) {
        byte protocol;
        byte t_dir;
        byte byte_block;
        byte t_length;
        // Example: ddIn selects protocol 4 (PIO data-in), so byte 1 is 4 << 1 = 0x08 and byte 2 is
        // 1<<3 | 1<<2 | 2 = 0x0E; ddOut gives 0x0A and 0x06; any other direction gives 0x06 and
        // 0x00.
        if (direction == DataDirection.ddIn) {
            protocol = 0x04;
            t_dir = 0x1;
            byte_block = 0x1;
            t_length = 0x2;
        } else {
            if (direction == DataDirection.ddOut) {
                protocol = 0x05;
                t_dir = 0x0;
                byte_block = 0x1;
                t_length = 0x2;
            } else {
                protocol = 0x03;
                byte_block = 0x0;
                t_dir = 0x0;
                t_length = 0x0;
            }
        }

        byte[] cdb = new byte[12];
        cdb[0] = SCSICommands.SAT_ATA_PASSTHROUGH_12;
        cdb[1] = (byte) (protocol << 1);
        cdb[2] = (byte) (t_dir << 3 | byte_block << 2 | t_length);
        // The registers fill bytes 3 to 9; bytes 10 and 11 stay zero from array initialisation.
        cdb[3] = regs.Get(IDERegister.ir1);
        cdb[4] = regs.Get(IDERegister.ir2);
        cdb[5] = regs.Get(IDERegister.ir3);
        cdb[6] = regs.Get(IDERegister.ir4);
        cdb[7] = regs.Get(IDERegister.ir5);
        cdb[8] = regs.Get(IDERegister.ir6);
        cdb[9] = regs.Get(IDERegister.ir7);
        return cdb;
    }

    /**
     * A fixed five-byte header is followed by registers in bytes 5 to 11, filling the 12-byte
     * array exactly; direction is not encoded.
     */
    private static byte[] CreateJmicronCommand(ATARegisters regs) {
        byte[] cdb = new byte[12];
        cdb[0] = -33;
        cdb[1] = 0x10;
        cdb[2] = 0x0;
        cdb[3] = 0x2;
        cdb[4] = 0x0;
        cdb[5] = regs.Get(IDERegister.ir1);
        cdb[6] = regs.Get(IDERegister.ir2);
        cdb[7] = regs.Get(IDERegister.ir3);
        cdb[8] = regs.Get(IDERegister.ir4);
        cdb[9] = regs.Get(IDERegister.ir5);
        cdb[10] = regs.Get(IDERegister.ir6);
        cdb[11] = regs.Get(IDERegister.ir7);
        return cdb;
    }

    /**
     * The only 16-byte layout. Byte 4 is 1 for ddIn and 0 for any other direction, and bytes 13 to
     * 15 are zero padding after the registers in bytes 6 to 12.
     */
    private static byte[] CreateCypressCommand(ATARegisters regs, DataDirection direction) {
        byte[] cdb = new byte[16];
        cdb[0] = 0x24;
        cdb[1] = 0x24;
        cdb[2] = 0x0;
        cdb[3] = -66;
        cdb[4] = direction == DataDirection.ddIn ? (byte) 1 : 0;
        cdb[5] = 0x0;
        cdb[6] = regs.Get(IDERegister.ir1);
        cdb[7] = regs.Get(IDERegister.ir2);
        cdb[8] = regs.Get(IDERegister.ir3);
        cdb[9] = regs.Get(IDERegister.ir4);
        cdb[10] = regs.Get(IDERegister.ir5);
        cdb[11] = regs.Get(IDERegister.ir6);
        cdb[12] = regs.Get(IDERegister.ir7);
        cdb[13] = 0x0;
        cdb[14] = 0x0;
        cdb[15] = 0x0;
        return cdb;
    }

    /**
     * Ten bytes, with registers in bytes 2 to 8 and a constant trailing byte 9; no direction flag.
     */
    private static byte[] CreateLogitecCommand(ATARegisters regs) {
        byte[] cdb = new byte[10];
        cdb[0] = -32;
        cdb[1] = 0x0;
        cdb[2] = regs.Get(IDERegister.ir1);
        cdb[3] = regs.Get(IDERegister.ir2);
        cdb[4] = regs.Get(IDERegister.ir3);
        cdb[5] = regs.Get(IDERegister.ir4);
        cdb[6] = regs.Get(IDERegister.ir5);
        cdb[7] = regs.Get(IDERegister.ir6);
        cdb[8] = regs.Get(IDERegister.ir7);
        cdb[9] = 0x4C;
        return cdb;
    }

    /**
     * Same shape as the JMicron block (a five-byte header, then registers in bytes 5 to 11), but
     * with a different header.
     */
    private static byte[] CreateSunplusCommand(ATARegisters regs) {
        byte[] cdb = new byte[12];
        cdb[0] = -8;
        cdb[1] = 0x0;
        cdb[2] = 0x22;
        cdb[3] = 0x10;
        cdb[4] = 0x1;
        cdb[5] = regs.Get(IDERegister.ir1);
        cdb[6] = regs.Get(IDERegister.ir2);
        cdb[7] = regs.Get(IDERegister.ir3);
        cdb[8] = regs.Get(IDERegister.ir4);
        cdb[9] = regs.Get(IDERegister.ir5);
        cdb[10] = regs.Get(IDERegister.ir6);
        cdb[11] = regs.Get(IDERegister.ir7);
        return cdb;
    }

    /**
     * Registers follow a two-byte header in bytes 2 to 8; the last three bytes are zero.
     */
    private static byte[] CreateIoDataCommand(ATARegisters regs) {
        byte[] cdb = new byte[12];
        cdb[0] = -29;
        cdb[1] = 0x0;
        cdb[2] = regs.Get(IDERegister.ir1);
        cdb[3] = regs.Get(IDERegister.ir2);
        cdb[4] = regs.Get(IDERegister.ir3);
        cdb[5] = regs.Get(IDERegister.ir4);
        cdb[6] = regs.Get(IDERegister.ir5);
        cdb[7] = regs.Get(IDERegister.ir6);
        cdb[8] = regs.Get(IDERegister.ir7);
        cdb[9] = 0x0;
        cdb[10] = 0x0;
        cdb[11] = 0x0;
        return cdb;
    }
}
