/*
 * Turns an integer status, already classified by native code, into a Result for a SCSI command.
 * The constructor keeps the status and device next to the command data held by the base class.
 * Analyze later maps the status to a DiskResult, records the elapsed time and, for inbound
 * transfers, sets the byte result. An ioctl-error status also marks a USB device's channel
 * disconnected and closes that device.
 */
package DalmeTix.USB;

import DalmeTix.Enums.DataDirection;
import DalmeTix.SCSI.SCSIDisk;
import DalmeTix.SCSI.SCSIResultBase;

import Common.Enums.DiskResult;
import Common.Result;

import java.nio.ByteBuffer;

public class SCSIResultNativelyAnalyzed extends SCSIResultBase {

    /**
     * Codes the caller supplies: 0 is success, -1 an ioctl failure, 1 a timeout, and 2 through 8
     * separate errors that Analyze merges into one Error.
     */
    private static final int STATUS_OK = 0;
    private static final int STATUS_IOCTL_ERROR = -1;
    private static final int STATUS_TIMEOUT = 1;
    private static final int STATUS_ABORTED = 2;
    private static final int STATUS_NOT_READY = 3;
    private static final int STATUS_INVALID_OP = 4;
    private static final int STATUS_ILLEGAL_REQ = 5;
    private static final int STATUS_MEDIUM_HARD = 6;
    private static final int STATUS_UNIT_ATTENTION = 7;
    private static final int STATUS_OTHER_ERROR = 8;

    private final int __CommandResult;
    private final SCSIDisk __Device;

    public SCSIResultNativelyAnalyzed(int commandResult, SCSIDisk device, byte[] cdb, DataDirection dataDirection,
            ByteBuffer dataBuffer, int dataBufferSize, int timeout)
    {
        super(cdb, dataDirection, dataBuffer, dataBufferSize, timeout);
        __CommandResult = commandResult;
        __Device = device;
    }

    @Override
    public Result Analyze(long commandTimeInNs) {
        DiskResult scsiResult = DiskResult.Ok;
        switch (__CommandResult) {
            case STATUS_IOCTL_ERROR:
                if (__Device instanceof USBDevice) {
                    var usbDevice = (USBDevice) __Device;
                    // The channel is flagged disconnected before the device is closed; a disk that
                    // is not a USBDevice only gets the Error result.
                    usbDevice.Channel().SetDeviceConnected(false);
                    usbDevice.CloseDevice();
                }
                scsiResult = DiskResult.Error;
                break;
            case STATUS_OK:
                break;
            case STATUS_TIMEOUT:
                scsiResult = DiskResult.Timeout;
                break;
            case STATUS_ABORTED:
            case STATUS_NOT_READY:
            case STATUS_INVALID_OP:
            case STATUS_ILLEGAL_REQ:
            case STATUS_MEDIUM_HARD:
            case STATUS_UNIT_ATTENTION:
            case STATUS_OTHER_ERROR:
                scsiResult = DiskResult.Error;
                break;
            // A code outside -1..8 throws instead of producing a result; for example, a status of
            // 9 throws.
            default:
                throw new IllegalArgumentException("Execute command wrong status: " + __CommandResult);
        }

        // The data buffer and its size come from the base class; the second argument is always an
        // empty array.
        var result = new Result(scsiResult, new byte[]{}, __DataBuffer, __DataBufferSize);
        result.SetElapsedTimeInNs(commandTimeInNs);
        // Only inbound commands call SetBytesResult, so outbound and no-data commands return
        // without it.
        if (__DataDirection == DataDirection.ddIn) {
            result.SetBytesResult();
        }
        return result;
    }

    /**
     * Builds the result with the ioctl-error status, so a later Analyze call flags the channel,
     * closes the device and reports Error.
     */
    public static SCSIResultNativelyAnalyzed OpenDeviceError(USBDevice device, byte[] cdb, DataDirection dataDirection,
                                                             ByteBuffer dataBuffer, int dataBufferSize, int timeout) {
        return new SCSIResultNativelyAnalyzed(STATUS_IOCTL_ERROR, device, cdb, dataDirection, dataBuffer, dataBufferSize, timeout);
    }

}
