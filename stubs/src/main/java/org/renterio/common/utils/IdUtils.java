/* Stand-in for the platform's id helper. */
package org.renterio.common.utils;

public class IdUtils {

    /** Joins the words of s with the separator, lower-cased when asked, cut to maxChars. */
    public static String generateId(String s, String wordSeparator, boolean lower, int maxChars) {
        String id = String.join(wordSeparator, s.trim().split("[^\\p{Alnum}]+"));
        if (lower) {
            id = id.toLowerCase();
        }
        return id.length() > maxChars ? id.substring(0, maxChars) : id;
    }
}
