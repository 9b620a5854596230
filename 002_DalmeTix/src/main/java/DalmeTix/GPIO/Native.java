/*
 * Static JNI bindings into the "GPIO" native library; devices are addressed by product id for
 * close and bulk transfers, and by product and vendor id for initialization.
 */
package DalmeTix.GPIO;

import Common.Helper;

class Native
{
    /**
     * Runs when the class loads, so the library is in place before any native method is called.
     */
    static
    {
        Helper.LoadNativeLibrary("GPIO");
    }
   
    static native int Initialize(int productId, int vendorId);

    static native void Close(int productId);

    static native int BulkWrite(int productId, int endPoint, byte[] bytes, int size, int timeOut);

    static native byte[] BulkRead(int productId, int endPoint, byte[] bytes, int size, int timeOut);
}
