/*
 * Parses and computes an arithmetic expression by recursive descent: parseSum handles + and -,
 * parseProduct handles * and /, and parseFactor handles signs, parentheses and numbers. Each level
 * calls the next lower one, so * binds tighter than +. All three parsers share the cursor field
 * position, which getValue resets before it starts.
 */
package si.quasara.common.util;

import java.math.BigDecimal;
import java.math.MathContext;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.DecimalFormat;

/**
 * Evaluates what is typed into a number field as an arithmetic expression: numbers in the given
 * format with +, -, *, / and parentheses, such as "2,5*4" in a Slovenian locale. Empty text gives
 * null; anything else that is not a valid expression throws.
 */
public class MathExpressionEvaluator {

    private final String text;
    private final NumberFormat numberFormat;
    /**
     * Both separators come from the format when it is a DecimalFormat, and from the default
     * locale's symbols otherwise. Both characters are accepted as part of a number.
     */
    private final char decimalSeparator;
    private final char groupingSeparator;
    /**
     * This is the index of the next unread character of text. Every parse method advances it past
     * what it has consumed.
     */
    private int position;

    public MathExpressionEvaluator(String text, NumberFormat numberFormat) {
        // Whitespace is removed first, so "2 + 3" parses like "2+3". A null text counts as empty,
        // which makes getValue return null.
        this.text = text == null ? "" : text.replaceAll("\\s", "");
        this.numberFormat = numberFormat;
        DecimalFormatSymbols symbols = numberFormat instanceof DecimalFormat
                ? ((DecimalFormat) numberFormat).getDecimalFormatSymbols() : new DecimalFormatSymbols();
        this.decimalSeparator = symbols.getDecimalSeparator();
        this.groupingSeparator = symbols.getGroupingSeparator();
    }

    public BigDecimal getValue() throws ParseException {
        if (text.isEmpty()) {
            return null;
        }
        position = 0;
        BigDecimal value = parseSum();
        // Text left over after a complete expression is an error at that index. For "2)", parsing
        // stops at index 1.
        if (position != text.length()) {
            throw new ParseException("Unexpected character in " + text, position);
        }
        return value;
    }

    private BigDecimal parseSum() throws ParseException {
        BigDecimal value = parseProduct();
        // Operators are applied left to right, so "8-2-1" gives (8-2)-1 = 5.
        while (position < text.length() && (text.charAt(position) == '+' || text.charAt(position) == '-')) {
            char operator = text.charAt(position++);
            BigDecimal operand = parseProduct();
            value = operator == '+' ? value.add(operand) : value.subtract(operand);
        }
        return value;
    }

    private BigDecimal parseProduct() throws ParseException {
        BigDecimal value = parseFactor();
        while (position < text.length() && (text.charAt(position) == '*' || text.charAt(position) == '/')) {
            char operator = text.charAt(position++);
            BigDecimal operand = parseFactor();
            // Division rounds to 16 significant digits, so 1/3 gives 0.3333333333333333. Dividing
            // by zero throws ArithmeticException, not ParseException.
            value = operator == '*' ? value.multiply(operand) : value.divide(operand, MathContext.DECIMAL64);
        }
        return value;
    }

    private BigDecimal parseFactor() throws ParseException {
        if (position >= text.length()) {
            throw new ParseException("Unexpected end of " + text, position);
        }
        char c = text.charAt(position);
        // The sign is applied to a single factor by recursion. So "--2" gives 2 and "-2*3" is read
        // as (-2)*3 = -6.
        if (c == '-' || c == '+') {
            position++;
            BigDecimal value = parseFactor();
            return c == '-' ? value.negate() : value;
        }
        if (c == '(') {
            position++;
            BigDecimal value = parseSum();
            if (position >= text.length() || text.charAt(position) != ')') {
                throw new ParseException("Missing ) in " + text, position);
            }
            position++;
            return value;
        }
        int start = position;
        // This scans the longest run of digits and separator characters. In a Slovenian format,
        // "2,5*4" reads "2,5" as 2.5, and multiplying by 4 gives 10.0.
        while (position < text.length() && (Character.isDigit(text.charAt(position))
                || text.charAt(position) == decimalSeparator || text.charAt(position) == groupingSeparator)) {
            position++;
        }
        if (start == position) {
            throw new ParseException("Number expected in " + text, position);
        }
        Number number = numberFormat.parse(text.substring(start, position));
        // The Long or Double that parse returns goes through its decimal text, so 2.5 becomes the
        // BigDecimal 2.5.
        return new BigDecimal(number.toString());
    }
}
