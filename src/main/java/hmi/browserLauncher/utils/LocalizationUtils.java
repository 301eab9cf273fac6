package hmi.browserLauncher.utils;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The launcher's texts, from the bundle hmi.browserLauncher.utils.Localization. A key the bundle
 * does not hold comes back as given, so a text that is no key is shown as it is.
 */
public class LocalizationUtils {

    /**
     * Loaded when the class is initialized. A missing bundle therefore fails the first use of the
     * class.
     */
    private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("hmi.browserLauncher.utils.Localization");

    private LocalizationUtils() {
    }

    public static String getString(String key) {
        try {
            return BUNDLE.getString(key);
        } catch (MissingResourceException | NullPointerException ex) {
            return key;
        }
    }
}
