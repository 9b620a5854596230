package DalmeTix;

import Common.Result;

public interface ISmartSupportedDevice {

    Result ReadSmartFeatureReadData();

    Result ReadSmartFeatureThreshold();

    Result SwitchSmart(boolean enable);

    Result ReadSmartTemperatureHistory();
    
    /**
     * Определяет, поддерживает ли устройство SMART.
     * @return true, если устройство поддерживает SMART, в противном случае false.
     */
    boolean SmartSupported();
}
