package DalmeTix.Emulators;

import Common.Enums.DiskResult;

/**
 * 
 * Class to produce writing errors on writing specified LBAs
 */
public class ErrorWriteBehavior extends ErrorBehaviour {

    public ErrorWriteBehavior(long... errorLbas) {
        super(errorLbas);
    }
    
    @Override
    public DiskResult GetWriteResult(long lba, int sectorCount, int timeout) {
        // checking if any given error LBA corresponds to lba and sectorCount
        for (int i = 0; i < this.__ErrorLbas.length; i++) {
            if (lba <= this.__ErrorLbas[i] && this.__ErrorLbas[i] <= lba + sectorCount - 1) {
                return DiskResult.Error;
            }
        }
        return DiskResult.Ok;
    }
}
