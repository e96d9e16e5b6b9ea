/*
 * String joiner; a null argument appears as "null" in the result.
 */
package camera;

public final class StringUtil {
    public static String concat(String s1, String s2) {
        return s1 + s2;
    }
}
