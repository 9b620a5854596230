/*
 * Abstract ATA disk over an underlying disk; __FileName stays null unless a subclass assigns it,
 * and FileName returns it unchanged.
 */
package DalmeTix.ImageFile;

import DalmeTix.ATADeviceException;
import DalmeTix.ATADisk;
import DalmeTix.ComplexAtaDisk;

import java.io.IOException;

public abstract class ImageFile extends ComplexAtaDisk
{
    protected String __FileName;

    public ImageFile(ATADisk UnderlyingDisk) throws ATADeviceException, IOException
    {
        super(UnderlyingDisk);
    }

    public String FileName()
    {
        return __FileName;
    }
}
