/*
 * Evaluates an expression while parsing it, by recursive descent. evaluate creates one parser
 * whose position field is the cursor every level advances. Each level calls the next tighter one,
 * so "not" and unary "-" bind tightest, then "*", "/", "%", then "+" and "-", then comparisons,
 * then "and", and "or" binds loosest. keyword and symbol skip whitespace first and move the cursor
 * only when they match. Operators coerce their operands through text, truth and number, and
 * numeric stores whole results as longs.
 */
package net.draberia.viabedrock.api.resourcepack.ui;

import com.viaversion.viaversion.libs.gson.JsonElement;
import com.viaversion.viaversion.libs.gson.JsonPrimitive;

import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The JSON UI's binding and condition expressions: "(not #visible)", "($a and ($b = 'x'))",
 * "('%.3s' * #text)". Variables are looked up through the caller, so they resolve the same way as
 * plain property values.
 */
public final class UiExpression {

    /**
     * matches() is used with this pattern, so the whole left text must be the format, like "%.3s",
     * for truncation to apply.
     */
    private static final Pattern TRUNCATION = Pattern.compile("%\\.(\\d+)s");

    private final String source;
    private final Function<String, JsonElement> lookup;
    private int position;

    private UiExpression(final String source, final Function<String, JsonElement> lookup) {
        this.source = source;
        this.lookup = lookup;
    }

    /**
     * Null and JSON null read as "". Integral numbers lose their fraction, so an index 3 reads "3".
     */
    public static String text(final JsonElement value) {
        if (value == null || value.isJsonNull()) return "";
        if (!value.isJsonPrimitive()) return value.toString();
        final JsonPrimitive primitive = value.getAsJsonPrimitive();
        // Below 1e15 every whole double is exact, so 3.0 prints "3" while 2.5, and larger whole
        // values, keep the primitive's own string.
        if (primitive.isNumber() && primitive.getAsDouble() == Math.rint(primitive.getAsDouble()) && Math.abs(primitive.getAsDouble()) < 1e15) {
            return Long.toString((long) primitive.getAsDouble());
        }
        return primitive.getAsString();
    }

    /**
     * Null, false, zero, "", "false" and "0" are false; everything else is true.
     */
    public static boolean truth(final JsonElement value) {
        if (value == null || value.isJsonNull()) return false;
        // Arrays and objects count as true, even when empty.
        if (!value.isJsonPrimitive()) return true;
        final JsonPrimitive primitive = value.getAsJsonPrimitive();
        if (primitive.isBoolean()) return primitive.getAsBoolean();
        if (primitive.isNumber()) return primitive.getAsDouble() != 0;
        final String text = primitive.getAsString();
        // Only string primitives reach here, so "FALSE" is false but "0.0" is true.
        return !text.isEmpty() && !text.equalsIgnoreCase("false") && !text.equals("0");
    }

    /**
     * Evaluates one parenthesised expression. Unknown tokens or trailing text throw
     * IllegalArgumentException, like every other malformed UI value.
     */
    public static JsonElement evaluate(final String expression, final Function<String, JsonElement> lookup) {
        final UiExpression parser = new UiExpression(expression, lookup);
        final JsonElement result = parser.or();
        parser.skipSpaces();
        // Only whitespace may follow the expression; "1 2" stops before "2" and throws.
        if (parser.position != expression.length()) throw new IllegalArgumentException("Invalid UI expression " + expression);
        return result;
    }

    private JsonElement or() {
        JsonElement left = this.and();
        // Both sides are parsed and evaluated, and the result is a boolean rather than an operand,
        // so "'' or 'x'" gives true, not 'x'.
        while (this.keyword("or")) {
            final JsonElement right = this.and();
            left = new JsonPrimitive(truth(left) || truth(right));
        }
        return left;
    }

    private JsonElement and() {
        JsonElement left = this.comparison();
        while (this.keyword("and")) {
            final JsonElement right = this.comparison();
            left = new JsonPrimitive(truth(left) && truth(right));
        }
        return left;
    }

    private JsonElement comparison() {
        JsonElement left = this.additive();
        while (true) {
            // The two-character operators are listed first so that ">=" is not read as ">"
            // followed by "= …". Comparisons chain left to right: "1 < 2 < 3" compares the boolean
            // true with 3, which is never numeric, so the result is false.
            final String operator = this.symbol(">=", "<=", "=", ">", "<");
            if (operator == null) return left;
            final JsonElement right = this.additive();
            final Double a = number(left), b = number(right);
            left = new JsonPrimitive(switch (operator) {
                // Numeric equality applies whenever both sides parse as numbers, so "'1.0' = 1" is
                // true; otherwise texts are compared. Ordering with a non-number is always false.
                case "=" -> a != null && b != null ? a.equals(b) : text(left).equals(text(right));
                case ">" -> a != null && b != null && a > b;
                case "<" -> a != null && b != null && a < b;
                case ">=" -> a != null && b != null && a >= b;
                default -> a != null && b != null && a <= b;
            });
        }
    }

    /**
     * "+" adds numbers and joins anything else; "-" subtracts numbers and removes every occurrence
     * of the right text from the left one.
     */
    private JsonElement additive() {
        JsonElement left = this.multiplicative();
        while (true) {
            final String operator = this.symbol("+", "-");
            if (operator == null) return left;
            final JsonElement right = this.multiplicative();
            final Double a = number(left), b = number(right);
            // Strings that parse as numbers are added: "'2' + '3'" gives 5, "'a' + 1" gives "a1",
            // and "'abc' - 'b'" gives "ac".
            if (a != null && b != null) left = numeric(operator.equals("+") ? a + b : a - b);
            else left = new JsonPrimitive(operator.equals("+") ? text(left) + text(right) : text(left).replace(text(right), ""));
        }
    }

    /**
     * A '%.Ns' format on the left of "*" keeps the first N characters of the right text.
     */
    private JsonElement multiplicative() {
        JsonElement left = this.unary();
        while (true) {
            final String operator = this.symbol("*", "/", "%");
            if (operator == null) return left;
            final JsonElement right = this.unary();
            final Matcher truncation = TRUNCATION.matcher(text(left));
            // "'%.3s' * 'abcdef'" gives "abc"; an N longer than the text keeps it whole.
            if (operator.equals("*") && truncation.matches()) {
                final String value = text(right);
                left = new JsonPrimitive(value.substring(0, Math.min(value.length(), Integer.parseInt(truncation.group(1)))));
                continue;
            }
            final Double a = number(left), b = number(right);
            // Apart from truncation, these operators accept only numbers, so "'a' * 2" throws.
            if (a == null || b == null) throw new IllegalArgumentException("Non-numeric UI expression operand");
            left = numeric(switch (operator) {
                case "*" -> a * b;
                // Division by zero yields infinity or NaN, which numeric keeps as doubles because
                // they fail its whole-number check.
                case "/" -> a / b;
                default -> a % b;
            });
        }
    }

    private JsonElement unary() {
        // Unary operators recurse, so "not not #x" and "- -1" nest.
        if (this.keyword("not")) return new JsonPrimitive(!truth(this.unary()));
        if (this.symbol("-") != null) {
            final Double value = number(this.unary());
            if (value == null) throw new IllegalArgumentException("Non-numeric UI expression operand");
            return numeric(-value);
        }
        return this.primary();
    }

    private JsonElement primary() {
        this.skipSpaces();
        if (this.position >= this.source.length()) throw new IllegalArgumentException("Truncated UI expression " + this.source);
        final char first = this.source.charAt(this.position);
        if (first == '(') {
            this.position++;
            final JsonElement value = this.or();
            if (this.symbol(")") == null) throw new IllegalArgumentException("Unclosed UI expression " + this.source);
            return value;
        }
        if (first == '\'') {
            // Strings have no escapes; the next quote always ends them.
            final int end = this.source.indexOf('\'', this.position + 1);
            if (end < 0) throw new IllegalArgumentException("Unclosed UI string " + this.source);
            final String value = this.source.substring(this.position + 1, end);
            this.position = end + 1;
            return new JsonPrimitive(value);
        }
        final int start = this.position;
        while (this.position < this.source.length() && (Character.isLetterOrDigit(this.source.charAt(this.position)) || "$#_.|".indexOf(this.source.charAt(this.position)) >= 0)) this.position++;
        final String token = this.source.substring(start, this.position);
        if (token.isEmpty()) throw new IllegalArgumentException("Invalid UI expression " + this.source);
        // lookup may return null, which then reads as "" and false, and never as a number.
        if (token.startsWith("$") || token.startsWith("#")) return this.lookup.apply(token);
        if (token.equals("true") || token.equals("false")) return new JsonPrimitive(Boolean.parseBoolean(token));
        try {
            // Any other token must parse as a double; a bare word such as "abc" throws.
            return numeric(Double.parseDouble(token));
        } catch (final NumberFormatException malformed) {
            throw new IllegalArgumentException("Invalid UI expression token " + token, malformed);
        }
    }

    private boolean keyword(final String word) {
        this.skipSpaces();
        final int end = this.position + word.length();
        // The keyword must not run into a letter or digit, so "order" is not read as "or" followed
        // by "der".
        if (!this.source.startsWith(word, this.position) || end < this.source.length() && Character.isLetterOrDigit(this.source.charAt(end))) return false;
        this.position = end;
        return true;
    }

    private String symbol(final String... symbols) {
        this.skipSpaces();
        for (final String symbol : symbols) {
            // The first listed symbol that matches wins, so callers put longer symbols before
            // their prefixes.
            if (this.source.startsWith(symbol, this.position)) {
                this.position += symbol.length();
                return symbol;
            }
        }
        return null;
    }

    private void skipSpaces() {
        while (this.position < this.source.length() && Character.isWhitespace(this.source.charAt(this.position))) this.position++;
    }

    private static Double number(final JsonElement value) {
        // Booleans are never numbers, while numeric strings are: '7' reads as 7.
        if (value == null || !value.isJsonPrimitive() || value.getAsJsonPrimitive().isBoolean()) return null;
        try {
            return Double.parseDouble(value.getAsString());
        } catch (final NumberFormatException notNumeric) {
            return null;
        }
    }

    private static JsonPrimitive numeric(final double value) {
        // Whole values become longs, so 2 + 3 stores 5 rather than 5.0.
        return value == Math.rint(value) && Math.abs(value) < 1e15 ? new JsonPrimitive((long) value) : new JsonPrimitive(value);
    }
}
