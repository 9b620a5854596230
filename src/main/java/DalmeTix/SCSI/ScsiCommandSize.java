package DalmeTix.SCSI;

/**
 * Размер SCSI CDB: 6, 10, 12 или 16 байт
 */
public enum ScsiCommandSize
{
	B6, B10, B12, B16
}
