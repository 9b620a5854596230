/*
 * Eight numbered IDE registers, ir0 to ir7, plus irAlt.
 */
package DalmeTix.Enums;

@SuppressWarnings("ucd")
public enum IDERegister {
    ir0, ir1, ir2, ir3, ir4, ir5, ir6, ir7, irAlt
}
