/*
 * Static text helpers for fixed-width layout, case changes, character filtering and joining
 * collections into delimited strings. The padding and fitting methods build their fill with
 * repeatChar, which returns an empty string for a zero or negative count, so text already at or
 * over the width gets no padding. The build overloads feed into the five-argument form, which
 * renders each non-null, non-empty element through a TextRenderer and can put a different
 * delimiter before the last item. String comparison goes through one shared collator-based
 * comparator keyed by the default locale.
 */
package si.quasara.common.util;

import java.text.CharacterIterator;
import java.text.Collator;
import java.text.StringCharacterIterator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import si.quasara.blagajna.common.gui.TextRenderer;

@SuppressWarnings({"MagicCharacter"})
public class StringUtils {

    public static String convertNewLinesToSpaces(String str) {
        // Spaces around a newline are merged with it into one space, and carriage returns are
        // dropped, so "a  \n b" gives "a b" and "a\r\nb" gives "a b".
        return str.replaceAll("[ ]*\n[ ]*", " ").
                replaceAll("\n", " ").
                replaceAll("\r", "");
    }

    public static List<String> splitMultiLineString(String multiLineString) {
        // Two-character breaks come first in the alternation, so "\r\n" and "\n\r" each count as
        // one break; String.split drops trailing empty lines.
        return Arrays.asList(multiLineString.split("\\r\\n|\\n\\r|\\n|\\r"));
    }

    public static String leftRightString(String leftString, String rightString, int width) {
        // diff is the room left between the two parts; when it is negative the left string is
        // shortened by that amount so the right one stays whole, e.g. "Total", "12" and width 6
        // give "Tota12".
        final int diff = width -
                leftString.length() -
                rightString.length();
        if (diff >= 0) {
            return leftString + spaces(diff) + rightString;
        } else {
            return leftString.substring(0, leftString.length() + diff) +
                    rightString;
        }
    }

    public static enum TextAlign { LEFT, RIGHT }

    public static String mcpad(String text, int length) {
        StringBuilder s = new StringBuilder();
        // Each line is centered on its own and followed by '\n', so the result always ends with a
        // newline.
        for (String line : text.split("\n")) {
            s.append(cpad(line, length)).append('\n');
        }
        return s.toString();
    }

    public static String spaces(int length) {
        return repeatChar(' ', length);
    }

    /**
     * Left pad text with spaces
     *
     * @param text
     * @param length
     * @return left padded text
     */
    public static String lpad(String text, int length) {
        // Text longer than length comes back unchanged, because the pad count is then negative.
        return leftPad(text, length, ' ');
    }

    public static String lpad(String text, int length, float fontSizeFactor) {
        // The column count is divided by the font scale first; length 20 with factor 2.0 leaves 10
        // columns.
        length = (int) (length / fontSizeFactor);
        String spaces = spaces(length - text.length());
        return new StringBuilder(text).insert(0, spaces).toString();
    }

    public static String rpad(String text, int length) {
        return text + spaces(length - text.length());
    }

    public static String rpad(String text, int length, char padChar) {
        return text + repeatChar(padChar, length - text.length());
    }

    public static String cpad(String text, int length) {
        // An odd leftover space goes to the right side: "a" in width 4 gives " a  ".
        int padCount = length - text.length();
        return spaces(padCount / 2) +
                text +
                spaces(padCount / 2) + (padCount % 2 <= 0 ? "" : " ");
    }

    /**
     * Chop text to fit on lines of certain line length
     *
     * @param text
     * @param line
     * @return chopped text with maximum line length line
     */
    public static String chop(String text, int line) {
        // The compound assignment casts back to int, so only 90% of the width is used; 40 becomes
        // 36.
        line *= 0.9;
        StringBuilder s = new StringBuilder();
        int pos = 0;
        while (true) {
            // The remainder fits, so it is appended whole and chopping ends.
            if (text.substring(pos).length() < line) {
                s.append(text.substring(pos));
                break;
            }
            // Finds the last space at or before index line in the remaining text.
            int lastpos = text.substring(pos).lastIndexOf(' ', line);
            if (pos + lastpos < text.length()) {
                // A space past the first character breaks the line there and the space is skipped;
                // without one the text is cut hard at line characters.
                if (lastpos > 0) {
                    s = s.append(text.substring(pos, pos + lastpos)).append('\n');
                    pos = pos + lastpos + 1;
                } else if (pos + line <= text.length()) {
                    s = s.append(text.substring(pos, pos + line)).append('\n');
                    pos += line;
                } else {
                    s = s.append(text.substring(pos));
                    break;
                }
            } else {
                break;
            }
        }
        return ( s.toString());
    }

    public static String toSingleLine(String multiLineText) {
        if (multiLineText == null) {
            return null;
        }
        if (multiLineText.isEmpty()) {
            return "";
        }
        StringBuilder sbuf = new StringBuilder();
        // The tokenizer skips empty lines, and each remaining line is trimmed and joined with one
        // space, so "a \n\n b" gives "a b".
        StringTokenizer tokenizer = new StringTokenizer(multiLineText, "\n");

        while (tokenizer.hasMoreTokens()) {
            String line = tokenizer.nextToken();
            line = line.trim();
            sbuf.append(" ").append(line);
        }
        if (sbuf.length() == 0) {
            return "";
        }
        // Drops the space added before the first line.
        return sbuf.substring(1);
    }

    public static List<String> wrapSplit(String string, int lineWidth) {
        List<String> list = new ArrayList<String>();
        for (int startIndex = 0; startIndex < string.length(); ) {
            // The last piece is shortened to what is left: "1234567890" with width 3 gives "123",
            // "456", "789", "0".
            int endIndex = startIndex + lineWidth;
            if (endIndex > string.length() - 1) {
                endIndex = string.length();
            }
            list.add(string.substring(startIndex, endIndex));
            startIndex = endIndex;
        }
        return list;

    }

    // The same pieces as wrapSplit, joined with line breaks, for splitMultiLineString.
    public static String wrapSingleLine(String line, int lineWidth) {
        return build(wrapSplit(line, lineWidth), "\n");
    }

    public static boolean matches(String searchString, Object o) {
        if (o == null) {
            return false;
        }
        String str = o.toString().toLowerCase();
        // A one-character search must match the start and a longer one may match anywhere; only
        // the object's text is lowercased, so upper-case letters in searchString never match.
        return searchString.length() == 1 ?
                str.startsWith(searchString) :
                str.contains(searchString);
    }

    public static String removeThreeDots(String str) {
        return str.endsWith("...") ? str.substring(0, str.length() - 3) : str;
    }

    public static Set<String> fromCsvLine(String csvString, String separator) {
        Set<String> set = new HashSet<String>();
        // separator is a regular expression, and the set drops duplicates without keeping their
        // order.
        String[] strings = csvString.split(separator);
        for (String string : strings) {
            set.add(string);
        }
        return set;
    }

    public static String insertSubString(String str, String what, int whereIdx) {
        if (isEmptyOrNull(str)) {
            return str;
        }
        // whereIdx counts from the start of str; "abcd", "-" and 2 give "ab-cd".
        return str.substring(0, whereIdx) + what + str.substring(whereIdx, str.length());
    }

    public static final Comparator<String> INTERNATIONAL_LEXICAL_COMPARATOR =
            new Comparator<String>() {
                // One Collator per default locale, created on first use; the map is only reached
                // inside the synchronized compare.
                private Map<Locale, Collator> collators = new HashMap<Locale, Collator>();


                public synchronized int compare(String str1, String str2) {
                    Locale locale = Locale.getDefault();
                    Collator collator = collators.get(locale);
                    if (collator == null) {
                        collator = Collator.getInstance(locale);
                        // PRIMARY strength ignores differences of case and accents, so "a" and "Á"
                        // compare equal.
                        collator.setStrength(Collator.PRIMARY);
                        collators.put(locale, collator);
                    }
                    return collator.compare(str1, str2);
                }
            };

    public static String convertVariableNameToHumanReadableName(String variableName) {
        if (variableName == null || variableName.length() == 0) {
            return variableName;
        }
        final StringBuilder sbuf = new StringBuilder();
        for (int i = 0; i < variableName.length(); i++) {
            char ch = variableName.charAt(i);
            // Each capital begins a new word and the first letter is raised, so "firstName" gives
            // "First Name".
            if (Character.isUpperCase(ch)) {
                sbuf.append(' ');
            }
            if (i == 0) {
                ch = Character.toUpperCase(ch);
            }
            sbuf.append(ch);
        }
        return sbuf.toString();
    }

    public static String toTitleCase(String str) {
        if (str == null || str.length() == 0) {
            return str;
        }
        char[] chars = str.toCharArray();
        int charToUpperCase = 0;
        // A leading quote moves the capital to the next character: "\"abc\"" gives "\"Abc\"".
        if (chars[0] == '"' && chars.length > 1) {
            charToUpperCase = 1;
        }
        chars[charToUpperCase] = Character.toUpperCase(chars[charToUpperCase]);
        return new String(chars);
    }

    public static String toAntiTitleCase(String str) {
        if (str == null || str.length() == 0) {
            return str;
        }
        char[] chars = str.toCharArray();
        chars[0] = Character.toLowerCase(chars[0]);
        return new String(chars);
    }

    public static String toLowerCase(String str, Set<String> exceptWords) {
        if (str == null || str.length() == 0) {
            return str;
        }
        final StringBuffer stringBuffer = new StringBuffer();
        // Splitting on single spaces keeps empty words from runs of spaces, and exceptWords are
        // matched exactly as written.
        for (String word : str.split(" ")) {
            if (exceptWords == null || !exceptWords.contains(word)) {
                word = word.toLowerCase();
            }
            stringBuffer.append(word).append(" ");
        }

        return stringBuffer.toString().trim();
    }

    public static String toTitleCaseAllWords(String str) {
        return toTitleCaseAllWords(str, null);
    }

    public static String toTitleCaseAllWords(String str, Set<String> exceptWords) {
        return toTitleCaseAllWords(str, exceptWords, false);
    }

    public static String toTitleCaseAllWords(String str, Set<String> exceptWords, boolean alwaysTitleCaseFirst) {
        if (str == null || str.length() == 0) {
            return str;
        }
        final StringBuffer stringBuffer = new StringBuffer();
        for (String word : str.split(" ")) {
            // alwaysTitleCaseFirst forces the first word and is then cleared, so later excepted
            // words keep their case.
            if (exceptWords == null || !exceptWords.contains(word) || alwaysTitleCaseFirst) {
                word = toTitleCase(word);
            }
            if (alwaysTitleCaseFirst) {
                alwaysTitleCaseFirst = false;
            }
            stringBuffer.append(word).append(" ");
        }

        return stringBuffer.toString().trim();
    }

    public static boolean stringsDiffer(String string1, String string2) {
        return !equalOrBothNull(string1, string2);
    }

    public static boolean equalOrBothNull(String string1, String string2) {
        // A null string is read as "", so null and "" count as equal.
        return (string1 == null ? "" : string1).equals(string2 == null ? "" : string2);
    }

    public static String convertAsciiAndCp1250ToUnicode(String asciiString) {
        StringBuffer sbuf = new StringBuffer(asciiString.length());
        for (int i = 0; i < asciiString.length(); i++) {
            char ch = asciiString.charAt(i);
            // Each character is mapped on its own, and characters not listed pass through
            // unchanged.
            switch (ch) {
                case '\uFFFD': //CP1250
                    sbuf.append('Č');
                    break;

                case '[':
                    sbuf.append('Š');
                    break;

                case '@':
                    sbuf.append('Ž');
                    break;

                case '^':
                    sbuf.append('Č');
                    break;

                default:
                    sbuf.append(ch);
                    break;
            }
        }
        return sbuf.toString();
    }

    public static String removeCarons(String str) {
        return replaceCharacters(str, "ČĆŽŠĐčćžšđ", "CCZSDcczsd");
    }

    private static String replaceCharacters(String asciiString, String ascii, String unicode) {
        StringBuffer sbuf = new StringBuffer(asciiString.length());
        CharacterIterator iter = new StringCharacterIterator(asciiString);
        for (char ch = iter.first(); ch != CharacterIterator.DONE; ch = iter.next()) {
            // ascii and unicode are read in parallel: a character found at some index in the first
            // is replaced by the character at the same index in the second.
            int index = ascii.indexOf(ch);
            sbuf.append(index == -1 ? ch : unicode.charAt(index));
        }
        return sbuf.toString();
    }

    public static boolean isEmptyOrNull(String str) {
        return str == null || str.length() == 0;
    }

    public static String addPercentSign(String text, boolean addOnlyAtEnd) {
        // "abc" gives "%abc%", or "abc%" when addOnlyAtEnd is set.
        return (addOnlyAtEnd ? "" : "%") + text + "%";
    }

    public static String build(String delimiter, Object... objects) {
        return build(Arrays.asList(objects), delimiter);
    }

    public static String build(Collection<?> list, String delimiter) {
        return build(list, delimiter, delimiter);
    }

    public static String build(Collection<?> list, String delimiter, TextRenderer textRenderer) {
        return build(list, delimiter, delimiter, textRenderer, 0);
    }

    public static String build(Collection<?> list, String delimiter, String beforeLastDelimiter) {
        return build(list, delimiter, beforeLastDelimiter, (String) null);
    }

    public static String build(Collection<?> list, String delimiter, int limit) {
        return build(list, delimiter, delimiter, (String) null, limit);
    }

    public static String build(Collection<?> list,
                               String delimiter,
                               String beforeLastDelimiter,
                               final String propertyPath) {
        return build(list, delimiter, beforeLastDelimiter, propertyPath, 0);
    }

    public static String build(Collection<?> list,
                               String delimiter,
                               String beforeLastDelimiter,
                               final String propertyPath,
                               int limit) {
        return build(list, delimiter, beforeLastDelimiter, new TextRenderer() {
            public String render(Object obj) {
                // With a property path, each element is replaced by the value that ReflectionUtils
                // reads along that path before it becomes text.
                return String.valueOf(propertyPath == null ? obj : ReflectionUtils.getValueFromPropertyPath(propertyPath, obj));
            }
        }, limit);
    }


    public static String build(Collection<?> list,
                               String delimiter,
                               String beforeLastDelimiter,
                               final TextRenderer textRenderer,
                               int limit) {
        assert textRenderer != null;
        final StringBuilder sbuf = new StringBuilder();
        LinkedList<String> linkedList = new LinkedList<String>();
        int i = 0;
        for (Object o : list) {
            // Null and "" elements are skipped but still count toward limit, so limit bounds the
            // elements read, not the ones kept.
            if (o != null && !o.equals("")) {
                linkedList.add(textRenderer.render(o));
            }
            if (limit > 0 && ++i >= limit) {
                break;
            }

        }
        if (linkedList.isEmpty()) {
            return "";
        }
        if (linkedList.size() == 1) {
            // A single item gets no delimiter at all.
            return String.valueOf(linkedList.getFirst());
        }
        i = 0;
        for (String o : linkedList) {
            // [a, b, c] with ", " and " and " give "a, b and c": the second-to-last item gets
            // beforeLastDelimiter.
            boolean isBeforeLast = i == linkedList.size() - 2;
            sbuf.append(o).append(isBeforeLast ? beforeLastDelimiter : delimiter);
            i++;
        }
        // The last item is never the one before last, so it always got the plain delimiter, and
        // exactly that length is cut.
        sbuf.setLength(sbuf.length() - delimiter.length());
        return sbuf.toString();
    }

    /**
     * SOME_EXAMPLE -> SomeExample
     *
     * @param constantFieldName
     * @return
     */
    public static String convertConstantFieldNameToClassName(String constantFieldName) {
        // Lowercases and then title-cases each piece between underscores; the tokenizer yields no
        // empty pieces for repeated underscores.
        StringTokenizer tokenizer = new StringTokenizer(constantFieldName.toLowerCase(), "_");
        StringBuffer sbuf = new StringBuffer();
        while (tokenizer.hasMoreTokens()) {
            String token = tokenizer.nextToken();
            sbuf.append(toTitleCase(token));
        }
        return sbuf.toString();
    }

    public static String convertToHtml(String str) {
        // '&' is escaped first so the entities added after it are not escaped a second time.
        return str == null ? "" :
                str.replace("&", "&amp;").
                        replace("<", "&lt;").
                        replace(">", "&gt;").
                        replace("\n", "<br>\n");
    }

    public static String leftPad(String str, int length, char padChar) {
        return repeatChar(padChar, length - str.length()) + str;
    }

    public static String trunc(String str, int maxLength) {
        return str.length() > maxLength ?
                str.substring(0, maxLength) :
                str;
    }

    /**
     * @param str
     * @return string of specific length (spaces are added when required)
     */
    public static String truncAndAddSpaces(String str, int requiredLength) {
        if (str == null) {
            // A null string gives requiredLength spaces.
            return spaces(requiredLength);
        }
        if (str.length() < requiredLength) {
            return str + spaces(requiredLength - str.length());
        } else {
            return str.substring(0, requiredLength);
        }
    }

    public static String removeSpaces(String str) {
        return str.replaceAll("\\s", "");
    }

    public static String removeSubString(String str, String subString) {
        // subString is a regular expression, not literal text.
        return str.replaceAll(subString, "");
    }

    public static String removeMultispaces(String str) {
        // Splitting on each whitespace character leaves empty pieces, which build skips, so "a
        // b" gives "a b".
        return isEmptyOrNull(str) ? str : build(" ", str.split("\\s"));
    }

    public static String extractDigits(String str) {
        return str.replaceAll("[^\\d]", "");
    }

    public static String replaceAllNotDigitWith(String str, String replacement) {
        return str.replaceAll("[^\\d]", replacement);
    }

    /**
     * @param text
     * @return null if text is null or empty, otherwise text
     */
    public static String nullIfEmpty(String text) {
        return (text == null || text.length() == 0) ?
                null :
                text;
    }

    public static String emptyIfNull(Object object) {
        return (object == null) ?
                "" :
                String.valueOf(object);
    }

    public static int compare(String str1, String str2) {
        // Uses the shared comparator, so the result follows the default locale and ignores case
        // and accents.
        return INTERNATIONAL_LEXICAL_COMPARATOR.compare(str1, str2);
    }

    public static String toHex(byte[] value) {
        StringBuilder result = new StringBuilder();
        for (byte bjt : value) {
            // Adding 0x100 forces three hex digits and dropping the first keeps a leading zero,
            // e.g. byte 10 gives "10a" and then "0a".
            result.append(Integer.toString((bjt & 0xff) + 0x100, 16).substring(1));
        }
        return result.toString();
    }

    public static String repeatChar(char ch, int length) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < length; i++) {
            s.append(ch);
        }
        return s.toString();
    }

    public static boolean isNumeric(String string) {
        String pattern = "^[0-9]*$";
        // The pattern also matches an empty string, so the empty check is what makes "" count as
        // non-numeric.
        if (!isEmptyOrNull(string) && string.matches(pattern)) {
            return true;
        }
        return false;
    }


    public static boolean isAlphaNumeric(String string) {
        // The pattern allows zero characters, so "" counts as alphanumeric.
        String pattern = "^[a-zA-Z0-9]*$";
        if (string.matches(pattern)) {
            return true;
        }
        return false;
    }

    public static String extractAlphaNumeric(String string) {
        String pattern = "[^a-zA-Z0-9]";
        return removeSpaces(string.replaceAll(pattern, ""));
    }

    public static String lowerCase(String str) {
        // Null-safe form of toLowerCase using the default locale.
        return str == null ? null : str.toLowerCase();
    }

    public static String cutAtStart(String str, int numberToCut) {
        return str.substring(numberToCut);
    }

    // "1234567890" and 4 give "7890"; a shorter string is returned whole.
    public static String getLastCharacters(String str, int count) {
        return str == null || str.length() <= count ? str : str.substring(str.length() - count);
    }

    // Keeps the characters below 128: "Žan1" gives "an1".
    public static String extractAsciiCharacters(String str) {
        return str == null ? null : str.replaceAll("[^\\x00-\\x7F]", "");
    }

    public static boolean isBlank(String str) {
        // Null, empty and whitespace-only strings all count as blank.
        return str == null || str.trim().isEmpty();
    }

    // Drops one trailing delimiter: "a%b%" and '%' give "a%b".
    public static String removeDelimiterAtEnd(String str, char delimiter) {
        return str != null && !str.isEmpty() && str.charAt(str.length() - 1) == delimiter
                ? str.substring(0, str.length() - 1) : str;
    }

    public static void main(String[] args) {
        // Prints cpad of "a" for widths 1 to 9 in quotes, then the wrapSplit pieces of a digit
        // string.
        for (int i = 1; i < 10; i++) {
            System.out.println("\"" + cpad("a", i) + "\"");
        }
        String string = "1234567890";
        for (String str : wrapSplit(string, 3)) {
            System.out.println("str = " + str);
        }
    }
}
