/*
 * Holds one byte per IDERegister constant, indexed by ordinal. Set keeps only the low 8 bits, so
 * Set(ir3, 0x1234) stores 0x34, and unset registers read as 0.
 */
package DalmeTix;

import DalmeTix.Enums.IDERegister;

/**
 * Набор регистров ATA (ir0..ir7 и irAlt).
 */
public class ATARegisters {

    private final byte[] __Registers = new byte[IDERegister.values().length];

    public void Set(IDERegister register, int value) {
        __Registers[register.ordinal()] = (byte) value;
    }

    public byte Get(IDERegister register) {
        return __Registers[register.ordinal()];
    }
}
