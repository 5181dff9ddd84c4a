/*
 * Static facade over string helpers: each method passes its arguments unchanged to one helper
 * class and returns that result, and the class keeps no state of its own. Most calls go to
 * StringsImpl. Prefix, suffix, blank and replace-text checks go to StringPredicates, parsing goes
 * to NumberParser, appending goes to Appendables, and end trimming of a sequence goes to the
 * inherited StringsBase.
 */
package app.text;

import s6.l_2;

import java.io.IOException;
import java.util.List;

public final class StringsKt extends StringsBase {
    /**
     * Index results, including whatever value signals no match, come straight from StringsImpl and
     * are not adjusted here.
     */
    public static int indexOfString(CharSequence text, String string, int startIndex, boolean ignoreCase, int mask, Object extra) {
        return StringsImpl.indexOfString(text, string, startIndex, ignoreCase, mask, extra);
    }

    public static String concatCharSequence(String text, CharSequence other) {
        return StringsImpl.concatCharSequence(text, other);
    }

    /**
     * The raw List is exactly what StringsImpl produces for these delimiters and this limit; this
     * method adds no copying or element typing.
     */
    public static List splitByStrings(CharSequence text, String[] delimiters, boolean ignoreCase, int limit, int mask, Object extra) {
        return StringsImpl.splitByStrings(text, delimiters, ignoreCase, limit, mask, extra);
    }

    public static boolean containsChar(CharSequence text, char ch, boolean ignoreCase, int mask, Object extra) {
        return StringsImpl.containsChar(text, ch, ignoreCase, mask, extra);
    }

    public static String replaceLiteral(String text, String target, String replacement, int mask, Object extra) {
        return StringsImpl.replaceLiteral(text, target, replacement, mask, extra);
    }

    /**
     * The missing value, mask and extra reach StringsImpl untouched, as in the other substring
     * methods below.
     */
    public static String substringAfterChar(String text, char delimiter, String missing, int mask, Object extra) {
        return StringsImpl.substringAfterChar(text, delimiter, missing, mask, extra);
    }

    public static String substringAfterLastChar(String text, char delimiter, String missing, int mask, Object extra) {
        return StringsImpl.substringAfterLastChar(text, delimiter, missing, mask, extra);
    }

    public static String substringAfterLastString(String text, String delimiter, String missing, int mask, Object extra) {
        return StringsImpl.substringAfterLastString(text, delimiter, missing, mask, extra);
    }

    public static CharSequence trimSequence(CharSequence text) {
        return StringsImpl.trimSequence(text);
    }

    /**
     * Any IOException raised while Appendables writes to the appendable propagates to the caller
     * unchanged.
     */
    public static void appendElement(Appendable appendable, Object element, l_2 transform) throws IOException {
        Appendables.appendElement(appendable, element, transform);
    }

    public static String trimStartChars(String text, char... chars) {
        return StringsImpl.trimStartChars(text, chars);
    }

    /**
     * Whether null or a Long comes back depends only on NumberParser.parseLongOrNull; no parsing
     * happens here.
     */
    public static Long parseLongOrNull(String text) {
        return NumberParser.parseLongOrNull(text);
    }

    public static String trimEndChars(String text, char... chars) {
        return StringsImpl.trimEndChars(text, chars);
    }

    /**
     * Unlike the other trim methods, this one is served by the StringsBase superclass rather than
     * StringsImpl.
     */
    public static CharSequence trimEndSequence(CharSequence text) {
        return StringsBase.trimEndSequence(text);
    }

    public static boolean startsWithPrefixDefault(String text, String prefix, boolean ignoreCase, int mask, Object extra) {
        return StringPredicates.startsWithPrefixDefault(text, prefix, ignoreCase, mask, extra);
    }

    /**
     * Two startsWith entry points reach StringPredicates: one takes mask and extra, and this one
     * takes only the three plain arguments.
     */
    public static boolean startsWithPrefix(String text, String prefix, boolean ignoreCase) {
        return StringPredicates.startsWithPrefix(text, prefix, ignoreCase);
    }

    public static boolean isBlankSequence(CharSequence text) {
        return StringPredicates.isBlankSequence(text);
    }

    public static String replaceText(String text, String oldValue, String newValue, boolean ignoreCase) {
        return StringPredicates.replaceText(text, oldValue, newValue, ignoreCase);
    }

    public static String replaceTextDefault(String text, String oldValue, String newValue, boolean ignoreCase, int mask, Object extra) {
        return StringPredicates.replaceTextDefault(text, oldValue, newValue, ignoreCase, mask, extra);
    }

    public static boolean endsWithDefaults(String text, String suffix, boolean ignoreCase, int mask, Object extra) {
        return StringPredicates.endsWithDefaults(text, suffix, ignoreCase, mask, extra);
    }

    /**
     * Containment and character search go back to StringsImpl, like the other search methods at
     * the top.
     */
    public static boolean containsSequence(CharSequence text, CharSequence other, boolean ignoreCase, int mask, Object extra) {
        return StringsImpl.containsSequence(text, other, ignoreCase, mask, extra);
    }

    public static int indexOfChar(CharSequence text, char ch, int startIndex, boolean ignoreCase, int mask, Object extra) {
        return StringsImpl.indexOfChar(text, ch, startIndex, ignoreCase, mask, extra);
    }
}
