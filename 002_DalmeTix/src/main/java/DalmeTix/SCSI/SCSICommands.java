package DalmeTix.SCSI;

/**
 * Класс, хранящий команды SCSI
 * 
 * 
 *         SAT Команды
 *
 */
public final class SCSICommands
{
	/** Команда INQUIRY */
	public static final byte INQUIRY = 0x12;

	/** Команда START STOP UNIT */
	public static final byte START_STOP_UNIT = 0x1b;

	/** Команда TEST UNIT READY */
	public static final byte TEST_UNIT_READY = 0x00;

	/** Команда FORMAT UNIT */
	public static final byte FORMAT_UNIT = 0x04;

	/** REASSIGN BLOCKS */
	public static final byte REASSIGN_BLOCKS = 0x07;

	/** Команда LOG SELECT */
	public static final byte LOG_SELECT = 0x4C;

	/** Команда LOG SENSE */
	public static final byte LOG_SENSE = 0x4D;

	/** Команда MODE SENSE(6) */
	public static final byte MODE_SENSE = 0x1A;

	/** Команда MODE SENSE(10) */
	public static final byte MODE_SENSE_10 = 0x5A;

	/** Команда MODE SELECT(6) */
	public static final byte MODE_SELECT = 0x15;

	/** Команда MODE SELECT(10) */
	public static final byte MODE_SELECT_10 = 0x55;

	/** Команда REQUEST SENSE */
	public static final byte REQUEST_SENSE = 0x03;

	/** Команда RECEIVE_DIAGNOSTIC */
	public static final byte RECEIVE_DIAGNOSTIC = 0x1c;

	/** Команда SEND_DIAGNOSTIC */
	public static final byte SEND_DIAGNOSTIC = 0x1d;

	/** Команда READ DEFECT DATA(10) */
	public static final byte READ_DEFECT_10 = 0x37;

	/** Команда SAT ATA passthrought 12 */
	public static final byte SAT_ATA_PASSTHROUGH_12 = (byte) 0xa1;

	/** Команда SAT ATA passthrought 16 */
	public static final byte SAT_ATA_PASSTHROUGH_16 = (byte) 0x85;

	/** Команда READ CAPACITY(16) */
	public static final byte READ_CAPACITY_16 = (byte) 0x9e;

	/** Команда READ CAPACITY(10) */
	public static final byte READ_CAPACITY_10 = 0x25;

	/** Команда READ(10) */
	public static final byte READ_10 = 0x28;

	/** Команда READ(16) */
	public static final byte READ_16 = (byte) 0x88;

	/** Команда WRITE(10) */
	public static final byte WRITE_10 = 0x2a;

	/** Команда WRITE(16) */
	public static final byte WRITE_16 = (byte) 0x8A;

	/** Команда Verify(10) */
	public static final byte VERIFY_10 = 0x2F;

	/** Команда Verify(16) */
	public static final byte VERIFY_16 = (byte) 0x8F;

	/*------------------------------------------------------------------
	 * Страницы LOG SENSE
	 *------------------------------------------------------------------*/
	/** Поддерживаемые страници */
	public final static byte SUPPORTED_LPAGES = 0x00;

	/** Buffer Overrun/underrun */
	public final static byte BUFFER_OVERRUN_LPAGE = 0x01;

	/** Counters reflecting write errors */
	public final static byte WRITE_ERROR_COUNTER_LPAGE = 0x02;

	/** Counters reflecting read errors */
	public final static byte READ_ERROR_COUNTER_LPAGE = 0x03;

	/** Counters reflecting read reverse errors */
	public final static byte READ_REVERSE_ERROR_COUNTER_LPAGE = 0x04;

	/** Counters reflecting verify errors */
	public final static byte VERIFY_ERROR_COUNTER_LPAGE = 0x05;

	/** Non-medium errors */
	public final static byte NON_MEDIUM_ERROR_LPAGE = 0x06;

	/** Information concerning the last n error events */
	public final static byte LAST_N_ERROR_LPAGE = 0x07;

	/** Format status */
	public final static byte FORMAT_STATUS_LPAGE = 0x08;

	/** Temperature */
	public final static byte TEMPERATURE_LPAGE = 0x0d;

	/** Reflecting start-stop cycles */
	public final static byte STARTSTOP_CYCLE_COUNTER_LPAGE = 0x0e;

	/** Application client */
	public final static byte APPLICATION_CLIENT_LPAGE = 0x0f;

	/** Self-test results */
	public final static byte SELFTEST_RESULTS_LPAGE = 0x10;

	/** Information reflecting the status of the requested background operation */
	public final static byte BACKGROUND_RESULTS_LPAGE = 0x15;

	/** i.e. SAS */
	public final static byte PROTOCOL_SPECIFIC_LPAGE = 0x18;

	/** Information  Exceptions */
	public final static byte IE_LPAGE = 0x2f;

	/*------------------------------------------------*
	 * Поля (Диагностика) (SEND/RECEIVE_DIAGNOSTIC)
	 *------------------------------------------------*/

	/** Без самотеста */
	public static final byte SCSI_DIAG_NO_SELF_TEST = 0;

	/** Default */
	public static final byte SCSI_DIAG_DEF_SELF_TEST = (byte) 0xff;

	/** Короткий тест в фоне */
	public static final byte SCSI_DIAG_BG_SHORT_SELF_TEST = 1;

	/** Полный тест в фоне */
	public static final byte SCSI_DIAG_BG_EXTENDED_SELF_TEST = 2;

	/** Короткий тест на переднем плане */
	public static final byte SCSI_DIAG_FG_SHORT_SELF_TEST = 5;

	/** Полный тест на переднем плане */
	public static final byte SCSI_DIAG_FG_EXTENDED_SELF_TEST = 6;

	/** Abort test */
	public static final byte SCSI_DIAG_ABORT_SELF_TEST = 4;

	/** Размер ответа LOG SENSE для страницы результатов самотеста */
	public static final int LOG_RESP_SELF_TEST_LEN = 404;

}
