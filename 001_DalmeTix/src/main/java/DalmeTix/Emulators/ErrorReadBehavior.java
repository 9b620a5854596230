package DalmeTix.Emulators;

import Common.Enums.DiskResult;

/**
 * Class to produce reading errors on reading specified LBAs
 *
 */
public class ErrorReadBehavior extends ErrorBehaviour {

    public ErrorReadBehavior(long... errorLbas) {
        super(errorLbas);
    }
    
 @Override
    public DiskResult GetReadResult(long lba, int sectorCount, int timeout){
       // checking if any given error LBA corresponds to lba and sectorCount
        for (int i = 0; i < this.__ErrorLbas.length; i++) {
            if (lba <= this.__ErrorLbas[i] && this.__ErrorLbas[i] <= lba + sectorCount - 1) {
                return DiskResult.Error;
            }
        }
        return DiskResult.Ok;
    }
    
    
}
