/*
 * Drives a disk attached to an AHCI channel by turning the base ATA disk's read, write, verify,
 * max-address, DCO and SMART operations into FIS commands on the AHCIChannel obtained by casting
 * the inherited channel. DoReadSectors and DoWriteSectors borrow the channel's native buffer and
 * pass it to DoReadWithResult and DoWriteWithResult. Those pick the ATA opcode and split LBA28
 * transfers above 256 sectors into portions. They also send disks whose logical sector is not 512
 * bytes through a LogicalSectorsConverter constructed over this disk. The logical sector size is
 * derived from identify data in the constructor and again in UpdateIdentifyData. Before most
 * transfers, a non-OK status from DarthVader.GetDestructionATAStatus is returned in place of the
 * device command.
 */
package DalmeTix.AHCI;

import DalmeTix.ATAChannel;
import DalmeTix.ATACommands;
import DalmeTix.ATADisk;
import DalmeTix.ATARegisters;
import DalmeTix.Commands.AHCIReadSectorsCommand;
import DalmeTix.Commands.AHCIWriteSectorsCommand;
import DalmeTix.Commands.ReadSectorsCommand;
import DalmeTix.Commands.WriteSectorsCommand;
import DalmeTix.Emulators.DarthVader;
import DalmeTix.Enums.ATADeviceLocation;
import DalmeTix.Enums.DataDirection;
import DalmeTix.Enums.IDERegister;
import DalmeTix.Enums.IOMode;
import DalmeTix.GPIO.GPIOMediator;
import DalmeTix.ILogicalSectorsSupportedDevice;
import DalmeTix.ISmartSupportedDevice;
import DalmeTix.LogicalSectorsConverter;
import DalmeTix.SCSI.DeviceConfigurationIdentifySector;

import Common.ATAResultWithData;
import Common.ATAStatus;
import Common.AtolaLogger;
import Common.Buffers.CopyBuffer;
import Common.Buffers.CopyBufferManager;
import Common.CopyBufferAllocationException;
import Common.DiskResultWithData;
import Common.Enums.ATAResult;
import Common.Enums.DiskResult;
import Common.Helper;
import Common.Result;

import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;

import java.nio.ByteBuffer;
import java.util.concurrent.TimeUnit;

public class AHCIDisk extends ATADisk implements ISmartSupportedDevice, ILogicalSectorsSupportedDevice<CopyBuffer, ATAResultWithData>
{
  /**
   * Passed to WaitRDY by WaitBeforeReadWrite as its timeout.
   */
  public final static int PRE_READ_WRITE_TIMEOUT = 5000;

  /**
   * Gathering area for ReadInPortions, allocated once at 2097152 bytes, which is 4096 sectors of
   * 512 bytes, the most DoReadWithResult accepts; it is reused by every split read, so its
   * position and size are reset at the start of each one.
   */
  private final CopyBuffer __TemporaryReadBuffer;

  /**
   * Bytes per logical sector taken from identify data; 512 sends transfers straight to the
   * channel, while any other value routes them through __LogicalSectorsConverter and rescales
   * max-address, verify and set-max LBAs.
   */
  private int __LogicalSectorSize = 512;

  /**
   * Maps between standard 512-byte sector addresses and logical sectors; it is created after
   * __LogicalSectorSize has been set from identify data.
   */
  private final LogicalSectorsConverter<CopyBuffer, ATAResultWithData> __LogicalSectorsConverter;

  public AHCIDisk(ATAChannel channel, byte[] identifyData)
  {
    // AHCI disks are always created at the master location.
    super(channel, ATADeviceLocation.dlMaster, -1, identifyData);

    // Registers this disk as its own command factory, so the base obtains AHCIReadSectorsCommand
    // and AHCIWriteSectorsCommand objects from the Create overrides below.
    SetCommandFactory(this);
    __TemporaryReadBuffer = new CopyBuffer(2097152);
    // Runs after super because GetLogicalSectorSize reads word 117 through GetWord, which takes no
    // array and so uses identify data already stored by the base.
    __LogicalSectorSize = GetLogicalSectorSize(identifyData);

    __LogicalSectorsConverter = new LogicalSectorsConverter<>(this);
  }

  /**
   * Dzieli polecenie odczytu na porcje po najwyżej 256 sektorów.
   */
  private ATAResultWithData ReadInPortions(byte ataCommand, CopyBuffer buffer, long LBA, int LBCount, int timeout)
  {
    // Worked example: LBCount 600 gives portions of 256, 256 and 88 sectors at offsets 0, 131072
    // and 262144, with transferSize 307200 bytes.
    AHCIChannel channel = AHCIChannel();

    long lba = LBA;
    int offset = 0;
    int readSectors = 0;
    long stopwatchTime = 0L;
    int transferSize = LBCount * 512;

    // The shared gathering buffer is rewound and sized to the whole transfer before any portion is
    // copied into it.
    __TemporaryReadBuffer.Buffer().rewind();
    __TemporaryReadBuffer.SetSize(transferSize);

    Stopwatch sw = Stopwatch.createStarted();
    try
    {
      while (readSectors < LBCount)
      {
        int sectorsToRead = Math.min(256, LBCount - readSectors);
        int portionSize = sectorsToRead * 512;

        // Checked for each portion with that portion's LBA and count; a non-OK status becomes the
        // portion result instead of sending a FIS.
        ATAResultWithData badEmulatorResult = DarthVader.GetDestructionATAStatus(AHCIChannel(), lba, sectorsToRead, true);

        // Each portion gets only the time left of the overall timeout, measured in milliseconds
        // since the loop started.
        ATAResultWithData res = badEmulatorResult.IsOK() ?
            channel.RunFisRead(ataCommand, buffer, lba, sectorsToRead, 0L, portionSize, (int) (timeout - stopwatchTime)) : badEmulatorResult;

        stopwatchTime = sw.elapsed(TimeUnit.MILLISECONDS);
        // A failed portion returns its own result at once; otherwise, once elapsed time exceeds
        // timeout, ataDRQTimeout is returned with the bytes of portions finished before this one
        // and the time converted from milliseconds to nanoseconds.
        if (!res.IsOK())
        {
          return res;
        }
        if (stopwatchTime > timeout)
        {
          return new ATAResultWithData(ATAResult.ataDRQTimeout, stopwatchTime * 1000000L, readSectors * 512);
        }

        // Each portion is read into buffer from offset 0, then copied into __TemporaryReadBuffer
        // at the running offset, so the next portion can reuse buffer.
        buffer.CopyWithTargetOffset(__TemporaryReadBuffer, offset, portionSize);

        lba += sectorsToRead;
        readSectors += sectorsToRead;
        offset += sectorsToRead * 512;
      }

      // After the loop the gathered data is copied back, leaving buffer holding every portion in
      // LBA order and sized to the full transfer.
      buffer.SetSize(transferSize);

      __TemporaryReadBuffer.CopyWithTargetOffset(buffer, 0, transferSize);
      return new ATAResultWithData(ATAResult.ataOk, stopwatchTime * 1000000L, transferSize);
    }
    finally
    {
      if (sw.isRunning())
      {
        sw.stop();
      }
    }
  }

  /**
   * Dzieli polecenie zapisu na porcje po najwyżej 256 sektorów.
   */
  private ATAResultWithData WriteInPortions(byte ataCommand, CopyBuffer buffer, long LBA, int LBCount, int timeout)
  {
    AHCIChannel channel = AHCIChannel();

    long lba = LBA;
    int offset = 0;
    int writtenSectors = 0;
    long stopwatchTime = 0L;
    // The caller's data is copied into a private buffer of exactly LBCount sectors, so the
    // shifting below never touches buffer itself.
    CopyBuffer temporaryBuffer = new CopyBuffer(LBCount * 512);
    buffer.CopyWithTargetOffset(temporaryBuffer, 0, temporaryBuffer.Buffer().capacity());

    Stopwatch sw = Stopwatch.createStarted();
    try
    {
      while (writtenSectors < LBCount)
      {
        int sectorsToWrite = Math.min(256, LBCount - writtenSectors);
        int transferSize = sectorsToWrite * 512;
        // ShiftData is given the same running offset and portion size that RunFisWrite then
        // receives; for LBCount 300 the portions are 256 sectors at offset 0 and 44 sectors at
        // offset 131072.
        temporaryBuffer.ShiftData(offset, transferSize);

        ATAResultWithData badEmulatorResult = DarthVader.GetDestructionATAStatus(channel, LBA, LBCount, false);

        ATAResultWithData res = badEmulatorResult.IsOK() ?
            channel.RunFisWrite(ataCommand, temporaryBuffer, lba, sectorsToWrite, offset, transferSize, (int) (timeout - stopwatchTime)) : badEmulatorResult;

        stopwatchTime = sw.elapsed(TimeUnit.MILLISECONDS);
        if (!res.IsOK())
        {
          return res;
        }
        // As in ReadInPortions, a timeout after a successful portion reports only the sectors
        // counted before it.
        if (stopwatchTime > timeout)
        {
          return new ATAResultWithData(ATAResult.ataDRQTimeout, stopwatchTime * 1000000L, writtenSectors * 512);
        }
        lba += sectorsToWrite;
        writtenSectors += sectorsToWrite;
        offset += sectorsToWrite * 512;
      }
      return new ATAResultWithData(ATAResult.ataOk, stopwatchTime * 1000000L, LBCount * 512);
    }
    finally
    {
      if (sw.isRunning())
      {
        sw.stop();
      }
    }
  }

  /**
   * Byte 213 is the high byte of identify word 106, so the shift and mask test bit 12 of that
   * word; when it is set, GetWord(117) gives the logical sector length in 16-bit words, doubled to
   * bytes, so 2048 words gives 4096.
   */
  private int GetLogicalSectorSize(byte[] identifyData)
  {
    boolean isLogicalSectorSizeSUpported = ((identifyData[213] >> 4) & 1) == 1;

    if (isLogicalSectorSizeSUpported)
    {
      return GetWord(117) * 2;
    }

    return 512;
  }

  @Override
  public WriteSectorsCommand CreateWriteSectorsCommand(byte[] byteData, long LBA, int LBCount, int timeout)
  {
    return new AHCIWriteSectorsCommand(this, byteData, LBA, LBCount, timeout);
  }

  @Override
  public WriteSectorsCommand CreateWriteSectorsCommand(CopyBuffer copyBuffer, long LBA, int LBCount, int timeout)
  {
    return new AHCIWriteSectorsCommand(this, copyBuffer, LBA, LBCount, timeout);
  }

  @Override
  public ReadSectorsCommand CreateReadSectorsCommand(long LBA, int LBCount, IOMode mode, int timeout, boolean useReadlong, int allocationCount)
  {
    // Set loads all request parameters into the fresh command before it is returned.
    ReadSectorsCommand command = new AHCIReadSectorsCommand(this);
    command.Set(LBA, LBCount, mode, timeout, useReadlong, allocationCount);
    return command;
  }

  /**
   * Casts the inherited channel; every AHCI-specific call in this class goes through it, so a
   * channel of another type would throw ClassCastException.
   */
  public AHCIChannel AHCIChannel()
  {
    return ((AHCIChannel) __Channel);
  }

  @Override
  public void Uninstall()
  {
    Stop();
  }

  public boolean IsIdentified()
  {
    // True only when identify data is exactly 512 bytes and both the model and serial number
    // strings are non-empty.
    return (__IdentifyData.length == 512) && !Model().isEmpty() && !SerialNumber().isEmpty();
  }

  @Override
  public int OpenDevice(boolean readMode, boolean writeMode)
  {
    // No handle is opened: a fixed id is returned, Close ignores it, and DoReadSectors and
    // DoWriteSectors never use deviceId.
    return 999;
  }

  @Override
  public void Close(int deviceId)
  {
  }

  @Override
  public int DoReadSectors(final ByteBuffer buffer, int deviceId, boolean LBA48Supported, final boolean useDMA, final long LBA, final int LBCount, final int timeout)
  {
    Preconditions.checkNotNull(buffer);

    // The channel's native buffer is lent to the callback for the call; the read lands there and
    // is then copied into the caller's ByteBuffer.
    ATAResultWithData result = AHCIChannel().RunWithNativeBuffer(new Function<CopyBuffer, ATAResultWithData>()
    {
      @Override
      public ATAResultWithData apply(CopyBuffer nativeBuffer)
      {
        Preconditions.checkNotNull(nativeBuffer);

        ATAResultWithData result = DoReadWithResult(nativeBuffer, useDMA ? IOMode.DMA : IOMode.PIO, 512 * LBCount, LBA, LBCount, timeout);

        // The limit exposes only the LBCount * 512 bytes read, so put copies exactly that much and
        // advances buffer's position; the limit is then restored to the full 2097152 bytes and the
        // position rewound, so the next borrower sees the native buffer as before.
        nativeBuffer.Buffer().limit(512 * LBCount);
        buffer.put(nativeBuffer.Buffer());
        nativeBuffer.Buffer().limit(2097152);
        nativeBuffer.Buffer().rewind();

        return result;
      }
    });

    // The result is folded into an int: 0x10000 for a timeout, -1 for any other error, otherwise
    // the channel's status and error bytes packed by ATAStatus.Create.
    if (result.IsTimeout())
    {
      return 0x1_00_00;
    }

    if (result.IsError())
    {
      return -1;
    }

    return ATAStatus.Create(AHCIChannel().State().StatusByte(), AHCIChannel().State().ErrorByte()).AsInt();
  }

  public ATAResultWithData DoReadWithResult(CopyBuffer buffer, IOMode mode, int transferSize, long LBA, int LBCount, int timeout)
  {
    // LBCount must be between 1 and 4096, matching MaxStandardSectorsPerTransfer and the
    // 2097152-byte buffers; violations throw IllegalArgumentException.
    Preconditions.checkArgument((LBCount > 0) && (LBCount <= 4096));
    Preconditions.checkArgument(LBA >= 0);

    byte ataCommand = DetermineReadCommand(mode == IOMode.DMA);
    ATAResultWithData result;
    // An LBA28 opcode carries an 8-bit sector count, so requests above 256 sectors are split; this
    // branch skips the logical-sector conversion and leaves the DarthVader check to
    // ReadInPortions, which runs it per portion.
    if (ATACommands.IsLba28(ataCommand) && (LBCount > 256))
    {
      result = ReadInPortions(ataCommand, buffer, LBA, LBCount, timeout);
    }
    else
    {
      ATAResultWithData badEmulatorResult = DarthVader.GetDestructionATAStatus(AHCIChannel(), LBA, LBCount, true);
      if (!badEmulatorResult.IsOK())
      {
        return badEmulatorResult;
      }

      // Non-512 logical sectors go through the converter, which receives neither ataCommand nor
      // transferSize; 512-byte sectors are read in one FIS into buffer from offset 0.
      if (__LogicalSectorSize != 512)
      {
        result = __LogicalSectorsConverter.Read(buffer, LBA, LBCount, timeout);
      }
      else
      {
        result = AHCIChannel().RunFisRead(ataCommand, buffer, LBA, LBCount, 0L, transferSize, timeout);
      }
    }

    return result;
  }

  @Override
  public int DoWriteSectors(final ByteBuffer buffer, int deviceId, boolean LBA48Supported, final long LBA, final int LBCount)
  {
    Preconditions.checkNotNull(buffer);

    ATAResultWithData result = AHCIChannel().RunWithNativeBuffer(new Function<CopyBuffer, ATAResultWithData>()
    {
      @Override
      public ATAResultWithData apply(CopyBuffer copyBuffer)
      {
        Preconditions.checkNotNull(copyBuffer);

        // Absolute put copies the first LBCount * 512 bytes of buffer without moving either
        // buffer's position; rewind then resets the native buffer, and the write uses a fixed
        // timeout of 10000.
        copyBuffer.Buffer().put(0, buffer, 0, 512 * LBCount);
        copyBuffer.Buffer().rewind();
        return DoWriteWithResult(copyBuffer, 512 * LBCount, LBA, LBCount, 10000);
      }
    });

    // Mapped to 0 for success, 1 for an RDY or DRQ timeout, and 2 for any other failure.
    if (result.IsOK())
    {
      return 0;
    }

    if (result.Result().equals(ATAResult.ataRDYTimeout) || result.Result().equals(ATAResult.ataDRQTimeout))
    {
      return 1;
    }

    return 2;
  }

  public ATAResultWithData DoWriteWithResult(CopyBuffer buffer, int transferSize, long LBA, int LBCount, int timeout)
  {
    Preconditions.checkArgument((LBCount > 0) && (LBCount <= 4096));
    Preconditions.checkArgument(LBA >= 0);

    // Writes always use a DMA opcode, in its 48-bit or 28-bit form depending on LBA48 support.
    boolean useDma = true;
    byte ataCommand = DetermineWriteCommand(useDma);
    ATAResultWithData result;
    // Same split rule as DoReadWithResult: an LBA28 write above 256 sectors goes to
    // WriteInPortions.
    if (ATACommands.IsLba28(ataCommand) && (LBCount > 256))
    {
      result = WriteInPortions(ataCommand, buffer, LBA, LBCount, timeout);
    }
    else
    {
      ATAResultWithData badEmulatorResult = DarthVader.GetDestructionATAStatus(AHCIChannel(), LBA, LBCount, false);
      if (!badEmulatorResult.IsOK())
      {
        return badEmulatorResult;
      }

      if (__LogicalSectorSize != 512)
      {
        result = __LogicalSectorsConverter.Write(buffer, LBA, LBCount);
      }
      else
      {
        result = AHCIChannel().RunFisWrite(ataCommand, buffer, LBA, LBCount, 0L, transferSize, timeout);
      }
    }

    return result;
  }

  /**
   * Picks the EXT opcode whenever LBA48 is supported, so only disks without LBA48 get the LBA28
   * commands that are split at 256 sectors.
   */
  final public byte DetermineReadCommand(boolean useDma)
  {
    if (useDma)
    {
      return LBA48Supported() ? ATACommands.READ_DMA_EXT : ATACommands.READ_DMA;
    }
    else
    {
      return LBA48Supported() ? ATACommands.READ_SECTORS_EXT : ATACommands.READ_SECTORS;
    }
  }

  final public byte DetermineWriteCommand(boolean useDma)
  {
    if (useDma)
    {
      return LBA48Supported() ? ATACommands.WRITE_DMA_EXT : ATACommands.WRITE_DMA;
    }
    else
    {
      return LBA48Supported() ? ATACommands.WRITE_SECTORS_EXT : ATACommands.WRITE_SECTORS;
    }
  }

  public ATAResult WaitBeforeReadWrite()
  {
    // Any non-ok wait result, not only a timeout, is reported as ataRDYTimeout.
    ATAResult waitRes = WaitRDY(PRE_READ_WRITE_TIMEOUT);
    if (waitRes != ATAResult.ataOk)
    {
      return ATAResult.ataRDYTimeout;
    }
    return waitRes;
  }

  @Override
  public ATAResultWithData ReadNativeMaxAddressExt()
  {
    ATAResultWithData result = AHCIChannel().RunFis(ATACommands.READ_NATIVE_MAX_ADDRESS_EXT);

    // On disks with logical sectors larger than 512 bytes, ToMaxStdSector converts the reported
    // address into standard-sector terms before the result is returned.
    if (__LogicalSectorSize > 512)
    {
      result.SetLBA(__LogicalSectorsConverter.ToMaxStdSector(result.LBA()));
    }

    return result;
  }

  @Override
  public ATAResultWithData ReadNativeMaxAddress()
  {
    ATAResultWithData result = AHCIChannel().RunFis(ATACommands.READ_NATIVE_MAX_ADDRESS);
    // Only a 28-bit address is assembled: three full register bytes plus the low nibble of the
    // fourth, so bytes FF, FF, FF, EF give 0x0FFFFFFF.
    int lba0 = Helper.ToUByte(AHCIChannel().ReadB(IDERegister.ir3));
    int lba1 = Helper.ToUByte(AHCIChannel().ReadB(IDERegister.ir4));
    int lba2 = Helper.ToUByte(AHCIChannel().ReadB(IDERegister.ir5));
    int lba3 = Helper.ToUByte(AHCIChannel().ReadB(IDERegister.ir6));
    long lba = lba0 + ((long) lba1 << 8) + ((long) lba2 << 16) + (((long) lba3 & 0x0F) << 24);

    if (__LogicalSectorSize > 512)
    {
      lba = __LogicalSectorsConverter.ToMaxStdSector(lba);
    }

    result.SetLBA(lba);

    return result;
  }

  @Override
  public ATAResultWithData ReadVerifyLBA28(long lba, short sectorCount, int timeout)
  {
    // The DarthVader check uses the standard-sector LBA and count, before any conversion.
    ATAResultWithData badEmulatorResult = DarthVader.GetDestructionATAStatus(__Channel, lba, sectorCount, true);
    if (!badEmulatorResult.IsOK())
    {
      return badEmulatorResult;
    }

    // The standard-sector range is mapped to logical sectors; the count spans the logical sector
    // of the first standard sector through that of the last, inclusive, so if they map to 1 and 3
    // the command verifies 3 logical sectors.
    if (__LogicalSectorSize > 512)
    {
      long logicalSector = __LogicalSectorsConverter.ToLogicalSector(lba);
      long logicalSectorCount = __LogicalSectorsConverter.ToLogicalSector(lba + sectorCount - 1) - logicalSector + 1;
      return AHCIChannel().RunFis(ATACommands.READ_VERIFY_SECTORS, logicalSector, (int) logicalSectorCount, timeout);
    }

    return AHCIChannel().RunFis(ATACommands.READ_VERIFY_SECTORS, lba, sectorCount, timeout);
  }

  @Override
  public ATAResultWithData ReadVerifyLBA48(long lba, short sectorCount, int timeout)
  {
    ATAResultWithData badEmulatorResult = DarthVader.GetDestructionATAStatus(__Channel, lba, sectorCount, true);
    if (!badEmulatorResult.IsOK())
    {
      return badEmulatorResult;
    }

    // Same conversion as in ReadVerifyLBA28, but issued with the EXT opcode.
    if (__LogicalSectorSize > 512)
    {
      long logicalSector = __LogicalSectorsConverter.ToLogicalSector(lba);
      long logicalSectorCount = __LogicalSectorsConverter.ToLogicalSector(lba + sectorCount - 1) - logicalSector + 1;
      return AHCIChannel().RunFis(ATACommands.READ_VERIFY_SECTORS_EXT, logicalSector, (int) logicalSectorCount, timeout);
    }

    return AHCIChannel().RunFis(ATACommands.READ_VERIFY_SECTORS_EXT, lba, sectorCount, timeout);
  }

  @Override
  public boolean GetPowerOnChannel()
  {
    boolean isPowerOn = false;
    // Power is read through GPIOMediator, on this channel's GPIO index for a target channel and on
    // the source-device line otherwise, with one retry before reporting it off.
    if (__Channel.IsTarget())
    {
      isPowerOn = GPIOMediator.Instance().DevicePower(AHCIChannel().GPIOIndex());
      if (!isPowerOn)
      {
        isPowerOn = GPIOMediator.Instance().DevicePower(AHCIChannel().GPIOIndex());
      }
      if (!isPowerOn)
      {
        return false;
      }
    }
    else
    {
      isPowerOn = GPIOMediator.Instance().SourceDevicePower();
      if (!isPowerOn)
      {
        isPowerOn = GPIOMediator.Instance().SourceDevicePower();
      }
      if (!isPowerOn)
      {
        return false;
      }
    }

    // When power is on and a transfer is running, a Helper.ThreadSleep(1L) pause precedes
    // returning true.
    if (IsDiskReading() || IsDiskWriting())
    {
      Helper.ThreadSleep(1L);
    }

    return true;
  }

  @Override
  public void SetPower(boolean value)
  {
    GPIOMediator.Instance().SetPower(AHCIChannel().GPIOIndex(), value);
  }

  @Override
  public String GetInformationId()
  {
    // The identifier is the fixed prefix plus the channel's Index, while NativePortNumber uses
    // UniqueIndex instead.
    return "AHCI " + Integer.toString(Channel().Index());
  }

  @Override
  public int NativePortNumber()
  {
    return __Channel.UniqueIndex();
  }

  @Override
  public void UpdateIdentifyData(byte[] identifyData)
  {
    // Base data is replaced first because GetLogicalSectorSize reads word 117 from the stored data
    // through GetWord.
    super.UpdateIdentifyData(identifyData);
    __LogicalSectorSize = GetLogicalSectorSize(identifyData);
  }

  @Override
  public ATAResultWithData SetMaxAddress(long lba)
  {
    // The caller's address is in standard sectors and is converted to a logical sector on disks
    // with larger logical sectors.
    long logicalSector = lba;
    if (__LogicalSectorSize > 512)
    {
      logicalSector = __LogicalSectorsConverter.ToLogicalSector(lba);
    }

    if (LBA48Supported())
    {
      // ATA requires READ NATIVE MAX ADDRESS directly before SET MAX ADDRESS, so the matching EXT
      // or non-EXT read is issued first and its value discarded.
      ReadNativeMaxAddressExt();
      return AHCIChannel().RunFis(ATACommands.SET_MAX_ADDRESS_EXT, logicalSector, 1, 20000);
    }

    ReadNativeMaxAddress();
    return AHCIChannel().RunFis(ATACommands.SET_MAX_ADDRESS, logicalSector, 1, 20000);
  }

  @Override
  public Result ReadDeviceConfigurationOverlay()
  {
    CopyBuffer buffer = null;
    Result result = null;

    try
    {
      // The buffer comes from the shared CopyBufferManager and is handed back in finally on every
      // path.
      buffer = CopyBufferManager.Instance().Allocate(this);

      ATAResultWithData internalResult = AHCIChannel().RunFisRead(ATACommands.DEVICE_CONFIGURATION_IDENTIFY, buffer, ATACommands.FEATURE_DCO_IDENTIFY, 0L, 1, 20000);

      // Position and limit frame the 512-byte DCO sector, so slice starts at byte 0 and spans 512
      // bytes.
      buffer.Buffer().position(0);
      buffer.Buffer().limit(512);

      if (internalResult.IsError())
      {
        result = new Result(false);
      }
      else
      {
        result = new Result(Helper.ConvertToDiskResultWithData(internalResult), buffer.Buffer().slice(), 512);
        result.SetBytesResult();
      }

      return result;
    }
    catch (CopyBufferAllocationException ex)
    {
      // An allocation failure is logged and reported as Result.Error without any command reaching
      // the device.
      AtolaLogger.Write(ex);
      return Result.Error;
    }
    finally
    {
      if (buffer != null)
      {
        CopyBufferManager.Instance().Free(buffer);
      }
    }
  }

  @Override
  public Result SetDeviceConfigurationOverlay(DeviceConfigurationIdentifySector dco)
  {
    Preconditions.checkNotNull(dco);

    // The sector is prepared in place in the caller's dco: byte 510 gets the signature and byte
    // 511 the two's complement of the byte sum of bytes 0 to 510, so all 512 bytes add to zero
    // modulo 256; a sum of 0x37 gives 0xC9.
    dco.Data()[510] = (byte) 0xA5;
    byte checksum = 0;

    for (int i = 0; i < 511; i++)
    {
      checksum += dco.Data()[i];
    }

    dco.Data()[511] = (byte) (~checksum + 1);

    ATAResultWithData result = AHCIChannel().RunFisWrite(ATACommands.DEVICE_CONFIGURATION_IDENTIFY, dco.Data(), ATACommands.FEATURE_DCO_SET, 20000);
    return new Result(Helper.ConvertToDiskResultWithData(result));
  }

  @Override
  public Result RestoreDeviceConfigurationOverlay()
  {
    // Restore uses the same opcode with FEATURE_DCO_RESTORE and returns only the converted status.
    ATAResultWithData result = AHCIChannel().RunFis(ATACommands.DEVICE_CONFIGURATION_IDENTIFY, ATACommands.FEATURE_DCO_RESTORE, 1L, 512, 20000);
    return new Result(Helper.ConvertToDiskResultWithData(result));
  }

  private Result ProccesATACommandWithBytesResult(ATARegisters register, int resultBufferSize)
  {
    // A fresh array of resultBufferSize bytes receives the data-in transfer; the returned data is
    // then copied into a new ByteBuffer of the same size and the result is marked as bytes.
    byte[] buffer = new byte[resultBufferSize];
    ATAResultWithData internalResult = AHCIChannel().ProcessATACommand(register, buffer, DataDirection.ddIn, 20000, resultBufferSize);
    Result result = new Result(Helper.ConvertToDiskResultWithData(internalResult), ByteBuffer.allocate(resultBufferSize).put(internalResult.Data()), resultBufferSize);

    return result.SetBytesResult();
  }

  @Override
  public Result SwitchSmart(boolean switchSmart)
  {
    ATARegisters reg = ATACommands.SwitchSmartCommand(switchSmart);
    // Enabling or disabling SMART has no data phase, so no buffer is passed and the length is 0.
    ATAResultWithData result = __Channel.ProcessATACommand(reg, null, DataDirection.ddNone, 20000, 0);

    return new Result(Helper.ConvertToDiskResultWithData(result));
  }

  @Override
  public Result ReadSmartFeatureReadData()
  {
    ATARegisters reg = ATACommands.SmartReadDataCommand();
    return ProccesATACommandWithBytesResult(reg, 512);
  }

  @Override
  public Result ReadSmartFeatureThreshold()
  {
    ATARegisters reg = ATACommands.SmartThresholdCommand();
    return ProccesATACommandWithBytesResult(reg, 512);
  }

  @Override
  public Result ReadSmartTemperatureHistory()
  {
    // Needs SCT data-table support; the SCT command is issued first and the data is read only
    // after it succeeds. A failure of the first step returns its converted status, and a failure
    // of the second returns Result.Error.
    if (!SCTDataTableSupported())
    {
      return Result.Error;
    }

    int resultBufferSize = 512;

    byte[] commandSct = ATACommands.SCTTemperatureReadCommand();
    ATAResultWithData resultWithData = SCTIssueCommand_SMART(commandSct, 20000);

    if (!resultWithData.IsOK())
    {
      return new Result(Helper.ConvertToDiskResultWithData(resultWithData));
    }

    resultWithData = SCTReadData_SMART((byte) 1, 20000);

    return resultWithData.IsOK() ? new Result(new DiskResultWithData(DiskResult.Ok, resultWithData.Data(), resultBufferSize)) : Result.Error;
  }

  @Override
  public int SectorSize()
  {
    // Reports the logical sector size, so on such disks callers see, for example, 4096 rather than
    // 512.
    return __LogicalSectorSize;
  }

  @Override
  public int MaxStandardSectorsPerTransfer()
  {
    // 4096 standard sectors, matching DoReadWithResult's upper bound and 2097152 / 512.
    return 4096;
  }

  @Override
  public ATAResultWithData ReadLogicalSectors(long logicalStartSector, int logicalSectorCount, CopyBuffer buffer, int bufferOffset, int timeout)
  {
    // Addresses and count are in logical sectors, and DMA is always used; 2 logical sectors of
    // 4096 bytes make 8192 bytes. A buffer smaller than offset plus transfer size is resized and
    // cleared before the read.
    byte ataCommand = DetermineReadCommand(true);
    int transferSize = logicalSectorCount * __LogicalSectorSize;

    if (buffer.Size() < transferSize + bufferOffset)
    {
      buffer.SetSize(transferSize);
      buffer.Buffer().clear();
    }

    return AHCIChannel().RunFisRead(ataCommand, buffer, logicalStartSector, logicalSectorCount, bufferOffset, transferSize, timeout);
  }

  @Override
  public ATAResultWithData WriteLogicalSectors(long logicalStartSector, int logicalSectorCount, CopyBuffer buffer, int bufferOffset, int timeout)
  {
    // Same as ReadLogicalSectors but for writes, with the same DMA choice and resize rule.
    byte ataCommand = DetermineWriteCommand(true);
    int transferSize = logicalSectorCount * __LogicalSectorSize;

    if (buffer.Size() < transferSize + bufferOffset)
    {
      buffer.SetSize(transferSize);
      buffer.Buffer().clear();
    }

    return AHCIChannel().RunFisWrite(ataCommand, buffer, logicalStartSector, logicalSectorCount, bufferOffset, transferSize, timeout);
  }

  @Override
  public CopyBuffer CreateTempBuffer()
  {
    // Same 2097152-byte size as __TemporaryReadBuffer, enough for 4096 standard sectors.
    return new CopyBuffer(2097152);
  }
}
