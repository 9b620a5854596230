/*
 * Loads the native USB library at class initialization and declares the native UsbReset call.
 */
package DalmeTix.USB;

import Common.Helper;

public class Native {

    static {
        Helper.LoadNativeLibrary("USB");
    }

    static native int UsbReset(String TargetName);
}
