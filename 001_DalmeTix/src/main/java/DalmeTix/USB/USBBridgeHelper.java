/*
 * Builds the vendor-specific command descriptor block (CDB) that carries one ATA command through a
 * USB-to-ATA bridge. CreateCommand is the only public entry: it picks a builder by bridge type,
 * and each builder fills a fixed-size array. The array starts with a bridge-specific header,
 * followed by the seven task-file bytes from ATARegisters (ir1 to ir7) copied in order into
 * consecutive CDB bytes. Only the SAT and Cypress layouts use the transfer direction. The other
 * layouts encode the same command the same way whatever the direction.
 */
package DalmeTix.USB;

import DalmeTix.ATARegisters;
import DalmeTix.Enums.DataDirection;
import DalmeTix.Enums.IDERegister;
import DalmeTix.SCSI.SCSICommands;

import Common.Helper;

/**
 * Вспомогательный класс для работы с USB-мостами.
 */
public final class USBBridgeHelper {

    // VendorId (USB) девайсов
    public static final int VENDOR_WD = 0x1058;
    public static final int VENDOR_ASMEDIA_BRIDGE = 0x174C;
    public static final int VENDOR_SAMSUNG = 0x04E8;
    public static final int VENDOR_IO_DATA = 0x04BB;
    public static final int VENDOR_LOGITEC = 0x0789;
    public static final int VENDOR_SUNPLUS = 0x04FC;
    public static final int VENDOR_TOSHIBA_SUNPLUS = 0x0930;
    public static final int VENDOR_JMICRON = 0x152D;
    public static final int VENDOR_CYPRESS = 0x04B4;
    public static final int VENDOR_ADATA = 0x125F;
    public static final int VENDOR_SEAGATE = 0x0BC2;
    public static final int VENDOR_MAXTOR = 0x0D49;
    public static final int VENDOR_SANDISK = 0x0781;

    /**
     * Returns null for an Unknown bridge, so callers must check before sending. Any bridge type
     * not listed here raises AssertionError rather than returning a partial CDB.
     */
    public static byte[] CreateCommand(BridgeType bridge, ATARegisters regs, DataDirection direction) {
        switch (bridge) {
            case Sat:
                return CreateSATCommand(regs, direction);
            case Jmicron:
                return CreateJmicronCommand(regs);
            case Cypress:
                // The 300 ms pause runs each time a Cypress command is built, before the CDB is
                // returned, so every Cypress command costs at least that delay.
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
     * Packs protocol, direction, byte-block and length-field selectors into bytes 1 and 2. For
     * ddIn: byte 1 = 4<<1 = 0x08 and byte 2 = 1<<3|1<<2|2 = 0x0E. For ddOut: byte 1 = 0x0A and
     * byte 2 = 0x06. Any other direction gives byte 1 = 0x06 and byte 2 = 0.
     */
    private static byte[] CreateSATCommand(ATARegisters regs, DataDirection direction) {
        byte protocol;
        byte t_dir;
        byte byte_block;
        byte t_length;
        if (direction == DataDirection.ddIn) {
            protocol = 4; // PIO read
            t_dir = 1; // read
            byte_block = 1; // byte block
            t_length = 2; // number of sector
        } else if (direction == DataDirection.ddOut) {
            protocol = 5; // PIO write
            t_dir = 0; // write
            byte_block = 1; // byte block
            t_length = 2; // number of sector
        } else {
            protocol = 3; // Non-data
            byte_block = 0;
            t_dir = 0; // don't care
            t_length = 0; // don't care
        }

        var cdb = new byte[12];
        cdb[0] = SCSICommands.SAT_ATA_PASSTHROUGH_12; // operation code (ATA PASS-THROUGH)
        cdb[1] = (byte) (protocol << 1);
        cdb[2] = (byte) (t_dir << 3 | byte_block << 2 | t_length);

        // Task-file bytes occupy CDB bytes 3 to 9. Bytes 10 and 11 stay zero from array
        // allocation.
        cdb[3] = regs.Get(IDERegister.ir1); // features
        cdb[4] = regs.Get(IDERegister.ir2); // sector_count
        cdb[5] = regs.Get(IDERegister.ir3);
        cdb[6] = regs.Get(IDERegister.ir4);
        cdb[7] = regs.Get(IDERegister.ir5);
        cdb[8] = regs.Get(IDERegister.ir6);
        cdb[9] = regs.Get(IDERegister.ir7);
        return cdb;
    }

    /**
     * Twelve-byte layout with a fixed header in bytes 0 to 4 and ir1 to ir7 in bytes 5 to 11.
     * There is no direction parameter, so reads, writes and non-data commands get the same header.
     */
    private static byte[] CreateJmicronCommand(ATARegisters regs) {
        var cdb = new byte[12];
        cdb[0] = (byte) 0xDF; // operation code
        cdb[1] = 0x10; // SubCode
        cdb[2] = 0; // ATA-command: 0 = 28-bit, 1 = 48-bit.
        cdb[3] = 0x02; // Protocol: 0 = Non-data. 1 = PIO-Data-In. 2 = PIO-Data-Out. 3 = DMA. 4 = Send Diagnostic
        cdb[4] = 0;
        cdb[5] = regs.Get(IDERegister.ir1);
        cdb[6] = regs.Get(IDERegister.ir2); // sector_count
        cdb[7] = regs.Get(IDERegister.ir3);
        cdb[8] = regs.Get(IDERegister.ir4);
        cdb[9] = regs.Get(IDERegister.ir5);
        cdb[10] = regs.Get(IDERegister.ir6);
        cdb[11] = regs.Get(IDERegister.ir7);
        return cdb;
    }

    /**
     * Sixteen-byte layout. Byte 4 is 1 only for ddIn, so writes and non-data commands both get 0.
     * ir1 to ir7 fill bytes 6 to 12, and bytes 13 to 15 are explicitly zeroed.
     */
    private static byte[] CreateCypressCommand(ATARegisters regs, DataDirection direction) {
        var cdb = new byte[16];
        cdb[0] = 0x24; // operation code (ATA PASS-THROUGH)
        cdb[1] = 0x24; // operation length
        cdb[2] = 0x00;
        cdb[3] = (byte) 0xbe;
        cdb[4] = (byte) (direction == DataDirection.ddIn ? 1 : 0);
        cdb[5] = 0x00;

        cdb[6] = regs.Get(IDERegister.ir1); // features
        cdb[7] = regs.Get(IDERegister.ir2); // sector_count
        cdb[8] = regs.Get(IDERegister.ir3);
        cdb[9] = regs.Get(IDERegister.ir4);
        cdb[10] = regs.Get(IDERegister.ir5);
        cdb[11] = regs.Get(IDERegister.ir6);
        cdb[12] = regs.Get(IDERegister.ir7);

        cdb[13] = 0x00;
        cdb[14] = 0x00;
        cdb[15] = 0x00;
        return cdb;
    }

    /**
     * ATA Passthrough in CDB (packet command)
     */
    private static byte[] CreateLogitecCommand(ATARegisters regs) {
        // Ten bytes: ir1 to ir7 go into bytes 2 to 8, between a fixed first byte and a fixed
        // trailing byte.
        var cdb = new byte[10];
        cdb[0] = (byte) 0xE0;
        cdb[1] = 0;
        cdb[2] = regs.Get(IDERegister.ir1);
        cdb[3] = regs.Get(IDERegister.ir2);
        cdb[4] = regs.Get(IDERegister.ir3);
        cdb[5] = regs.Get(IDERegister.ir4);
        cdb[6] = regs.Get(IDERegister.ir5);
        cdb[7] = regs.Get(IDERegister.ir6);
        cdb[8] = regs.Get(IDERegister.ir7);
        cdb[9] = 0b01001100; // 0x4C
        return cdb;
    }

    /**
     * Twelve bytes with a fixed four-byte header plus a mode byte. ir1 to ir7 go into bytes 5 to
     * 11.
     */
    private static byte[] CreateSunplusCommand(ATARegisters regs) {
        var cdb = new byte[12];
        cdb[0] = (byte) 0xF8;
        cdb[1] = 0;
        cdb[2] = 0x22;
        cdb[3] = 0x10;
        cdb[4] = 1; // PIO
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
     * Twelve bytes: the opcode, a zero byte, ir1 to ir7 in bytes 2 to 8, then three zero padding
     * bytes.
     */
    private static byte[] CreateIoDataCommand(ATARegisters regs) {
        var cdb = new byte[12];
        cdb[0] = (byte) 0xE3;
        cdb[1] = 0;
        cdb[2] = regs.Get(IDERegister.ir1);
        cdb[3] = regs.Get(IDERegister.ir2);
        cdb[4] = regs.Get(IDERegister.ir3);
        cdb[5] = regs.Get(IDERegister.ir4);
        cdb[6] = regs.Get(IDERegister.ir5);
        cdb[7] = regs.Get(IDERegister.ir6);
        cdb[8] = regs.Get(IDERegister.ir7);
        cdb[9] = 0;
        cdb[10] = 0;
        cdb[11] = 0;
        return cdb;
    }
}
