/*
 * Holds ATA opcodes and feature codes as constants and answers questions about them: data
 * direction, 28-bit addressing, and PIO, DMA and read/write membership, each found by a linear
 * scan of a small private table. DetermineDirection first settles the DEVICE CONFIGURATION and
 * SMART opcodes by feature code and only then falls back to the direction tables. The register
 * builders return a new ATARegisters on each call, loading ir1 through ir7 as their inline labels
 * show. SCTTemperatureReadCommand builds a data sector rather than registers.
 */
package DalmeTix;

import DalmeTix.Enums.ATADeviceLocation;
import DalmeTix.Enums.DataDirection;
import DalmeTix.Enums.IDERegister;

public class ATACommands {
    /**
     * Opcodes above 0x7F are cast to byte and so hold negative values, which lets them compare
     * directly with byte opcodes read from registers.
     */
    public static final byte NOP = 0x00;
    public static final byte DATA_SET_MANAGEMENT = 0x06;
    public static final byte SPIN_UP = 0x07;
    public static final byte READ_NATIVE_MAX_ADDRESS = (byte) 0xF8;
    public static final byte SET_MAX_ADDRESS = (byte) 0xF9;
    public static final byte EXECUTE_DEVICE_DIAGNOSTIC = (byte) 0x90;
    public static final byte DOWNLOAD_MICROCODE = (byte) 0x92;
    public static final byte SMART_COMMAND = (byte) 0xB0;
    public static final byte DEVICE_CONFIGURATION_IDENTIFY = (byte) 0xB1;
    public static final byte READ_LOG_EXT = 0x2F;
    public static final byte WRITE_LOG_EXT = 0x3F;
    public static final byte READ_LOG_DMA_EXT = 0x47;
    public static final byte WRITE_LOG_DMA_EXT = 0x57;
    public static final byte READ_DMA = (byte) 0xC8;
    public static final byte WRITE_DMA = (byte) 0xCA;
    public static final byte READ_MULTIPLE = (byte) 0xC4;
    public static final byte WRITE_MULTIPLE = (byte) 0xC5;
    public static final byte READ_LONG = 0x22;
    public static final byte READ_LONG_WITHOUT_RETRY = 0x23;
    public static final byte READ_MULTIPLE_EXT = 0x29;
    public static final byte WRITE_MULTIPLE_EXT = 0x39;
    public static final byte READ_STREAM_DMA_EXT = 0x2A;
    public static final byte READ_STREAM_EXT = 0x2B;
    public static final byte WRITE_STREAM_DMA_EXT = 0x3A;
    public static final byte READ_NATIVE_MAX_ADDRESS_EXT = 0x27;
    public static final byte SET_MAX_ADDRESS_EXT = 0x37;
    public static final byte SECURITY_SET_PASSWORD = (byte) 0xF1;
    public static final byte SECURITY_UNLOCK = (byte) 0xF2;
    public static final byte SECURITY_ERASE_PREPARE = (byte) 0xF3;
    public static final byte SECURITY_ERASE_UNIT = (byte) 0xF4;
    public static final byte SECURITY_DISABLE_PASSWORD = (byte) 0xF6;
    public static final byte READ_ACCESSIBLE_MAX_ADDRESS = (byte) 0x78;
    public static final byte IDENTIFY_DEVICE = (byte) 0xEC;
    public static final byte READ_BUFFER = (byte) 0xE4;
    public static final byte WRITE_BUFFER = (byte) 0xE8;
    public static final byte FLUSH_CACHE = (byte) 0xE7;
    public static final byte TRUSTED_SEND = 0x5E;
    public static final byte TRUSTED_RECEIVE = 0x5C;
    public static final byte IDLE = (byte) 0xE3;
    public static final byte SET_FEATURES = (byte) 0xEF;
    public static final byte READ_VERIFY_SECTORS = 0x40;
    public static final byte READ_VERIFY_SECTORS_EXT = 0x42;
    public static final byte READ_DMA_EXT = 0x25;
    public static final byte WRITE_DMA_EXT = 0x35;
    public static final byte READ_SECTORS = 0x20;
    public static final byte READ_SECTORS_EXT = 0x24;
    public static final byte WRITE_SECTORS = 0x30;
    public static final byte WRITE_SECTORS_EXT = 0x34;
    public static final byte WRITE_MULTIPLE_FUA_EXT = (byte) 0xCE;
    public static final byte SPIN_DOWN = (byte) 0xE0;
    public static final byte WRITE_UNCORRECTABLE_EXT = 0x45;

    /**
     * Feature codes are plain ints in 0..255, so a feature compared against them must be passed
     * unsigned (0xC2 as 194), not as a sign-extended byte.
     */
    public static final int FEATURE_DISABLE_READ_LOOKAHEAD = 0x55;
    public static final int FEATURE_ENABLE_READ_LOOKAHEAD = 0xAA;
    public static final int FEATURE_SET_MAX_TRANSFER_MODE = 0x03;
    public static final int FEATURE_SPIN_UP = 0x07;
    public static final int FEATURE_DCO_RESTORE = 0xC0;
    public static final int FEATURE_DCO_IDENTIFY = 0xC2;
    public static final int FEATURE_DCO_SET = 0xC3;
    public static final int FEATURE_DCO_IDENTIFY_DMA = 0xC4;
    public static final int FEATURE_DCO_SET_DMA = 0xC5;

    // Техника индикации состояния
    public static final int FEATURE_SMART_READ_DATA = 0xD0;
    public static final int FEATURE_SMART_OBSOLETE = 0xD1;
    public static final int FEATURE_SMART_READ_LOG = 0xD5;
    public static final int FEATURE_SMART_WRITE_LOG = 0xD6;
    public static final int FEATURE_SMART_ON = 0xD8;
    public static final int FEATURE_SMART_OFF = 0xD9;

    /**
     * All four SMART register builders below load these two values into ir4 and ir5.
     */
    public static final byte SMART_CYL_LOW = 0x4F;
    public static final byte SMART_CYL_HIGH = (byte) 0xC2;

    /**
     * ATAChannel.IsAnyReadCommand treats any opcode listed here as a read regardless of feature or
     * direction, so adding or removing an entry changes that classification.
     */
    public static final byte[] READ_COMMANDS = new byte[]{
            0x03, (byte)0x87, (byte)0xD1, (byte)0xE5, 0x08, EXECUTE_DEVICE_DIAGNOSTIC, (byte)0xDA, IDLE,
            (byte)0xE1, IDENTIFY_DEVICE, (byte)0xA1, NOP, READ_BUFFER, READ_DMA, READ_DMA_EXT, (byte)0xC7,
            0x26, READ_LOG_DMA_EXT, READ_LOG_EXT, READ_LONG, READ_LONG_WITHOUT_RETRY, READ_MULTIPLE,
            READ_MULTIPLE_EXT, READ_NATIVE_MAX_ADDRESS, READ_NATIVE_MAX_ADDRESS_EXT, READ_SECTORS, READ_SECTORS_EXT,
            READ_STREAM_DMA_EXT, READ_STREAM_EXT, READ_VERIFY_SECTORS, READ_VERIFY_SECTORS_EXT,
            SMART_COMMAND, (byte)0xE2, ATACommands.SPIN_DOWN, (byte)0xF2, READ_ACCESSIBLE_MAX_ADDRESS,
    };

    /**
     * If an opcode were in both direction tables, this one would win, because DetermineDirection
     * checks it first.
     */
    private static final byte[] __DirectionInCommands = new byte[] {
            IDENTIFY_DEVICE, READ_BUFFER, READ_DMA, READ_DMA_EXT, READ_LOG_EXT,
            READ_SECTORS, READ_SECTORS_EXT, TRUSTED_RECEIVE
    };

    /**
     * Opcodes listed here give ddOut; an opcode in neither direction table gives ddNone.
     */
    private static final byte[] __DirectionOutCommands = new byte[] {
            DOWNLOAD_MICROCODE, SECURITY_DISABLE_PASSWORD, SECURITY_ERASE_UNIT, SECURITY_SET_PASSWORD, SECURITY_UNLOCK,
            DATA_SET_MANAGEMENT, TRUSTED_SEND, WRITE_BUFFER, WRITE_DMA, WRITE_DMA_EXT,
            WRITE_LOG_EXT, WRITE_MULTIPLE, WRITE_MULTIPLE_EXT, WRITE_MULTIPLE_FUA_EXT,
            WRITE_SECTORS, WRITE_SECTORS_EXT
    };

    /**
     * All _EXT opcodes are absent here, so IsLba28 is false for them.
     */
    private static final byte[] __Lba28Commands = new byte[] {
            FLUSH_CACHE, READ_BUFFER, READ_DMA, READ_MULTIPLE, READ_NATIVE_MAX_ADDRESS,
            READ_SECTORS, READ_VERIFY_SECTORS, SET_MAX_ADDRESS, WRITE_BUFFER,
            WRITE_DMA, WRITE_MULTIPLE, WRITE_SECTORS
    };

    private static final byte[] __PioDataCommands = new byte[] {
            READ_SECTORS, READ_SECTORS_EXT, WRITE_SECTORS, WRITE_SECTORS_EXT
    };

    /**
     * Backs IsDma; it includes DATA_SET_MANAGEMENT alongside the DMA reads and writes.
     */
    private static final byte[] __DmaCommands = new byte[] {
            DATA_SET_MANAGEMENT, READ_DMA, READ_DMA_EXT, READ_LOG_DMA_EXT, READ_STREAM_DMA_EXT,
            WRITE_DMA, WRITE_DMA_EXT, WRITE_LOG_DMA_EXT, WRITE_STREAM_DMA_EXT
    };

    /**
     * Backs IsReadWrite; it covers only the PIO and DMA sector reads and writes, in both 28-bit
     * and 48-bit forms.
     */
    private static final byte[] __ReadWriteCommands = new byte[] {
            READ_DMA, READ_DMA_EXT, READ_SECTORS, READ_SECTORS_EXT,
            WRITE_DMA, WRITE_DMA_EXT, WRITE_SECTORS, WRITE_SECTORS_EXT
    };

    private static boolean DoesArrayContain(byte[] array, byte value) {
        // Linear scan; an empty array or an absent value gives false.
        for (byte e : array) if (e == value) return true;
        return false;
    }

    public static boolean IsLba28(byte command) {
        // For example, READ_SECTORS (0x20) gives true and READ_SECTORS_EXT (0x24) gives false.
        return DoesArrayContain(__Lba28Commands, command);
    }

    /**
     * Определяет направление канала IDE с данной командой
     *
     * @param command
     * @param feature
     * @return direction
     */
    public static DataDirection DetermineDirection(byte command, int feature) {
        // Examples: (0xB1, 0xC3) gives ddOut; (0xB1, 0xC0) gives ddNone without reaching the
        // tables; (0xB0, 0xD8) gives ddNone because the switch has no case for it; (0x30, any
        // feature) gives ddOut from the out table.
        DataDirection result = DataDirection.ddNone;

        if (command == DEVICE_CONFIGURATION_IDENTIFY) {
            if (feature == FEATURE_DCO_IDENTIFY || feature == FEATURE_DCO_IDENTIFY_DMA)
                result = DataDirection.ddIn;
            else if (feature == FEATURE_DCO_SET || feature == FEATURE_DCO_SET_DMA)
                result = DataDirection.ddOut;
        } else if (command == SMART_COMMAND) {
            switch (feature) {
                case FEATURE_SMART_READ_DATA:
                case FEATURE_SMART_READ_LOG:
                    result = DataDirection.ddIn;
                    break;
                case FEATURE_SMART_WRITE_LOG:
                    result = DataDirection.ddOut;
                    break;
            }
        } else if (DoesArrayContain(__DirectionInCommands, command)) {
            result = DataDirection.ddIn;
        } else if (DoesArrayContain(__DirectionOutCommands, command)) {
            result = DataDirection.ddOut;
        }
        return result;
    }

    public static boolean IsPioWithData(byte command) {
        // True only for the four PIO sector read and write opcodes.
        return DoesArrayContain(__PioDataCommands, command);
    }

    public static boolean IsDma(byte command) {
        // Looks up the DMA table; an opcode that is not listed gives false.
        return DoesArrayContain(__DmaCommands, command);
    }

    public static boolean IsReadWrite(byte command) {
        // Looks up the read/write table; an opcode that is not listed gives false.
        return DoesArrayContain(__ReadWriteCommands, command);
    }

    /**
     * IDENTIFY DEVICE
     */
    public static ATARegisters IdentifyDeviceCommand() {
        // The device register is always set to the master code, so a caller targeting the slave
        // must overwrite ir6.
        ATARegisters reg = new ATARegisters();
        reg.Set(IDERegister.ir1, 0);    // FE
        reg.Set(IDERegister.ir2, 1);    // SC
        reg.Set(IDERegister.ir3, 0);    // SN
        reg.Set(IDERegister.ir4, 0);    // CL
        reg.Set(IDERegister.ir5, 0);    // CH
        reg.Set(IDERegister.ir6, ATAChannel.MASTER_SELECTION_CODE);// SELECTION_CODE
        reg.Set(IDERegister.ir7, IDENTIFY_DEVICE); // 0xEC
        return reg;
    }

    /**
     * SMART READ DATA  ( 0xB0INTERFACE  0xD0 )
     */
    public static ATARegisters SmartReadDataCommand() {
        // Requests one sector with feature 0xD0, for which DetermineDirection returns ddIn.
        ATARegisters reg = new ATARegisters();
        reg.Set(IDERegister.ir1, FEATURE_SMART_READ_DATA); // 0xD0
        reg.Set(IDERegister.ir2, 1);    // SC
        reg.Set(IDERegister.ir3, 0);    // SN
        reg.Set(IDERegister.ir4, SMART_CYL_LOW);// CL  (0x4F)
        reg.Set(IDERegister.ir5, SMART_CYL_HIGH);// CH  (0xC2)
        reg.Set(IDERegister.ir6, ATAChannel.MASTER_SELECTION_CODE);// SELECTION_CODE
        reg.Set(IDERegister.ir7, SMART_COMMAND); // 0xB0
        return reg;
    }

    /**
     * SMART READ THRESHOLDS  ( 0xB0INTERFACE  0xD1 )
     */
    public static ATARegisters SmartThresholdCommand() {
        ATARegisters reg = new ATARegisters();
        reg.Set(IDERegister.ir1, FEATURE_SMART_OBSOLETE); // 0xD1
        reg.Set(IDERegister.ir2, 1);    // SC
        reg.Set(IDERegister.ir3, 0);    // SN
        reg.Set(IDERegister.ir4, SMART_CYL_LOW);// CL  (0x4F)
        reg.Set(IDERegister.ir5, SMART_CYL_HIGH);// CH  (0xC2)
        reg.Set(IDERegister.ir6, ATAChannel.MASTER_SELECTION_CODE);// SELECTION_CODE
        reg.Set(IDERegister.ir7, SMART_COMMAND); // 0xB0
        return reg;
    }

    /**
     * SMART ENABLE (0xB0INTERFACE 0xD8)/SMART DISANBLE (0xB0INTERFACE 0xD9)
     */
    public static ATARegisters SwitchSmartCommand(boolean enable) {
        // Sector count is 0, and both features give ddNone from DetermineDirection, so the command
        // moves no data.
        ATARegisters reg = new ATARegisters();
//		Feature - 0xD8 (FEATURE_SMART_ON) / 0xD9 (FEATURE_SMART_OFF)
        reg.Set(IDERegister.ir1, enable ? FEATURE_SMART_ON : FEATURE_SMART_OFF); // 0xD8/0xD9
        reg.Set(IDERegister.ir2, 0);    // SC
        reg.Set(IDERegister.ir3, 0);    // SN
        reg.Set(IDERegister.ir4, SMART_CYL_LOW);// CL  (0x4F)
        reg.Set(IDERegister.ir5, SMART_CYL_HIGH);// CH  (0xC2)
        reg.Set(IDERegister.ir6, ATAChannel.MASTER_SELECTION_CODE);//SELECTION_CODE
        reg.Set(IDERegister.ir7, SMART_COMMAND); // + 0xB0 SMART_COMMAND
        return reg;
    }

    /* SMART WRITE LOG (0xB0INTERFACE 0xD6 0x4F 0xC2) */
    public static ATARegisters SmartIssueCommand(ATADeviceLocation device) {
        // This is the only builder here that takes the device from its argument. Feature 0xD6
        // gives ddOut from DetermineDirection, and IsAnyReadCommand also counts it as a read.
        ATARegisters reg = new ATARegisters();
        reg.Set(IDERegister.ir1, FEATURE_SMART_WRITE_LOG);//FEATURE_SMART_ISSUE_SMRT
        reg.Set(IDERegister.ir2, 1);             //SC  	(SECTOR_COUNT)
        reg.Set(IDERegister.ir3, (byte) 0xE0);    //SN 	(SECTOR_NUMBER)
        reg.Set(IDERegister.ir4, SMART_CYL_LOW);    //CL
        reg.Set(IDERegister.ir5, SMART_CYL_HIGH);  //CH
        reg.Set(IDERegister.ir6, ATAChannel.GetDeviceSelectionCode(device));   //SELECTION_CODE
        reg.Set(IDERegister.ir7, SMART_COMMAND); //+0xB0 SMART_COMMAND
        return reg;
    }

    public static ATARegisters SmartReadLogCommand() {
        // Same register layout as SmartIssueCommand but with the read-log feature, for which
        // DetermineDirection returns ddIn.
        ATARegisters reg = new ATARegisters();
        // FEATURE_SMART_READ_LOG = 0xD5;
        reg.Set(IDERegister.ir1, FEATURE_SMART_READ_LOG);
        reg.Set(IDERegister.ir2, 1);             //SC  	(SECTOR_COUNT)
        reg.Set(IDERegister.ir3, (byte) 0xE1);    //SN 	(SECTOR_NUMBER)
        reg.Set(IDERegister.ir4, SMART_CYL_LOW);    //CL
        reg.Set(IDERegister.ir5, SMART_CYL_HIGH);  //CH
        reg.Set(IDERegister.ir7, SMART_COMMAND); //+0xB0 SMART_COMMAND
        return reg;
    }

    public static byte[] SCTTemperatureReadCommand() {
//        Код действия 5, функция 1, таблица 2
        final byte[] command = new byte[512];
        command[0] = SCTActionCodes.SCT_DATA_TABLES;
        command[2] = 0x01;
        command[4] = 0x02;
        return command;
    }
}
