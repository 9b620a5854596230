package DalmeTix.iscsi;

/**
 * Адрес цели iSCSI: IQN и портал "ip:port".
 */
public class IScsiConnection {
    public final String IQN;
    public final String IPPort;

    public IScsiConnection(String iqn, String ipPort) {
        IQN = iqn;
        IPPort = ipPort;
    }
}
