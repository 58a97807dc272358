/*
 * Stand-in for LocaleHelper of the maker's helper library, which no registry serves. Only the
 * member that the app calls.
 */
package lib.common.util;

import java.util.Locale;

public class LocaleHelper {

    /**
     * The device's current language code, such as "en" or "vi".
     */
    public static String getLanguage() {
        return Locale.getDefault().getLanguage();
    }
}
