/*
 * Static helpers that append strings to a StringBuilder and return the result.
 */
package app.text;

/**
 * Outlined StringBuilder chains.
 */
public final class Strings {
    public static String concat(StringBuilder sb, String a, String b) {
        sb.append(a);
        sb.append(b);
        return sb.toString();
    }

    public static StringBuilder startWith(String s) {
        return new StringBuilder(s);
    }
}
