/*
 * Parses and evaluates an expression string by recursive descent, one private instance per call.
 * evaluate() starts at the lowest precedence (parseOr), and each level calls the next tighter one:
 * and, comparison, sum, product, then unary, numbers and brackets. All levels share one cursor,
 * pos, which peek() and take() move past blanks and matched tokens. The result is a plain double,
 * and errors surface as IllegalArgumentException.
 */
package app.watchface;

/**
 * Evaluates the arithmetic that a property holds once its tags are expanded: numbers, + - * /,
 * parentheses, unary minus, comparisons (== != < <= > >=) and logic (&& || !, true, false).
 * Comparisons and logic give 1 for true and 0 for false. Invalid text throws
 * IllegalArgumentException.
 */
public final class ExpressionEvaluator {

    /**
     * The cursor into text. Only peek(), take() and parseNumber() move it, and it never moves
     * back, so an instance can parse its text only once.
     */
    private final String text;
    private int pos;

    private ExpressionEvaluator(String text) {
        this.text = text;
    }

    public static Double evaluate(String expression) {
        if (expression == null) throw new IllegalArgumentException("No expression");
        ExpressionEvaluator parser = new ExpressionEvaluator(expression);
        double value = parser.parseOr();
        // Checks that the whole text was used. For example, "1 2" parses 1, then finds '2' left
        // over and throws. peek() returning 0 means only blanks remained.
        if (parser.peek() != 0) throw parser.error();
        return value;
    }

    /** True when the expression evaluates to a number without a fractional part. */
    public static boolean isWholeNumber(String expression) {
        try {
            double value = evaluate(expression);
            // Division gives Infinity or NaN rather than an exception. Infinity is rejected here,
            // and NaN fails the equality, so "1/0" and "0/0" both give false.
            return !Double.isInfinite(value) && value == Math.rint(value);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /** A whole number without its decimals, e.g. 42.0 as "42". */
    public static String format(Double value) {
        // Example: 2.5 gives "2.5", 42.0 gives "42", and -0.0 gives "0" through longValue().
        return value == Math.rint(value) && !value.isInfinite() ? String.valueOf(value.longValue()) : value.toString();
    }

    private double parseOr() {
        double value = parseAnd();
        // The right operand is always parsed, even when the left is already true, because the
        // cursor must move past it. "2 || 0" gives 1.
        while (take("||")) {
            double right = parseAnd();
            value = value != 0 || right != 0 ? 1 : 0;
        }
        return value;
    }

    private double parseAnd() {
        double value = parseComparison();
        while (take("&&")) {
            double right = parseComparison();
            // Any nonzero operand counts as true. For example, "3 && 0.5" gives 1.
            value = value != 0 && right != 0 ? 1 : 0;
        }
        return value;
    }

    private double parseComparison() {
        double value = parseSum();
        while (true) {
            // Two-character operators are tried before '<' and '>', so "<=" is not read as '<'
            // followed by "=...". Comparisons chain left to right: "3 > 2 > 1" is (1) > 1, which
            // gives 0.
            if (take("==")) value = value == parseSum() ? 1 : 0;
            else if (take("!=")) value = value != parseSum() ? 1 : 0;
            else if (take("<=")) value = value <= parseSum() ? 1 : 0;
            else if (take(">=")) value = value >= parseSum() ? 1 : 0;
            else if (take("<")) value = value < parseSum() ? 1 : 0;
            else if (take(">")) value = value > parseSum() ? 1 : 0;
            else return value;
        }
    }

    private double parseSum() {
        double value = parseProduct();
        while (true) {
            // Left-associative: "5 - 2 - 1" is (5 - 2) - 1 = 2.
            if (take("+")) value += parseProduct();
            else if (take("-")) value -= parseProduct();
            else return value;
        }
    }

    private double parseProduct() {
        double value = parseUnary();
        while (true) {
            if (take("*")) value *= parseUnary();
            else if (take("/")) value /= parseUnary();
            else return value;
        }
    }

    private double parseUnary() {
        // Unary operators recurse, so "--3" gives 3 and "-(2+1)" gives -3. Unary binds tighter
        // than '*', so "-2*3" is (-2)*3.
        if (take("-")) return -parseUnary();
        if (take("+")) return parseUnary();
        // Logical not maps 0 to 1 and any other value to 0. For example, "!5" gives 0.
        if (take("!")) return parseUnary() == 0 ? 1 : 0;
        if (take("(")) {
            double value = parseOr();
            // An opening bracket with no closing one throws, and the message points at the
            // position where ')' was expected.
            if (!take(")")) throw error();
            return value;
        }
        // The keywords are matched as plain prefixes after blanks, and they are checked only when
        // no operator or bracket matched first.
        if (take("true")) return 1;
        if (take("false")) return 0;
        return parseNumber();
    }

    /** Digits of any script are read as their decimal value, since tags format in the locale. */
    private double parseNumber() {
        // Called only to skip leading blanks, so that the digits start at pos.
        peek();
        StringBuilder number = new StringBuilder();
        while (pos < text.length()) {
            char c = text.charAt(pos);
            if (Character.isDigit(c)) {
                // Character.digit maps a digit of any script to its value, and forDigit writes it
                // back as an ASCII digit. This lets "٤٢" parse as 42.
                number.append(Character.forDigit(Character.digit(c, 10), 10));
            } else if (c == '.') {
                number.append(c);
            } else if ((c == 'e' || c == 'E') && number.length() > 0) {
                number.append(c);
                if (pos + 1 < text.length() && (text.charAt(pos + 1) == '-' || text.charAt(pos + 1) == '+')) {
                    number.append(text.charAt(++pos));
                }
            } else {
                break;
            }
            pos++;
        }
        try {
            // Text with no number, such as "" or "abc", or a malformed one such as "1.2.3", makes
            // parseDouble throw. That is reported as an expression error at the current position.
            return Double.parseDouble(number.toString());
        } catch (NumberFormatException e) {
            throw error();
        }
    }

    /** Skips blanks and gives the next character, or 0 at the end. */
    private char peek() {
        while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) pos++;
        return pos < text.length() ? text.charAt(pos) : 0;
    }

    private boolean take(String token) {
        peek();
        if (text.startsWith(token, pos)) {
            pos += token.length();
            return true;
        }
        return false;
    }

    private IllegalArgumentException error() {
        return new IllegalArgumentException("Invalid expression at " + pos + ": " + text);
    }
}
