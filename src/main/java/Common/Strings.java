/*
 * Looks up localized interface strings by key in the Common.Strings resource bundle, which is
 * loaded once when the class is first used.
 */
package Common;

import java.util.ResourceBundle;

/**
 * Локализованные строки интерфейса из ресурса Common/Strings.properties.
 */
public final class Strings {

    private static final ResourceBundle __Strings = ResourceBundle.getBundle("Common.Strings");

    private Strings() {
    }

    public static String Get(String key) {
        return __Strings.getString(key);
    }
}
