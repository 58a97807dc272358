/*
 * Stand-in for Utility of the maker's helper library, which no registry serves. Only the members
 * that the app calls.
 */
package lib.common.util;

public class Utility {

    /**
     * True when Double.parseDouble reads the text. Empty or half-typed text such as "." or "-"
     * gives false.
     */
    public static boolean isNumeric(String text) {
        if (text == null) {
            return false;
        }
        try {
            Double.parseDouble(text);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * True when the value has no fractional part. NaN and the infinities give false.
     */
    public static boolean isWholeNumber(double value) {
        return value % 1 == 0;
    }
}
