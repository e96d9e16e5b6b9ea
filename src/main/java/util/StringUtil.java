/*
 * Builds a string by interleaving two ints with two strings.
 */
package util;

public final class StringUtil {
    /**
     * Joins the four parts as s1 + a + s2 + b.
     */
    public static String concat(int a, int b, String s1, String s2) {
        return s1 + a + s2 + b;
    }
}
