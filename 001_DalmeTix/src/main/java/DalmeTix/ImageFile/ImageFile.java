/*
 * Base for disk images that wrap an underlying ATA disk, report the identifier given at
 * construction, and always use 512-byte sectors.
 */
package DalmeTix.ImageFile;

import DalmeTix.ATADeviceException;
import DalmeTix.ATADisk;
import DalmeTix.ComplexAtaDisk;

import java.io.IOException;

public abstract class ImageFile extends ComplexAtaDisk {

    /**
     * Never assigned here, so FileName returns null unless a subclass sets it.
     */
    protected String __FileName;
    private final String __InformationId;

    public ImageFile(ATADisk underlyingDisk, String informationId)
    throws ATADeviceException, IOException {

        super(underlyingDisk);
        __InformationId = informationId;
    }

    @Override
    public String GetInformationId() {
        return __InformationId;
    }

    public String FileName() {
        return __FileName;
    }

    @Override
    public int SectorSize() {
        return 512;
    }

}
