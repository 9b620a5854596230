package Common;

import java.util.List;

/**
 * Описание SMART атрибута из resources/smartAttributes.json: имя и регулярные выражения моделей дисков.
 */
public class SmartAttributeInfo {

    private String name;
    private DeviceInfo deviceInfo;

    public String getName() {
        return name;
    }

    public DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    public static class DeviceInfo {

        private List<String> models;

        public List<String> getModels() {
            return models;
        }
    }
}
