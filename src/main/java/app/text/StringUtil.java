/*
 * Two static string helpers: a StringBuilder seeded with a start text, and plain concatenation.
 */
package app.text;

public class StringUtil {

    public static StringBuilder newBuilder(String start) {
        return new StringBuilder(start);
    }

    public static String concat(String a, String b) {
        return a + b;
    }
}
