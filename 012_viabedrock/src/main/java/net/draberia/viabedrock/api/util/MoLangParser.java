/*
 * Turns MoLang source text into a list of mocha AST expressions, together with the set of nodes
 * that were written inside parentheses. parseSyntax first strips float suffixes from the text,
 * then drives a precedence-climbing parser over the mocha lexer. statements splits input at
 * semicolons, expression folds binary, ternary and postfix operators, prefix reads literals,
 * scopes and unary operators, and member and call handle special forms. Each parseSyntax call
 * builds its own parser, whose depth, complex and previous fields are updated as tokens are
 * consumed. complex then decides whether a trailing semicolon is required and whether a 0 is
 * appended.
 */
package net.draberia.viabedrock.api.util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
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

public final class MoLangParser {

    /**
     * Ranks for the operators this class orders itself; an operator ends the current operand when
     * the caller's minimum is at least its rank, so assignment binds loosest, then the ? forms,
     * then ??.
     */
    private static final int ASSIGNMENT = 1;
    private static final int CONDITIONAL = 2;
    private static final int COALESCE = 3;
    /**
     * Minimum used for the operand of unary - and !, so that operand ends before any binary
     * operator ranked 1100 or lower; postfix ., ( and [ still attach to it.
     */
    private static final int UNARY = 1100;
    /**
     * Matches a float literal ending in f or F, such as 1.5f, 2.f, .5f or 1e3F, not followed by a
     * word character or dot, so 1fx and 1f.5 are left alone.
     */
    private static final Pattern FLOAT_SUFFIX = Pattern.compile("(?:\\d+(?:\\.\\d*)?|\\.\\d+)(?:[eE][+-]?\\d+)?[fF](?![\\w.])");

    private final MolangLexer lexer;
    private final String source;
    /**
     * Nodes that appeared directly inside parentheses, compared by identity so only that exact
     * node is marked and not another node equal to it; literals and bare identifiers are never
     * added.
     */
    private final Set<Expression> parenthesized = Collections.newSetFromMap(new IdentityHashMap<>());
    /**
     * Nesting level of expression calls, capped at 64 so input such as a long run of opening
     * parentheses cannot recurse without bound.
     */
    private int depth;
    /**
     * Set once any = or ; token has been consumed, including inside scopes; marks the input as a
     * statement list rather than a single value.
     */
    private boolean complex;
    /**
     * Kind of the most recently consumed token; once parsing ends it is the last token before EOF.
     */
    private TokenKind previous;

    private MoLangParser(final MolangLexer lexer, final String source) {
        this.lexer = lexer;
        this.source = source;
    }

    /**
     * Returns only the expression list, dropping the parenthesized-node information.
     */
    public static List<Expression> parse(final String molang) throws IOException {
        return parseSyntax(molang).expressions();
    }

    public static Syntax parseSyntax(final String molang) throws IOException {
        // The stripped text is also kept as source, so the token offsets that member slices with
        // line up with it.
        final String expression = numericSuffixes(molang);
        try (final MolangLexer lexer = MolangLexer.lexer(expression)) {
            // Loads the first token; kind() reads the lexer's current token, so nothing can be
            // inspected before this call.
            lexer.next();
            final MoLangParser parser = new MoLangParser(lexer, expression);
            if (parser.kind() == TokenKind.SEMICOLON) {
                throw parser.error("An expression cannot begin with a semicolon");
            }

            final List<Expression> expressions = parser.statements(TokenKind.EOF);
            // For example 'v.x = 1' fails here while 'v.x = 1;' passes, because the last consumed
            // token must be the semicolon.
            if (parser.complex && parser.previous != TokenKind.SEMICOLON) {
                throw parser.error("An expression with assignments or statements must end with a semicolon");
            }

            // A lone return with no = or ; (so only one statement is possible), such as 'return
            // 1', yields the constant 0 instead of its value.
            if (!parser.complex && !expressions.isEmpty() && expressions.getFirst() instanceof UnaryExpression unary && unary.op() == UnaryExpression.Op.RETURN) {
                return new Syntax(List.of(FloatExpression.ZERO), parser.parenthesized);
            }
            // Statement lists get a constant 0 appended, so 'v.x = 1;' becomes the assignment
            // followed by 0.
            if (parser.complex) {
                final List<Expression> body = new ArrayList<>(expressions);
                body.add(FloatExpression.ZERO);
                return new Syntax(body, parser.parenthesized);
            }

            return new Syntax(expressions, parser.parenthesized);
        }
    }

    /**
     * Every token advance goes through here so previous and complex stay in step with what has
     * been consumed.
     */
    private void next() throws IOException {
        previous = kind();
        complex |= previous == TokenKind.EQ || previous == TokenKind.SEMICOLON;
        lexer.next();
    }

    private TokenKind kind() {
        return lexer.current().kind();
    }

    private void expect(final TokenKind kind) throws IOException {
        if (kind() != kind) {
            throw error("Expected " + kind);
        }
        next();
    }

    /**
     * Builds, without throwing, an error naming the current token kind and the lexer cursor;
     * callers throw the result.
     */
    private ParseException error(final String message) {
        return new ParseException(message + ", found " + kind(), lexer.cursor());
    }

    /**
     * Parses statements up to the end token, which is left unconsumed for the caller. A semicolon
     * is required between statements, and runs of extra semicolons are skipped.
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
            // A scope used as a statement is wrapped as a CONDITIONAL binary with the constant 1
            // as its condition; a scope in any other position stays a plain
            // ExecutionScopeExpression.
            final Expression expression = parsed instanceof ExecutionScopeExpression ? new BinaryExpression(BinaryExpression.Op.CONDITIONAL, FloatExpression.ONE, parsed) : parsed;
            expressions.add(returning ? new UnaryExpression(UnaryExpression.Op.RETURN, expression) : expression);
            if (kind() != end) {
                expect(TokenKind.SEMICOLON);
            }
            // After a return only semicolons may come before the end token, so 'return 1; v.x =
            // 2;' is rejected.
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
     * Precedence climbing: a binary operator ranked above minimum is folded into left, and its
     * right operand is parsed with that rank as the minimum, so operators of equal rank group to
     * the left, e.g. 'a - b - c' gives (a - b) - c.
     */
    private Expression expression(final int minimum) throws IOException {
        if (++depth > 64) {
            throw new IOException("The Molang expression is too deeply nested");
        }
        try {
            Expression left = prefix();
            while (true) {
                // Member access, calls and indexing are tested before any rank check, so they bind
                // tighter than every operator and attach even inside a unary operand.
                if (kind() == TokenKind.DOT) {
                    left = member(left);
                } else if (kind() == TokenKind.LPAREN) {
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
                    left = call(left, List.copyOf(arguments));
                } else if (kind() == TokenKind.LBRACKET) {
                    next();
                    final Expression index = expression(0);
                    expect(TokenKind.RBRACKET);
                    left = new ArrayAccessExpression(left, index);
                } else if (kind() == TokenKind.QUES) {
                    // The ? forms rank just above assignment: inside any operand parsed with
                    // minimum 2 or more, the ? is left for an outer level.
                    if (minimum >= CONDITIONAL) {
                        return left;
                    }
                    next();
                    // Both branches are parsed with minimum 0, so a nested ? in either branch
                    // groups to the right, e.g. 'a ? b : c ? d : e' becomes a ? b : (c ? d : e).
                    final Expression selected = expression(0);
                    if (kind() == TokenKind.COLON) {
                        next();
                        left = new TernaryConditionalExpression(left, selected, expression(0));
                    } else {
                        // Without a colon the form becomes a CONDITIONAL binary of the condition
                        // and the selected value.
                        left = new BinaryExpression(BinaryExpression.Op.CONDITIONAL, left, selected);
                    }
                } else {
                    final BinaryExpression.Op operation = operation(kind());
                    if (operation == null) {
                        return left;
                    }
                    // ASSIGN, CONDITIONAL and NULL_COALESCE take this class's ranks; all other
                    // operators use the precedence defined on BinaryExpression.Op.
                    final int precedence = switch (operation) {
                        case ASSIGN -> ASSIGNMENT;
                        case CONDITIONAL -> CONDITIONAL;
                        case NULL_COALESCE -> COALESCE;
                        default -> operation.precedence();
                    };
                    if (minimum >= precedence) {
                        return left;
                    }
                    // Because the right operand stops at another =, 'v.a = v.b = 1' first builds
                    // v.a = v.b, and the second = then fails this check.
                    if (operation == BinaryExpression.Op.ASSIGN && !(left instanceof AccessExpression)) {
                        throw error("An assignment requires a variable member on its left side");
                    }
                    next();
                    left = new BinaryExpression(operation, left, expression(precedence));
                }
            }
        } finally {
            // Runs on error too, so the counter always matches the current nesting.
            depth--;
        }
    }

    /**
     * Entered with the dot as the current token; consumes the dot and the property name.
     */
    private Expression member(final Expression object) throws IOException {
        next();
        if (kind() != TokenKind.IDENTIFIER) {
            throw error("Expected " + TokenKind.IDENTIFIER);
        }

        // For texture, geometry and material (in any case) the name is read from the raw text
        // rather than from one token, so it may contain dots and digits: 'geometry.default.v2'
        // gives the property 'default.v2'.
        if (object instanceof IdentifierExpression identifier && (identifier.name().equalsIgnoreCase("texture") || identifier.name().equalsIgnoreCase("geometry") || identifier.name().equalsIgnoreCase("material"))) {
            final int start = lexer.current().start();
            int end = lexer.current().end();
            while (end < source.length() && resourceNamePart(source.charAt(end))) {
                end++;
            }

            final String property = source.substring(start, end);
            // Skips every token that starts inside the consumed name, stopping at EOF.
            do {
                next();
            } while (kind() != TokenKind.EOF && lexer.current().start() < end);
            return new AccessExpression(object, property);
        }

        final String property = lexer.current().value();
        next();
        return new AccessExpression(object, property);
    }

    /**
     * Characters allowed in a texture, geometry or material name: ASCII letters, digits,
     * underscore and dot.
     */
    private static boolean resourceNamePart(final char value) {
        return value >= 'a' && value <= 'z' || value >= 'A' && value <= 'Z' || value >= '0' && value <= '9' || value == '_' || value == '.';
    }

    /**
     * Consumes one token up front, so each case reads any following token through kind() and the
     * lexer's current token.
     */
    private Expression prefix() throws IOException {
        final Token token = lexer.current();
        next();
        return switch (token.kind()) {
            case FLOAT -> FloatExpression.of(Float.parseFloat(token.value()));
            case DOT -> {
                // A leading decimal point such as ".5"
                if (kind() != TokenKind.FLOAT || !lexer.current().value().chars().allMatch(digit -> digit >= '0' && digit <= '9')) {
                    throw error("Expected decimal digits after the decimal point");
                }
                final Expression value = FloatExpression.of(Float.parseFloat("." + lexer.current().value()));
                next();
                yield value;
            }
            case STRING -> new StringExpression(token.value());
            case IDENTIFIER -> new IdentifierExpression(token.value());
            case TRUE -> FloatExpression.ONE;
            case FALSE -> FloatExpression.ZERO;
            case LPAREN -> {
                final Expression value = expression(0);
                expect(TokenKind.RPAREN);
                if (!(value instanceof FloatExpression) && !(value instanceof StringExpression) && !(value instanceof IdentifierExpression)) {
                    parenthesized.add(value);
                }
                yield value;
            }
            // The body is parsed up to the closing brace, so '{v.x = 1;}' gives a scope holding
            // one assignment; an empty scope, or one starting with ;, is rejected.
            case LBRACE -> {
                if (kind() == TokenKind.SEMICOLON || kind() == TokenKind.RBRACE) {
                    throw error("A scope must begin with an expression");
                }
                final List<Expression> body = statements(TokenKind.RBRACE);
                expect(TokenKind.RBRACE);
                yield new ExecutionScopeExpression(body);
            }
            // The operand is parsed with the UNARY minimum, so '-a + b' is (-a) + b.
            case SUB -> new UnaryExpression(UnaryExpression.Op.ARITHMETICAL_NEGATION, expression(UNARY));
            case BANG -> new UnaryExpression(UnaryExpression.Op.LOGICAL_NEGATION, expression(UNARY));
            case BREAK -> new StatementExpression(StatementExpression.Op.BREAK);
            case CONTINUE -> new StatementExpression(StatementExpression.Op.CONTINUE);
            // The reported position is the lexer cursor after the offending token has already been
            // consumed.
            default -> throw new ParseException("Expected an expression, found " + token.kind(), lexer.cursor());
        };
    }

    /**
     * Checks the argument shape of loop and for_each, with names matched in any case: loop needs
     * exactly a count and a scope, for_each a variable member, an array and a scope. Every other
     * call, including calls on member expressions, is built unchecked.
     */
    private Expression call(final Expression function, final List<Expression> arguments) throws IOException {
        if (function instanceof IdentifierExpression identifier) {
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
     * A single = maps to assignment while == maps to equality; null means the token ends the
     * expression.
     */
    private static BinaryExpression.Op operation(final TokenKind kind) {
        return switch (kind) {
            case STAR -> BinaryExpression.Op.MUL;
            case SLASH -> BinaryExpression.Op.DIV;
            case PLUS -> BinaryExpression.Op.ADD;
            case SUB -> BinaryExpression.Op.SUB;
            case LT -> BinaryExpression.Op.LT;
            case LTE -> BinaryExpression.Op.LTE;
            case GT -> BinaryExpression.Op.GT;
            case GTE -> BinaryExpression.Op.GTE;
            case EQ -> BinaryExpression.Op.ASSIGN;
            case EQEQ -> BinaryExpression.Op.EQ;
            case BANGEQ -> BinaryExpression.Op.NEQ;
            case AMPAMP -> BinaryExpression.Op.AND;
            case BARBAR -> BinaryExpression.Op.OR;
            case QUESQUES -> BinaryExpression.Op.NULL_COALESCE;
            case ARROW -> BinaryExpression.Op.ARROW;
            default -> null;
        };
    }

    /**
     * Copies the text, dropping the f or F suffix from float literals outside quoted strings, so
     * '1.5f * 2' becomes '1.5 * 2'. A literal only starts where the previous character is neither
     * an identifier character nor a dot, so a name such as v.x2f is left as is.
     */
    private static String numericSuffixes(final String expression) {
        final StringBuilder result = new StringBuilder();
        char quote = 0;
        int index = 0;
        while (index < expression.length()) {
            final char current = expression.charAt(index++);
            if (quote != 0) {
                result.append(current);
                // Inside quotes a backslash copies the next character too, so an escaped quote
                // does not end the string.
                if (current == '\\' && index < expression.length()) {
                    result.append(expression.charAt(index++));
                } else if (current == quote) {
                    quote = 0;
                }
                continue;
            }
            // The opening quote itself is copied by the append at the end of this iteration.
            if (current == '\'' || current == '"') {
                quote = current;
            }
            if ((Character.isDigit(current) || current == '.') && (index == 1 || !Character.isJavaIdentifierPart(expression.charAt(index - 2)) && expression.charAt(index - 2) != '.')) {
                final Matcher match = FLOAT_SUFFIX.matcher(expression).region(index - 1, expression.length());
                if (match.lookingAt()) {
                    // Appends the match without its last character, the suffix, and resumes
                    // scanning after it.
                    result.append(expression, index - 1, match.end() - 1);
                    index = match.end();
                    continue;
                }
            }
            result.append(current);
        }
        return result.toString();
    }

    /**
     * Immutable result of parseSyntax: the expression list and an identity-based copy of the
     * parenthesized nodes.
     */
    public static final class Syntax {
        private final List<Expression> expressions;
        private final Set<Expression> parenthesized;

        private Syntax(final List<Expression> expressions, final Set<Expression> parenthesized) {
            this.expressions = List.copyOf(expressions);
            final Set<Expression> copy = Collections.newSetFromMap(new IdentityHashMap<>());
            copy.addAll(parenthesized);
            this.parenthesized = Collections.unmodifiableSet(copy);
        }

        public List<Expression> expressions() {
            return expressions;
        }

        /**
         * True only for the exact node instances that were recorded inside parentheses.
         */
        public boolean isParenthesized(final Expression expression) {
            return parenthesized.contains(expression);
        }
    }
}
