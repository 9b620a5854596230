/*
 * Declares the JNI entry points for driving an AHCI controller through a native library. Most
 * calls take a port index and share state only inside native code. Several of them fill
 * caller-supplied ByteBuffers.
 */
package DalmeTix.AHCI;

import Common.Helper;

import java.nio.ByteBuffer;

public class Native
{

  /**
   * Runs once, when the class is first initialized, so the library is bound before any native
   * method below can be called. If loading throws, the class fails to initialize.
   */
  static
  {
    Helper.LoadNativeLibrary("AHCI");
  }

  static native int MapController(long controllerAddress);

  static native int UnmapController(long controllerAddress);

  static native int StartCommandEngine(int port);

  static native int StopCommandEngine(int port);

  static native void UpdatePortState(int port, ByteBuffer state);

  static native void HardReset(int port);

  static native void SoftReset(int port);

  static native void ReceiveFisWithData(int port, ByteBuffer buffer);

  static native void ReceiveFis(int port);

  static native int ReceivedData(int port, ByteBuffer buffer, long offset, int size);

  static native int LastTransferredByteCount(int port);

  static native void HostReset();

  static native void AbortCurrentOperation(int port);

  static native void CancelAbortCurrentOperation(int port);

  /**
   * The FIS bytes, their length, flags, timeout and expected data length go to native code
   * unchanged, and it returns an int result.
   */
  static native int ExecuteFis(int port, int fisLength, byte[] fis, byte flags, int timeout, int dataLength);

  static native void SwitchPortInterrupts(int port, boolean enable);

  static native ByteBuffer[] CreatePortBuffers();

  /**
   * These secondary-controller methods are public and take no port argument, unlike the
   * package-private per-port methods above.
   */
  public static native int MapSecondaryController(long controllerAddress);

  public static native short GetSecondaryControllerPortStatus();

  public static native int GetSecondaryControllerSataStatus();

  public static native void HardResetSecondaryControllerPort();

  public static native int StartSecondaryCommandEngine();

  public static native int StopSecondaryCommandEngine();
}
