package DalmeTix.Emulators;

/**
 * Base class for error behaviours (read error or write error)
 * 
 */
public class ErrorBehaviour extends BehaviorBase {
    
    /**
     * LBAs where errors happen
     */
    protected final long[] __ErrorLbas;

    public ErrorBehaviour(long... errorLbas) {
        this.__ErrorLbas = errorLbas;
    }
    /**
     * LBAs where errors happen
     * @return the __ErrorLbas
     */
    public long[] GetErrorLBAs() {
        return __ErrorLbas;
    }
    
}
