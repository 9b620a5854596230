/*
 * Results of creating a file on an exFAT file system: OK or one of five failures.
 */
package DalmeTix.Enums;

public enum ExFatFileCreationResult {
    OK, NoFreeSpace, AlreadyExist, InvalidFileSystem, FileError, DeviceError
}
