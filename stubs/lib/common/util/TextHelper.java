/*
 * Stand-in for TextHelper of the maker's helper library, which no registry serves. Only the
 * member that the app calls.
 */
package lib.common.util;

public class TextHelper {

    /**
     * The text's length, 0 for null.
     */
    public static int length(String text) {
        return text == null ? 0 : text.length();
    }
}
