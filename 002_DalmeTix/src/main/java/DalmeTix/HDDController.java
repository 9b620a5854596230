package DalmeTix;

public abstract class HDDController extends ATAController {

    private final boolean __HasSourcePort;

    public HDDController(int index, String description, String friendlyName, boolean hasSourcePort) {
        super(index, description, friendlyName);
        __HasSourcePort = hasSourcePort;
    }

    /**
     * Определяет, имеет ли контроллер исходный порт.
     */
    public boolean HasSourcePort() {
        return __HasSourcePort;
    }

    /**
     * Определяет, по какому каналу диск, с которого производится копирование, подключен к данному контроллеру,
     * и возвращает его.
     * @return Диск, с которого выполняется копирование, если он подключен к данному контроллеру,
     * в противном случае null.
     */
    public abstract ATADisk FindSourceDisk();
}
