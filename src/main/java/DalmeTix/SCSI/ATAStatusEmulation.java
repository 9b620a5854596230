package DalmeTix.SCSI;

/**
 * Программные регистры состояния и ошибки ATA для транспортов без них (USB, SAS, Thunderbolt)
 */
public class ATAStatusEmulation
{
	/** BSY */
	private static final int BUSY = 0x80;

	/** DRDY | DSC */
	private static final int READY = 0x50;

	/** ERR */
	private static final int ERROR = 0x01;

	/** ABRT в регистре ошибок */
	private static final int ABORTED = 0x04;

	private volatile boolean __Ready;

	private volatile boolean __Busy;

	private volatile boolean __Error;

	public void SetReady(boolean value)
	{
		__Ready = value;
	}

	public void SetBusy(boolean value)
	{
		__Busy = value;
	}

	public void SetError(boolean value)
	{
		__Error = value;
	}

	/**
	 * Регистр состояния
	 * 
	 * @return 0x50 - готов, без ошибки; 0x51 - готов, ошибка
	 */
	public byte StatusByte()
	{
		return (byte) ((__Busy ? BUSY : 0) | (__Ready ? READY : 0) | (__Error ? ERROR : 0));
	}

	/**
	 * Регистр ошибок
	 * 
	 * @return ABRT при ошибке, иначе 0
	 */
	public byte ErrorByte()
	{
		return (byte) (__Error ? ABORTED : 0);
	}
}
