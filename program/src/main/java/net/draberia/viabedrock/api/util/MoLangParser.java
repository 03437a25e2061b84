/*
 * Turns Molang source text into a list of expression trees by precedence climbing over a token
 * stream. parse first strips f or F suffixes from numeric literals outside quotes, then primes the
 * lexer and reads semicolon-separated statements. expression handles member access, calls and
 * indexing in a loop, then binary and conditional operators, while prefix reads literals,
 * identifiers, parenthesised groups, brace scopes and unary operators. Tokens are consumed through
 * next, which records the last kind consumed and flags the input as complex once an assignment or
 * semicolon passes; parse uses both after the last statement to demand a trailing semicolon and to
 * append a trailing zero.
 */
package net.draberia.viabedrock.api.util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.redlance.mocha.lexer.MolangLexer;
import org.redlance.mocha.lexer.Token;
import org.redlance.mocha.lexer.TokenKind;
import org.redlance.mocha.parser.ParseException;
import org.redlance.mocha.parser.ast.AccessExpression;
import org.redlance.mocha.parser.ast.ArrayAccessExpression;
import org.redlance.mocha.parser.ast.BinaryExpression;
import org.redlance.mocha.parser.ast.CallExpression;
import org.redlance.mocha.parser.ast.ExecutionScopeExpression;
import org.redlance.mocha.parser.ast.Expression;
import org.redlance.mocha.parser.ast.FloatExpression;
import org.redlance.mocha.parser.ast.IdentifierExpression;
import org.redlance.mocha.parser.ast.StatementExpression;
import org.redlance.mocha.parser.ast.StringExpression;
import org.redlance.mocha.parser.ast.TernaryConditionalExpression;
import org.redlance.mocha.parser.ast.UnaryExpression;

/**
 * A new instance is made for each parse call and holds the nesting, complexity and last-token
 * state for that one input.
 */
public final class MoLangParser {

    /**
     * Precedence levels for assignment, the conditional operator and null coalescing; other binary
     * operators use their op's own precedence. A right operand is parsed with its operator's level
     * as minimum, so an operator of equal level stops it and chains group to the left.
     */
    private static final int ASSIGNMENT = 1;
    private static final int CONDITIONAL = 2;
    private static final int COALESCE = 3;
    /**
     * Minimum passed for a unary operand: the conditional operator, assignment, coalescing and any
     * operator ranked at or below 1100 end it, so -a ? b : c negates only a.
     */
    private static final int UNARY = 1100;
    /**
     * Matches a decimal or exponent literal ending in f or F, such as 1.5f, .5F or 3e2f, only when
     * the suffix is not followed by a word character or dot, so 2fx is left alone.
     */
    private static final Pattern FLOAT_SUFFIX = Pattern.compile("(?:\\d+(?:\\.\\d*)?|\\.\\d+)(?:[eE][+-]?\\d+)?[fF](?![\\w.])");
    private final MolangLexer lexer;
    /**
     * Current nesting of expression calls; above 64 the parse fails with an IOException.
     */
    private int depth;
    /**
     * Set once an assignment token or semicolon has been consumed anywhere, including inside
     * braces.
     */
    private boolean complex;
    /**
     * Kind of the token most recently consumed by next, checked after parsing for a trailing
     * semicolon.
     */
    private TokenKind previous;

    private MoLangParser(final MolangLexer lexer) {
        this.lexer = lexer;
    }

    /**
     * Returns the statements in order; complex input gets a trailing zero constant, and a plain
     * input led by return becomes the single constant 0.
     */
    public static List<Expression> parse(final String source) throws IOException {
        try (final MolangLexer lexer = MolangLexer.lexer(numericSuffixes(source))) {
            // Primes the lexer so current() holds the first token.
            lexer.next();
            final MoLangParser parser = new MoLangParser(lexer);
            if (parser.kind() == TokenKind.SEMICOLON) {
                throw parser.error("An expression cannot begin with a semicolon");
            }
            final List<Expression> expressions = parser.statements(TokenKind.EOF);
            // For example v.x = 1 fails here, while v.x = 1; passes and counts as complex.
            if (parser.complex && parser.previous != TokenKind.SEMICOLON) {
                throw parser.error("An expression with assignments or statements must end with a semicolon");
            }
            // Without any assignment or semicolon, an input led by return, such as return 5,
            // parses to just the constant 0.
            if (!parser.complex && !expressions.isEmpty() && expressions.getFirst() instanceof final UnaryExpression unary && unary.op() == UnaryExpression.Op.RETURN) {
                return List.of(FloatExpression.ZERO);
            }
            if (parser.complex) {
                // Appends 0 after the statements, so v.x = 3; parses to the assignment followed by
                // 0.
                final List<Expression> body = new ArrayList<>(expressions);
                body.add(FloatExpression.ZERO);
                return List.copyOf(body);
            }
            return expressions;
        }
    }

    /**
     * The lexer is advanced only here after priming, so complex and previous see each consumed
     * token exactly once.
     */
    private void next() throws IOException {
        this.previous = kind();
        this.complex |= this.previous == TokenKind.EQ || this.previous == TokenKind.SEMICOLON;
        this.lexer.next();
    }

    private TokenKind kind() {
        return this.lexer.current().kind();
    }

    /**
     * Consumes the token only when it has the given kind; otherwise fails without advancing.
     */
    private void expect(final TokenKind kind) throws IOException {
        if (kind() != kind) {
            throw error("Expected " + kind);
        }
        next();
    }

    /**
     * The message names the current, not yet consumed, token together with the lexer cursor.
     */
    private ParseException error(final String message) {
        return new ParseException(message + ", found " + kind(), this.lexer.cursor());
    }

    /**
     * Reads statements until end without consuming it; blank statements from repeated semicolons
     * are skipped.
     */
    private List<Expression> statements(final TokenKind end) throws IOException {
        final List<Expression> expressions = new ArrayList<>();
        while (kind() != end) {
            if (kind() == TokenKind.SEMICOLON) {
                next();
                continue;
            }
            final boolean returning = kind() == TokenKind.RETURN;
            if (returning) {
                next();
            }
            final Expression parsed = expression(0);
            // A bare brace scope used as a statement is wrapped as 1 ? { ... }, a conditional
            // whose condition is the constant one.
            final Expression expression = parsed instanceof ExecutionScopeExpression ? new BinaryExpression(BinaryExpression.Op.CONDITIONAL, FloatExpression.ONE, parsed) : parsed;
            expressions.add(returning ? new UnaryExpression(UnaryExpression.Op.RETURN, expression) : expression);
            // Statements are separated by semicolons; the one just before end may omit it.
            if (kind() != end) {
                expect(TokenKind.SEMICOLON);
            }
            // After a return only semicolons may follow, so return 1; v.x = 2; fails.
            if (returning) {
                while (kind() == TokenKind.SEMICOLON) {
                    next();
                }
                if (kind() != end) {
                    throw error("A return must be the final statement in its scope");
                }
            }
        }
        return List.copyOf(expressions);
    }

    /**
     * Operators whose level is not above minimum end the loop and are left to a caller. Tracing 1
     * - 2 - 3: the right operand of the first minus is parsed with minus's level as minimum, stops
     * before the second minus and returns 2, giving (1 - 2) - 3.
     */
    private Expression expression(final int minimum) throws IOException {
        if (++this.depth > 64) {
            throw new IOException("The Molang expression is too deeply nested");
        }
        try {
            Expression node = prefix();
            while (true) {
                // Member access, calls and indexing apply before any minimum check, so they bind
                // tighter than every operator, even inside a unary operand.
                if (kind() == TokenKind.DOT) {
                    next();
                    final String property = this.lexer.current().value();
                    expect(TokenKind.IDENTIFIER);
                    node = new AccessExpression(node, property);
                    continue;
                }
                if (kind() == TokenKind.LPAREN) {
                    next();
                    final List<Expression> arguments = new ArrayList<>();
                    if (kind() != TokenKind.RPAREN) {
                        while (true) {
                            arguments.add(expression(0));
                            if (kind() != TokenKind.COMMA) {
                                break;
                            }
                            next();
                        }
                    }
                    expect(TokenKind.RPAREN);
                    node = call(node, List.copyOf(arguments));
                    continue;
                }
                if (kind() == TokenKind.LBRACKET) {
                    next();
                    final Expression index = expression(0);
                    expect(TokenKind.RBRACKET);
                    node = new ArrayAccessExpression(node, index);
                    continue;
                }
                // Inside operands of operators ranked at or above the conditional level this
                // stops. The branch after ? is read with minimum 0; a following colon makes a
                // ternary, otherwise a two-part conditional.
                if (kind() == TokenKind.QUES) {
                    if (minimum >= CONDITIONAL) {
                        return node;
                    }
                    next();
                    final Expression selected = expression(0);
                    if (kind() == TokenKind.COLON) {
                        next();
                        node = new TernaryConditionalExpression(node, selected, expression(0));
                    } else {
                        node = new BinaryExpression(BinaryExpression.Op.CONDITIONAL, node, selected);
                    }
                    continue;
                }
                final BinaryExpression.Op operation = operation(kind());
                if (operation == null) {
                    return node;
                }
                // Assignment, conditional and coalescing use this class's low levels; all other
                // operators take the level their op reports.
                final int precedence = switch (operation) {
                    case ASSIGN -> ASSIGNMENT;
                    case CONDITIONAL -> CONDITIONAL;
                    case NULL_COALESCE -> COALESCE;
                    default -> operation.precedence();
                };
                if (minimum >= precedence) {
                    return node;
                }
                // The left side must be a member access such as v.x; v.a = v.b = 1 fails on the
                // second = because the left side is by then the assignment v.a = v.b.
                if (operation == BinaryExpression.Op.ASSIGN && !(node instanceof AccessExpression)) {
                    throw error("An assignment requires a variable member on its left side");
                }
                next();
                node = new BinaryExpression(operation, node, expression(precedence));
            }
        } finally {
            // Runs on errors too, so depth always matches the live expression calls.
            this.depth--;
        }
    }

    /**
     * The token is consumed first, so later checks look at the token after it.
     */
    private Expression prefix() throws IOException {
        final Token token = this.lexer.current();
        next();
        return switch (token.kind()) {
            case FLOAT ->
                FloatExpression.of(Float.parseFloat(token.value()));
            // Handles a leading point split from its digits: a FLOAT token of only digits after
            // DOT, like 25, becomes .25, which is 0.25.
            case DOT -> {
                if (kind() == TokenKind.FLOAT && this.lexer.current().value().chars().allMatch(character -> character >= '0' && character <= '9')) {
                    final Expression value = FloatExpression.of(Float.parseFloat("." + this.lexer.current().value()));
                    next();
                    yield value;
                }
                throw error("Expected decimal digits after the decimal point");
            }
            case STRING ->
                new StringExpression(token.value());
            case TRUE ->
                FloatExpression.ONE;
            case FALSE ->
                FloatExpression.ZERO;
            case IDENTIFIER ->
                new IdentifierExpression(token.value());
            case LPAREN -> {
                final Expression value = expression(0);
                expect(TokenKind.RPAREN);
                yield value;
            }
            // A scope can't be empty or start with a semicolon; its statements follow the same
            // separator and return rules as the top level.
            case LBRACE -> {
                if (kind() == TokenKind.SEMICOLON || kind() == TokenKind.RBRACE) {
                    throw error("A scope must begin with an expression");
                }
                final List<Expression> body = statements(TokenKind.RBRACE);
                expect(TokenKind.RBRACE);
                yield new ExecutionScopeExpression(body);
            }
            // The operand is read with minimum UNARY, so -v.x * 2 negates only v.x when
            // multiplication ranks at or below 1100.
            case SUB ->
                new UnaryExpression(UnaryExpression.Op.ARITHMETICAL_NEGATION, expression(UNARY));
            case BANG ->
                new UnaryExpression(UnaryExpression.Op.LOGICAL_NEGATION, expression(UNARY));
            case BREAK ->
                new StatementExpression(StatementExpression.Op.BREAK);
            case CONTINUE ->
                new StatementExpression(StatementExpression.Op.CONTINUE);
            // Reports the consumed token's kind, unlike error, which reports the token after it.
            default ->
                throw new ParseException("Expected an expression, found " + token.kind(), this.lexer.cursor());
        };
    }

    /**
     * Checks shape only for loop and for_each, matched case-insensitively: loop needs a count and
     * a brace scope, for_each a member-access variable, an array expression and a brace scope.
     * Other calls pass unchecked.
     */
    private Expression call(final Expression function, final List<Expression> arguments) throws IOException {
        if (function instanceof final IdentifierExpression identifier) {
            if (identifier.name().equalsIgnoreCase("loop")) {
                if (arguments.size() != 2 || !(arguments.get(1) instanceof ExecutionScopeExpression)) {
                    throw error("A loop requires a count and a scope");
                }
            } else if (identifier.name().equalsIgnoreCase("for_each")) {
                if (arguments.size() != 3 || !(arguments.getFirst() instanceof AccessExpression) || !(arguments.get(2) instanceof ExecutionScopeExpression)) {
                    throw error("A for_each requires a variable, an array and a scope");
                }
            }
        }
        return new CallExpression(function, arguments);
    }

    /**
     * Maps a token to its binary operator, or to null for any token that can't continue an
     * expression, which makes expression return.
     */
    private static BinaryExpression.Op operation(final TokenKind kind) {
        return switch (kind) {
            case SUB -> BinaryExpression.Op.SUB;
            case AMPAMP -> BinaryExpression.Op.AND;
            case BARBAR -> BinaryExpression.Op.OR;
            case LT -> BinaryExpression.Op.LT;
            case LTE -> BinaryExpression.Op.LTE;
            case GT -> BinaryExpression.Op.GT;
            case GTE -> BinaryExpression.Op.GTE;
            case PLUS -> BinaryExpression.Op.ADD;
            case STAR -> BinaryExpression.Op.MUL;
            case SLASH -> BinaryExpression.Op.DIV;
            case QUESQUES -> BinaryExpression.Op.NULL_COALESCE;
            case EQ -> BinaryExpression.Op.ASSIGN;
            case EQEQ -> BinaryExpression.Op.EQ;
            case BANGEQ -> BinaryExpression.Op.NEQ;
            case ARROW -> BinaryExpression.Op.ARROW;
            default -> null;
        };
    }

    /**
     * Copies the source, dropping the f or F suffix of numeric literals outside quotes; for
     * example 1.5f + 'x2f' becomes 1.5 + 'x2f'.
     */
    private static String numericSuffixes(final String expression) {
        final StringBuilder result = new StringBuilder();
        char quote = 0;
        int index = 0;
        while (index < expression.length()) {
            final char current = expression.charAt(index++);
            // Quoted text is copied as is; a backslash also copies the next character so an
            // escaped quote doesn't close the string.
            if (quote != 0) {
                result.append(current);
                if (current == '\\' && index < expression.length()) {
                    result.append(expression.charAt(index++));
                    continue;
                }
                if (current == quote) {
                    quote = 0;
                }
                continue;
            }
            if (current == '\'' || current == '"') {
                quote = current;
            }
            // A literal is tried only where a number can start: at the beginning or after a
            // character that is neither an identifier part nor a dot, so v.x2f and 1.2.3f stay
            // untouched.
            if ((Character.isDigit(current) || current == '.') && (index == 1 || !Character.isJavaIdentifierPart(expression.charAt(index - 2)) && expression.charAt(index - 2) != '.')) {
                final Matcher match = FLOAT_SUFFIX.matcher(expression).region(index - 1, expression.length());
                if (match.lookingAt()) {
                    // Appends the matched text minus its final character, the suffix, and resumes
                    // after the match.
                    result.append(expression, index - 1, match.end() - 1);
                    index = match.end();
                    continue;
                }
            }
            result.append(current);
        }
        return result.toString();
    }

}
