/*
 * Stand-in for the host platform's StringUtils: the two checks that this project calls. The real
 * platform replaces it.
 */
package kd.bos.dataentity.utils;

public class StringUtils {

    private StringUtils() {
    }

    /**
     * Null, empty and whitespace-only text is blank.
     */
    public static boolean isBlank(String text) {
        return text == null || text.trim().isEmpty();
    }

    public static boolean isNotBlank(String text) {
        return !isBlank(text);
    }
}
